/*
 * Bridges native code and Android. init passes device and app details to native code as a JSON
 * string, along with the Firebase token, and the other static methods open a web dialog, a text
 * input dialog, the clipboard, the browser or the Twitter flows. Calls into native code go through
 * the activity's runOnGLThread, and UI work goes through runOnUiThread. All state is static and
 * shared: init must set mActivity first, because most methods do nothing while it is null. Twitter
 * sharing and login share the saved path, the message and the twitterLoginOnly flag with a
 * one-shot broadcast receiver, which resumes the flow once TwitterLoginActivity reports back.
 */
package jp.elbeza.sensil.jni;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.elbeza.sensil.DebugManager;
import jp.elbeza.sensil.R;
import jp.elbeza.sensil.Variables;
import jp.elbeza.sensil.ui.AppActivity;
import jp.elbeza.sensil.ui.InputTextDialog;
import jp.elbeza.sensil.ui.ResourcesUtil;
import jp.elbeza.sensil.ui.TwitterLoginActivity;
import jp.elbeza.sensil.ui.TwitterUpdateActivity;
import jp.elbeza.sensil.ui.WebBrowserDialog;

public class JNIInterface {
	/**
	 * The single shared web dialog; loadUrl and loadHtml create it only when this is null, so
	 * later calls reuse it.
	 */
	public static WebBrowserDialog webDialog = null;
	
	/**
	 * Status codes for web dialog events, forwarded unchanged by callWebBrowserStatusHandler.
	 */
	public static final int kWebBrowser_SuccessLoad		= 1;
	public static final int kWebBrowser_FailLoad 		= 2;
	public static final int kWebBrowser_DidGoBack  		= 3;
	public static final int kWebBrowser_DidGoForward 	= 4;
	public static final int kWebBrowser_Closed			= 5;
	public static final int kWebBrowser_Reloaded		= 6;

	/**
	 * Values returned by getNetworkStatus; Unknown (1001) is returned only when init has not run
	 * yet.
	 */
	public static final int kNetwork_Status_NotReachable 	= 0;
	public static final int kNetwork_Status_WIFI 			= 1;
	public static final int kNetwork_Status_WWAN 			= 2;
	public static final int kNetwork_Status_Unknown			= 1001;
	
	/**
	 * Set only by init; while it is null, almost every method below does nothing.
	 */
	public static AppActivity mActivity = null;
	/**
	 * The text input dialog most recently opened by showTextField, cleared by closeTextField.
	 */
	private static Dialog dialog;

	public static void init(AppActivity activity) {
		mActivity = activity;

		// Numbers and the boolean are written unquoted and strings are written quoted; each value
		// is inserted exactly as it stands, and iscracked is always false.
		StringBuilder sb = new StringBuilder();
		sb.append("{\"appid\":" + Variables.APPID + ",");
		sb.append("\"resvercode\":" + Variables.RES_VERSION_CODE + ",");
		sb.append("\"vercode\":" + Variables.VERSION_CODE + ",");
		sb.append("\"vername\":\"" + Variables.VERSION_NAME + "\",");
		sb.append("\"hdname\":\"" + Variables.DEVICE_PRODUCT + "\",");
		sb.append("\"osname\":\"Android\",");
		sb.append("\"osver\":\"" + Variables.ANDROID_SDK_VERSION + "\",");
		sb.append("\"bundlever\":\"" + Variables.VERSION_NAME + "\",");
		sb.append("\"deviceid\":\"" + Variables.DEVICEID + "\",");
		sb.append("\"appuuid\":\"" + Variables.APPUUID + "\",");
		sb.append("\"language\":\"" + Variables.LANGAUGE_CODE  + "\",");
		sb.append("\"country\":\"" + Variables.COUNTRY_CODE  + "\",");
		sb.append("\"externalpath\":\"" + Variables.EXTERNAL_DIR + "\",");
		sb.append("\"iscracked\":" + false + "}");
		
		DebugManager.printLog("JNIInterface::init");
		// The system information is sent before the token, so native code receives both in this
		// order during init.
		JNIInterface.nativeSetSystemInformation(sb.toString());
		
		String token = FirebaseInstanceId.getInstance().getToken();
        DebugManager.printLog("token => " + token);
        
        // The token is forwarded only when Firebase already has one; when it returns null, nothing
        // is sent here.
        if (token != null){
        	JNIInterface.nativeSetDeviceToken(token);
        }
	}
	public static native void nativeSetDeviceToken(String token);

