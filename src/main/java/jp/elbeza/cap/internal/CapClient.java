/*
 * Keeps one shared SDK client that holds the host activity, config, listeners, server-supplied
 * service status, the quest action cache, the user id and per-content open flags. initialize
 * restores cached values from CapSharedDataStore and hands off to tryInitialize, which asks the
 * server for its time. A successful reply marks the client initialized, sends the install event
 * and UUID, runs scheduled requests and reports to the Java listener and, in C++ module mode, to
 * native code on the UI thread. A failed reply returns to Initializing so that a later foreground
 * event retries. Quest actions are counted per action name and sent once their threshold is met,
 * web dialogs are built lazily on the UI thread, and lifecycle hooks refresh server state at most
 * once per 30 seconds of server time.
 */
package jp.elbeza.cap.internal;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.CapSDKContentViewListener;
import jp.elbeza.cap.CapSDKListener;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.misc.CapTimeUtil;
import jp.elbeza.cap.internal.network.CapRequestScheduledExecutor;
import jp.elbeza.cap.internal.network.CapServerResponse;
import jp.elbeza.cap.internal.network.CapServerTimeResponse;
import jp.elbeza.cap.internal.quest.CapQuestAction;
import jp.elbeza.cap.internal.view.CapWebViewDialog;
import jp.elbeza.cap.internal.view.CapWebViewHelper;

/**
 * State here is read and written from UI-thread runnables and server callbacks, yet only the init
 * status accessors and checkAndDoQuestAction lock on the instance.
 */
public class CapClient
{
    /**
     * Every call in this class passes null to both methods, so only which method is called carries
     * the outcome.
     */
    public interface ServerResponseListener
    {
        void onSuccess(Object obj);
        void onFail(Object obj);
    };

    /**
     * The status goes NotInitialized to Initializing in initialize, then to Requesting while
     * server time is pending, then to Initialzed on success or back to Initializing on failure. An
     * exception inside initialize resets it to NotInitialized.
     */
    public enum INIT_STATUS
    {
        NotInitialized,
        Initialzed,
        Initializing,
        Requesting,
    };

    // between calls the 30sec must to be passed to send a next request :
    private static long sLastForegroundCalledTimeMSec = 0;
    /**
     * Both timestamps are static and hold server-time milliseconds rather than device time.
     */
    private static long sLastBackgroundCalledTimeMSec = 0;

    /**
     * getInstance creates it lazily under the class lock, and every later call returns the same
     * object.
     */
    @Nullable
    private static CapClient sInstance = null;

    /**
     * Stays null until initialize receives a non-null activity or setActivity is called;
     * isInitialized requires it.
     */
    @Nullable
    private Activity mActivity = null;
    /**
     * Written only through setInitStatus, but initialize and tryInitialize read it directly
     * without taking the lock.
     */
    private INIT_STATUS mInitStatus = INIT_STATUS.NotInitialized;

    /**
     * Called from both the success and failure paths of tryInitialize, and from initialize's
     * failure path with the listener argument.
     */
    @Nullable
    private CapSDKListener mCapSDKListener = null;

    /**
     * Replaced on every showContentView call, even by null.
     */
    @Nullable
    private CapSDKContentViewListener mCapSDKContentViewListener = null;

    /**
     * Replaced by the caller's config in initialize and reset to a new default when initialize
     * fails, so it is never null.
     */
    @NonNull
    private CapConfig mConfig = new CapConfig();

    /**
     * Built lazily in loadWebFingerPrintId and set back to null in onFingerPrintViewDismissed.
     */
    @Nullable
    private CapWebViewDialog mFingerPrintView = null;
    /**
     * Built lazily in showContentView and reused while it exists; onContentViewDismissed sets it
     * to null, so the next show builds a fresh dialog.
     */
    private CapWebViewDialog mContentView = null;

    /**
     * Updated from each successful server-time response; the quest reset interval may also come
     * from the stored value in initialize.
     */
    @NonNull
    private CapServiceStatus mServiceStatus = new CapServiceStatus();
    /**
     * Keyed by action name. initialize replaces it with the cached map, and checkAndDoQuestAction
     * changes it under the instance lock and persists it.
     */
    @NonNull
    private Map<String, CapQuestAction> mQuestActionData = new HashMap<>();

    /**
     * An empty id makes sendUUID return without sending.
     */
    private String mUserId = "";

