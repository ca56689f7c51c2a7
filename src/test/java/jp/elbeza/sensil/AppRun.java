package jp.elbeza.sensil;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.elbeza.sensil.ui.AppActivity;
import stubs.nativegame.NativeGame;

/**
 * Runs the app under Robolectric the way Android starts it and prints what happened; the README
 * shows the command. Not part of the test suite (surefire's default names leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== native calls ==");
        for (String call : NativeGame.calls) {
            System.out.println(call);
        }
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        System.out.println("== notification channels ==");
        for (NotificationChannel channel : nm.getNotificationChannels()) {
            System.out.println(channel.getId() + " : " + channel.getName());
        }
    }
}
