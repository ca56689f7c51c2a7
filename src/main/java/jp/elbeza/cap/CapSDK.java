/*
 * Static entry point of the SDK. Each public method checks state held by the CapClient and
 * CapDevice singletons, logs, and forwards to CapClient. Most methods catch every exception, which
 * turns a failed check into a silent return, a false result or a failure callback. initialize must
 * come first: it loads the advertising id and calls CapClient.initialize only from that load's
 * completion callback. Later calls check initialization, service availability and, depending on
 * the method, a user id or a device or fingerprint id. setActivity and the initialize failure path
 * can also call native methods from the capsdk library.
 */
package jp.elbeza.cap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDevice;
import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.network.CapRequestQueue;

public class CapSDK {

    /**
     * These are the codes given to onContentViewDismissed. This class itself sends only INITFAIL,
     * when showContentView fails before reaching CapClient.
     */
    public static final int CONTENTVIEW_RESPONSECODE_SUCCESS = 0;
    public static final int CONTENTVIEW_RESPONSECODE_INITFAIL = -1;
    public static final int CONTENTVIEW_RESPONSECODE_LOADFAIL = -2;
    public static final int CONTENTVIEW_RESPONSECODE_CANCELLED = -3;

    /**
     * Substituted wherever a content id is null or empty.
     */
    public static final String DEFAULT_CONTENT_ID = "ELBEZA_APP_WALL";

    /**
     * performActionで指定するアクション種別を定義します。
     */
    public static final String QUEST_ACTION_TYPE_DAILY = "D";
    public static final String QUEST_ACTION_TYPE_TASK = "T";

    public static boolean isInitialized() {
        try {
            // Any exception while asking the singleton counts as not initialized.
            return CapClient.getInstance().isInitialized();
        } catch (Exception e) {
        }
        return false;
    }

    public static void initialize(Activity activity, CapConfig config) {
        initialize(activity, config, null);
    }

    public static void initialize(String config) {
        // Parse failures leave the CapConfig defaults (sandbox on, appid 0) in place, so
        // initialization still goes ahead. The null activity makes initialize fall back to
        // CapClient's stored activity.
        CapConfig cappConfig = CapConfig.build(config);
        initialize(null, cappConfig, null);
    }
    