	public static void appWillEnterForeground() {
		if (mActivity != null) {
			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeAppWillEnterForeground();
				}
			});
		}
	}
	private static native void nativeAppWillEnterForeground();

	public static void appDidEnterBackground() {
		if (mActivity != null) {
			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeAppDidEnterBackground();
				}
			});
		}
	}
	private static native void nativeAppDidEnterBackground();
	
	
	public static int getNetworkStatus() {
		int result = kNetwork_Status_NotReachable;
		if (mActivity == null) {
			return kNetwork_Status_Unknown;
		}
		
		// Only the active network counts: WIFI for a Wi-Fi type, WWAN for any other connected or
		// connecting type, and NotReachable when there is no active network or it is not
		// connecting.
		ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = cm.getActiveNetworkInfo(); 
		if ((info!=null) && (info.isConnectedOrConnecting())) {
			int netType = info.getType();
			if(netType == ConnectivityManager.TYPE_WIFI) {
				result = kNetwork_Status_WIFI;
			} else {
				result = kNetwork_Status_WWAN;
			}
		}
		return result;
	}
	
	public static void callWebBrowserStatusHandler(final int status) {
		DebugManager.printLog("-------- callWebBrowserStatusHandler ------- : " +  status);
		if (mActivity != null) {
			// The status reaches native code on the GL thread, after this method has already
			// returned.
			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeCallWebStatusHandler(status);
				}
			});
		}
	}
	private static native void nativeCallWebStatusHandler(int status);
	
	public static void callWithURLString(final String url) {
		DebugManager.printLog("-------- callWithURLString ------- : " +  url);
		if (mActivity != null) {
			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeCallWithURLString(url);
				}
			});
		}
	}
	private static native void nativeCallWithURLString(String url);
	
	public static void processUrlScheme(final String path) {
		DebugManager.printLog("processUrlScheme :" +  path);
		if (mActivity != null) {
			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeProcessUrlScheme(path);
				}
			});
		}
	}

	private static native boolean nativeProcessUrlScheme(String path);
	private static native void nativeSetSystemInformation(String sysinfo);

	public static void loadUrl(final String url, final String userinfo) {
		DebugManager.printLog("-------- openWebDialog ------- : " +  url + " : userinfo : " + userinfo);
		if (mActivity != null) {
			// The Handler is created inside the UI-thread runnable, so the delayed show and load
			// run on the UI thread about 500 ms later.
			mActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					Handler handler = new Handler();

					handler.postDelayed(new Runnable() {
		                public void run() {
		        			if(webDialog == null) {
		        				// userinfo is used only when the dialog is created, so a later
		        				// call with different userinfo keeps the existing dialog's value.
		        				webDialog = new WebBrowserDialog(mActivity, userinfo, false);
		        			}
		        			webDialog.show();
		        			webDialog.loadUrl(url);
		                }
		            }, 500);
				}
			});
		}
	}
	
	public static void loadHtml(final String html, final String userinfo) {
		DebugManager.printLog("-------- openWebDialog ------- : " +  html + " : userinfo : " + userinfo);
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
        			// Unlike loadUrl, this shows the dialog and loads the HTML with no delay.
        			if(webDialog == null) {
        				webDialog = new WebBrowserDialog(mActivity, userinfo, false);
        			}
        			webDialog.show();
        			webDialog.loadHtml(html);
				}
			});
		}
	}
	
	public static void callJS(final String script) {
		DebugManager.printLog("--------- callJS ---------: " +  script);
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					if(webDialog != null) {
						webDialog.callJS(script);
					}
				}
			});
		}
	}
	
	/**
	 * Drops the reference without dismissing the dialog, so the next loadUrl or loadHtml builds a
	 * new one.
	 */
	public static void closedWebDilaog(){
		webDialog = null;
	}
	
	public static void closeWebPop() {
		DebugManager.printLog("-------- closeWebPop ------- ");
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(webDialog != null) {
						// Dismissing and then clearing the reference means a later callJS or
						// hideWebCloseButton does nothing until a new dialog is created.
						webDialog.dismiss();
						webDialog = null;
					}
				}
			});
		}
	}
	public static void hideWebCloseButton() {
		DebugManager.printLog("-------- hideWebCloseButton ------- ");
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(webDialog != null) {
						// Hides the close button in the current dialog only; a dialog created
						// later shows its button again.
						webDialog.findViewById(R.id.i_btn_close).setVisibility(View.GONE);
					}
				}
			});
		}
	}
	public static void doShareToTweet(final String path, final String msg) {
		DebugManager.printLog("-------- doShareToTweet ------- path : " +  path + " : msg : " + msg);
		// The path and message are saved in static fields so the broadcast receiver can still
		// start the share after a login round-trip; setting twitterLoginOnly to false selects that
		// share branch.
		_path = path;
		_msg = msg;
		twitterLoginOnly = false;
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					// Not linked starts the login flow instead.
					if(loadTwitterLink()) {
						Intent intent = new Intent(mActivity, TwitterUpdateActivity.class);
	        	        intent.putExtra("path", path);
	        	        intent.putExtra("msg", msg);
	        	        mActivity.startActivity(intent);
					} else {
						requestTwitterLink();
					}
				}
			});
		}
	}
	
	/**
	 * Handles the result broadcast from the login flow and unregisters itself after each
	 * br_twitter_push_r, so every requestTwitterLink waits for exactly one result; other actions
	 * leave it registered.
	 */
	private static BroadcastReceiver mBroadcastReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugManager.printLog("twitter onReceive ... action:" + action);
            if("br_twitter_push_r".equals(action)) {
    			boolean result = intent.getBooleanExtra("result", false);
    			DebugManager.printLog("twitter", " twitter linked status : " + result);
    			if(result) {
    				DebugManager.printLog("twitter", "Login ok");
    				// These fields still hold the values from the last loadTwitterLink call; only
    				// the checks below read the preferences again.
    				DebugManager.printLog("twitter", "twitter token :t " + (twitterTokenStr.isEmpty() ? "" : "***"));
    				DebugManager.printLog("twitter", "twitter tokenSecStr : " + (twitterTokenSecStr.isEmpty() ? "" : "***"));
    				
    				// The flag set by the most recent loginToTwitter or doShareToTweet decides
    				// whether success reports the token to native code or starts the share with
    				// the saved path and message.
    				if(twitterLoginOnly) {
    					reportTwitterLogin();
    				} else if(loadTwitterLink()) {
    					Intent intent2 = new Intent(mActivity, TwitterUpdateActivity.class);
    	    			intent2.putExtra("path", _path);
    	    	        intent2.putExtra("msg", _msg);
    	    	        mActivity.startActivity(intent2);
    				}
    			} else {
    				DebugManager.printLog("twitter", "Login ERR");
    				
    				// On failure, the preferences are read again only to log whether a token and
    				// secret remain; no state is changed.
    				String tokenStr = ResourcesUtil.getInstance().loadStringPreference("pk_key_twitter_token_str", "");
    				String tokenSecStr = ResourcesUtil.getInstance().loadStringPreference("pk_key_twitter_token_sec_str", "");
    				DebugManager.printLog("twitter", "====twitter token : after clean =====");
    				DebugManager.printLog("twitter", "twitter token : " + (tokenStr.isEmpty() ? "" : "***"));
    				DebugManager.printLog("twitter", "twitter tokenSecStr : " + (tokenSecStr.isEmpty() ? "" : "***"));
    				DebugManager.printLog("twitter", "====twitter token : after clean done =====");
    			}
    			
    			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
    	        localBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    		}
        }
	};
	
	private static void requestTwitterLink() {
		// The receiver is registered before the login activity starts, so a result broadcast sent
		// as soon as that activity finishes is not missed.
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("br_twitter_push_r");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        localBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
        	
		Intent intent = new Intent(mActivity.getBaseContext(), TwitterLoginActivity.class);
		mActivity.startActivity(intent);
	}
	private static String _path = "";
	private static String _msg = "";
	private static boolean twitterStatus = false;
	private static String twitterTokenStr = "";
	private static String twitterTokenSecStr = "";
	
	/**
	 * Reports the stored token to native code; without a link, the login flow runs first and the
	 * broadcast receiver reports the new token.
	 */
	public static void loginToTwitter(String msg) {
		DebugManager.printLog("-------- loginToTwitter ------- ");
		if (mActivity == null) {
			return;
		}
		// Set before the UI-thread work runs, so a login triggered from here makes the receiver
		// report the token rather than share.
		twitterLoginOnly = true;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When a link is already stored, the token goes straight to native code and no
				// login screen is shown.
				if (!reportTwitterLogin()) {
					requestTwitterLink();
				}
			}
		});
	}
	
	/**
	 * Removes the stored link and tells native code.
	 */
	public static void logoutToTwitter(String msg) {
		DebugManager.printLog("-------- logoutToTwitter ------- ");
		// The stored link is removed even when mActivity is null; native code is told only when an
		// activity exists.
		ResourcesUtil.getInstance().removePreference("pk_key_setup_twitter_status");
		ResourcesUtil.getInstance().removePreference("pk_key_twitter_token_str");
		ResourcesUtil.getInstance().removePreference("pk_key_twitter_token_sec_str");
		if (mActivity != null) {
			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeCallLogoutToTwitter();
				}
			});
		}
	}
	
	/**
	 * Rereads the stored link; a false status, or a token of 3 characters or fewer, counts as not
	 * linked.
	 */
	private static boolean loadTwitterLink() {
		twitterStatus = ResourcesUtil.getInstance().loadBoolPreference("pk_key_setup_twitter_status", false);
		twitterTokenStr = ResourcesUtil.getInstance().loadStringPreference("pk_key_twitter_token_str", "");
		twitterTokenSecStr = ResourcesUtil.getInstance().loadStringPreference("pk_key_twitter_token_sec_str", "");
		// For example, status true with a 3-character token gives false, and with 4 characters it
		// gives true. The read also refreshes the static fields used by the receiver and by
		// reportTwitterLogin.
		return twitterStatus && twitterTokenStr.length() > 3 && twitterTokenSecStr.length() > 3;
	}
	
	/**
	 * Hands the stored token and secret to native code; false when there is no link.
	 */
	private static boolean reportTwitterLogin() {
		if (!loadTwitterLink()) {
			return false;
		}
		// Copying the values into final locals means the GL-thread call uses this moment's values,
		// even if a later loadTwitterLink changes the fields.
		final String token = twitterTokenStr;
		final String tokenSecret = twitterTokenSecStr;
		mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeCallLoginToTwitter(token, tokenSecret);
			}
		});
		return true;
	}
	/**
	 * True after loginToTwitter and false after doShareToTweet; the receiver reads it when the
	 * login result arrives.
	 */
	private static boolean twitterLoginOnly = false;
	
    public static native void nativeCallLoginToTwitter(String token, String tokenSecret);
    public static native void nativeCallLogoutToTwitter();
    
    public static native void natvieShowLoading(int type);
    
    public static boolean isNativeShowLoading = false;

	public static void showTextField(final String type, final String currText) {
		DebugManager.printLog("-------- showTextField ------- type : " +  type + " currText : " + currText);
		// 500ms以内の連続呼び出しは無視する
		if(!isCheckedShowTextField) {
			// For example, calls at 0 ms and 300 ms open one dialog, and a call at 600 ms opens
			// another, because the flag is cleared 500 ms after the first accepted call.
			isCheckedShowTextField = true;
			handler.postDelayed(new Runnable() {
		        @Override
		        public void run() {
		        	isCheckedShowTextField = false;
		        }
		    }, 500);
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// The new dialog replaces the stored reference, which is what
						// closeTextField dismisses.
						dialog = new InputTextDialog(mActivity, type, currText);
						dialog.show();
					}
				});
			}
		}
	}
		private static Handler handler = new Handler();
		private static boolean isCheckedShowTextField = false;
		
	public static void closeTextField(){
		// Runs on the calling thread, without going through runOnUiThread.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		
	}
	
	public static void copyToClipboard(final String text) {
		DebugManager.printLog("-------- copyToClipboard ------- currText : " + text);
		
		// When mActivity is null, the exception from calling runOnUiThread on it is caught and
		// printed here, so no copy happens.
		try{
			Runnable runnable = new Runnable() {
				
                public void run() {
                	ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            		// The text is stored under the label Copied Text as the clipboard's primary
            		// clip.
            		ClipData clip = ClipData.newPlainText("Copied Text", text);
            		clipboard.setPrimaryClip(clip);
        		}
            };                     
            mActivity.runOnUiThread(runnable);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void openWebbrowser(final String url) {
		mActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				// Hands the parsed URL to whatever activity handles ACTION_VIEW, outside the app's
				// own web dialog.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mActivity.startActivity(i);
			}
		});
	}
	
	public static native void natvieCallSharePhotoToTweet(int flag);
	public static native void nativeCallTextField(String text);
}
