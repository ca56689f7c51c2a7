/*
 * Checks what an app start leaves behind: the system information JSON handed to native code, the
 * device token that follows it, the default notification channel, and the fields filled into
 * Variables, including an APPUUID that stays the same when Application.onCreate runs again.
 */
package jp.elbeza.sensil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import jp.elbeza.cap.internal.misc.CapFileUtil;
import stubs.nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSendsSystemInformationFromManifestAndStrings() throws Exception {
        AppTestSupport.startApp().windowFocusChanged(true);

        List<String> sysinfo = NativeGame.callsOf("nativeSetSystemInformation");
        assertEquals(1, sysinfo.size());
        // Jackson reads JSON numbers as Integer, so appid and the version codes are compared as
        // ints, while osver is expected as a string.
        Map<?, ?> json = new ObjectMapper().readValue(sysinfo.get(0), Map.class);
        assertEquals(101, json.get("appid"));
        assertEquals(1, json.get("vercode"));
        assertEquals(1, json.get("resvercode"));
        assertEquals("1.0.0", json.get("vername"));
        assertEquals(Build.PRODUCT, json.get("hdname"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), json.get("osver"));
        assertEquals(Variables.APPUUID, json.get("appuuid"));
        // No value may be null, the text "null" or empty; the failure message is the whole JSON.
        for (Object value : json.values()) {
            assertFalse(sysinfo.get(0), "null".equals(String.valueOf(value)) || "".equals(value));
        }
        // the token follows the system information
        assertEquals(1, NativeGame.callsOf("nativeSetDeviceToken").size());
        // NativeGame.calls records each call as "name(argument)", so comparing the indexes checks
        // that the system information came before the token.
        assertTrue(NativeGame.calls.indexOf("nativeSetSystemInformation(" + sysinfo.get(0) + ")")
                < NativeGame.calls.indexOf("nativeSetDeviceToken(" + NativeGame.callsOf("nativeSetDeviceToken").get(0) + ")"));

        NotificationChannel channel = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel("sensil_default");
        assertNotNull(channel);
        assertEquals("Notices", channel.getName());
    }

    @Test
    public void startFillsVariablesAndKeepsTheAppUuidAcrossRestarts() {
        AppTestSupport.startApp();
        String uuid = Variables.APPUUID;
        // APPUUID is digits, an underscore, then 32 lowercase hex characters.
        assertTrue(uuid, uuid.matches("\\d+_[0-9a-f]{32}"));
        assertEquals("R", Variables.PHASE);
        assertEquals(1, Variables.MARKETID);
        assertEquals("jp.elbeza.sensil", Variables.MARKET_PAID_APPID_1);
        assertEquals(Variables.EXTERNAL_DIR, CapFileUtil.getExternalDir());
        assertEquals(Variables.WRITABLE_DIR, CapFileUtil.getWritableDir());
        assertTrue(Variables.WRITABLE_DIR.endsWith("/"));
        assertNotEquals(Build.UNKNOWN, Variables.DEVICEID);

        // Running onCreate again on the same application must keep the same APPUUID instead of
        // making a new one.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(uuid, Variables.APPUUID);
    }
}
