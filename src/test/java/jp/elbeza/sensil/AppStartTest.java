package jp.elbeza.sensil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import jp.elbeza.sensil.ui.AppActivity;
import stubs.nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSendsSystemInformationFromManifestAndStrings() throws Exception {
        NativeGame.calls.clear();
        Robolectric.buildActivity(AppActivity.class).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> sysinfo = NativeGame.callsOf("nativeSetSystemInformation");
        assertEquals(1, sysinfo.size());
        Map<?, ?> json = new ObjectMapper().readValue(sysinfo.get(0), Map.class);
        assertEquals(101, json.get("appid"));
        assertEquals(1, json.get("vercode"));
        assertEquals(1, json.get("resvercode"));
    }
}
