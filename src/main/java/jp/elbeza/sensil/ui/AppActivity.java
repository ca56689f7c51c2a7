/*
 * Hosts the native engine view and ties Android lifecycle events, billing results and
 * soft-keyboard handling to native code. The static block loads the shared library before any
 * native method of this class can run. onCreate then wires up the SDK, the JNI bridge, billing and
 * crash-dump handling, and registers the notification channel that MyFirebaseMessagingService
 * posts to. onPause and onResume report background and foreground to native code, and the paused
 * flag makes the SDK's foreground call happen only after a real pause. Between onStart and onStop
 * the activity listens for the InputTextEvent that InputTextDialog posts, and hides the keyboard
 * on the main thread.
 */
package jp.elbeza.sensil.ui;

import android.app.NativeActivity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import jp.elbeza.cap.CapSDK;
import jp.elbeza.sensil.BillingService;
import jp.elbeza.sensil.DebugManager;
import jp.elbeza.sensil.NativeCrashManager;
import jp.elbeza.sensil.R;
import jp.elbeza.sensil.billing.BillUtil;
import jp.elbeza.sensil.jni.JNIInterface;
import jp.elbeza.sensil.ui.event.InputTextEvent;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppActivity  extends Cocos2dxActivity {

    private String HOCKEYAPP_ID;
	/**
	 * Set in onPause and cleared in onResume, so the first resume after creation skips the SDK
	 * foreground call.
	 */
	private boolean paused = false;
    /**
     * The log tag is the simple name of NativeActivity, not of this class.
     */
    private final static String TAG = NativeActivity.class.getSimpleName();

	static {
		CapSDK.loadSharedLibrary();
	}

    /**
     * Runs on every onCreate. On API 26 and later, registering an ID that already exists does not
     * create a second channel.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            Log.d(TAG, "Notification channel created.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
  	    super.onCreate(savedInstanceState);

		CapSDK.setActivity(AppActivity.this, true);

  	  	//JniInterfaceの初期化
  	    JNIInterface.init(this);

  	    //appActivityセットアップ
  	    BillingService.sharedInstance().setAppActivity(this);

  	    // setup dump file path for debug
        HOCKEYAPP_ID = NativeCrashManager.getHockeyAppId(AppActivity.this);
        Log.d(TAG, "hockey id " + HOCKEYAPP_ID);
        // loadFromContext must run first so that Constants.FILES_PATH is set when it is passed to
        // the native dump setup.
        Constants.loadFromContext(this);
            nativeSetupBreakpad(Constants.FILES_PATH);

        // Handles dump files left by earlier native crashes, using the ID read from
        // NativeCrashManager.
        NativeCrashManager.handleDumpFiles(this, HOCKEYAPP_ID);

        createNotificationChannel();
    }

    /**
     * These natives resolve against the library loaded in the static block, so they can be called
     * once the class is initialized.
     */
    public static native void nativeSetupBreakpad(String path);
    public static native String getLogfilePath();

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus sends nothing here; going to the background is signalled from onPause.
        if (hasFocus) {


            //app will EnterForegroundを通知
            JNIInterface.appWillEnterForeground();
        }
    }



    @Override
    public void onPause()
    {
        paused = true;

        // Native code is told about the move to the background before the base class pauses.
        JNIInterface.appDidEnterBackground();

        super.onPause();

        // Passing null works because the helper finds the view to hide the keyboard from through
        // the current focus.
        hideSoftKeyBoardOnTabClicked(null);
    }

    @Override
    public void onResume()
    {

	super.onResume();

	checkForCrashes();

        // When native code has asked for a loading screen, it is redisplayed on the GL thread 500
        // ms later, and the flag is cleared there, so the call happens once per request.
        if(JNIInterface.isNativeShowLoading) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    JNIInterface.mActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            JNIInterface.natvieShowLoading(1);
                            JNIInterface.isNativeShowLoading = false;
                            return;
                        }
                    });
                }
            }, 500);
        }
        if (paused)
        {
            paused = false;
		    CapSDK.onApplicationWillEnterForeground();
        }
    }


	private void checkForCrashes() {
		// Registering on every resume lets HockeyApp check for saved crash reports each time the
		// activity comes back.
		CrashManager.register(this);
	}


	@Override
	public void onStart() {
		super.onStart();
		// Registration lasts only while the activity is started, so an InputTextEvent posted while
		// it is stopped does not reach it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InputTextEvent event){
        hideSoftKeyBoardOnTabClicked(event.view);
    }

    // タブを押下後のソフトキーボードを隠す
    private void hideSoftKeyBoardOnTabClicked(View v)
    {
        JNIInterface.closeTextField();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focused = this.getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        Log.w(TAG, "onActivityResult ####");
            DebugManager.printLog("AvatarActivity onActivityResult, " + requestCode +", " + resultCode);

        // billing処理の場合
        if ( BillingService.sharedInstance().checkActivityResult(requestCode, resultCode, data) == true ) {
            // 購入処理の場合
            if (requestCode == 1001 && data != null) {
                // Request code 1001 with non-null data counts as a purchase. The response code is
                // read, but only resultCode decides whether the purchase data and signature go on
                // to BillingService.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == RESULT_OK) {
                    try {
                        BillingService.responseBuyProduct(true, purchaseData, dataSignature);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
        {
            // error
            BillingService.responseBuyProduct(false,  "購入できない状態です。", "");
            // Any result that checkActivityResult rejects, including results from unrelated
            // activities, is reported to billing as a failed purchase with a fixed message and
            // written out through BillUtil.
            BillUtil.makeFile("billing / onActivityResult handled by IABUtil.");
        }

        // The base class receives every result after the billing handling, on both branches.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static native String getCachedMid();



}
