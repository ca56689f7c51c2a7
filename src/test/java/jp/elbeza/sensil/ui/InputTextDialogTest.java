/*
 * Checks the text field dialog that JNIInterface.showTextField opens: the single-line input for an
 * empty type and the multi-line input2 for kTextView, and that OK or Done passes the text to
 * native code 500 ms later while Cancel passes nothing. The dialog is read through ShadowDialog
 * and the native call through NativeGame's record. A second show call while the first dialog is up
 * leaves that dialog in place, and closeTextField dismisses the current one.
 */
package jp.elbeza.sensil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import jp.elbeza.sensil.AppTestSupport;
import jp.elbeza.sensil.R;
import jp.elbeza.sensil.jni.JNIInterface;
import stubs.nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class InputTextDialogTest {

    /**
     * Idles so the dialog is created, then returns the newest dialog.
     */
    private static Dialog showTextField(String type, String text) {
        JNIInterface.showTextField(type, text);
        AppTestSupport.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void okSendsTheTypedTextHalfASecondLaterAndHidesTheKeyboard() {
        AppActivity activity = AppTestSupport.startApp().get();
        Dialog dialog = showTextField("", "old name");
        EditText input = dialog.findViewById(R.id.input);
        assertEquals(View.VISIBLE, input.getVisibility());
        // An empty type shows only the single-line input, filled with the given text.
        assertEquals(View.GONE, dialog.findViewById(R.id.input2_layout).getVisibility());
        assertEquals("old name", input.getText().toString());

        input.setText("new name");
        long clicked = SystemClock.uptimeMillis();
        dialog.findViewById(R.id.ok_btn).performClick();
        assertFalse(dialog.isShowing());
        // OK also sets the activity's soft input state to always hidden.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        // dismissing the dialog moves the clock on a frame
        AppTestSupport.idleFor(clicked + 499 - SystemClock.uptimeMillis());
        // The wait ends 499 ms after the click, so nothing has reached native code yet; one more
        // millisecond sends it.
        assertEquals(Collections.emptyList(), NativeGame.callsOf("nativeCallTextField"));
        AppTestSupport.idleFor(1);
        assertEquals(Arrays.asList("new name"), NativeGame.callsOf("nativeCallTextField"));
    }

    @Test
    public void multiLineFieldSendsOnDone() {
        AppTestSupport.startApp();
        Dialog dialog = showTextField("kTextView", "");
        EditText input2 = dialog.findViewById(R.id.input2);
        assertEquals(View.GONE, dialog.findViewById(R.id.input).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.input2_layout).getVisibility());

        input2.setText("line 1\nline 2");
        // Next on the multi-line field keeps the dialog open; only Done sends.
        input2.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(dialog.isShowing());
        input2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done sends after the same half-second delay as OK.
        AppTestSupport.idleFor(500);

        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("line 1\nline 2"), NativeGame.callsOf("nativeCallTextField"));
    }

    @Test
    public void cancelSendsNothingAndCallsWithinHalfASecondAreIgnored() {
        AppTestSupport.startApp();
        Dialog first = showTextField("", "a");
        // The second show returns the dialog already up, not a new one.
        assertSame(first, showTextField("", "b"));

        first.findViewById(R.id.cancel_btn).performClick();
        // Cancel dismisses the dialog, and even after the delay nothing reaches native code.
        AppTestSupport.idleFor(500);
        assertFalse(first.isShowing());
        assertEquals(Collections.emptyList(), NativeGame.callsOf("nativeCallTextField"));

        Dialog second = showTextField("", "c");
        // Once the first is gone, a show builds a new dialog.
        assertTrue(second != first && second.isShowing());
        // closeTextField dismisses at once, without idling.
        JNIInterface.closeTextField();
        assertFalse(second.isShowing());
        AppTestSupport.idleFor(500);
    }
}
