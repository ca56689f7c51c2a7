/*
 * Checks how purchase results reach native code and how failures are logged. Results are fed
 * straight to AppActivity.onActivityResult with request code 1001 or with a code billing does not
 * handle, and native calls are read back from NativeGame's record as argument strings joined by
 * comma and space. The log path is read by reflection from a private static field of BillUtil, and
 * BillUtil.removeAllFiles clears the log before the checks because the file outlives a test.
 */
package jp.elbeza.sensil.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import jp.elbeza.sensil.AppTestSupport;
import jp.elbeza.sensil.billing.util.IabHelper;
import jp.elbeza.sensil.billing.util.Purchase;
import jp.elbeza.sensil.ui.AppActivity;
import stubs.nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * A purchase JSON with a non-empty developerPayload, used as the paid result and in the
     * payload checks.
     */
    private static final String PAID = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\",\"purchaseToken\":\"tok\",\"developerPayload\":\"user-7\"}";

    /**
     * BillUtil fixes its log path when the class first loads, in the app that was running then,
     * so the tests read the path from it.
     */
    private static File logFile() throws Exception {
        Field field = BillUtil.class.getDeclaredField("logFile");
        field.setAccessible(true);
        // The field is static, so get takes null for the instance.
        File file = new File((String) field.get(null));
        // Creates the directory so reads and exists checks work even before anything has logged.
        file.getParentFile().mkdirs();
        return file;
    }

    private static String log() throws Exception {
        File file = logFile();
        // A missing file reads as an empty log, so idleUntil can poll before the first write.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void paidPurchaseResultReachesNativeAsSuccess() {
        AppActivity app = AppTestSupport.startApp().get();
        // the store stand-in answers unpaid, so only this test's own result is paid
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PAID).putExtra("INAPP_DATA_SIGNATURE", "c2ln");
        // Request code 1001 with RESULT_OK and response code 0 is the paid case.
        shadowOf(app).callOnActivityResult(1001, Activity.RESULT_OK, paid);
        // A cancelled result follows; the single native call asserted below shows it adds no
        // report of its own.
        shadowOf(app).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        AppTestSupport.idle();

        // The success flag, the purchase JSON and the signature arrive as one string joined by
        // comma and space.
        assertEquals(Arrays.asList("true, " + PAID + ", c2ln"), NativeGame.callsOf("nativeResponseBuyProduct"));
    }

    @Test
    public void resultBillingDoesNotHandleIsReportedAsFailureAndLogged() throws Exception {
        AppActivity app = AppTestSupport.startApp().get();
        BillUtil.removeAllFiles();

        // Request code 7 is one the billing helper does not handle.
        shadowOf(app).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        AppTestSupport.idle();

        // The failure carries the app's message text and an empty signature.
        assertEquals(Arrays.asList("false, 購入できない状態です。, "), NativeGame.callsOf("nativeResponseBuyProduct"));
        // in the app's external directory, which VitaminApplication hands to CapFileUtil
        assertTrue(logFile().getPath(), logFile().getPath().endsWith("/external-cache/bimld.l"));
        // One line: a bracketed date and time in yyyy-MM-dd HH:mm:ss form, a colon, the message
        // and a newline.
        assertTrue(log(), log().matches("\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\] : billing / onActivityResult handled by IABUtil.\\n"));
        BillUtil.removeAllFiles();
        // removeAllFiles deletes the log file itself, not only its contents.
        assertFalse(logFile().exists());
    }

    @Test
    public void developerPayloadAndConsumeOfAnUnpaidPurchase() throws Exception {
        AppTestSupport.startApp();
        BillUtil.removeAllFiles();
        // A payload check passes with a non-empty developerPayload and fails when it is empty or
        // missing.
        assertTrue(BillUtil.verifyDeveloperPayload(new Purchase(PAID)));
        assertFalse(BillUtil.verifyDeveloperPayload(new Purchase("{\"productId\":\"gems_100\",\"developerPayload\":\"\"}")));
        assertFalse(BillUtil.verifyDeveloperPayload(new Purchase("{\"productId\":\"gems_100\"}")));

        // Consuming with a freshly made IabHelper that was never set up is expected to put a stack
        // trace in the log.
        BillUtil.cosnumeChargedDona(new Purchase(PAID), new IabHelper());

        // The consume runs in the background, so the test polls the log.
        AppTestSupport.idleUntil(() -> log().contains("IabHelper.consume"));
        assertTrue(log(), log().contains("\tat jp.elbeza.sensil.billing.util.IabHelper.consume("));
        // A failed consume must not report a purchase to native code.
        assertEquals(Collections.emptyList(), NativeGame.callsOf("nativeResponseBuyProduct"));
    }
}
