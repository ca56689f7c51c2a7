// Stand-in for the native game library: CapSDK's native callbacks, recorded in NativeGame.
package stubs.nativegame;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.elbeza.cap.CapSDK;

/**
 * Robolectric shadow for CapSDK whose native callbacks only log their name and arguments (for the
 * activity, its class name) through NativeGame.
 */
@Implements(CapSDK.class)
public class ShadowCapSDK {
    @Implementation
    protected static void nativeInitializeOnIntialized(boolean success) {
        NativeGame.record("nativeInitializeOnIntialized", success);
    }

    @Implementation
    protected static void nativeInitializeOnLogged(String userid) {
        NativeGame.record("nativeInitializeOnLogged", userid);
    }

    @Implementation
    protected static void nativeSetActivity(Context activity) {
        NativeGame.record("nativeSetActivity", activity.getClass().getSimpleName());
    }

    @Implementation
    protected static void nativeContentViewOnContentDismissed(String contentid, int response) {
        NativeGame.record("nativeContentViewOnContentDismissed", contentid, response);
    }
}
