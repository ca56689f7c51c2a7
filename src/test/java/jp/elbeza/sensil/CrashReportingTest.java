/*
 * Checks crash reporting as the app starts: a Java stack trace file left in the files directory
 * makes the resumed activity show the crash dialog, and native dump files are posted to a local
 * upload server and deleted only when the upload succeeds. Each test writes its files before
 * AppTestSupport.startApp, because the checks run while the activity starts. The upload tests
 * point NativeCrashManager.sUploadBaseUrl at the server and put the default back in finally, since
 * that static outlives the test in the same sandbox.
 */
package jp.elbeza.sensil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.elbeza.sensil.ui.AppActivity;
import stubs.crash.CrashUploadStandIn;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    /**
     * The app's internal files directory, where these tests put crash files for the app to find.
     */
    private static File filesPath() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Test
    public void storedCrashOpensTheCrashDialogOnResume() throws Exception {
        AppTestSupport.startApp();
        // A first start with no crash file must show no dialog, so the dialog seen later can only
        // come from the file written next.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // what HockeySDK's exception handler leaves after a crash
        Files.write(new File(filesPath(), "5b0a2c4e-crash.stacktrace").toPath(),
                "Package: jp.elbeza.sensil\nVersion Code: 1\n\njava.lang.IllegalStateException: boom\n".getBytes(StandardCharsets.UTF_8));
        // A second start goes through onResume again, and that is where the stored trace is picked
        // up.
        AppTestSupport.startApp();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Compares with the library's own string resource, so the check holds for whatever text
        // that resource resolves to.
        assertEquals(RuntimeEnvironment.getApplication().getString(net.hockeyapp.android.R.string.hockeyapp_crash_dialog_message),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void nativeDumpsAreUploadedAndRemoved() throws Exception {
        CrashUploadStandIn server = new CrashUploadStandIn();
        String defaultUrl = NativeCrashManager.sUploadBaseUrl;
        // Uploads now go to the local server; the default URL was kept above so finally can put it
        // back.
        NativeCrashManager.sUploadBaseUrl = server.baseUrl();
        try {
            byte[] minidump = {'M', 'D', 'M', 'P', (byte) 0x93, (byte) 0xa7, 0, 0};
            File dump = new File(filesPath(), "8f41-native.dmp");
            Files.write(dump.toPath(), minidump);
            // A file without the dump extension, which must be left in place.
            File other = new File(filesPath(), "notes.txt");
            Files.write(other.toPath(), new byte[]{1});

            AppActivity app = AppTestSupport.startApp().get();
            // Deleting the dump marks the end of the upload work, so the test waits on that
            // instead of a fixed time.
            AppTestSupport.idleUntil(() -> !dump.exists());

            assertEquals(1, server.uploads.size());
            CrashUploadStandIn.Upload upload = server.uploads.get(0);
            assertEquals(NativeCrashManager.getHockeyAppId(app), upload.appId);
            // Also checked against a literal, so a change in getHockeyAppId alone would make this
            // fail.
            assertEquals("5e2a0c4b7d1f4e8a9c3b6d0f2a4c8e1b", upload.appId);
            assertArrayEquals(minidump, upload.dump);
            // The log is passed as the failure message so it prints if the package line is
            // missing.
            assertTrue(upload.log, upload.log.contains("Package: jp.elbeza.sensil"));
            assertTrue(other.exists());
        } finally {
            NativeCrashManager.sUploadBaseUrl = defaultUrl;
            server.stop();
        }
    }

    @Test
    public void dumpStaysWhenTheUploadFails() throws Exception {
        CrashUploadStandIn server = new CrashUploadStandIn();
        String defaultUrl = NativeCrashManager.sUploadBaseUrl;
        // A path under the server that does not exist, so the upload request fails.
        NativeCrashManager.sUploadBaseUrl = server.baseUrl() + "missing/";
        try {
            File dump = new File(filesPath(), "8f42-native.dmp");
            Files.write(dump.toPath(), new byte[]{'M', 'D', 'M', 'P'});

            AppTestSupport.startApp();
            // Nothing ends that could be waited on here, so a fixed half second gives the
            // background upload time to fail.
            Thread.sleep(500);

            // A failed upload must not delete the dump.
            assertTrue(dump.exists());
            assertEquals(0, server.uploads.size());
        } finally {
            NativeCrashManager.sUploadBaseUrl = defaultUrl;
            server.stop();
        }
    }
}
