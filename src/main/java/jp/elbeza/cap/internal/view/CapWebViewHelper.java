package jp.elbeza.cap.internal.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapClientConnector;
import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.CapDevice;
import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.network.CapServerResponse;

/**
 * The SDK side of the content pages: the values a page starts with, and the capclient:// calls a
 * page makes (web RPC, app checks and app launches, the fingerprint report). Answers go back to
 * the page as calls of its handler functions, each with the request's reqid and URL-encoded JSON.
 */
public class CapWebViewHelper {
    /**
     * These are prefixes matched with startsWith, so the query string after each path is left for
     * Uri.parse to read.
     */
    private static final String FUNC_WEBRPC = CapDefineKeys.CAP_URLCHEME + "func/webrpc";
    private static final String FUNC_FINGERPRINT = CapDefineKeys.CAP_URLCHEME + "func/fingerprint";
    private static final String INTENT_APPCHECK = CapDefineKeys.CAP_URLCHEME + "intent/appcheck";
    private static final String INTENT_OPENAPP = CapDefineKeys.CAP_URLCHEME + "intent/openapp";

    /**
     * Values handed to the page's onSetInitValue: app id, language, user, device ids, SDK version
     * and package name.
     */
    public static Map<String, Object> generateWebInitValue(Context context) {
        // The map is filled step by step inside one try. If a getter throws, the entries put
        // before it are still returned and the later ones are missing.
        Map<String, Object> values = new HashMap<>();
        try {
            CapClient client = CapClient.getInstance();
            CapDevice device = CapDevice.getInstance();
            values.put(CapDefineKeys.ProtocolKey.APPID, client.getConfig().getAppid());
            values.put(CapDefineKeys.ProtocolKey.LANG, device.getLanguage());
            values.put(CapDefineKeys.ProtocolKey.USER, client.getUserId());
            values.put(CapDefineKeys.ProtocolKey.UUID, device.getDeviceUniqueId());
            values.put(CapDefineKeys.ProtocolKey.FPRINT, device.getFingerprintId());
            // A fixed SDK version number, stored as an Integer rather than as text.
            values.put(CapDefineKeys.ProtocolKey.SVER, 1002);
            values.put(CapDefineKeys.ProtocolKey.PKGNAME, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Query appended to the content URL: appid, lang and pkgname, joined to url with "?" or, when
     * url already has a query, with "&".
     */
    public static String getDefaultUrlSuffix(Activity activity, int appid, String url) {
        // Falls back to "en" when the device language cannot be read.
        String lang = "en";
        try {
            lang = CapDevice.getInstance().getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ((url != null && url.contains("?")) ? "&" : "?")
                + CapDefineKeys.ProtocolKey.APPID + "=" + appid
                + "&" + CapDefineKeys.ProtocolKey.LANG + "=" + Uri.encode(lang)
                + "&" + CapDefineKeys.ProtocolKey.PKGNAME + "=" + Uri.encode(activity.getPackageName());
    }

    /**
     * A page that hashes what the browser reports about itself into a 16-digit hex id and hands
     * it back as capclient://func/fingerprint?fprint=id.
     */
    public static String getFingerPrintGetterHtml() {
        // The page runs capFingerprint on load and navigates to the fingerprint URL, where
        // handleFingerPrintFunctionCall picks it up. Two 32-bit hashes are built, one reading the
        // text forward and one backward. Each is padded to 8 hex digits, giving 16.
        return "<html><head><meta charset=\"utf-8\"><script>\n"
                + "function capFingerprint() {\n"
                + "  var s = [navigator.userAgent, navigator.language, navigator.platform,\n"
                + "    screen.width + 'x' + screen.height + 'x' + screen.colorDepth,\n"
                + "    new Date().getTimezoneOffset(), navigator.hardwareConcurrency || 0].join('|');\n"
                + "  var h1 = 0x811c9dc5, h2 = 0x01000193;\n"
                + "  for (var i = 0; i < s.length; i++) {\n"
                + "    h1 = Math.imul(h1 ^ s.charCodeAt(i), 0x01000193) >>> 0;\n"
                + "    h2 = Math.imul(h2 ^ s.charCodeAt(s.length - 1 - i), 0x811c9dc5) >>> 0;\n"
                + "  }\n"
                + "  return ('0000000' + h1.toString(16)).slice(-8) + ('0000000' + h2.toString(16)).slice(-8);\n"
                + "}\n"
                + "window.onload = function() {\n"
                + "  location.href = '" + FUNC_FINGERPRINT + "?" + CapDefineKeys.ProtocolKey.FPRINT + "=' + capFingerprint();\n"
                + "};\n"
                + "</script></head><body></body></html>";
    }

    public static void callOnApplicationWillEnterForeground(WebView webView) {
        // The typeof guard turns the call into a no-op, not a script error, on a page that defines
        // no such handler.
        evaluateJs(webView, "javascript:if(typeof onApplicationWillEnterForeground == 'function') { onApplicationWillEnterForeground() }");
    }

    public static void callOnApplicationDidEnterBackground(WebView webView) {
        evaluateJs(webView, "javascript:if(typeof onApplicationDidEnterBackground == 'function') { onApplicationDidEnterBackground() }");
    }

    /**
     * capclient://func/fingerprint?fprint=id: stores a non-empty id and closes the fingerprint
     * dialog. Returns false for any other URL.
     */
    public static boolean handleFingerPrintFunctionCall(WebView webView, String url) {
        if (url == null || !url.startsWith(FUNC_FINGERPRINT)) {
            return false;
        }
        try {
            // An empty or missing id leaves the stored id as it was, but the dialog is still
            // dismissed.
            String fprint = Uri.parse(url).getQueryParameter(CapDefineKeys.ProtocolKey.FPRINT);
            CapLogUtil.debugLog("CapWebViewHelper.handleFingerPrintFunctionCall called with fprint: " + fprint);
            if (!TextUtils.isEmpty(fprint)) {
                CapDevice.getInstance().setFingerprintId(fprint);
            }
            CapWebViewDialog dialog = CapClient.getInstance().getFingerPrintView();
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even when storing or dismissing threw, so the caller treats the URL as
        // consumed either way.
        return true;
    }

    /**
     * capclient://func/webrpc?reqid=&ruri=&rparam={json}&order=a,b&connecttimeoutmsec=&readtimeoutmsec=
     * sends ruri to the CAP server with rparam signed in that order, and answers the page's
     * onWebRpcResponse(reqid, response). Returns false for any other URL.
     */
    public static boolean handleWebFunctionCall(final WebView webView, String url) {
        if (url == null || !url.startsWith(FUNC_WEBRPC)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Read outside the try so that the catch can still answer the page under the same reqid. A
        // missing or non-numeric reqid becomes 0.
        long reqid = parseLong(uri.getQueryParameter(CapDefineKeys.ProtocolKey.REQID));
        try {
            String rparam = uri.getQueryParameter(CapDefineKeys.ProtocolKey.RPARAM);
            // A missing rparam gives an empty parameter map. Malformed JSON throws into the catch,
            // which answers the page with a ServerFail error and sends no request.
            Map<String, Object> parameter = TextUtils.isEmpty(rparam) ? new HashMap<String, Object>() : CapJsonUtil.parse(rparam);

            List<String> order = new ArrayList<>();
            String orderParam = uri.getQueryParameter(CapDefineKeys.ProtocolKey.ORDER);
            if (!TextUtils.isEmpty(orderParam)) {
                // For example, "user,item,count" gives [user, item, count], and the empty piece in
                // "a,,b" is dropped.
                for (String key : orderParam.split(",")) {
                    if (!key.isEmpty()) {
                        order.add(key);
                    }
                }
            }

            Map<String, Object> option = new HashMap<>();
            // Only these two timeouts are passed on, and only when present. A non-numeric value
            // throws NumberFormatException and ends in the error answer below.
            for (String key : new String[]{CapDefineKeys.ProtocolKey.CONNECTTIMEOUTMSEC, CapDefineKeys.ProtocolKey.READTIMEOUTMSEC}) {
                String value = uri.getQueryParameter(key);
                if (!TextUtils.isEmpty(value)) {
                    option.put(key, Integer.valueOf(value));
                }
            }

            // The answer comes later through the listener, carrying the requestId the connector
            // hands back. A missing ruri is passed on as null.
            CapClientConnector.getInstance().sendSecureRequestAsWebRpc(reqid, uri.getQueryParameter(CapDefineKeys.ProtocolKey.RURI),
                    parameter, order, option, new CapClientConnector.WebRpcResponseListener() {
                        @Override
                        public void onComplete(long requestId, String response) {
                            callJsHandler(webView, "onWebRpcResponse", requestId, response);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            callJsHandler(webView, "onWebRpcResponse", reqid,
                    CapServerResponse.build(CapServerResponse.ERROR_TYPE.ServerFail).toJsonString());
        }
        return true;
    }

    /**
     * capclient://intent/appcheck?reqid=&appinfos=[{"pkgname":..}] answers the page's
     * onAppCheckResults(reqid, {"appcheckresults":{pkgname: installed}}).
     * capclient://intent/openapp?pkgname=&urlscheme=&marketurl= opens the installed app by its URL
     * scheme, or else the market URL. Returns false for any other URL.
     */
    public static boolean handleWebViewIntentCallback(WebView webView, String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Context context = webView.getContext();
        try {
            // The two prefixes are checked in this order. A URL matching neither falls through to
            // return false.
            if (url.startsWith(INTENT_APPCHECK)) {
                String appinfos = uri.getQueryParameter(CapDefineKeys.ProtocolKey.APPINFOS);
                // CapJsonUtil.parse yields a Map, so the array is wrapped in an object under the
                // appinfos key before parsing. A missing list becomes [] and answers with an empty
                // result map.
                Map<String, Object> wrapper = CapJsonUtil.parse("{\"" + CapDefineKeys.ProtocolKey.APPINFOS + "\":"
                        + (TextUtils.isEmpty(appinfos) ? "[]" : appinfos) + "}");
                Map<String, Object> results = new HashMap<>();
                // An entry that is not an object, or a pkgname that is not a string, throws
                // ClassCastException into the catch, and then the page gets no answer. Duplicate
                // names collapse into one key.
                for (Object info : (List<?>) wrapper.get(CapDefineKeys.ProtocolKey.APPINFOS)) {
                    String pkgname = (String) ((Map<?, ?>) info).get(CapDefineKeys.ProtocolKey.PKGNAME);
                    results.put(pkgname, isInstalled(context, pkgname));
                }
                Map<String, Object> answer = new HashMap<>();
                answer.put(CapDefineKeys.ProtocolKey.APPCHECKRESULTS, results);
                callJsHandler(webView, "onAppCheckResults", parseLong(uri.getQueryParameter(CapDefineKeys.ProtocolKey.REQID)),
                        CapJsonUtil.stringify(answer));
                return true;
            }
            if (url.startsWith(INTENT_OPENAPP)) {
                String pkgname = uri.getQueryParameter(CapDefineKeys.ProtocolKey.PKGNAME);
                String urlscheme = uri.getQueryParameter(CapDefineKeys.ProtocolKey.URLSCHEME);
                String marketurl = uri.getQueryParameter(CapDefineKeys.ProtocolKey.MARKETURL);
                String target = (isInstalled(context, pkgname) && !TextUtils.isEmpty(urlscheme)) ? urlscheme : marketurl;
                // With neither target present nothing is started, but the URL still counts as
                // handled.
                if (!TextUtils.isEmpty(target)) {
                    startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure still claims the URL as handled.
            return true;
        }
        return false;
    }

    /** Outside an Activity, Android starts an activity only in a new task. */
    static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * An empty name is never looked up. NameNotFoundException is the only exception read as "not
     * installed".
     */
    private static boolean isInstalled(Context context, String pkgname) {
        if (TextUtils.isEmpty(pkgname)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkgname, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Null or malformed text, such as "abc" or "", gives 0 instead of throwing.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static void callJsHandler(WebView webView, String function, long reqid, String json) {
        String encoded = "";
        try {
            // URLEncoder writes a space as '+' and a real plus as %2B. Every remaining '+' is
            // therefore a space, and turning it into %20 keeps it a space for decoders that do not
            // read '+'. Encoding also removes quotes, so the text fits inside the single-quoted JS
            // string: {"a":"b c"} becomes %7B%22a%22%3A%22b%20c%22%7D. If encoding fails, the
            // handler receives ''.
            encoded = URLEncoder.encode(json, "UTF-8").replaceAll("\\+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For example, function onWebRpcResponse with reqid 5 and JSON {} ends in "{
        // onWebRpcResponse(5,'%7B%7D') }".
        evaluateJs(webView, "javascript:if(typeof " + function + " == 'function') { " + function + "(" + reqid + ",'" + encoded + "') }");
    }

    /**
     * WebView calls must run on the main thread, while SDK calls may come from any thread.
     */
    private static void evaluateJs(final WebView webView, final String script) {
        // A null view drops the call silently.
        if (webView == null) {
            return;
        }
        // A new main-looper Handler is made for each call. The script runs on a later loop pass
        // even when posted from the main thread, and its result is discarded.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
