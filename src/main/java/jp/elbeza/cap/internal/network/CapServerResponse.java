/*
 * Models the common part of a server reply. build(Map) reads the nested map stored under the
 * RESPONSE key and copies the error code, transaction id, server time and success flag into a new
 * instance, and any key that is absent keeps its default. build(ERROR_TYPE) runs that same parse
 * on an empty map and then records an SDK-side error type. toJsonString goes the other way: it
 * writes the four server fields into a flat map and stringifies it. getResponseValue reads one
 * arbitrary key from the nested map and falls back to a default. Setters return this so calls can
 * be chained.
 */
package jp.elbeza.cap.internal.network;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.misc.CapJsonUtil;

/**
 * 内部用モデルクラス
 */
public class CapServerResponse implements Serializable {

    // サーバからのエラーコード
    private CapErrorCode.SERVER_ERROR_CODE mEcode = CapErrorCode.SERVER_ERROR_CODE.None;

    // 処理トランザクションID
    private String mTxid = "";

    // 処理時間
    private long mServertime = 0l;

    // 処理に関するステータス
    private boolean mSuccess = false;

    // CapSDK特有のエラーステータス
    private ERROR_TYPE mCapErrorType = ERROR_TYPE.None;

    /**
     * SDK-side failure categories, each carrying an integer code: None is 0 and the failure kinds
     * are negative.
     */
    public enum ERROR_TYPE {

        None(0),
        ServerFail(-2),
        SuccessButExceptionFail(-3),
        UnknownFail(-4);

        private final int value;

        private ERROR_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

        /**
         * Scans values() in order. An integer that matches no constant, such as -1 or 5, maps to
         * UnknownFail rather than to null or an exception.
         */
        public static ERROR_TYPE fromInteger(int n) {
            for (ERROR_TYPE v : ERROR_TYPE.values()) {
                if (v.value() == n) return v;
            }
            return UnknownFail;
        }
    }


    /**
     * サーバからのエラーコードに関するgetterです。
     *
     * @return サーバーからのエラーコード
     */
    public CapErrorCode.SERVER_ERROR_CODE getEcode() {
        return mEcode;
    }

    /**
     * サーバからのエラーコードに関するsetterです。
     *
     * @param mEcode サーバーからのエラーコード
     */
    public CapServerResponse setEcode(CapErrorCode.SERVER_ERROR_CODE mEcode) {
        this.mEcode = mEcode;
        return this;
    }

    /**
     * SDKのエラーコードに関するgetterです。
     *
     * @return Capのエラーコード
     */
    public ERROR_TYPE getCapErrorType() {
        return mCapErrorType;
    }

    /**
     * SDKのエラーコードに関するsetterです。
     *
     * @param mCapErrorType Capのエラーコード
     */
    public CapServerResponse setCapErrorType(ERROR_TYPE mCapErrorType) {
        this.mCapErrorType = mCapErrorType;
        return this;
    }

    /**
     * 処理を実行した際のトランザクションIDに関するgetterです。
     *
     * @return 処理トランザクションID
     */
    public String getTxid() {
        return mTxid;
    }

    /**
     * 処理を実行した際のトランザクションIDに関するsetterです。
     *
     * @param mTxid 処理トランザクションID
     */
    public CapServerResponse setTxid(String mTxid) {
        this.mTxid = mTxid;
        return this;
    }

    /**
     * サーバーの現在時刻
     *
     * @return サーバー現在時刻
     */
    public long getServertime() {
        return mServertime;
    }

    /**
     * サーバーが設定した現在時刻
     *
     * @param mServertime サーバー現在時刻
     */
    public CapServerResponse setServertime(long mServertime) {
        this.mServertime = mServertime;
        return this;
    }

    /**
     * 処理結果に関するgetterです。
     *
     * @return 処理結果(true:Success, false:Failed)
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * 処理結果に関するsetterです。
     *
     * @param isSuccess 処理結果(true:Success, false:Failed)
     */
    public CapServerResponse setIsSuccess(boolean isSuccess) {
        this.mSuccess = isSuccess;
        return this;
    }


    /**
     * ErrorTypeからCapServerResponseを作成
     *
     * @param errorType Capのエラータイプ
     * @return CapSDKのServerResponse
     */
    public static CapServerResponse build(ERROR_TYPE errorType) {

        // エラーは、空のレスポンスで対応可能です
        CapServerResponse serverResponse = CapServerResponse.build(new HashMap<String, Object>());
        // Set after build(Map) because parsing an empty map leaves mCapErrorType at None.
        serverResponse.setCapErrorType(errorType);

        return serverResponse;
    }


