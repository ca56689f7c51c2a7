package jp.elbeza.sensil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import jp.elbeza.sensil.jni.JNIInterface;
import jp.elbeza.sensil.ui.AppActivity;
import stubs.nativegame.NativeGame;

/**
 * Starts the app as Android does, after clearing the statics that outlive a test in the same
 * Robolectric sandbox.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static ActivityController<AppActivity> startApp() {
        NativeGame.calls.clear();
        JNIInterface.mActivity = null;
        JNIInterface.webDialog = null;
        JNIInterface.isNativeShowLoading = false;
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
