/*
 * Shows a full-screen dialog without a title that collects text for a native text field and sends
 * it back to native code. The type selects a multi-line or a single-line field from the layout,
 * and the current text is filled in. Confirming with the OK button or the keyboard's Done action
 * waits 500 ms, then passes the field's text to JNIInterface.nativeCallTextField on the GL thread.
 * Confirm and cancel both post an InputTextEvent, which AppActivity handles by hiding the
 * keyboard, and then dismiss the dialog. The context must be AppActivity, because the confirm
 * paths cast it to reach its GL thread.
 */
package jp.elbeza.sensil.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import jp.elbeza.sensil.R;
import jp.elbeza.sensil.jni.JNIInterface;
import jp.elbeza.sensil.ui.event.InputTextEvent;

import org.greenrobot.eventbus.EventBus;

public class InputTextDialog extends Dialog {

    private Context context;
    private EditText editText;
    private String currText;
    private String type;

    public InputTextDialog(final Context context, String type, String currText) {
        super(context);
        this.context = context;
        this.type = type;
        this.currText = currText;

        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.pop_input_text_dialog);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state: it opens the keyboard when hidden and closes
        // it if it is already showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        editText = getEditText(type);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means the action came from the IME's Done key, not from a hardware
                // key press. Any other action returns false, so the field handles it itself.
                if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                    Handler handler = new Handler();
                    // The text is read only when the delayed task runs, which is after dismiss. It
                    // comes from the same EditText, which still holds what the user typed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppActivity activity = (AppActivity)context;
                            if (activity != null) {
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JNIInterface.nativeCallTextField(editText.getText().toString());
                                    }
                                });
                            }
                        }
                    }, 500);

                    // Posted at once, so the keyboard is hidden before the native call arrives 500
                    // ms later.
                    EventBus.getDefault().post(new InputTextEvent(v));
                    dismiss();

                    return true;
                }

                return false;
            }
        });

        // currText must not be null; an empty string leaves the field blank.
        if (currText.length() > 0) {
            editText.setText(currText);
        }

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppActivity activity = (AppActivity)context;
                        if (activity != null) {
                            activity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    JNIInterface.nativeCallTextField(editText.getText().toString());
                                }
                            });
                        }
                    }
                }, 500);
                // getEditText runs again with the same type, which reapplies the same visibility
                // and returns the same field already held in editText.
                EventBus.getDefault().post(new InputTextEvent(getEditText(InputTextDialog.this.type)));
                dismiss();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sends nothing to native code, but the event still goes out so AppActivity
                // hides the keyboard.
                EventBus.getDefault().post(new InputTextEvent(editText));
                dismiss();
            }
        });
    }

    /**
     * Matches "kTextView" ignoring case. For example, "ktextview" shows the multi-line input2 and
     * hides input, while any other type, including an empty one, uses the single-line input. The
     * type must not be null.
     */
    private EditText getEditText( String type) {

        EditText editText = null;
        // マルチライン
        if (type.equalsIgnoreCase("kTextView")) {
            findViewById(R.id.input2_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.input).setVisibility(View.GONE);
            editText = (EditText)findViewById(R.id.input2);
        } else {
            findViewById(R.id.input2_layout).setVisibility(View.GONE);
            findViewById(R.id.input).setVisibility(View.VISIBLE);
            editText = (EditText)findViewById(R.id.input);
        }

        return editText;
    }
}