    /**
     * A content id that has no entry counts as not openable; only requestServerTime fills it.
     */
    private Map<String, Boolean> mContentViewEnableMap = new HashMap<>();

    public Activity getActivity()
    {
        return mActivity;
    }

    public void setActivity(@Nullable Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Both conditions must hold, so an Initialzed status with a cleared activity still reports
     * false.
     */
    public boolean isInitialized()
    {
        synchronized (this)
        {
            return mInitStatus == INIT_STATUS.Initialzed && mActivity != null;
        }
    }
    /**
     * Reads under the same lock that setInitStatus writes under, so callers see the latest value.
     */
    public INIT_STATUS getInitStatus()
    {
        synchronized (this)
        {
            return mInitStatus;
        }
    }
    /**
     * This is the only writer of mInitStatus.
     */
    public void setInitStatus(INIT_STATUS initialized)
    {
        synchronized (this)
        {
            mInitStatus = initialized;
        }
    }

    /**
     * The flag reflects the last successful server-time response; it gates install, UUID and
     * lifecycle work.
     */
    public boolean isAvailableService()
    {
        return getServiceStatus().isAvailableService();
    }

    @Nullable
    public CapSDKListener getCapSDKListener()
    {
        return mCapSDKListener;
    }

    @Nullable
    public CapSDKContentViewListener getCapSDKContentViewListener()
    {
        return mCapSDKContentViewListener;
    }

    @NonNull
    public CapConfig getConfig()
    {
        return mConfig;
    }

    @Nullable
    public CapWebViewDialog getFingerPrintView()
    {
        return mFingerPrintView;
    }
    @Nullable
    public CapWebViewDialog getContentView()
    {
        return mContentView;
    }
    @NonNull
    public CapServiceStatus getServiceStatus()
    {
        return mServiceStatus;
    }
    @NonNull
    public Map<String, CapQuestAction> getQuestActionData()
    {
        return mQuestActionData;
    }
    public void setQuestActionData(@NonNull Map<String, CapQuestAction> questActionData)
    {
        mQuestActionData = questActionData;
    }

    /**
     * The throws clause makes callers in this class wrap their calls in try blocks, even from
     * within instance methods.
     */
    public static synchronized CapClient getInstance() throws Exception
    {
        if (sInstance == null)
        {
            sInstance = new CapClient();
        }
        return sInstance;
    }

    /**
     * Returns "unknown" before initialization, and otherwise "production" unless the config says
     * sandbox. If the lookup throws, the value already set to "sandbox" is returned.
     */
    public String getEnvironment()
    {
        String environment = "unknown";
        if (isInitialized())
        {
            environment = "sandbox";
            try
            {
                if (!getInstance().getConfig().isSandbox())
                {
                    environment = "production";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return environment;
    }

    /**
     * Resolves the URL in order: config, then the server's weburl, then the sandbox constant, but
     * only in sandbox mode. A production setup with neither of the first two set yields an empty
     * string.
     */
    @NonNull
    public String getCapContentViewUrl()
    {
        String capContentViewUrl = "";
        try
        {
            capContentViewUrl = getConfig().getContentViewUrl();
            if (TextUtils.isEmpty(capContentViewUrl))
            {
                capContentViewUrl = getServiceStatus().getContentViewUrl();
                if (TextUtils.isEmpty(capContentViewUrl))
                {
                    if (getInstance().getConfig().isSandbox())
                    {
                        capContentViewUrl = CapConfig.sCapContentSandboxUrl;
                    }
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }

        return capContentViewUrl;
    }

    @NonNull
    public String getUserId()
    {
        return mUserId;
    }
    public void setUserId(@NonNull String userId)
    {
        mUserId = userId;
    }

    /**
     * Each call returns a new random UUID string, which is 36 characters including hyphens.
     */
    @NonNull
    public String generateTxid()
    {
        return UUID.randomUUID().toString();
    }

    // sets listener and config, loads cached data and then requests server time
    public void initialize(@Nullable Activity activity, @NonNull CapConfig capConfig, @Nullable final CapSDKListener capSDKListener)
    {
        // Only the NotInitialized state passes, so calls made while Initializing, Requesting or
        // Initialzed are ignored. After an exception reset, the method can run again.
        if (!isInitialized() && (mInitStatus == INIT_STATUS.NotInitialized))
        {
             try
             {
                 // The status is set before any other work so that a repeated call is rejected and
                 // tryInitialize's Initializing check passes.
                 setInitStatus(INIT_STATUS.Initializing);

                 // A null argument keeps any activity that was set earlier.
                 if (activity != null)
                 {
                     setActivity(activity);
                 }
                 mConfig = capConfig;
                 mCapSDKListener = capSDKListener;

                 // Receives mActivity, which may still be null if no activity was ever supplied.
                 // It runs before the cached values below are loaded.
                 CapSharedDataStore.checkFirstStartupAndCleanCaches(mActivity);

                 if (getConfig().isDebug())
                 {
                     CapLogUtil.debugLog("CapClient.initialize called with config: " + getConfig().toJson());
                 }

                 {
                     // The stored UUID stands in for the advertising id only when that id is
                     // empty.
                     if (TextUtils.isEmpty(CapDevice.getInstance().getAdvertisingId()))
                     {
                         CapDevice.getInstance().setAdvertisingId(CapSharedDataStore.loadUUID());
                     }

                     String fpid = CapSharedDataStore.loadFingerprintId();
                     if (!TextUtils.isEmpty(fpid))
                     {
                         CapDevice.getInstance().setFingerprintId(fpid);
                     }

                     // A stored interval of zero or less leaves the service status default in
                     // place.
                     long resetIntervalMSecs = CapSharedDataStore.loadResetIntervalMSecs();
                     if (resetIntervalMSecs > 0)
                     {
                         getServiceStatus().setResetIntervalMSec(resetIntervalMSecs);
                     }

                     // The user id and quest cache are restored before the server request, so
                     // quest calls made while it is pending see the cached counts.
                     setUserId(CapSharedDataStore.loadUser());
                     setQuestActionData(CapSharedDataStore.loadQuestActionData());
                 }

                 tryInitialize();
             }
             catch (Exception e)
             {
                 // reset so that initialize can be called again
                 setInitStatus(INIT_STATUS.NotInitialized);
                 e.printStackTrace();

                 try
                 {
                     // The status was just reset to NotInitialized, so this is always false and
                     // the listener and native side receive false.
                     final boolean isFinalInitialzed = isInitialized();

                     if (capSDKListener != null)
                     {
                         // report initialize completion
                         capSDKListener.onInitialized(isFinalInitialzed);
                     }
                     // Native code is notified only in C++ module mode, and the call is posted to
                     // the UI thread.
                     if (getConfig().isCppModule() && mActivity != null)
                     {
                         mActivity.runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 CapSDK.nativeInitializeOnIntialized(isFinalInitialzed);
                             }
                         });
                     }

                     // clean up initial states if initialization failed
                     if (!isInitialized())
                     {
                         // Because isInitialized is false after the reset, these fields are always
                         // cleared on this path.
                         mActivity = null;
                         mConfig = new CapConfig();
                         mCapSDKListener = null;
                     }
                 }
                 catch (Exception ee) {}
             }
        }
    }
    /**
     * Acts only in the Initializing state. The state switches to Requesting before the request
     * goes out, so a foreground event during a pending request does not send a second one.
     */
    public void tryInitialize()
    {
        if (!isInitialized() && INIT_STATUS.Initializing == mInitStatus)
        {
            setInitStatus(INIT_STATUS.Requesting);

            // should always do tasks after we got server time instead
            requestServerTime(new ServerResponseListener() {
                @Override
                public void onSuccess(Object obj)
                {
                    // This must come first, because checkAndSendInstalled and sendUUID return
                    // early unless isInitialized is true.
                    setInitStatus(INIT_STATUS.Initialzed);

                    // try send install call and uuid data
                    checkAndSendInstalled();
                    sendUUID();

                    try
                    {
                        // Seeds the foreground timestamp, so a foreground event within 30 seconds
                        // of initialization skips the refresh.
                        sLastForegroundCalledTimeMSec = CapServerTime.getInstance().getServerTimeMsec();

                        CapRequestScheduledExecutor.getInstance().checkAndRun();
                    }
                    catch (Exception e) {}

                    try
                    {
                        // The value is captured once so that the Java listener and the native
                        // runnable report the same result.
                        final boolean isFinalInitialzed = isInitialized();

                        if (mCapSDKListener != null)
                        {
                            // report initialize completion
                            mCapSDKListener.onInitialized(isFinalInitialzed);
                        }
                        if (getConfig().isCppModule() && mActivity != null)
                        {
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    CapSDK.nativeInitializeOnIntialized(isFinalInitialzed);
                                }
                            });
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(Object obj)
                {
                    // Returning to Initializing lets the next tryInitialize, for example from
                    // onApplicationWillEnterForeground, send the request again.
                    setInitStatus(INIT_STATUS.Initializing);

                    final boolean isFinalInitialzed = isInitialized();

                    if (mCapSDKListener != null)
                    {
                        // report initialize completion
                        mCapSDKListener.onInitialized(isFinalInitialzed);
                    }
                    if (getConfig().isCppModule() && mActivity != null)
                    {
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                CapSDK.nativeInitializeOnIntialized(isFinalInitialzed);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sends one server-time request. On success it updates the clock and service status, and the
     * listener is chosen by serverResponse.isSuccess in the finally block, so it fires even if the
     * updates throw.
     */
    public void requestServerTime(@Nullable final ServerResponseListener listener)
    {
        try
        {
            CapClientConnector.getInstance().requestServerTime(new CapClientConnector.ServerTimeResponseListener() {

                @Override
                public void onComplete(CapServerTimeResponse serverResponse)
                {
                    try
                    {
                        if (serverResponse.isSuccess())
                        {
                            // The clock is updated first because the later timing code (quest
                            // expiry, the foreground throttle) reads server time.
                            CapServerTime.getInstance().updateServerTime(serverResponse.getServertime());

                            // set service status
                            getServiceStatus().setServiceList(serverResponse.getServiceList());
                            // A maintenance flag here also turns the app wall off below.
                            getServiceStatus().setMainenance(serverResponse.isMaintenance());
                            getServiceStatus().setContentViewUrl(serverResponse.getWeburl());

                            // The server can give a different reset interval for sandbox and
                            // production. A non-positive value keeps the current one and is not
                            // stored.
                            long resetIntervalMSec = serverResponse.getResetIntervalMilisecond(CapClient
                                    .getInstance().getConfig().isSandbox());
                            if (resetIntervalMSec > 0)
                            {
                                getServiceStatus().setResetIntervalMSec(resetIntervalMSec);

                                // store reset interval msecs
                                CapSharedDataStore.storeResetIntervalMSecs(resetIntervalMSec);
                            }

                            // The app wall is enabled only when the server is not in maintenance.
                            // For example, maintenance true makes
                            // canOpenContentView("ELBEZA_APP_WALL") false. A failed response
                            // leaves the previous flag unchanged.
                            boolean elbezaAppWallEnabled = !serverResponse.isMaintenance();
                            setContentViewEnabled("ELBEZA_APP_WALL", elbezaAppWallEnabled);

                            CapLogUtil.debugLog("CapClient.requestServerTime"
                                    + " contentId: "        + "ELBEZA_APP_WALL"
                                    + ", enabled: "         + elbezaAppWallEnabled
                                    + ", resetIntervalMSec: "   + getServiceStatus().getResetIntervalMSec());
                        }
                    }
                    catch (Exception e) { e.printStackTrace(); }
                    finally
                    {
                        // Running in finally guarantees that a caller such as tryInitialize always
                        // leaves the Requesting state.
                        if (listener != null)
                        {
                            if (serverResponse.isSuccess())
                            {
                                listener.onSuccess(null);
                            }
                            else
                            {
                                listener.onFail(null);
                            }
                        }
                    }
                }

            });
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // If the request could not be dispatched, the caller still receives a failure
            // callback.
            if (listener != null)
            {
                listener.onFail(null);
            }
        }
    }

    /**
     * Sends the install event only while CapDevice has not recorded it as tracked, and only once
     * initialized with the service available.
     */
    public void checkAndSendInstalled()
    {
        CapLogUtil.debugLog("CapClient.checkAndSendInstalled called.");

        if (!isInitialized() || !isAvailableService())
        {
            return;
        }

        try
        {
            // Once a success is recorded, later calls do nothing, so the event is sent
            // successfully at most once per device record.
            if (!CapDevice.getInstance().isInstallEventTracked())
            {
                getInstance().sendInstallEvent(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches the install event unless one is already in flight. The connector's request id is
     * recorded after dispatch and cleared first thing in the callback.
     */
    public void sendInstallEvent(@Nullable final ServerResponseListener listener)
    {
        CapLogUtil.debugLog("CapClient.sendInstallEvent called.");

        if (!isInitialized() || !isAvailableService())
        {
            return;
        }

        try
        {
            // The in-progress check relies on the request id stored below, which keeps overlapping
            // foreground refreshes from sending duplicates.
            if (CapDevice.getInstance().isInstallEventTrackingInprogress())
            {
                // another call still in progress so do nothing ...
                CapLogUtil.debugLog("CapClient.sendInstallEvent called but in progress found.");
            }
            else
            {
                long requestId = CapClientConnector.getInstance().sendInstallEvent(new CapClientConnector.ServerResponseListener() {

                    @Override
                    public void onComplete(CapServerResponse serverResponse)
                    {
                        try
                        {
                            // The id is cleared whatever the outcome, so a failed attempt can be
                            // retried on the next refresh.
                            CapDevice.getInstance().clearInstallEventTrackingRequestId();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (serverResponse.isSuccess())
                        {
                            try
                            {
                                CapLogUtil.debugLog("CapClient.sendInstallEvent called succeed.");

                                // The device is marked tracked only on success, so a failure
                                // leaves checkAndSendInstalled free to send again.
                                CapDevice.getInstance().setInstallEventTracked();
                            }
                            catch (Exception e) { e.printStackTrace(); }

                            if (listener != null)
                            {
                                listener.onSuccess(null);
                            }
                        }
                        else
                        {
                            if (listener != null)
                            {
                                listener.onFail(null);
                            }
                        }
                    }
                });

                // keep track our operation
                CapDevice.getInstance().setInstallEventTrackingRequestId(requestId);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (listener != null)
            {
                listener.onFail(null);
            }
        }
    }

    /**
     * Sends the device unique id and fingerprint id without a callback. It requires
     * initialization, an available service and a non-empty user id.
     */
    public void sendUUID()
    {
        CapLogUtil.debugLog("CapClient.sendUUID called.");

        if (!isInitialized() || !isAvailableService() || TextUtils.isEmpty(mUserId))
        {
            return;
        }

        try
        {
            String uuid = CapDevice.getInstance().getDeviceUniqueId();
            String fingerPrintId = CapDevice.getInstance().getFingerprintId();
            CapClientConnector.getInstance().sendUUID(uuid, fingerPrintId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs under the instance lock. It reuses the cached entry for the action unless it is a "D"
     * entry older than the reset interval by CapTimeUtil's check, in which case it is dropped and
     * rebuilt. "D" entries are counted up to actionCompleteCount and then sent once, while "T"
     * entries are sent only when newly created.
     */
    public void checkAndDoQuestAction(String action, String actionType, final int actionCompleteCount, final String option)
    {
        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction called with action: " + action
                + ", actionType :" + actionType + ", actionCompleteCount :" + actionCompleteCount);

        synchronized (this)
        {
            try
            {
                // Read once so that a new entry's time, a daily update time and the sent time all
                // share one timestamp.
                long txtime = CapServerTime.getInstance().getServerTimeMsec();

                CapQuestAction questAction = getQuestActionData().get(action);
                boolean newQuestActionNeeded = true;

                if (questAction != null)
                {
                    long updateTime = questAction.getUpdateTime();
                    long resetIntervalTimeMSec = getServiceStatus().getResetIntervalMSec();

                    // Only "D" entries expire, so a "T" entry stays in the cache and fires once
                    // for as long as the cache keeps it.
                    if ("D".equals(questAction.getActionType())
                            && CapTimeUtil.isOlderThanJapaneseByIntervalTime(CapServerTime
                            .getInstance().getServerTimeMsec(), updateTime, resetIntervalTimeMSec))
                    {
                        getQuestActionData().remove(action);

                        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction DAILY type expired data removed with action: " + action);
                    }
                    else
                    {
                        newQuestActionNeeded = false;
                    }
                }

                // A save happens only for a new entry or a daily entry that reaches its threshold.
                // Increments below the threshold on an existing entry stay in memory only.
                boolean cacheSaveNeeded = false;
                if (newQuestActionNeeded)
                {
                    // New entries take the caller's actionType; reused entries keep their stored
                    // type, which decides the branch below.
                    questAction = CapQuestAction.build(action, actionType, actionCompleteCount, txtime, option);
                    getQuestActionData().put(action, questAction);
                    cacheSaveNeeded = true;
                }

                if ("D".equals(questAction.getActionType()))
                {
                    // For example, with a threshold of 3 and a stored count of 3, the call only
                    // logs and skips.
                    if (questAction.getActionCount() >= actionCompleteCount)
                    {
                        // count exceed so skip
                        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction DAILY action count exceed and skip actionCount:" + questAction.getActionCount());
                    }
                    else
                    {
                        // With a threshold of 3, a call where increaseActionCount returns 3 stamps
                        // txtime, sends the action and saves. A return of 2 only updates memory.
                        if (questAction.increaseActionCount() == actionCompleteCount) {
                            cacheSaveNeeded = true;
                            questAction.setUpdateTime(txtime);
                            sendAction(action, actionType, questAction.getUpdateTime(), option);
                        }
                    }
                }
                else if ("T".equals(questAction.getActionType()))
                {
                    // The count is pinned at 1 on every call, whether or not the action is sent.
                    questAction.setActionCount(1);

                    if (newQuestActionNeeded)
                    {
                        sendAction(action, actionType, questAction.getActionTime(), option);
                    }
                    else
                    {
                        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction TASK type already fired with action: " + action);
                    }
                }

                if (cacheSaveNeeded)
                {
                    CapLogUtil.debugLog("CapClient.checkAndDoQuestAction storeQuestActionData Begin");

                    // The whole map is written each time, including entries that did not change.
                    CapSharedDataStore.storeQuestActionData(getQuestActionData());

                    CapLogUtil.debugLog("CapClient.checkAndDoQuestAction storeQuestActionData Done");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Passes the request to the connector without checking initialization or service status;
     * failures are only printed.
     */
    public void sendAction(String action, String actionType, long actionTime, String option)
    {
        CapLogUtil.debugLog("CapClient.sendAction called with action: "
                + action + ", actionType :" + actionType);

        try
        {
            CapClientConnector.getInstance().sendAction(action, actionType, actionTime, option);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean canOpenContentView(@Nullable String contentId)
    {
        // containsKey guards the get so an absent id yields false instead of unboxing null. Only
        // "ELBEZA_APP_WALL" is set by this class.
        return mContentViewEnableMap.containsKey(contentId)
                ? mContentViewEnableMap.get(contentId)
                : false;
    }

    /**
     * The only caller is requestServerTime, which sets the "ELBEZA_APP_WALL" entry.
     */
    private void setContentViewEnabled(@Nullable String contentId, boolean enabled)
    {
        mContentViewEnableMap.put(contentId, enabled);
    }

    /**
     * On the UI thread this builds the URL and shows the content dialog, creating it only if none
     * exists yet.
     */
    public void showContentView(@Nullable final Activity activityIfNullUseDefault,
                                @Nullable final String contentId,
                                @Nullable final CapSDKContentViewListener listener)
    {
        // Stored before the runnable runs, so onContentViewDismissed reports to this listener.
        mCapSDKContentViewListener = listener;
        // A null argument falls back to the stored activity, as in loadWebFingerPrintId.
        final Activity activity = (activityIfNullUseDefault == null) ? getActivity() : activityIfNullUseDefault;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String url = getCapContentViewUrl();

                    // Computed on every call but used only when a new dialog is built, so an
                    // existing dialog keeps its original contentId and init values.
                    Map<String, Object> initValueMap = CapWebViewHelper.generateWebInitValue(activity.getApplicationContext());

                    if (mContentView == null)
                    {
                        mContentView = new CapWebViewDialog(activity, contentId, initValueMap);
                    }

                    // append the default url suffix for the app id
                    int appid = getConfig().getAppid();
                    // The suffix is derived from the URL as resolved so far and then appended to
                    // it.
                    url += CapWebViewHelper.getDefaultUrlSuffix(activity, appid, url);

                    CapLogUtil.debugLog("CapClient.showContentView will be loaded with contentId:"
                            + contentId + ", url:" + url);

                    // The dialog is shown before the page loads, so it appears while the URL is
                    // still loading.
                    mContentView.show();
                    mContentView.loadUrl(url);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the fingerprint HTML into a lazily created dialog on the UI thread. Unlike
     * showContentView it never calls show, and with no activity available it does nothing.
     */
    public void loadWebFingerPrintId(@Nullable Activity activityIfNullUseDefault)
    {
        final Activity activity = (activityIfNullUseDefault == null)
                ? getActivity()
                : activityIfNullUseDefault;

        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final String contentId = CapWebViewDialog.FINGERPRINT_CONTENT_ID;

                    // An existing fingerprint dialog is reused and receives the HTML again.
                    if (mFingerPrintView == null)
                    {
                        mFingerPrintView = new CapWebViewDialog(activity, contentId, null);
                    }
                    String html = CapWebViewHelper.getFingerPrintGetterHtml();

                    CapLogUtil.debugLog("CapClient.loadWebFingerprint will be loaded with contentId:" + contentId);

                    mFingerPrintView.loadHtml(html);
                }
            });
        }
    }

    public void onFingerPrintViewDismissed(@NonNull String contentId)
    {
        CapLogUtil.debugLog("CapClient.onFingerPrintViewDismissed called with contentId: " + contentId);

        // Cleared for any contentId, so the next loadWebFingerPrintId builds a new dialog.
        mFingerPrintView = null;

        // Logs the fingerprint id only when the dismissed dialog is the fingerprint one.
        if (CapWebViewDialog.FINGERPRINT_CONTENT_ID.equals(contentId))
        {
            try
            {
                CapLogUtil.debugLog("CapClient.onFingerPrintViewDismissed called and got with contentId: "
                        + CapWebViewDialog.FINGERPRINT_CONTENT_ID + ", fpid:" + CapDevice.getInstance().getFingerprintId());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the content dialog and reports the dismissal: the Java listener is called on the
     * current thread, and the native side is posted to the UI thread in C++ module mode.
     */
    public void onContentViewDismissed(@NonNull final String contentId, final int responseCode)
    {
        CapLogUtil.debugLog("CapClient.onContentViewDismissed called with contentId: " + contentId + ", responseCode: " + responseCode);

        // Clearing the dialog here makes the next showContentView build a new one with its own
        // contentId.
        mContentView = null;

        if (mCapSDKContentViewListener != null)
        {
            mCapSDKContentViewListener.onContentViewDismissed(contentId, responseCode);
        }

        try
        {
            if (getConfig().isCppModule() && mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CapSDK.nativeContentViewOnContentDismissed(contentId, responseCode);
                    }
                });
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /*
    Retries initialization if not yet initialized. Otherwise, when more than 30 sec passed since the last call,
    resends install and uuid data and requests server time and service status again.
    */
    public void onApplicationWillEnterForeground()
    {
        // If the service is unavailable, the method only logs, and the throttle timestamp is left
        // unchanged.
        try
        {
            if (!isInitialized())
            {
                tryInitialize();
            }
            else if (!isAvailableService())
            {
                CapLogUtil.debugLog("CapClient.onApplicationWillEnterForeground called but sevice not available!");
            }
            else
            {
                // The content view is notified on every foreground event, outside the 30-second
                // window.
                if (mContentView != null)
                {
                    CapWebViewHelper.callOnApplicationWillEnterForeground(mContentView.getWebView());
                }

                // For example, with a last time of 100000, a now of 125000 gives 25000 and skips,
                // while a now of 131000 gives 31000 and refreshes.
                long now = CapServerTime.getInstance().getServerTimeMsec();
                if (now - sLastForegroundCalledTimeMSec > 30000L)
                {
                    try
                    {
                        checkAndSendInstalled();
                        sendUUID();

                        // Passing null refreshes service status and the clock without any
                        // callback.
                        requestServerTime(null);

                        CapRequestScheduledExecutor.getInstance().checkAndRun();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Set in finally, so a refresh that throws still waits the full 30 seconds
                        // before the next try.
                        sLastForegroundCalledTimeMSec = now;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /*
    Notifies the content view and records the time the application went to background.
    */
    public void onApplicationDidEnterBackground()
    {
        // Does nothing before initialization, and only logs while the service is unavailable.
        try
        {
            if (isInitialized())
            {
                if (!isAvailableService())
                {
                    CapLogUtil.debugLog("CapClient.onApplicationDidEnterBackground called but sevice not available!");
                }
                else
                {
                    if (mContentView != null)
                    {
                        CapWebViewHelper.callOnApplicationDidEnterBackground(mContentView.getWebView());
                    }

                    // Server time is used here, the same clock as the foreground throttle.
                    long now = CapServerTime.getInstance().getServerTimeMsec();
                    sLastBackgroundCalledTimeMSec = now;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
