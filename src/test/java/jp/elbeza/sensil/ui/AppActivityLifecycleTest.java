/*
 * Checks what AppActivity passes to native code and to CapClient as it gains focus, pauses and
 * resumes. Native calls are counted from NativeGame's record, and CapClient's log lines under the
 * CapSDK tag are counted from ShadowLog. Tests that leave delayed work end by idling the looper so
 * that work runs inside the test.
 */
package jp.elbeza.sensil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.sensil.AppTestSupport;
import jp.elbeza.sensil.jni.JNIInterface;
import stubs.nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class AppActivityLifecycleTest {

    @Test
    public void focusAndPauseReachNativeAndPauseClosesTheTextField() {
        ActivityController<AppActivity> app = AppTestSupport.startApp();
        // Focus and the pause below each give native code one call, foreground and background.
        app.windowFocusChanged(true);
        JNIInterface.showTextField("", "abc");
        AppTestSupport.idle();
        Dialog textField = ShadowDialog.getLatestDialog();
        assertTrue(textField instanceof InputTextDialog && textField.isShowing());

        app.pause();

        assertEquals(1, NativeGame.callsOf("nativeAppWillEnterForeground").size());
        assertEquals(1, NativeGame.callsOf("nativeAppDidEnterBackground").size());
        // Pausing dismisses an open text field dialog.
        assertFalse(textField.isShowing());
        // Lets the dialog's half-second delayed work run within this test.
        AppTestSupport.idleFor(500);
    }

    @Test
    public void pendingLoadingIndicatorIsSentOnceOnResume() {
        ActivityController<AppActivity> app = AppTestSupport.startApp();
        // Set after the start, so only the resumes below can pick it up.
        JNIInterface.isNativeShowLoading = true;

        app.pause().resume();
        // The indicator is sent 500 ms after a resume: nothing has arrived at 499 ms.
        AppTestSupport.idleFor(499);
        assertEquals(0, NativeGame.callsOf("natvieShowLoading").size());
        AppTestSupport.idleFor(1);
        // A second pause and resume once it was sent must not send it again.
        app.pause().resume();
        AppTestSupport.idleFor(500);

        // Sent once with argument 1, and the flag is cleared, which is why the second resume sends
        // nothing.
        assertEquals(Arrays.asList("1"), NativeGame.callsOf("natvieShowLoading"));
        assertFalse(JNIInterface.isNativeShowLoading);
    }

    @Test
    public void capSdkHearsOfTheForegroundOnlyOnAResumeAfterAPause() throws Exception {
        // Debug mode makes CapClient's calls show up in the log counted below; finally turns it
        // off because the config outlives the test.
        CapClient.getInstance().getConfig().setIsDebug(true);
        try {
            ActivityController<AppActivity> app = AppTestSupport.startApp();
            // The first start is not counted as coming to the foreground.
            assertEquals(0, foregroundLogs());

            app.pause().resume();
            assertEquals(1, foregroundLogs());
        } finally {
            CapClient.getInstance().getConfig().setIsDebug(false);
        }
    }

    private static long foregroundLogs() {
        // Counts the entries whose message names the foreground call.
        return ShadowLog.getLogsForTag("CapSDK").stream()
                .filter(log -> log.msg.contains("CapSDK.onApplicationWillEnterForeground called")).count();
    }
}
