/*
 * Holds the string constants the client shares: the custom URL scheme, keys for locally stored
 * user data, the HTTP scheme prefixes and method names, and the request and response field names.
 * The fields are public static but not final, so an assignment at runtime changes every URL and
 * request built from them afterwards. CapClientConnector uses HttpProtocolScheme to build and
 * match URLs, and ProtocolKey for each request field and for the fixed key order in
 * generateParameterOrder.
 */
package jp.elbeza.cap.internal;

public class CapDefineKeys {
    /**
     * 커스텀 스키마 정의
     */
    public static String CAP_URLCHEME = "capclient://";

    /**
     * 사용자 데이터 저장을 위한 키
     */
    public static class UserDataStoreKeys {
        /**
         * These stored-data keys reuse the wire names from ProtocolKey, so uuid, user, fprint,
         * installed and resetinterval are saved under the same strings they are sent as. Reading
         * ProtocolKey here initializes that class first, so these values are never null.
         */
        public static String UUID = ProtocolKey.UUID;
        public static String USER = ProtocolKey.USER;
        public static String FPRINT = ProtocolKey.FPRINT;
        public static String INSTALLED = ProtocolKey.INSTALLED;
        /**
         * These two keys have no protocol counterpart and are plain literals.
         */
        public static String REQUESTWAITINGQUEUE = "requestWaitingQueue";
        public static String QUESTACTIONDATA = "questActionData";
        public static String RESETINTERVAL = ProtocolKey.RESETINTERVAL;
    }

    /**
     * HTTP Protocol 정의
     */
    public static class HttpProtocolScheme {
        public static String HTTPS = "https://";
        public static String HTTP = "http://";
    }

    public static class HttpMethod {
        public static String GET = "GET";
        public static String POST = "POST";
    }

    /**
     * 클라이언트와 서버 간의 API Request / Response Parameter Key 정의
     */
    public static class ProtocolKey {
        public static String RESPONSE       = "response";
        public static String SUCCESS        = "success";
        public static String ECODE          = "ecode";

        public static String MAINTENANCE    = "maintenance";

        // rpc
        public static String APPID          = "appid";
        public static String UUID           = "uuid";
        public static String OTP            = "otp";
        public static String TXID           = "txid";
        public static String SERVERTIME     = "servertime";
        public static String TXTIME         = "txtime";
        public static String LANG           = "lang";
        public static String USER           = "user";
        public static String ACTION         = "action";
        public static String ATIME          = "atime";
        public static String OPTION         = "option";
        public static String CONNECTTIMEOUTMSEC = "connecttimeoutmsec";
        public static String READTIMEOUTMSEC = "readtimeoutmsec";
        public static String REQID          = "reqid";
        public static String RURI           = "ruri";
        public static String RPARAM         = "rparam";
        public static String PARAMETER      = "parameter";
        public static String ORDER          = "order";
        public static String SECURE         = "secure";

        public static String BODY           = "body";

        public static String CMD            = "cmd";
        public static String FPRINT         = "fprint";
        /**
         * sver, txid, txtime and appid are the four common keys placed first in every order built
         * by generateParameterOrder.
         */
        public static String SVER           = "sver";

        // slist
        public static String SLIST          = "slist";
        public static String WEBURL         = "weburl";
        public static String SCODE          = "scode";
        public static String PKGNAME        = "pkgname";
        public static String URLSCHEME      = "urlscheme";
        public static String APPINFOS       = "appinfos";
        public static String MARKETURL      = "marketurl";
        public static String APPCHECKRESULTS = "appcheckresults";

        public static String INSTALLED      = "installed";

        public static String RESETINTERVAL  = "resetinterval";
    }


}
