/*
 * Extends the common server reply with the fields of the time query: a maintenance flag, a web
 * URL, a list of service-status maps and a reset interval. Its build(Map) repeats the base parse
 * of the nested RESPONSE map instead of calling the base build, then reads the extra keys. It
 * widens Integer values to long for servertime and resetinterval. build(ERROR_TYPE) parses an
 * empty map and records the SDK error type. getResetIntervalMilisecond supplies a fallback
 * interval when the server gave none.
 */
package jp.elbeza.cap.internal.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.internal.CapDefineKeys;

/**
 * /time問い合わせ用のレスポンスモデルです。
 */
public class CapServerTimeResponse extends CapServerResponse {

    // NOTE: Constants definision
    // サーバーから取得できない場合のリセット時間(24H)
    private static long RESET_INTERVAL_TWENTYFOUR_HOUR_MSEC = 86400000;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
     */
    private static long RESET_INTERVAL_ONE_HOUR_MSEC = 60 * 60 * 1000;

    // メインテンス, Web, Info等のURL
    private String mWeburl;

    // リセット間隔(指定がない場合は0)
    private long mResetinterval = 0;

    // メインテナンスの状態
    private boolean mMaintenance = false;

    // サービス状態の詳細
    private List<Map<String, Object>> mServiceList;

    /**
     * The base fields start at their defaults, maintenance is false and the reset interval is 0.
     * weburl and the service list stay null until set.
     */
    public CapServerTimeResponse() {
        super();
    }


    /**
     * メインテナンス状態に関するgetterです。
     *
     * @return メインテナンス状態(true:on, false:off)
     */
    public boolean isMaintenance() {
        return mMaintenance;
    }

    /**
     * メインテナンス状態に関するsetterです。
     *
     * @param isMaintenance メインテナンス状態(true:on, false:off)
     */
    public CapServerTimeResponse setIsMaintenance(boolean isMaintenance) {
        this.mMaintenance = isMaintenance;
        return this;
    }

    /**
     * デイリーリセット間隔に関するgetterです。
     *
     * @return デイリーリセット間隔(millisecond ex: 86400000)
     */
    public long getResetinterval() {
        return mResetinterval;
    }

    /**
     * デイリーリセット間隔に関するsetterです。
     *
     * @param mResetinverval デイリーリセット間隔(millisecond ex: 86400000)
     */
    public CapServerTimeResponse setResetinterval(long mResetinverval) {
        this.mResetinterval = mResetinverval;
        return this;
    }

    /**
     * お知らせページのURLに関するgetterです。
     *
     * @return お知らせページのURL
     */
    public String getWeburl() {
        return mWeburl;
    }

    /**
     * お知らせページのURLに関するsetterです。
     *
     * @param weburl お知らせページのURL
     */
    public CapServerTimeResponse setWeburl(String weburl) {
        this.mWeburl = weburl;
        return this;
    }

    /**
     * サービス詳細情報用リスト
     *
     * @return サービスステータスリスト
     */
    public List<Map<String, Object>> getServiceList() {
        // Returns the same list reference that was passed to the setter or taken from the response
        // map, or null if none was set.
        return mServiceList;
    }

    /**
     * サービス詳細情報用リスト
     *
     * @param serviceList サービスステータスリスト
     */
    public CapServerTimeResponse setServiceList(List<Map<String, Object>> serviceList) {
        this.mServiceList = serviceList;
        return this;
    }

