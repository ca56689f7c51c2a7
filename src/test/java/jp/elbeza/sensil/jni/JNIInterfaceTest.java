/*
 * Checks JNIInterface's static helpers against the running activity: the network status code
 * returned for each active network set on the shadowed ConnectivityManager, copying text to the
 * clipboard and opening a URL in a browser. Both tests need AppTestSupport.startApp to have set
 * JNIInterface.mActivity; the first also shows the code returned while it is null.
 */
package jp.elbeza.sensil.jni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.elbeza.sensil.AppTestSupport;
import jp.elbeza.sensil.ui.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class JNIInterfaceTest {

    @Test
    public void networkStatusFollowsTheActiveNetwork() {
        // With no activity the status is Unknown.
        JNIInterface.mActivity = null;
        assertEquals(JNIInterface.kNetwork_Status_Unknown, JNIInterface.getNetworkStatus());

        AppActivity activity = AppTestSupport.startApp().get();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A connected Wi-Fi network maps to WIFI.
        cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertEquals(JNIInterface.kNetwork_Status_WIFI, JNIInterface.getNetworkStatus());
        cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        // A connected mobile network maps to WWAN.
        assertEquals(JNIInterface.kNetwork_Status_WWAN, JNIInterface.getNetworkStatus());
        // Ethernet that is still connecting also maps to WWAN, so a type other than Wi-Fi that is
        // connected or connecting lands there.
        cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTING));
        assertEquals(JNIInterface.kNetwork_Status_WWAN, JNIInterface.getNetworkStatus());
        // A disconnected network gives NotReachable, the same as no active network at all.
        cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        assertEquals(JNIInterface.kNetwork_Status_NotReachable, JNIInterface.getNetworkStatus());
        cm.setActiveNetworkInfo(null);
        assertEquals(JNIInterface.kNetwork_Status_NotReachable, JNIInterface.getNetworkStatus());
    }

    @Test
    public void copyToClipboardAndOpenWebbrowser() {
        AppActivity activity = AppTestSupport.startApp().get();

        JNIInterface.copyToClipboard("invite code 42");
        JNIInterface.openWebbrowser("https://example.com/news");
        // Idling lets any work the two calls posted to the main looper run before the checks.
        AppTestSupport.idle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The browser is opened from the activity as an ACTION_VIEW intent with the URL as its
        // data.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
    }

    private static NetworkInfo network(int type, NetworkInfo.State state) {
        // A NetworkInfo of the given type and state; subtype 0 and available true are fixed.
        return ShadowNetworkInfo.newInstance(null, type, 0, true, state);
    }
}
