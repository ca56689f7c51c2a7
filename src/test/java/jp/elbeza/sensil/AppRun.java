package jp.elbeza.sensil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.CapTestSupport;
import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.sensil.jni.JNIInterface;
import jp.elbeza.sensil.ui.AppActivity;
import jp.elbeza.sensil.ui.TwitterUpdateActivity;
import stubs.cap.CapServerStandIn;
import stubs.crash.CrashUploadStandIn;
import stubs.nativegame.NativeGame;
import stubs.twitter.TwitterApiStandIn;

/**
 * Runs the app under Robolectric the way Android starts it and prints what happened; the README
 * shows the commands. -Drun picks what runs after the start. Not part of the test suite
 * (surefire's default names leave it out).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppRun {

    @Test
    public void run() throws Exception {
        String run = System.getProperty("run", "start");
        TwitterApiStandIn twitter = run.equals("tweet") ? TwitterFlow.standIn() : null;
        CrashUploadStandIn crashServer = null;
        File filesPath = RuntimeEnvironment.getApplication().getFilesDir();
        File stored = null;
        if (run.equals("dump")) {
            crashServer = new CrashUploadStandIn();
            NativeCrashManager.sUploadBaseUrl = crashServer.baseUrl();
            // The dump named by -Ddump is copied under its own file name, and the stacktrace named
            // by -Dstacktrace under a random UUID plus ".stacktrace"; both copies are made before
            // the app starts so it finds them there.
            stored = new File(filesPath, new File(System.getProperty("dump")).getName());
            Files.copy(Paths.get(System.getProperty("dump")), stored.toPath());
        } else if (run.equals("crash")) {
            stored = new File(filesPath, UUID.randomUUID() + ".stacktrace");
            Files.copy(Paths.get(System.getProperty("stacktrace")), stored.toPath());
        }
        // windowFocusChanged(true) completes the start the way a visible window would.
        AppActivity app = AppTestSupport.startApp().windowFocusChanged(true).get();

        if (run.equals("cap") || run.equals("contentview") || run.equals("fingerprint")) {
            // -Dappid and -Dsecurekey fall back to these values when they are absent.
            int appid = Integer.parseInt(System.getProperty("appid", "777"));
            String securekey = System.getProperty("securekey", "my-16-byte-key-1");
            CapServerStandIn cap = new CapServerStandIn(appid, securekey);
            CapConfig.sCapServerSandboxHost = cap.host();
            if (run.equals("fingerprint")) {
                // the user limited ad tracking: no advertising id
                app.getSharedPreferences("adid", Context.MODE_PRIVATE).edit().putBoolean("limit", true).commit();
            }
            // the native game's part
            CapTestSupport.initialize("{\"appid\":" + appid + ",\"securekey\":\"" + securekey
                    + "\",\"lang\":\"ja\",\"sandbox\":true,\"cppmodule\":true}");
            CapSDK.setUserId(System.getProperty("user", "hero-42"));
            if (run.equals("cap")) {
                // -Dactions is a comma-separated list of name:type or name:type:count entries,
                // with the count defaulting to 1. For example, "stage-clear:T:3" calls
                // performAction("stage-clear", "T", 3) and waits until no request is in flight.
                for (String action : System.getProperty("actions", "").split(",")) {
                    String[] parts = action.split(":");
                    CapTestSupport.performAction(parts[0], parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 1);
                }
            } else if (run.equals("contentview")) {
                CapTestSupport.Listener listener = new CapTestSupport.Listener();
                // The content view's page is simulated through the WebViewClient. It reports the
                // page as finished, asks for initvalue as request 1, and makes a webrpc as request
                // 2 whose ruri, rparam and order are URL-encoded from the system properties. It
                // then closes the view, which reaches the listener.
                CapSDK.showContentView(listener);
                AppTestSupport.idle();
                WebView page = CapClient.getInstance().getContentView().getWebView();
                System.out.println("== content view ==\nopened on " + shadowOf(page).getLastLoadedUrl());
                // the page's part: the capclient:// URLs it opens
                shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "capclient://func/initvalue?reqid=1");
                AppTestSupport.idle();
                System.out.println("page script: " + shadowOf(page).getLastEvaluatedJavascript());
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "capclient://func/webrpc?reqid=2&ruri="
                        + Uri.encode(System.getProperty("ruri", "/rpc/client/reward")) + "&rparam=" + Uri.encode(System.getProperty("rparam", "{}"))
                        + "&order=" + Uri.encode(System.getProperty("order", "user")));
                // The web RPC answer arrives asynchronously, so the run waits until the evaluated
                // script contains onWebRpcResponse.
                AppTestSupport.idleUntil(() -> shadowOf(page).getLastEvaluatedJavascript().contains("onWebRpcResponse"));
                System.out.println("page script: " + shadowOf(page).getLastEvaluatedJavascript());
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "capclient://close");
                AppTestSupport.idle();
                System.out.println("listener: onContentViewDismissed " + listener.dismissed);
            } else {
                System.out.println("== fingerprint ==\ncanOpenContentView before: " + CapSDK.canOpenContentView());
                CapSDK.loadWebFingerPrintId();
                AppTestSupport.idle();
                WebView page = CapClient.getInstance().getFingerPrintView().getWebView();
                // the page's part: it reports the id it derived
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "capclient://func/fingerprint?fprint=" + System.getProperty("fprint"));
                System.out.println("stored fingerprint: " + CapSharedDataStore.loadFingerprintId());
                System.out.println("canOpenContentView after: " + CapSDK.canOpenContentView());
            }
            Thread.sleep(1000);
            AppTestSupport.idle();
            CapTestSupport.waitForScheduler();
            System.out.println("== calls the CAP server stand-in received (decrypted) ==");
            for (CapServerStandIn.Call call : cap.calls) {
                System.out.println(call);
            }
            cap.stop();
        }
        if (crashServer != null) {
            File dump = stored;
            // The dump file disappears once the app has handled it, so the run waits for that
            // before printing the uploads.
            AppTestSupport.idleUntil(() -> !dump.exists());
            System.out.println("== crash reports the crash-upload stand-in received ==");
            for (CrashUploadStandIn.Upload upload : crashServer.uploads) {
                System.out.println("app " + upload.appId + ", dump of " + upload.dump.length + " bytes, description:\n" + upload.log);
            }
            System.out.println(dump.getName() + " still under the files path: " + dump.exists());
        }
        if (run.equals("crash")) {
            // The crash run shows the latest alert dialog, which the app opens on resume after
            // finding the stacktrace.
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            System.out.println("== crash dialog on resume ==");
            System.out.println(dialog.getTitle() + "\n" + dialog.getMessage());
        }

        if (twitter != null) {
            // Starts sharing with the -Dpicture and -Dmessage values, signs in, and sends from the
            // TwitterUpdateActivity that opens next.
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
            // Titles and texts are split on "|" (escaped, since split takes a regex), and pair i
            // forms push i; texts needs at least as many entries as titles.
            String[] titles = System.getProperty("titles", "").split("\\|");
            String[] texts = System.getProperty("texts", "").split("\\|");
            for (int i = 0; i < titles.length; i++) {
                // The push pattern is JSON of the form {"loc-args":[text]}.
                Map<String, Object> pattern = Collections.singletonMap("loc-args", Collections.singletonList(texts[i]));
                AppTestSupport.deliverPush(titles[i], new ObjectMapper().writeValueAsString(pattern));
            }
            System.out.println("== notifications shown ==");
            // For each notification shown, prints its channel, title, text and the activity that
            // tapping it would open.
            for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("channel " + shown.getChannelId() + ", title \"" + shown.extras.getString(Notification.EXTRA_TITLE)
                        + "\", text \"" + shown.extras.getString(Notification.EXTRA_TEXT)
                        + "\", tap opens " + shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
            }
        }

        // Printed for every run: the native calls in order, followed by the notification channels.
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
