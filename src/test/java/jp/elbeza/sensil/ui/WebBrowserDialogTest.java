package jp.elbeza.sensil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import jp.elbeza.sensil.AppTestSupport;
import jp.elbeza.sensil.R;
import jp.elbeza.sensil.jni.JNIInterface;
import stubs.nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserDialogTest {

    /**
     * Reads JNIInterface.webDialog on each call, so it always follows the dialog that is current
     * at that moment.
     */
    private static WebView webView() {
        return (WebView) JNIInterface.webDialog.findViewById(R.id.i_webbrowser);
    }

    /**
     * The client the dialog installed on its WebView, taken from the shadow so that tests can call
     * its page callbacks directly.
     */
    private static WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    @Test
    public void loadUrlShowsTheBrowserAndItsButtonsReportToNative() {
        AppTestSupport.startApp();
        JNIInterface.loadUrl("https://example.com/a", "{}");
        // The dialog comes up only after a delay: at 499 ms webDialog is still null, and one more
        // millisecond brings it.
        AppTestSupport.idleFor(499);
        assertNull(JNIInterface.webDialog);
        AppTestSupport.idleFor(1);

        WebBrowserDialog dialog = JNIInterface.webDialog;
        assertTrue(dialog.isShowing());
        ShadowWebView page = shadowOf(webView());
        assertEquals("https://example.com/a", page.getLastLoadedUrl());
        assertFalse(webView().getSettings().getAllowUniversalAccessFromFileURLs());
        // Before any page callback has fired, both back and refresh are disabled.
        assertFalse(dialog.btnBack.isEnabled());
        assertFalse(dialog.btnRefresh.isEnabled());

        // Simulates a load from a to b: the start callback fires, two history entries are pushed
        // so the current entry is b with one behind it, and then the history and finish callbacks
        // fire.
        client().onPageStarted(webView(), "https://example.com/a", null);
        page.pushEntryToHistory("https://example.com/a");
        page.pushEntryToHistory("https://example.com/b");
        client().doUpdateVisitedHistory(webView(), "https://example.com/b", false);
        client().onPageFinished(webView(), "https://example.com/b");
        AppTestSupport.idle();
        // After the finish callback, refresh turns on, back turns on because there is an entry
        // behind b, and forward stays off because b is the last entry.
        assertTrue(dialog.btnRefresh.isEnabled());
        assertTrue(dialog.btnBack.isEnabled());
        assertFalse(dialog.btnForward.isEnabled());
        assertEquals(webView().getTitle(), dialog.txtTitle.getText().toString());

        dialog.btnBack.performClick();
        // The test reports the visit back to a itself, then checks that the buttons flip: nothing
        // is left behind a and b is ahead.
        client().doUpdateVisitedHistory(webView(), "https://example.com/a", false);
        assertFalse(dialog.btnBack.isEnabled());
        assertTrue(dialog.btnForward.isEnabled());
        dialog.btnForward.performClick();
        dialog.btnRefresh.performClick();
        dialog.findViewById(R.id.i_btn_close).performClick();
        AppTestSupport.idle();

        assertEquals(1, page.getGoBackInvocations());
        assertEquals(1, page.getGoForwardInvocations());
        assertEquals(1, page.getReloadInvocations());
        // These are all the status reports sent to native in this run, in the order they came; the
        // test pins their values and order.
        assertEquals(Arrays.asList("1", "3", "4", "6", "5"), NativeGame.callsOf("nativeCallWebStatusHandler"));
        assertFalse(dialog.isShowing());
        assertNull(JNIInterface.webDialog);
    }

    @Test
    public void loadHtmlHandsThePageTheUserInfoAndReportsErrors() {
        AppTestSupport.startApp();
        JNIInterface.loadHtml("<html><title>Notice</title></html>", "{\"name\":\"a b+c\"}");
        AppTestSupport.idle();
        ShadowWebView page = shadowOf(webView());
        assertEquals("<html><title>Notice</title></html>", page.getLastLoadDataWithBaseURL().data);

        client().onPageFinished(webView(), "about:blank");
        AppTestSupport.idle();
        // The user info JSON is URL-encoded before it is handed to setFormVal once the page
        // finishes: {"name":"a b+c"} becomes %7B%22name%22%3A%22a%20b%2Bc%22%7D, with the space as
        // %20 and the plus as %2B.
        assertEquals("javascript:setFormVal('%7B%22name%22%3A%22a%20b%2Bc%22%7D')", page.getLastEvaluatedJavascript());

        // -2 is WebViewClient's host-lookup error code; together with the finish callback it
        // accounts for the two status reports checked below.
        client().onReceivedError(webView(), -2, "host lookup", "https://example.com/c");
        AppTestSupport.idle();
        assertEquals(Arrays.asList("1", "2"), NativeGame.callsOf("nativeCallWebStatusHandler"));
    }

    @Test
    public void callJsHideCloseButtonAndCloseWebPop() {
        AppTestSupport.startApp();
        JNIInterface.loadHtml("<p>x</p>", null);
        // callJS and hideWebCloseButton are issued before the queue is idled, and they still act
        // on the dialog that this loadHtml opens.
        JNIInterface.callJS("refresh(1)");
        JNIInterface.hideWebCloseButton();
        AppTestSupport.idle();
        WebBrowserDialog first = JNIInterface.webDialog;
        assertEquals("javascript:refresh(1)", shadowOf(webView()).getLastEvaluatedJavascript());
        assertEquals(View.GONE, first.findViewById(R.id.i_btn_close).getVisibility());

        // Closing dismisses the dialog and clears webDialog, so the next loadHtml builds a new
        // dialog instead of reusing the old one.
        JNIInterface.closeWebPop();
        AppTestSupport.idle();
        assertFalse(first.isShowing());
        assertNull(JNIInterface.webDialog);

        JNIInterface.loadHtml("<p>y</p>", null);
        AppTestSupport.idle();
        assertNotSame(first, JNIInterface.webDialog);
        assertTrue(JNIInterface.webDialog.isShowing());
    }

    @Test
    public void urlSchemesAreRouted() {
        AppActivity activity = AppTestSupport.startApp().get();
        JNIInterface.loadHtml("<p>x</p>", "{\"id\":7}");
        AppTestSupport.idle();
        WebView view = webView();

        client().shouldOverrideUrlLoading(view, "vita://stage/3");
        client().shouldOverrideUrlLoading(view, "mld://func/present?id=9");
        AppTestSupport.idle();
        assertEquals(Arrays.asList("vita://stage/3"), NativeGame.callsOf("nativeCallWithURLString"));
        assertEquals(Arrays.asList("/present?id=9"), NativeGame.callsOf("nativeProcessUrlScheme"));

        client().shouldOverrideUrlLoading(view, "mld://form/setFormVal");
        AppTestSupport.idle();
        assertEquals("javascript:setFormVal('%7B%22id%22%3A7%7D');", shadowOf(view).getLastEvaluatedJavascript());

        // installcheck answers setAppInstalled(callsequence, flag). The app's own package gives 4
        // and 'Y'. An unknown package with a non-numeric callsequence gives 0 and 'N'.
        client().shouldOverrideUrlLoading(view, "mldcb://func/installcheck?pkgname=jp.elbeza.sensil&callsequence=4");
        AppTestSupport.idle();
        assertEquals("javascript:setAppInstalled(4,'Y')", shadowOf(view).getLastEvaluatedJavascript());
        client().shouldOverrideUrlLoading(view, "mldcb://func/installcheck?pkgname=com.example.none&callsequence=x");
        AppTestSupport.idle();
        assertEquals("javascript:setAppInstalled(0,'N')", shadowOf(view).getLastEvaluatedJavascript());

        // Store links, URLs carrying openInNewBrowser=true, and mailto links are all claimed by
        // the client (it returns true) and started as an outside activity with the same URL. The
        // mailto intent also carries the BROWSABLE category.
        assertTrue(client().shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=a.b"));
        assertEquals("https://play.google.com/store/apps/details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client().shouldOverrideUrlLoading(view, "https://example.com/p?openInNewBrowser=true"));
        assertEquals("https://example.com/p?openInNewBrowser=true", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client().shouldOverrideUrlLoading(view, "mailto:support@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertTrue(mail.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("mailto:support@example.com", mail.getDataString());
    }
}