    /**
     * ServerResponeのマップからCapServerResponseモデルを作成
     *
     * @param responseMap サーバーのレスポンスマップ
     * @return CapSDKのServerResponse
     */
    public static CapServerResponse build(Map<String, Object> responseMap) {

        // The defaults (None, an empty txid, 0 and false) stand for any key the server omitted.
        final CapServerResponse serverResponse = new CapServerResponse();

        // Any failed cast or lookup is caught below, so the caller still receives an instance.
        // Fields read before the failure keep their parsed values and the rest keep their
        // defaults.
        try {
            if (responseMap != null) {

                // サーバーからのレスポンス(取得できるパラメータが多いため共通化)
                if (responseMap.containsKey(CapDefineKeys.ProtocolKey.RESPONSE)) {

                    // Unchecked cast: the value under RESPONSE must itself be a string-keyed map.
                    // If it is null, containsKey on the next line throws and parsing stops with
                    // the defaults.
                    Map<String, Object> valueMap = (Map<String, Object>) responseMap.get(CapDefineKeys.ProtocolKey.RESPONSE);
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.ECODE)) {
                        // A non-Integer ecode value makes this cast throw, so no later field is
                        // read.
                        CapErrorCode.SERVER_ERROR_CODE ecode = CapErrorCode.SERVER_ERROR_CODE.fromInteger((Integer) valueMap.get(CapDefineKeys.ProtocolKey.ECODE));
                        serverResponse.setEcode(ecode);
                    }
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.TXID)) {
                        serverResponse.setTxid((String) valueMap.get(CapDefineKeys.ProtocolKey.TXID));
                    }
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.SERVERTIME)) {
                        // Casting an Object to long unboxes only a Long. An Integer here throws,
                        // and the catch absorbs it, so servertime stays 0 and the success key is
                        // never read.
                        serverResponse.setServertime((long) valueMap.get(CapDefineKeys.ProtocolKey.SERVERTIME));
                    }
                    if (valueMap.containsKey(CapDefineKeys.ProtocolKey.SUCCESS)) {
                        serverResponse.setIsSuccess((boolean) valueMap.get(CapDefineKeys.ProtocolKey.SUCCESS));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return serverResponse;
    }

    /**
     * CapServerResponseからJsonStringを出力
     *
     * @return jsonString
     */
    public String toJsonString() {
        // Returned unchanged if building or stringifying throws, so callers get an empty JSON
        // object instead of an exception.
        String resultString = "{}";
        try {
            // Build requiremental response Map
            final Map<String, Object> dummyResponseMap = new HashMap<>();
            dummyResponseMap.put(CapDefineKeys.ProtocolKey.SUCCESS, mSuccess);
            // Stored as the enum's integer value, not its name. mCapErrorType is not written, so
            // only the server-side fields appear in the output.
            dummyResponseMap.put(CapDefineKeys.ProtocolKey.ECODE, mEcode.value());
            dummyResponseMap.put(CapDefineKeys.ProtocolKey.SERVERTIME, mServertime);
            dummyResponseMap.put(CapDefineKeys.ProtocolKey.TXID, mTxid);

            // Build JsonString
            resultString = CapJsonUtil.stringify(dummyResponseMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resultString;
    }

    /**
     * ServerResponseのMap値をパースする
     *
     * @param key          "response"内の値のキー
     * @param responseMap  サーバーのレスポンスマップ
     * @param defaultValue 設定されていない場合のデフォルト値
     * @return キーに対応する値、なければデフォルト値
     */
    public static Object getResponseValue(String key, Map<String, Object> responseMap, Object defaultValue) {

        // Unlike build, this does not check for a null responseMap. The resulting
        // NullPointerException is caught, and defaultValue is returned.
        try {
            if (responseMap.containsKey(CapDefineKeys.ProtocolKey.RESPONSE)) {

                Map<String, Object> valueMap = (Map<String, Object>) responseMap.get(CapDefineKeys.ProtocolKey.RESPONSE);

                if (valueMap.containsKey(key)) {
                    // Reassigning the parameter means a key that is present with a null value
                    // returns null, not the default.
                    defaultValue = valueMap.get(key);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return defaultValue;
    }
}