    /**
     * ServerResponeのマップから/time用のモデルを作成
     *
     * @param responseMap サーバーのレスポンスマップ
     * @return CapSDKの/timeレスポンス
     */
    public static CapServerTimeResponse build(Map<String, Object> responseMap) {

        final CapServerTimeResponse serverTimeResponse = new CapServerTimeResponse();

        // Keys are read in a fixed order. A failing cast stops the remaining reads, so later
        // fields such as resetinterval keep their defaults.
        try {
            if (responseMap != null) {

                // サーバーからのレスポンス(取得できるパラメータが多いため共通化)
                if (responseMap.containsKey(CapDefineKeys.ProtocolKey.RESPONSE)) {

                    Map<String, Object> valueMap = (Map<String, Object>) responseMap.get(CapDefineKeys.ProtocolKey.RESPONSE);
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.ECODE)) {
                        CapErrorCode.SERVER_ERROR_CODE ecode = CapErrorCode.SERVER_ERROR_CODE.fromInteger((Integer) valueMap.get(CapDefineKeys.ProtocolKey.ECODE));
                        serverTimeResponse.setEcode(ecode);
                    }
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.TXID)) {
                        serverTimeResponse.setTxid((String) valueMap.get(CapDefineKeys.ProtocolKey.TXID));
                    }
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.SERVERTIME)) {
                        Object val = valueMap.get(CapDefineKeys.ProtocolKey.SERVERTIME);
                        // Accepts the value boxed as either Integer or Long. For example, Integer
                        // 3600 is unboxed and widened to 3600L, and a Long is unboxed directly.
                        // Any other type, such as Double, throws.
                        long timestamp = val instanceof Integer ? (long) ((int) val) : (long) val;
                        serverTimeResponse.setServertime(timestamp);
                    }
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.SUCCESS)) {
                        serverTimeResponse.setIsSuccess((boolean) valueMap.get(CapDefineKeys.ProtocolKey.SUCCESS));
                    }
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.MAINTENANCE)) {
                        serverTimeResponse.setIsMaintenance((boolean) valueMap.get(CapDefineKeys.ProtocolKey.MAINTENANCE));
                    }
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.WEBURL)) {
                        serverTimeResponse.setWeburl((String) valueMap.get(CapDefineKeys.ProtocolKey.WEBURL));
                    }
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.SLIST)) {
                        // Raw List cast: element types are not checked here, so a non-map element
                        // fails only when a caller reads it as a map.
                        serverTimeResponse.setServiceList((List) valueMap.get(CapDefineKeys.ProtocolKey.SLIST));
                    }
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.RESETINTERVAL)) {
                        Object val = valueMap.get(CapDefineKeys.ProtocolKey.RESETINTERVAL);
                        // Same Integer-or-Long widening as servertime; for example, Integer
                        // 86400000 becomes 86400000L.
                        long resetTime = val instanceof Integer ? (long) ((int) val) : (long) val;
                        serverTimeResponse.setResetinterval(resetTime);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return serverTimeResponse;
    }


    /**
     * ErrorTypeから/time用のモデルを作成
     *
     * @param errorType CapSDKのエラータイプ
     * @return CapSDKの/timeレスポンス
     */
    public static CapServerTimeResponse build(ERROR_TYPE errorType) {

        // エラーは、空のレスポンスで対応可能
        CapServerTimeResponse timeResponse = CapServerTimeResponse.build(new HashMap<String, Object>());
        // Set after parsing because build(Map) on an empty map leaves the error type at None and
        // every other field at its default.
        timeResponse.setCapErrorType(errorType);

        return timeResponse;
    }


    /**
     * APIサーバーからの情報が取得できなかった場合、SDK内でリセット時間を計算する際に利用
     * @return serverの時間が取得できなかった場合に利用
     */
    public long getResetIntervalMilisecond(boolean isSandbox) {

        // サーバーから取得できた場合はそのまま利用
        long resetIntervalMSec = this.mResetinterval;

        // Zero or negative means the server supplied no usable interval. For example, the default
        // 0 yields 86400000 ms (24 hours), while 3600000 from the server is returned as it is.
        if (resetIntervalMSec <= 0) {
            if (isSandbox) {
                resetIntervalMSec = RESET_INTERVAL_TWENTYFOUR_HOUR_MSEC;
            } else {
                resetIntervalMSec = RESET_INTERVAL_TWENTYFOUR_HOUR_MSEC;
            }
        }
        return resetIntervalMSec;
    }
}
