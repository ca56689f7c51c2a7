/*
 * Builds the client's requests to the CAP server, sends them, and turns each reply into a
 * callback. Each sender reads a time from CapServerTime, a txid and the appid from CapClient, and
 * puts them with sver into a common parameter map. It then adds the call's own fields, orders the
 * keys with generateParameterOrder, resolves the URL with getCapRequestUrl and posts through
 * CapHttpUtil. Replies are parsed with CapJsonUtil into CapServerResponse or CapServerTimeResponse
 * objects. Parse errors, contact failures and most setup exceptions reach the listener as distinct
 * error types. The host switches between production and sandbox on the config's sandbox flag.
 */
package jp.elbeza.cap.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.misc.CapTimeUtil;
import jp.elbeza.cap.internal.network.CapHttpResponseListener;
import jp.elbeza.cap.internal.network.CapHttpUtil;
import jp.elbeza.cap.internal.network.CapRequestContext;
import jp.elbeza.cap.internal.network.CapRequestOption;
import jp.elbeza.cap.internal.network.CapServerResponse;
import jp.elbeza.cap.internal.network.CapServerTimeResponse;
import jp.elbeza.cap.internal.security.CapOTPUtil;

/**
 * There is one shared instance, created lazily by getInstance. It holds no other fields, so all
 * request state lives in local variables and in the listeners' closures.
 */
public class CapClientConnector {

    private static CapClientConnector sInstance = null;

    /**
     * Synchronized so that two threads racing on first use cannot create two instances; later
     * calls return the same object.
     */
    public static synchronized CapClientConnector getInstance() throws Exception {
        if (sInstance == null) {
            sInstance = new CapClientConnector();
        }

        return sInstance;
    }

