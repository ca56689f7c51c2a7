package jp.elbeza.cap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.view.CapWebViewDialog;
import jp.elbeza.sensil.AppTestSupport;
import jp.elbeza.sensil.ui.AppActivity;
import stubs.cap.CapServerStandIn;
import stubs.nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CapContentViewTest {
    private CapServerStandIn server;
    private ActivityController<AppActivity> app;
    private CapTestSupport.Listener listener;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps recorded calls and failing routes from leaking between
        // tests.
        server = CapTestSupport.server();
        listener = new CapTestSupport.Listener();
    }

    @After
    public void tearDown() throws Exception {
        CapTestSupport.waitForScheduler();
        server.stop();
    }

    /**
     * The user id set here is what later shows up as "player-1" in the init values and in the
     * signed RPC parameters.
     */
    private void start() throws Exception {
        app = CapTestSupport.startApp();
        assertTrue(CapTestSupport.initialize());
        CapSDK.setUserId("player-1");
    }

    /**
     * canOpenContentView must already be true. The idle lets the dialog show before the client's
     * content view is read.
     */
    private CapWebViewDialog open() throws Exception {
        assertTrue(CapSDK.canOpenContentView());
        CapSDK.showContentView(listener);
        AppTestSupport.idle();
        return CapClient.getInstance().getContentView();
    }

    /** The page's part: the capclient:// URLs it opens, through the dialog's own WebViewClient. */
    private static boolean page(CapWebViewDialog dialog, String url) {
        // Calls shouldOverrideUrlLoading as the WebView would on navigation. The result says
        // whether the SDK took the URL.
        WebView view = dialog.getWebView();
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        AppTestSupport.idle();
        return handled;
    }

    private static WebViewClient client(CapWebViewDialog dialog) {
        return shadowOf(dialog.getWebView()).getWebViewClient();
    }

    /** The page handler's call the SDK evaluated last: its reqid and decoded JSON. */
    private static String lastAnswer(CapWebViewDialog dialog, String handler) throws Exception {
        // Worked example: "javascript:if(typeof onX == 'function') { onX(12,'%7B%7D') }" cuts to
        // "12,'%7B%7D'" between the first "onX(" and the last ")", which gives "12 {}".
        String script = shadowOf(dialog.getWebView()).getLastEvaluatedJavascript();
        String call = script.substring(script.indexOf(handler + "(") + handler.length() + 1, script.lastIndexOf(")"));
        return call.substring(0, call.indexOf(',')) + " " + URLDecoder.decode(call.substring(call.indexOf('\'') + 1, call.lastIndexOf('\'')), "UTF-8");
    }

    @Test
    public void contentViewOpensOnTheServersUrlAnswersInitValueAndReportsClose() throws Exception {
        start();
        CapWebViewDialog dialog = open();

        assertTrue(dialog.isShowing());
        String url = shadowOf(dialog.getWebView()).getLastLoadedUrl();
        // The suffix matches getDefaultUrlSuffix: appid, then lang and pkgname, joined with "?"
        // because the base URL has no query.
        assertEquals("https://" + server.host() + "/cap/web/content?appid=" + CapTestSupport.APPID + "&lang=ja&pkgname=jp.elbeza.sensil", url);

        client(dialog).onPageFinished(dialog.getWebView(), url);
        assertTrue(page(dialog, "capclient://func/initvalue?reqid=12"));
        String answer = lastAnswer(dialog, "onSetInitValue");
        assertTrue(answer, answer.startsWith("12 "));
        // substring(3) strips the "12 " reqid prefix to leave the JSON.
        Map<String, Object> values = CapJsonUtil.parse(answer.substring(3));
        assertEquals(CapTestSupport.APPID, values.get("appid"));
        assertEquals("player-1", values.get("user"));
        assertEquals("ja", values.get("lang"));
        assertEquals("jp.elbeza.sensil", values.get("pkgname"));

        page(dialog, "capclient://close");
        assertFalse(dialog.isShowing());
        assertNull(CapClient.getInstance().getContentView());
        // The listener records "contentId responseCode", and the native side gets the same close
        // with a comma.
        assertEquals(Arrays.asList("ELBEZA_APP_WALL 0"), listener.dismissed);
        assertEquals(Arrays.asList("ELBEZA_APP_WALL, 0"), NativeGame.callsOf("nativeContentViewOnContentDismissed"));
    }

    @Test
    public void backBeforeTheLoadCancelsAndAFailedPageReportsLoadFail() throws Exception {
        start();
        CapWebViewDialog first = open();
        // Back is pressed before any page load, which closes the first dialog with CANCELLED.
        first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();

        CapWebViewDialog second = open();
        String url = shadowOf(second.getWebView()).getLastLoadedUrl();
        // An error on a sub-resource (an image) must leave the dialog open.
        client(second).onReceivedError(second.getWebView(), -6, "connection refused", "https://" + server.host() + "/cap/web/banner.png");
        assertTrue(second.isShowing());
        // The same error on the loaded URL itself closes the dialog with LOADFAIL.
        client(second).onReceivedError(second.getWebView(), -6, "connection refused", url);
        AppTestSupport.idle();

        assertFalse(second.isShowing());
        assertEquals(Arrays.asList("ELBEZA_APP_WALL " + CapSDK.CONTENTVIEW_RESPONSECODE_CANCELLED,
                "ELBEZA_APP_WALL " + CapSDK.CONTENTVIEW_RESPONSECODE_LOADFAIL), listener.dismissed);
    }

    @Test
    public void webRpcGoesToTheServerAndItsAnswerOrErrorBackToThePage() throws Exception {
        start();
        CapWebViewDialog dialog = open();

        // rparam carries item and count, and order lists user first, so the SDK adds the user to
        // the signed parameters.
        assertTrue(page(dialog, "capclient://func/webrpc?reqid=5&ruri=" + Uri.encode("/rpc/client/reward")
                + "&rparam=" + Uri.encode("{\"item\":\"gem\",\"count\":3}") + "&order=user,item,count&readtimeoutmsec=3000"));
        // The RPC answer comes back asynchronously, so the looper is run until the handler call
        // appears, not just once.
        AppTestSupport.idleUntil(() -> shadowOf(dialog.getWebView()).getLastEvaluatedJavascript() != null
                && shadowOf(dialog.getWebView()).getLastEvaluatedJavascript().contains("onWebRpcResponse"));

        Map<String, Object> call = server.callsTo("reward").get(0);
        assertEquals("gem", call.get("item"));
        // The JSON number 3 reaches the server as the text "3".
        assertEquals("3", call.get("count"));
        assertEquals("player-1", call.get("user"));
        String answer = lastAnswer(dialog, "onWebRpcResponse");
        // The page receives the server's response wrapped under "response", including the txid the
        // server recorded.
        assertTrue(answer, answer.startsWith("5 {\"response\":{\"txid\":\"" + call.get("txid") + "\""));
        assertTrue(answer, answer.contains("\"success\":true"));

        server.failing.add("reward");
        // With the route failing, the page still gets an answer, marked success false.
        page(dialog, "capclient://func/webrpc?reqid=6&ruri=" + Uri.encode("/rpc/client/reward") + "&rparam=%7B%7D");
        // Waits for reqid 6 specifically, because the reqid 5 answer stays the last evaluated
        // script until then.
        AppTestSupport.idleUntil(() -> shadowOf(dialog.getWebView()).getLastEvaluatedJavascript().contains("onWebRpcResponse(6,"));
        assertTrue(lastAnswer(dialog, "onWebRpcResponse").startsWith("6 {\"success\":false"));

        // Malformed rparam and no ruri: the SDK answers the error itself.
        page(dialog, "capclient://func/webrpc?reqid=7&rparam=" + Uri.encode("{not json"));
        AppTestSupport.idleUntil(() -> shadowOf(dialog.getWebView()).getLastEvaluatedJavascript().contains("onWebRpcResponse(7,"));
        assertTrue(lastAnswer(dialog, "onWebRpcResponse").startsWith("7 {\"success\":false"));
        // There is still one recorded reward call after all three requests.
        assertEquals(1, server.callsTo("reward").size());
    }

    @Test
    public void pageChecksAndOpensAppsAndHearsForegroundAndBackground() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "jp.example.puzzle";
        // Only the puzzle package is installed, so the check below answers true for it and false
        // for racing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        start();
        CapWebViewDialog dialog = open();

        page(dialog, "capclient://intent/appcheck?reqid=8&appinfos=" + Uri.encode("[{\"pkgname\":\"jp.example.puzzle\"},{\"pkgname\":\"jp.example.racing\"}]"));
        String checked = lastAnswer(dialog, "onAppCheckResults");
        assertTrue(checked, checked.startsWith("8 "));
        // substring(2) strips the "8 " reqid prefix.
        Map<?, ?> results = (Map<?, ?>) CapJsonUtil.parse(checked.substring(2)).get("appcheckresults");
        assertEquals(true, results.get("jp.example.puzzle"));
        assertEquals(false, results.get("jp.example.racing"));

        page(dialog, "capclient://intent/openapp?pkgname=jp.example.puzzle&urlscheme=" + Uri.encode("puzzle://home")
                + "&marketurl=" + Uri.encode("market://details?id=jp.example.puzzle"));
        page(dialog, "capclient://intent/openapp?pkgname=jp.example.racing&urlscheme=" + Uri.encode("racing://home")
                + "&marketurl=" + Uri.encode("market://details?id=jp.example.racing"));
        // getNextStartedActivity takes the most recent intent first, so the racing market intent
        // comes out before the puzzle scheme.
        Intent market = shadowOf(app.get()).getNextStartedActivity();
        Intent puzzle = shadowOf(app.get()).getNextStartedActivity();
        assertEquals("puzzle://home", puzzle.getDataString());
        assertEquals("market://details?id=jp.example.racing", market.getDataString());
        assertTrue(page(dialog, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(app.get()).getNextStartedActivity().getDataString());

        CapSDK.onApplicationDidEnterBackground();
        AppTestSupport.idle();
        assertTrue(shadowOf(dialog.getWebView()).getLastEvaluatedJavascript().contains("onApplicationDidEnterBackground()"));
        // Pausing and resuming the activity leads to the foreground call in the page.
        app.pause().resume();
        AppTestSupport.idle();
        assertTrue(shadowOf(dialog.getWebView()).getLastEvaluatedJavascript().contains("onApplicationWillEnterForeground()"));
    }

    @Test
    public void dialogOnTheApplicationContextHandsThePageItsValuesAndOpensStoreLinks() throws Exception {
        // Built straight on the application context with a fixed init map, without the SDK being
        // initialized.
        CapWebViewDialog dialog = new CapWebViewDialog(RuntimeEnvironment.getApplication(), "ELBEZA_APP_WALL", Collections.<String, Object>singletonMap("user", "player-1"));
        // File URLs may not reach other file or universal origins from this WebView.
        assertFalse(dialog.getWebView().getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(dialog.getWebView().getSettings().getAllowUniversalAccessFromFileURLs());

        dialog.loadJS();
        AppTestSupport.idle();
        // loadJS answers onSetInitValue under reqid 0 with exactly the map the dialog was given.
        assertEquals("0 {\"user\":\"player-1\"}", lastAnswer(dialog, "onSetInitValue"));
        // The store link is started on the application itself, since no Activity is involved.
        assertTrue(page(dialog, "https://play.google.com/store/apps/details?id=jp.example.racing"));
        assertEquals("https://play.google.com/store/apps/details?id=jp.example.racing",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void fingerprintStandsInForAMissingAdvertisingId() throws Exception {
        // the user limited ad tracking: no advertising id
        RuntimeEnvironment.getApplication().getSharedPreferences("adid", Context.MODE_PRIVATE).edit().putBoolean("limit", true).commit();
        start();
        // Without an advertising id or a fingerprint, the content view cannot open.
        assertFalse(CapSDK.canOpenContentView());

        // Loads the fingerprint page into a dialog that is never shown.
        CapSDK.loadWebFingerPrintId();
        AppTestSupport.idle();
        CapWebViewDialog hidden = CapClient.getInstance().getFingerPrintView();
        assertFalse(hidden.isShowing());
        // The hidden dialog holds the HTML from getFingerPrintGetterHtml, which ends by navigating
        // to the fingerprint URL.
        String html = shadowOf(hidden.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("location.href = 'capclient://func/fingerprint?fprint=' + capFingerprint()"));
        // Simulates the page reporting its id.
        assertTrue(page(hidden, "capclient://func/fingerprint?fprint=5f3c9a0e77d2b1a4"));

        // The dialog is cleared, the id is persisted, and from then on the content view can open.
        assertNull(CapClient.getInstance().getFingerPrintView());
        assertEquals("5f3c9a0e77d2b1a4", CapSharedDataStore.loadFingerprintId());
        assertTrue(CapSDK.canOpenContentView());

        // With an id already stored, a second load creates no fingerprint dialog.
        CapSDK.loadWebFingerPrintId();
        AppTestSupport.idle();
        assertNull(CapClient.getInstance().getFingerPrintView());
    }
}
