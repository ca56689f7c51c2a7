package jp.elbeza.sensil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.elbeza.sensil.ui.AppActivity;
import jp.elbeza.sensil.ui.TwitterLoginActivity;
import jp.elbeza.sensil.ui.TwitterUpdateActivity;
import jp.elbeza.sensil.ui.TwitterWebActivity;
import jp.elbeza.sensil.ui.WebBrowserDialog;
import stubs.twitter.TwitterApiStandIn;

/**
 * The Twitter sign-in as the user goes through it: the login screen, the authorize page in the
 * in-app browser, whose redirect to the sensiltwi callback Android hands to TwitterLoginActivity.
 */
public final class TwitterFlow {
    private TwitterFlow() {
    }

    /** The stand-in, registered with the app's consumer key and secret. */
    public static TwitterApiStandIn standIn() throws Exception {
        return TwitterApiStandIn.start("YOUR_TWITTER_KEY", "YOUR_TWITTER_SECRET");
    }

    /**
     * From the login screen the app started to the callback's TwitterLoginActivity; tamper
     * changes the verifier on the way, as a forged callback would.
     */
    public static TwitterLoginActivity signIn(AppActivity app, boolean tamper) throws Exception {
        TwitterLoginActivity login = AppTestSupport.launchNext(app, TwitterLoginActivity.class);
        TwitterWebActivity web = AppTestSupport.launchNext(login, TwitterWebActivity.class);
        WebBrowserDialog browser = (WebBrowserDialog) ShadowDialog.getLatestDialog();
        WebView page = browser.findViewById(R.id.i_webbrowser);

        HttpURLConnection con = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        String callback = con.getHeaderField("Location");
        if (tamper) {
            callback = callback.replace("oauth_verifier=", "oauth_verifier=x");
        }
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);

        Intent view = shadowOf(web).getNextStartedActivity();
        assertEquals(TwitterLoginActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        view.setClassName(app, TwitterLoginActivity.class.getName());
        return Robolectric.buildActivity(TwitterLoginActivity.class, view).setup().get();
    }

    /** Taps Send with the text box focused, and waits until native code hears the result. */
    public static void send(TwitterUpdateActivity update) throws Exception {
        shadowOf(update).setCurrentFocus(update.findViewById(R.id.input));
        update.findViewById(R.id.send).performClick();
        AppTestSupport.idleUntil(update::isFinishing);
        AppTestSupport.idleFor(1000);
    }
}