    /**
     * Returns the production host only when the config's sandbox flag is false. Any exception
     * while reading the config is printed and falls through to the sandbox host.
     */
    public String getCapServerHost() {
        try {
            if (!CapClient.getInstance().getConfig().isSandbox()) {
                return CapConfig.sCapServerProductionHost;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return CapConfig.sCapServerSandboxHost;
    }

    public String getCapServerHttpRpcHost() {
        return CapDefineKeys.HttpProtocolScheme.HTTP + getCapServerHost() + "/cap";
    }

    public String getCapServerHttpsRpcHost() {
        return CapDefineKeys.HttpProtocolScheme.HTTPS + getCapServerHost() + "/cap";
    }

    private String getCapRequestUrl(String uri) {
        String url = null;
        String host = getCapServerHost();
        // The prefixes include the trailing slash, so a URL on a host such as h2 does not match
        // host h and falls through to the throw below.
        String httpsPrefix = CapDefineKeys.HttpProtocolScheme.HTTPS + host + "/";
        String httpPrefix = CapDefineKeys.HttpProtocolScheme.HTTP + host + "/";
        if (uri.startsWith(httpsPrefix)) {
            url = uri;
        } else if (uri.startsWith(httpPrefix)) {
            url = httpsPrefix + uri.substring(httpPrefix.length());
        } else if (uri.startsWith(CapDefineKeys.HttpProtocolScheme.HTTP) ||
                uri.startsWith(CapDefineKeys.HttpProtocolScheme.HTTPS)) {
            // Reached only for absolute URLs on a different host. The catch blocks of
            // sendSecureRequestAsDefault and sendSecureRequestAsWebRpc turn this into a ServerFail
            // response.
            throw new IllegalArgumentException("unsupported request url: " + uri);
        } else {
            url = getCapServerHttpsRpcHost() + uri;
        }

        return url;
    }

    /**
     * Returns a fresh map each call, so callers can add to it freely. The values keep their boxed
     * types (Integer sver, String txid, Integer appid, Long txtime) and are not converted to
     * strings.
     */
    private Map<String, Object> getCommonParameter(int sdkVersionCode, String txid, long txtime, int appid) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        try {
            parameter.put(CapDefineKeys.ProtocolKey.SVER, sdkVersionCode);
            parameter.put(CapDefineKeys.ProtocolKey.TXID, txid);
            parameter.put(CapDefineKeys.ProtocolKey.APPID, appid);
            parameter.put(CapDefineKeys.ProtocolKey.TXTIME, txtime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return parameter;
    }

    /**
     * The result starts with sver, txid, txtime and appid. Next come whichever of user, otp and
     * uuid are present in parameterKeys, in that fixed order, and then the rest of the caller's
     * order. Example: keys {sver, txid, appid, txtime, otp, uuid, fprint} with order [uuid] give
     * [sver, txid, txtime, appid, otp, uuid]; fprint is left out because it is neither restricted
     * nor listed.
     */
    private List<String> generateParameterOrder(Collection<String> parameterKeys, Collection<String> order) {
        List<String> commonParameterOrder = Arrays.asList( CapDefineKeys.ProtocolKey.SVER, CapDefineKeys.ProtocolKey.TXID, CapDefineKeys.ProtocolKey.TXTIME, CapDefineKeys.ProtocolKey.APPID);
        List<String> optionalParameterOrderRestrict = Arrays.asList(CapDefineKeys.ProtocolKey.USER, CapDefineKeys.ProtocolKey.OTP, CapDefineKeys.ProtocolKey.UUID);
        // The caller's order is copied because the senders pass Arrays.asList lists, which are
        // fixed-size and would throw on remove.
        List<String> copyOrder = new ArrayList<>();
        copyOrder.addAll(order);

        List<String> parameterOrder = new ArrayList<>();

        try {
            parameterOrder.addAll(commonParameterOrder);
            for (String key : optionalParameterOrderRestrict) {
                if (parameterKeys.contains(key)) {
                    if (!parameterOrder.contains(key)) {
                        parameterOrder.add(key);
                    }
                    // Dropping the key from the copy stops a restricted key that the caller also
                    // listed from appearing twice. List.remove drops only its first occurrence.
                    copyOrder.remove(key);
                }
            }

            // Remaining caller keys are appended as given, whether or not they are in
            // parameterKeys, so an order entry for an absent parameter still appears.
            parameterOrder.addAll(copyOrder);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return parameterOrder;
    }

    /**
     * Posts to /rpc/client/servertime with the common fields plus lang, but with no otp and no key
     * order. The listener gets a parsed response, SuccessButExceptionFail when the body does not
     * parse, UnknownFail on an HTTP failure, or ServerFail when building the request throws.
     */
    public void requestServerTime(final ServerTimeResponseListener listener) {

        try {
            long txtime = CapServerTime.getInstance().getServerTimeMsec();
            String txid = CapClient.getInstance().generateTxid();
            int appid   = CapClient.getInstance().getConfig().getAppid();
            // Every sender in this class sends the same literal as sver, so changing it means
            // changing all four places.
            int sdkVersionCode = 1002;
            String lang   = CapClient.getInstance().getConfig().getLang();

            Map<String, Object> requestParameter = getCommonParameter(sdkVersionCode, txid, txtime, appid);
            requestParameter.put(CapDefineKeys.ProtocolKey.LANG, lang);

            String url   = getCapServerHttpsRpcHost() + "/rpc/client/servertime";

            CapHttpUtil.getInstance().requestPost(url, requestParameter,
                    new CapHttpResponseListener() {

                        @Override
                        public void onSuccess(int statusCode, String response) {

                            CapServerTimeResponse serverTimeResponse = null;
                            try {
                                Map<String, Object> responseMap = CapJsonUtil.parse(response);

                                serverTimeResponse = CapServerTimeResponse.build(responseMap);
                            } catch (Exception e) {
                                // レスポンスのデータ不正
                                serverTimeResponse = CapServerTimeResponse.build(CapServerResponse.ERROR_TYPE.SuccessButExceptionFail);
                            } finally {
                                // Placed in finally so the listener is called once, whether
                                // parsing succeeded or fell back to the error response.
                                if (listener != null) {
                                    listener.onComplete(serverTimeResponse);
                                }
                            }
                        }

                        @Override
                        public void onFail(int statusCode) {
                            // サーバーコンタクトエラー
                            if (listener != null) {
                                listener.onComplete(CapServerTimeResponse.build(CapServerResponse.ERROR_TYPE.UnknownFail));
                            }
                        }
                    });

        } catch (Exception e) {
            if (listener != null) {
                listener.onComplete(CapServerTimeResponse.build(CapServerResponse.ERROR_TYPE.ServerFail));
            }
        }
    }

    /**
     * Queues an install report with uuid and fprint and returns its request id. The result is -1
     * when reading the device ids throws before an id is generated. It uses retry-and-queue mode,
     * expireTime 0L and useOtp false, so no otp field is sent; the key order comes out as sver,
     * txid, txtime, appid, uuid.
     */
    public long sendInstallEvent(ServerResponseListener listener) {
        long requestId = -1;

        try {
            Map<String, Object> parameter = new HashMap<String, Object>();

            final String uuid = CapDevice.getInstance().getDeviceUniqueId();
            final String fingerPrintId = CapDevice.getInstance().getFingerprintId();

            parameter.put(CapDefineKeys.ProtocolKey.UUID, uuid);
            parameter.put(CapDefineKeys.ProtocolKey.FPRINT, fingerPrintId);

            List<String> order = Arrays.asList(CapDefineKeys.ProtocolKey.UUID);

            requestId = CapHttpUtil.getInstance().generateRequestId();
            CapRequestOption.PROCESS_MODE requestProcessMode = CapRequestOption.PROCESS_MODE.retryUntilDoneAndUsingQueue;
            sendSecureRequestAsDefault(requestId, 0L,
                    requestProcessMode, "/rpc/client/install", parameter, order, false, listener);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestId;
    }

    /**
     * Sends user, uuid and fprint once, immediately, through the short overload, so otp is
     * included and expireTime is 0. Exceptions are only printed, and nothing is reported to the
     * caller.
     */
    public void sendUUID(String uuid, String fingerPrintId) {

        try {
            Map<String, Object> parameter = new HashMap<String, Object>();

            parameter.put(CapDefineKeys.ProtocolKey.USER, CapClient.getInstance().getUserId());
            parameter.put(CapDefineKeys.ProtocolKey.UUID, uuid);
            parameter.put(CapDefineKeys.ProtocolKey.FPRINT, fingerPrintId);

            List<String> order = Arrays.asList(CapDefineKeys.ProtocolKey.USER, CapDefineKeys.ProtocolKey.UUID);

            long requestId = CapHttpUtil.getInstance().generateRequestId();
            CapRequestOption.PROCESS_MODE requestProcessMode = CapRequestOption.PROCESS_MODE.runOnceImmediately;
            sendSecureRequestAsDefault(requestId,
                    requestProcessMode, "/rpc/client/uuid", parameter, order, new ServerResponseListener() {
                        @Override
                        public void onComplete(CapServerResponse serverResponse) {
                            if (serverResponse.isSuccess()) {
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues an action report carrying user, uuid, fprint, atime, action and, when present,
     * option. The key order comes out as sver, txid, txtime, appid, user, otp, uuid, action. The
     * listener is null, so results are not reported back; actionType only decides the expireTime
     * given to the request option.
     */
    public void sendAction(String action, String actionType, long actionTime, String option) {

        try {
            final String uuid = CapDevice.getInstance().getDeviceUniqueId();
            final String fingerPrintId = CapDevice.getInstance().getFingerprintId();

            Map<String, Object> parameter = new HashMap<String, Object>();

            parameter.put(CapDefineKeys.ProtocolKey.USER, CapClient.getInstance().getUserId());
            parameter.put(CapDefineKeys.ProtocolKey.UUID, uuid);
            parameter.put(CapDefineKeys.ProtocolKey.FPRINT, fingerPrintId);
            parameter.put(CapDefineKeys.ProtocolKey.ATIME, actionTime);
            parameter.put(CapDefineKeys.ProtocolKey.ACTION, action);

            // A null option is left out rather than sent, because the send step would turn it into
            // the string "null".
            if (option != null) {
                parameter.put(CapDefineKeys.ProtocolKey.OPTION, option);
            }

            List<String> order = Arrays.asList(CapDefineKeys.ProtocolKey.USER, CapDefineKeys.ProtocolKey.UUID, CapDefineKeys.ProtocolKey.ACTION);

            // Read before the branch even though only the "D" case uses it, because it also goes
            // into the debug log.
            long resetIntervalTimeMSec = CapClient.getInstance().getServiceStatus().getResetIntervalMSec();
            long lastestTimeSecOfJapaneseIntervalTime;

            // The literal comes first in the comparison, so a null actionType takes the else
            // branch instead of throwing. Any value other than "D" gets an expireTime seven days
            // after actionTime.
            if ("D".equals(actionType)) {
                lastestTimeSecOfJapaneseIntervalTime = CapTimeUtil.getLastestTimeSecOfJapaneseIntervalTime(actionTime, resetIntervalTimeMSec);
            } else {
                lastestTimeSecOfJapaneseIntervalTime = CapTimeUtil.getTimeMSecAddingDay(actionTime, 7);
            }

            CapLogUtil.debugLog("CapClientConnector.sendAction with action: " + action + ", expireTime: " + lastestTimeSecOfJapaneseIntervalTime + ", actionType: " + actionType + ", resetIntervalTimeMSec: " + resetIntervalTimeMSec);

            long requestId = CapHttpUtil.getInstance().generateRequestId();
            CapRequestOption.PROCESS_MODE requestProcessMode = CapRequestOption.PROCESS_MODE.retryUntilDoneAndUsingQueue;
            sendSecureRequestAsDefault(requestId, lastestTimeSecOfJapaneseIntervalTime, requestProcessMode, "/rpc/client/action", parameter, order, true, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-sends a prepared request context. It keeps the context's txid but writes a fresh txtime
     * and a new otp into the context's raw parameter map in place. An exception while preparing is
     * printed, and no onComplete follows.
     */
    public void sendSecureRequestUsingHttpContext(CapRequestContext requestContext, ServerResponseListener listener) {
        try {

            // The value is cast to String; a missing txid gives null here, and that null is passed
            // on to getOTPSecret.
            String txid = (String)requestContext.getRequestRawParameter().get(CapDefineKeys.ProtocolKey.TXID);
            long txtime = CapServerTime.getInstance().getServerTimeMsec();

            // The secret depends on both txid and the new txtime. The otp must therefore be
            // regenerated whenever txtime changes, which is why both values are replaced together.
            String secret = CapClient.getInstance().getConfig().getOTPSecret(txid, txtime);
            String otpCode = CapOTPUtil.generateOTPCode(secret, txtime);

            requestContext.getRequestRawParameter().put(CapDefineKeys.ProtocolKey.OTP, otpCode);
            requestContext.getRequestRawParameter().put(CapDefineKeys.ProtocolKey.TXTIME, txtime);


            CapHttpUtil.getInstance().requestPost(requestContext,
                    new CapHttpResponseListener() {

                        @Override
                        public void onSuccess(int statusCode, String response) {

                            CapServerResponse serverResponse = null;
                            try {
                                Map<String, Object> responseMap = CapJsonUtil.parse(response);

                                serverResponse = CapServerResponse.build(responseMap);
                            } catch (Exception e) {

                                e.printStackTrace();
                                // レスポンスのデータ不正
                                serverResponse = CapServerResponse.build(CapServerResponse.ERROR_TYPE.SuccessButExceptionFail);
                            } finally {
                                if (listener != null) {
                                    listener.onComplete(serverResponse);
                                }
                            }
                        }

                        @Override
                        public void onFail(int statusCode) {
                            // サーバーコンタクトエラー
                            if (listener != null) {
                                listener.onComplete(CapServerResponse.build(CapServerResponse.ERROR_TYPE.UnknownFail));
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shorthand for the full overload with expireTime 0 and useOtp true.
     */
    public void sendSecureRequestAsDefault(long requestId, CapRequestOption.PROCESS_MODE processMode, String uri, Map<String, Object> parameter, Collection<String> order, final ServerResponseListener listener) {
        sendSecureRequestAsDefault(requestId, 0, processMode, uri, parameter, order, true, listener);
    }

    /**
     * Builds a request and posts it through CapHttpUtil with the given request id, process mode
     * and expireTime. The common fields go in first, then otp if useOtp is set, then every caller
     * parameter. Because caller entries are put last, they overwrite a common key of the same
     * name.
     */
    public void sendSecureRequestAsDefault(long requestId, long expireTime, CapRequestOption.PROCESS_MODE processMode, String uri, Map<String, Object> parameter, Collection<String> order, final boolean useOtp, final ServerResponseListener listener) {

        try {
            CapClient clientInstance = CapClient.getInstance();

            long txtime = CapServerTime.getInstance().getServerTimeMsec();
            String txid = clientInstance.generateTxid();
            int appid   = clientInstance.getConfig().getAppid();

            // The otp is computed even when useOtp is false; it is then simply not added.
            String secret = clientInstance.getConfig().getOTPSecret(txid, txtime);
            String otpCode = CapOTPUtil.generateOTPCode(secret, txtime);
            int sdkVersionCode = 1002;

            final Map<String, Object> requestParameter = getCommonParameter(sdkVersionCode, txid, txtime, appid);

            if (useOtp) {
                requestParameter.put(CapDefineKeys.ProtocolKey.OTP, otpCode);
            }

            // Caller values become strings here, so a null is sent as "null" and a long atime as
            // its decimal text. The common fields keep their boxed types.
            for (String key : parameter.keySet()) {
                requestParameter.put(key, String.valueOf(parameter.get(key)));
            }

            // Built from the final key set, so restricted keys supplied by the caller are also
            // placed in their fixed positions.
            final List<String> parameterOrder = generateParameterOrder(requestParameter.keySet(), order);

            final CapRequestOption capRequestOption = CapRequestOption.build(requestId, CapRequestOption.UNUSING_WEBRPC_REQUESTID, processMode, expireTime);

            // Resolved after the parameters are built, so the IllegalArgumentException for a
            // foreign host lands in the catch below and reaches the listener as ServerFail.
            final String url = getCapRequestUrl(uri);


            CapHttpUtil.getInstance().requestPost(capRequestOption, url, requestParameter, parameterOrder,
                    new CapHttpResponseListener() {

                        @Override
                        public void onSuccess(int statusCode, String response) {

                            CapServerResponse serverResponse = null;
                            try {
                                Map<String, Object> responseMap = CapJsonUtil.parse(response);

                                serverResponse = CapServerResponse.build(responseMap);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // レスポンスのデータ不正
                                serverResponse = CapServerResponse.build(CapServerResponse.ERROR_TYPE.SuccessButExceptionFail);
                            } finally {
                                if(listener != null) {
                                    listener.onComplete(serverResponse);
                                }
                            }
                        }

                        @Override
                        public void onFail(int statusCode) {
                            // サーバーコンタクトエラー
                            if (listener != null) {
                                listener.onComplete(CapServerResponse.build(CapServerResponse.ERROR_TYPE.UnknownFail));
                            }
                        }
                    });
        } catch (Exception e) {
            if (listener != null) {
                listener.onComplete(CapServerResponse.build(CapServerResponse.ERROR_TYPE.ServerFail));
            }
        }
    }

    /**
     * Forwards a request from the web layer. It always adds user and otp, then merges the caller's
     * parameters and order as sendSecureRequestAsDefault does, and runs once immediately. On
     * success the listener receives the raw response body unparsed; on failure it gets an error
     * CapServerResponse serialized with toJsonString. Either way the result is tagged with
     * webRequestId.
     */
    public void sendSecureRequestAsWebRpc(final long webRequestId, String webUri, Map<String, Object> webParameter, Collection<String> webOrder, Map<String, Object> webOption, final WebRpcResponseListener listener) {

        try {
            final CapClient clientInstance = CapClient.getInstance();

            long txtime = CapServerTime.getInstance().getServerTimeMsec();
            String txid = clientInstance.generateTxid();
            int appid   = clientInstance.getConfig().getAppid();

            String secret = clientInstance.getConfig().getOTPSecret(txid, txtime);
            String userId = clientInstance.getUserId();
            String otpCode = CapOTPUtil.generateOTPCode(secret, txtime);
            int sdkVersionCode = 1002;

            Map<String, Object> requestParameter = getCommonParameter(sdkVersionCode, txid, txtime, appid);

            requestParameter.put(CapDefineKeys.ProtocolKey.USER, userId);
            requestParameter.put(CapDefineKeys.ProtocolKey.OTP, otpCode);

            for (String key : webParameter.keySet()) {
                requestParameter.put(key, String.valueOf(webParameter.get(key)));
            }

            final List<String> parameterOrder = generateParameterOrder(requestParameter.keySet(), webOrder);

            // AUTOGENERATE_REQUESTID goes in the request-id slot, and the caller's webRequestId is
            // carried in the second slot.
            final CapRequestOption capRequestOption = CapRequestOption.build(CapRequestOption.AUTOGENERATE_REQUESTID, webRequestId, CapRequestOption.PROCESS_MODE.runOnceImmediately, 0);

            // Timeouts are optional and must be Integer. A Long or any other type fails the cast,
            // and the ClassCastException lands in the catch as ServerFail.
            if (webOption != null) {
                if (webOption.containsKey(CapDefineKeys.ProtocolKey.CONNECTTIMEOUTMSEC)) {
                    capRequestOption.setConnectTimeoutMSec((Integer)webOption.get(CapDefineKeys.ProtocolKey.CONNECTTIMEOUTMSEC));
                }

                if (webOption.containsKey(CapDefineKeys.ProtocolKey.READTIMEOUTMSEC)) {
                    capRequestOption.setReadTimeoutMSec((Integer)webOption.get(CapDefineKeys.ProtocolKey.READTIMEOUTMSEC));
                }
            }

            String url = getCapRequestUrl(webUri);

            CapHttpUtil.getInstance().requestPost(capRequestOption, url, requestParameter, parameterOrder,
                    new CapHttpResponseListener() {

                        @Override
                        public void onSuccess(int statusCode, String response) {

                            if (listener != null) {
                                listener.onComplete(webRequestId, response);
                            }
                        }

                        @Override
                        public void onFail(int statusCode) {
                            // サーバーコンタクトエラー
                            if (listener != null) {
                                String response = CapServerResponse.build(CapServerResponse.ERROR_TYPE.UnknownFail).toJsonString();
                                listener.onComplete(webRequestId, response);
                            }
                        }
                    });
        } catch (Exception e) {
            if (listener != null) {
                String response = CapServerResponse.build(CapServerResponse.ERROR_TYPE.ServerFail).toJsonString();
                listener.onComplete(webRequestId, response);
            }
        }
    }

    /**
     * CAP Server 시간 응답 리스너
     */
    public interface ServerTimeResponseListener {
        /**
         * Called with a parsed time response or one built from an error type.
         */
        void onComplete(CapServerTimeResponse serverTimeResponse);
    }

    /**
     * CAP Server Http 응답 리스너
     */
    public interface ServerResponseListener {
        /**
         * For sendSecureRequestAsDefault this runs on success, on parse failure, on contact
         * failure and when setup throws. Each time it receives either a parsed reply or an
         * error-typed response.
         */
        void onComplete(CapServerResponse serverResponse);
    }

    /**
     * Web RPC 응답 리스너
     */
    public interface WebRpcResponseListener {
        /**
         * requestId is the caller's webRequestId, not the id used inside CapHttpUtil. response is
         * either the raw body or an error JSON string.
         */
        void onComplete(long requestId, String response);
    }
}
