// Stand-in for the native game library: AppActivity's native methods, recorded in NativeGame.
package stubs.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import jp.elbeza.sensil.ui.AppActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    @Implementation
    protected static void nativeSetupBreakpad(String path) {
        NativeGame.record("nativeSetupBreakpad", path);
    }

    /**
     * The game keeps no log file here.
     */
    @Implementation
    protected static String getLogfilePath() {
        NativeGame.record("getLogfilePath");
        return null;
    }

    /**
     * The game has cached no mid here.
     */
    @Implementation
    protected static String getCachedMid() {
        NativeGame.record("getCachedMid");
        return null;
    }
}
