package jp.elbeza.sensil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import jp.elbeza.sensil.jni.JNIInterface;
import jp.elbeza.sensil.service.MyFirebaseMessagingService;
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

    /**
     * Runs the main looper until done holds, while background work (AsyncTask, servers) goes on.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // Robolectric's clock stands still here, so the wait is counted in 10 ms sleeps (20 s)
        for (int i = 0; i < 2000; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Plays Android's part: the activity that from started last, waited for and then created.
     */
    public static <T extends Activity> T launchNext(Activity from, Class<T> expected) throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /**
     * A data message as Firebase delivers it: an intent for the service declared for the
     * messaging event.
     */
    public static void deliverPush(String title, String pattern) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class)
                .putExtra("from", "1234567890")
                .putExtra("google.message_id", "0:" + System.nanoTime())
                .putExtra("title", title)
                .putExtra("pattern", pattern);
        assertEquals(MyFirebaseMessagingService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(new Intent(message).setComponent(null).setPackage("jp.elbeza.sensil"), 0).serviceInfo.name);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }
}
