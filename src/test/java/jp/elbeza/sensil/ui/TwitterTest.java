/*
 * Checks the Twitter share and login flows end to end against a local Twitter API server
 * registered with the app's consumer key and secret. setUp clears the server's posts and starts
 * the app; TwitterFlow.signIn walks the login screen, the authorize page and the callback, and
 * results come back through NativeGame's record and the saved token preferences. A share first
 * signs in when the app is not linked, then opens TwitterUpdateActivity, and native code hears 4
 * for a post that succeeded and 5 for one that failed.
 */
package jp.elbeza.sensil.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import jp.elbeza.sensil.AppTestSupport;
import jp.elbeza.sensil.R;
import jp.elbeza.sensil.TwitterFlow;
import jp.elbeza.sensil.Variables;
import jp.elbeza.sensil.jni.JNIInterface;
import stubs.nativegame.NativeGame;
import stubs.twitter.TwitterApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    private TwitterApiStandIn twitter;
    private AppActivity app;

    @Before
    public void setUp() throws Exception {
        twitter = TwitterFlow.standIn();
        // Clears any posts left on the server so each test counts only its own.
        twitter.posts.clear();
        app = AppTestSupport.startApp().get();
    }

    /**
     * Writes a 4 by 4 PNG into the files directory for a share to attach.
     */
    private File picture() throws Exception {
        File file = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void shareSignsInThenPostsTextAndPicture() throws Exception {
        File picture = picture();
        JNIInterface.doShareToTweet(picture.getPath(), "cleared stage 3 @friends");
        AppTestSupport.idle();
        // The app is not linked yet, so the share goes through sign-in first.
        TwitterFlow.signIn(app, false);
        TwitterUpdateActivity update = AppTestSupport.launchNext(app, TwitterUpdateActivity.class);
        assertEquals("cleared stage 3 @friends", ((android.widget.EditText) update.findViewById(R.id.input)).getText().toString());

        TwitterFlow.send(update);

        assertEquals(1, twitter.posts.size());
        // The posted text has @ turned into #, while the picture is sent byte for byte.
        assertEquals("cleared stage 3 #friends", twitter.posts.get(0).text);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), twitter.posts.get(0).media);
        // 4 is what native code hears for a post that went through.
        assertTrue(NativeGame.callsOf("natvieCallSharePhotoToTweet").contains("4"));

        // linked now: the next share goes straight to the update screen
        JNIInterface.doShareToTweet(new File(app.getFilesDir(), "none.png").getPath(), "again");
        AppTestSupport.idle();
        TwitterFlow.send(AppTestSupport.launchNext(app, TwitterUpdateActivity.class));
        // The second share names a file that was never written, so it posts the text alone with no
        // media.
        assertEquals("again", twitter.posts.get(1).text);
        assertNull(twitter.posts.get(1).media);
    }

    @Test
    public void loginReportsTheNewTokenAndLogoutForgetsIt() throws Exception {
        JNIInterface.loginToTwitter("");
        AppTestSupport.idle();
        TwitterFlow.signIn(app, false);
        // The login result reaches native code in the background, so the test polls for it.
        AppTestSupport.idleUntil(() -> NativeGame.callsOf("nativeCallLoginToTwitter").size() == 1);
        String token = ResourcesUtil.getInstance().loadStringPreference("pk_key_twitter_token_str");
        String secret = ResourcesUtil.getInstance().loadStringPreference("pk_key_twitter_token_sec_str");
        // Native code hears the token and secret that were saved, joined by comma and space.
        assertEquals(Arrays.asList(token + ", " + secret), NativeGame.callsOf("nativeCallLoginToTwitter"));
        // A plain login opens no screen after signing in.
        assertNull(shadowOf(app).getNextStartedActivity());

        JNIInterface.loginToTwitter("");
        AppTestSupport.idle();
        // Logging in while linked reports again at once, without a sign-in screen.
        assertEquals(2, NativeGame.callsOf("nativeCallLoginToTwitter").size());
        assertNull(shadowOf(app).getNextStartedActivity());

        JNIInterface.logoutToTwitter("");
        AppTestSupport.idle();
        assertEquals(1, NativeGame.callsOf("nativeCallLogoutToTwitter").size());
        // Logout removes the link flag and both token values.
        assertFalse(ResourcesUtil.getInstance().isContainPreference("pk_key_setup_twitter_status"));
        assertFalse(ResourcesUtil.getInstance().isContainPreference("pk_key_twitter_token_str"));
        assertFalse(ResourcesUtil.getInstance().isContainPreference("pk_key_twitter_token_sec_str"));
    }

    @Test
    public void refusedTokenLeavesTheAppUnlinked() throws Exception {
        JNIInterface.doShareToTweet(picture().getPath(), "hello");
        AppTestSupport.idle();
        // The altered verifier makes the token exchange fail.
        TwitterLoginActivity callback = TwitterFlow.signIn(app, true);
        AppTestSupport.idleUntil(callback::isFinishing);

        // The refusal leaves no link flag, no token, no update screen and no post.
        assertFalse(ResourcesUtil.getInstance().loadBoolPreference("pk_key_setup_twitter_status"));
        assertFalse(ResourcesUtil.getInstance().isContainPreference("pk_key_twitter_token_str"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Collections.emptyList(), twitter.posts);
    }

    @Test
    public void refusedRequestTokenCancelsTheLoginBeforeTheBrowser() throws Exception {
        // A key the server does not know makes the request token call fail.
        Variables.CONSUMER_KEY = "unregistered-key";
        JNIInterface.loginToTwitter("");
        AppTestSupport.idle();
        TwitterLoginActivity login = AppTestSupport.launchNext(app, TwitterLoginActivity.class);
        CountDownLatch fetched = new CountDownLatch(1);
        // The fetch runs on AsyncTask's serial executor, so a task queued after it runs once the
        // fetch is done, and the latch marks that point.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        fetched.await();
        AppTestSupport.idle();

        // The login screen closes without opening the browser.
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void failedPostReportsFive() throws Exception {
        // Tokens the server does not know, saved as though linked, so the share skips sign-in and
        // the post is refused.
        ResourcesUtil.getInstance().saveBoolPreference("pk_key_setup_twitter_status", true);
        ResourcesUtil.getInstance().saveStringPreference("pk_key_twitter_token_str", "1-unknown-token");
        ResourcesUtil.getInstance().saveStringPreference("pk_key_twitter_token_sec_str", "unknown-secret");
        JNIInterface.doShareToTweet(picture().getPath(), "hello");
        AppTestSupport.idle();

        TwitterFlow.send(AppTestSupport.launchNext(app, TwitterUpdateActivity.class));

        // Native code hears 5 for the failed post and never 4.
        assertTrue(NativeGame.callsOf("natvieCallSharePhotoToTweet").contains("5"));
        assertFalse(NativeGame.callsOf("natvieCallSharePhotoToTweet").contains("4"));
        assertEquals(Collections.emptyList(), twitter.posts);
    }
}