    public static void initialize(final Activity origActivity, final CapConfig config, final CapSDKListener listener) 
    {
        CapLogUtil.infoLog("CapSDK for Android version 1.0.2(1002)");
        // config is dereferenced here, before the try, so a null config throws to the caller
        // instead of reaching the listener.
        CapLogUtil.debugLog("CapSDK.initialize called with appid: " + config.getAppid() + ", debug:" + config.isDebug() + ", sandbox:" + config.isSandbox());
        try {
            // A second call is rejected. The throw jumps to the catch, which reports false to the
            // listener and leaves the first initialization as it was.
            if (CapClient.getInstance().isInitialized()) {
                CapLogUtil.debugLog("CapSDK.initialize called but init check error!");
                throw new Exception();
            }

            // The fallback activity is used only for the advertising-id load, while
            // CapClient.initialize still receives origActivity, which may be null.
            final Activity activity = (origActivity == null) ? CapClient.getInstance().getActivity() : origActivity;
            CapDevice.getInstance().loadAdvertisingId(activity, new CapDevice.LoadAdvertisingIdListenser() {
                @Override
                public void onComplete(boolean success) {
                    try {
                        // Runs whether or not the advertising id loaded, since success is ignored.
                        // Exceptions here are swallowed inside the callback and never reach the
                        // outer catch, so this code sends no failure callback for this stage.
                        CapClient.getInstance().initialize(origActivity, config, listener);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                listener.onInitialized(false);
            }
            try {
                // CapClient's stored config, not the config argument, decides whether native code
                // is also told of the failure, and any exception from that lookup is only printed.
                if (CapClient.getInstance().getConfig().isCppModule()) {
                    nativeInitializeOnIntialized(false);
                }
            } catch (Exception cpper) {
                cpper.printStackTrace();
            }
        }
    }


    public static boolean canOpenContentView() {
        // An empty id is replaced by DEFAULT_CONTENT_ID further down.
        return canOpenContentView("");
    }

    public static boolean canOpenContentView(String contentId) {
        CapLogUtil.debugLog("CapSDK.canOpenContentView called with contentId:"+contentId);
        boolean result = false;
        try {
            if (!CapClient.getInstance().isInitialized()) {
                CapLogUtil.debugLog("CapSDK.canOpenContentView called but init check error!");
                throw new Exception();
            }
            if (!CapClient.getInstance().isAvailableService()) {
                CapLogUtil.debugLog("CapSDK.canOpenContentView called but sevice not available!");
                throw new Exception();
            }
            // Either id is enough: the check fails only when both the unique id and the
            // fingerprint id are empty.
            if (TextUtils.isEmpty(CapDevice.getInstance().getDeviceUniqueId())) {
                if (TextUtils.isEmpty(CapDevice.getInstance().getFingerprintId())) {
                    CapLogUtil.debugLog("CapSDK.canOpenContentView called but uuid and fprint both are null error.");
                    throw new Exception();
                }
            }
            String targetId = TextUtils.isEmpty(contentId) ? DEFAULT_CONTENT_ID : contentId;
            result = CapClient.getInstance().canOpenContentView(targetId);
        } catch (Exception e) {
        } finally {
            // The finally block logs on every path, including the early throws that leave result
            // false. It logs the original contentId, not the substituted one.
            CapLogUtil.debugLog("CapSDK.canOpenContentView called returned with contentId:"+contentId+" and returned "+result);
        }
        return result;
    }

    public static void showContentView(String contentId) {
        showContentView(contentId, null);
    }

    public static void showContentView(CapSDKContentViewListener listener) {
        showContentView(null, DEFAULT_CONTENT_ID, listener);
    }

    public static void showContentView(Activity activity, CapSDKContentViewListener listener) {
        showContentView(activity, DEFAULT_CONTENT_ID, listener);
    }

    public static void showContentView(String contentId, CapSDKContentViewListener listener) {
        showContentView(null, contentId, listener);
    }

    public static void showContentView(Activity activity, String contentId, CapSDKContentViewListener listener) 
    {
        CapLogUtil.debugLog("CapSDK.showContentView called with contentId:"+contentId);
        try {
            if (!CapClient.getInstance().isInitialized()) {
                CapLogUtil.debugLog("CapSDK.showContentView called but init check error!");
                throw new Exception();
            }
            if (!CapClient.getInstance().isAvailableService()) {
                CapLogUtil.debugLog("CapSDK.showContentView called but sevice not available!");
                throw new Exception();
            }
            String finalContentId = TextUtils.isEmpty(contentId) ? DEFAULT_CONTENT_ID : contentId;
            if (!CapClient.getInstance().canOpenContentView(finalContentId)) {
                CapLogUtil.debugLog("CapSDK.showContentView called but non-available content");
                throw new Exception();
            }
            // With no activity argument, the call goes ahead only if CapClient already holds one.
            // The null argument is still passed on unchanged to CapClient.showContentView.
            if (activity == null) {
                if (CapClient.getInstance().getActivity() == null) {
                    CapLogUtil.debugLog("CapSDK.showContentView called but activity is null");
                    throw new Exception();
                }
            }

            CapClient.getInstance().showContentView(activity, finalContentId, listener);
        } catch (Exception e) {
            if (listener != null) {
                // The listener receives the original contentId, which may be null, not the default
                // substituted above.
                listener.onContentViewDismissed(contentId, CONTENTVIEW_RESPONSECODE_INITFAIL);
            }
        }
    }

    public static void setUserId(String userId) {
        CapLogUtil.debugLog("CapSDK.setUserId called with userId:" + userId);
        try {
            // Setting the same id again does nothing. Switching from a non-empty id to a different
            // one first clears the old user's caches, reloads quest action data from the cleared
            // store and drops waiting requests, so nothing queued for the old user is sent for the
            // new one.
            if (CapClient.getInstance().getUserId().equals(userId)) {
                throw new Exception();
            } else if (!TextUtils.isEmpty(CapClient.getInstance().getUserId())) {
                // 前回ユーザー分のクエスト情報を削除
                CapSharedDataStore.clearUserCaches();
                CapClient.getInstance().setQuestActionData(CapSharedDataStore.loadQuestActionData());

                // リクエストキューの削除
                CapRequestQueue.getInstance().removeAllWaitingQueue();
            }
            // The id is stored in CapClient and the shared store before the checks below. Calling
            // this before initialize therefore keeps the id, and only sendUUID is skipped until
            // sendUserAndDeviceInfo is called later.
            CapClient.getInstance().setUserId(userId);
            CapSharedDataStore.storeUser(userId);

            if (!CapClient.getInstance().isInitialized() || TextUtils.isEmpty(userId)) {
                CapLogUtil.debugLog("CapSDK.setUserId called but init check error!");
                throw new Exception();
            }
            if (!CapClient.getInstance().isAvailableService()) {
                CapLogUtil.debugLog("CapSDK.setUserId called but sevice not available!");
                throw new Exception();
            }
            CapClient.getInstance().sendUUID();
        } catch (Exception e) {
        }
    }

    public static void loadWebFingerPrintId() {
        loadWebFingerPrintId(null);
    }

    public static void loadWebFingerPrintId(Activity origActivity) {
        CapLogUtil.debugLog("CapSDK.loadFingerprintId called");
        try {
            if (origActivity == null) {
                if (CapClient.getInstance().getActivity() == null) {
                    CapLogUtil.debugLog("CapSDK.loadWebFingerPrintId called but activity is null");
                    throw new Exception();
                }
            }

            // When a fingerprint id is already stored, the load is skipped; the throw only exits
            // into the empty catch.
            if (!TextUtils.isEmpty(CapDevice.getInstance().getFingerprintId())) {
                CapLogUtil.debugLog("CapSDK.loadWebFingerPrintId called and found saved fingerprint: " + CapDevice.getInstance().getFingerprintId());
                throw new Exception();
            }
            // origActivity may still be null here; the check above only ensured CapClient holds an
            // activity.
            CapClient.getInstance().loadWebFingerPrintId(origActivity);
        } catch (Exception e) {
        }
    }

    public static void sendUserAndDeviceInfo() {
        CapLogUtil.debugLog("CapSDK.sendUserAndDeviceInfo called");
        try {

            if (!CapClient.getInstance().isInitialized() || TextUtils.isEmpty(CapClient.getInstance().getUserId())) {
                CapLogUtil.debugLog("CapSDK.sendUserAndDeviceInfo called but init check error!");
                throw new Exception();
            }
            if (!CapClient.getInstance().isAvailableService()) {
                CapLogUtil.debugLog("CapSDK.sendUserAndDeviceInfo called but sevice not available!");
                throw new Exception();
            }
            CapClient.getInstance().sendUUID();
        } catch (Exception e) {
        }
    }

    public static void performAction(String action, String actionType) {
        // Counts the action once.
        performAction(action, actionType, 1);
    }

    public static void performAction(String action, String actionType, int count) {
        CapLogUtil.debugLog("CapSDK.performAction called with action:" + action + ", actionType:" + actionType);
        try {
            // Unlike the other senders, this checks only the user id and service availability, not
            // isInitialized.
            if (TextUtils.isEmpty(CapClient.getInstance().getUserId())) {
                CapLogUtil.debugLog("CapSDK.performAction called but init check error! (userid is null)");
                throw new Exception();
            }
            if (!CapClient.getInstance().isAvailableService()) {
                CapLogUtil.debugLog("CapSDK.performAction called but sevice not available!");
                throw new Exception();
            }
            // An empty app id is always passed to checkAndDoQuestAction.
            String applId = "";

            CapClient.getInstance().checkAndDoQuestAction(action, actionType, count, applId);
        } catch (Exception e) {
        }
    }


    public static void onApplicationWillEnterForeground() {
        CapLogUtil.debugLog("CapSDK.onApplicationWillEnterForeground called");
        try {
            CapClient.getInstance().onApplicationWillEnterForeground();
        } catch (Exception e) {
        }
    }

    public static void onApplicationDidEnterBackground() {
        CapLogUtil.debugLog("CapSDK.onApplicationDidEnterBackground called");
        try {
            CapClient.getInstance().onApplicationDidEnterBackground();
        } catch (Exception e) {
        }
    }

    public static void setActivity(Activity activity){
        setActivity(activity, false);
    }

    public static void setActivity(final Activity activity, boolean passToNative){
        CapLogUtil.debugLog("CapSDK.setActivity called");
        try {
            // The activity is stored before the native hand-off, and nativeSetActivity is posted
            // to that activity's UI thread. With a null activity and passToNative true,
            // runOnUiThread throws after the store, and the exception is swallowed.
            CapClient.getInstance().setActivity(activity);
            if (passToNative) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        nativeSetActivity(activity);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    public static void loadSharedLibrary() {
        // Must run before any native method below is called, or that call throws
        // UnsatisfiedLinkError. Nothing here catches a load failure.
        System.loadLibrary("capsdk");
    }

    /**
     * These are implemented in the capsdk native library. This class calls only
     * nativeInitializeOnIntialized and nativeSetActivity.
     */
    public native static void nativeInitializeOnIntialized(boolean success);
    public native static void nativeInitializeOnLogged(String userid);
    public native static void nativeSetActivity(Context activity);
    public native static void nativeContentViewOnContentDismissed(String contentid, int response);
}
