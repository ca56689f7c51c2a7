/*
 * Holds device facts for the SDK in one lazily created shared instance: whether the install event
 * has been recorded, the id of an install tracking request in flight, the fingerprint id, and the
 * advertising id with its limit-ad-tracking flag. The install state and fingerprint are written
 * through to CapSharedDataStore, and the install timestamp comes from CapServerTime.
 * loadAdvertisingId fills the advertising fields on a background thread, so getAdvertisingId and
 * getDeviceUniqueId return an empty string until that thread finishes, and also when tracking is
 * limited.
 */
package jp.elbeza.cap.internal;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

import jp.elbeza.cap.internal.misc.CapLogUtil;

public class CapDevice {

    private static CapDevice sInstance = null;
    private boolean mIsInstalled = false;
    private long mInstallEventTrackingRequestId = -1;
    private String fingerprintId = "";
    private boolean mLimitedAdvertisingTracking = false;
    private String mAdvertisingId = "";

    // シングルトン -------------------------------------------------------------------------------------
    public static synchronized CapDevice getInstance() throws Exception {
        if (sInstance == null) {
            sInstance = new CapDevice();
        }
        return sInstance;
    }

    public boolean isInstallEventTracked() {
        // Only a true result is cached. While the stored timestamp is 0, which is the default for
        // a missing key, the store is read again on every call, so a later setInstallEventTracked
        // is picked up without touching this field.
        if (!mIsInstalled) {
            mIsInstalled = CapSharedDataStore.loadInstalled() > 0;
        }
        return mIsInstalled;
    }
    public void setInstallEventTracked() {
        try {
            // The timestamp is server-corrected, but if CapServerTime was never synced it equals
            // device time. Any failure is only printed, and the install flag stays unset.
            long txtime = CapServerTime.getInstance().getServerTimeMsec();
            CapSharedDataStore.storeInstalled(txtime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isInstallEventTrackingInprogress() {
        // -1 is the idle value; any id of 0 or above counts as a request still outstanding.
        return mInstallEventTrackingRequestId >= 0;
    }
    public void clearInstallEventTrackingRequestId() {
        setInstallEventTrackingRequestId( -1 );
    }
    public long getInstallEventTrackingRequestId() { return mInstallEventTrackingRequestId; }
    public void setInstallEventTrackingRequestId(long installEventTrackingRequestId) {
        this.mInstallEventTrackingRequestId = installEventTrackingRequestId;
    }

    /**
     * 言語を取得
     * 無ければ enを返す
     *
     * @return lang
     */
    public String getLanguage() {
        try {
            // Falls back to "en" when the configured language is null or empty, or when the client
            // or config lookup throws.
            if (!TextUtils.isEmpty(CapClient.getInstance().getConfig().getLang())) {
                return CapClient.getInstance().getConfig().getLang();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "en";
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public String getDeviceUniqueId() {
        // Same value as the advertising id, so it is "" before loadAdvertisingId completes or when
        // ad tracking is limited.
        return getAdvertisingId();
    }

    public String getFingerprintId() {
        return fingerprintId;
    }

    public CapDevice setFingerprintId(String fingerprintId) {
        this.fingerprintId = fingerprintId;
        // Also persisted, but this class never reads the stored fingerprint back into the field,
        // which starts as "".
        CapSharedDataStore.storeFingerprintId(fingerprintId);
        return this;
    }


/////////// UUID

    /**
     * 広告ID利用制限状態取得
     *
     * @return true:広告ID利用制限ON
     */
    private boolean isLimitedAdvertisingTracking() {
        return mLimitedAdvertisingTracking;
    }

    /**
     * 情報取得担当からセットインする用
     */
    private CapDevice setIsLimitedAdvertisingTracking(boolean isLimitedAdvertisingTracking_) {
        this.mLimitedAdvertisingTracking = isLimitedAdvertisingTracking_;
        return this;
    }

    /**
     * 広告ID取得
     *
     * @return 広告ID
     */
    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    /**
     * 情報取得担当からセットインする用
     */
    public CapDevice setAdvertisingId(String advertisingId_) {
        mAdvertisingId = advertisingId_;
        return this;
    }

    /**
     * 非同期でロード
     *
     * @param context context
     */
    public void loadAdvertisingId(final Context context, final LoadAdvertisingIdListenser listener) {
        Thread adIdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                boolean isLAT 	= false;
                try {
                    // Reflection avoids a compile-time dependency on Play services; a missing
                    // class or method throws and ends in the catch with onComplete(false), leaving
                    // the advertising fields unchanged.
                    Class<?> advertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Method getAdvertisingIdInfo = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
                    if (getAdvertisingIdInfo == null) throw new NullPointerException();
                    // The receiver argument is ignored because the invoked method is static.
                    Object advertisingInfo = getAdvertisingIdInfo.invoke(getAdvertisingIdInfo, context);
                    if (advertisingInfo == null) throw new NullPointerException();
                    Method getId = advertisingInfo.getClass().getMethod("getId");
                    Method isLimitAdTrackingEnabled = advertisingInfo.getClass().getMethod("isLimitAdTrackingEnabled");
                    if (getId == null || isLimitAdTrackingEnabled == null) throw new NullPointerException();
                    id = (String) getId.invoke(advertisingInfo);
                    isLAT = (boolean) isLimitAdTrackingEnabled.invoke(advertisingInfo);
                    CapDevice.getInstance().setIsLimitedAdvertisingTracking(isLAT);
                    // With limited tracking the id is blanked, and the blank id is still set and
                    // stored below, so both memory and store hold "".
                    if (isLAT) {
                        id = "";
                    }

                    CapDevice.getInstance().setAdvertisingId(id);
                    // The id is written only when it differs from the stored UUID, which avoids a
                    // needless encrypted rewrite on every launch.
                    if (!CapSharedDataStore.loadUUID().equals(id)) {
                        CapSharedDataStore.storeUUID(id);
                    }
                    // The listener is called on this background thread, not on the thread that
                    // called loadAdvertisingId.
                    if (listener != null) listener.onComplete(true);
                } catch (Exception e) {
                    if (listener != null) listener.onComplete( false );
                }finally {
                    // debug
                    CapLogUtil.debugLog("CapDeviceUtil.loadAdvertisingId called and result advertisingId: "+id+" isLAT :" + isLAT );
                }
            }
        });
        adIdThread.start();
    }

    /**
     * 広告ID取得
     * 内部クラス
     */
    public interface LoadAdvertisingIdListenser {
        /**
         * Receives true when the id info was read and saved, and false when any step threw.
         */
        void onComplete(boolean getAdvertisingId);
    }
}
