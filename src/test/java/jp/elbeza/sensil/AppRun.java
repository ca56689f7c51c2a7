package jp.elbeza.sensil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import jp.elbeza.sensil.jni.JNIInterface;
import jp.elbeza.sensil.ui.AppActivity;
import jp.elbeza.sensil.ui.TwitterUpdateActivity;
import stubs.nativegame.NativeGame;
import stubs.twitter.TwitterApiStandIn;

/**
 * Runs the app under Robolectric the way Android starts it and prints what happened; the README
 * shows the commands. -Drun picks what runs after the start. Not part of the test suite
 * (surefire's default names leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        String run = System.getProperty("run", "start");
        TwitterApiStandIn twitter = run.equals("tweet") ? TwitterFlow.standIn() : null;
        AppActivity app = AppTestSupport.startApp().windowFocusChanged(true).get();

        if (twitter != null) {
            JNIInterface.doShareToTweet(System.getProperty("picture", ""), System.getProperty("message", ""));
            AppTestSupport.idle();
            TwitterFlow.signIn(app, false);
            TwitterFlow.send(AppTestSupport.launchNext(app, TwitterUpdateActivity.class));
            System.out.println("== posts the Twitter stand-in received ==");
            for (TwitterApiStandIn.Post post : twitter.posts) {
                System.out.println(post.text + (post.media == null ? " (no picture)" : " (picture, " + post.media.length + " bytes)"));
            }
        }

        if (run.equals("push")) {
            String[] titles = System.getProperty("titles", "").split("\\|");
            String[] texts = System.getProperty("texts", "").split("\\|");
            for (int i = 0; i < titles.length; i++) {
                Map<String, Object> pattern = Collections.singletonMap("loc-args", Collections.singletonList(texts[i]));
                AppTestSupport.deliverPush(titles[i], new ObjectMapper().writeValueAsString(pattern));
            }
            System.out.println("== notifications shown ==");
            for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("channel " + shown.getChannelId() + ", title \"" + shown.extras.getString(Notification.EXTRA_TITLE)
                        + "\", text \"" + shown.extras.getString(Notification.EXTRA_TEXT)
                        + "\", tap opens " + shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
            }
        }

        System.out.println("== native calls ==");
        for (String call : NativeGame.calls) {
            System.out.println(call);
        }
        System.out.println("== notification channels ==");
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println(channel.getId() + " : " + channel.getName());
        }
    }
}
