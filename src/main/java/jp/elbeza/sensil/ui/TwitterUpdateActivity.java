/*
 * Shows a compose screen that posts a photo and text once, using stored access tokens. The screen
 * is prefilled from the "msg" and "path" extras. Tapping send locks the input and send button,
 * shows a loading animation and starts TwitterAddAsync. That task builds a twitter4j client from
 * the saved token preferences and posts the text, with the image attached if the file exists.
 * onPostExecute unlocks the controls and calls twitterTweenDone, which finishes the screen and
 * later reports success or failure to the native side on the GL thread. While a post is in flight,
 * isButtonTouch blocks repeat taps and isBackButton blocks the back key.
 */
package jp.elbeza.sensil.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import jp.elbeza.sensil.DebugManager;
import jp.elbeza.sensil.R;
import jp.elbeza.sensil.Variables;
import jp.elbeza.sensil.jni.JNIInterface;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUpdateActivity extends Activity {

	/**
	 * Read again on the background thread to choose between a photo post and a text-only post.
	 */
	private String path = "";
	private String msg = "";
	private ImageView aniMki=null;
	private AnimationDrawable mikiAnimation=null;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.twitter_update_content);
		
		
		aniMki = (ImageView) findViewById(R.id.i_ani_miki);
	   	aniMki.setBackgroundResource(R.drawable.ani_load_miki1);
	   	// The animation comes from the view background set just above, and it is kept stopped
	   	// until showLoading.
	   	mikiAnimation = (AnimationDrawable) aniMki.getBackground();
	   	mikiAnimation.stop();
		
	   	Intent intent = getIntent();
		msg = intent.getStringExtra("msg");
		// The "path" extra is required: new File(null) below throws NullPointerException.
		path = intent.getStringExtra("path");
		
		EditText et =	(EditText) findViewById(R.id.input);
		et.setText(msg);
		
		File file = new File(path);
		// decodeFile returns null for a missing or unreadable file, leaving the image view empty.
		Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		ImageView iv = (ImageView)findViewById(R.id.image);
		iv.setImageBitmap(myBitmap);
		
		Button button = (Button)findViewById(R.id.send);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first tap sets isButtonTouch, so later taps do nothing until onPostExecute
				// clears it; clearing isBackButton makes onKeyDown swallow the back key meanwhile.
				if(!isButtonTouch){
					isButtonTouch = true;
					isBackButton = false;
					
					keyBoardHide();
					showLoading();
					
					EditText et =	(EditText) findViewById(R.id.input);
					// The text is read on the main thread before the task starts, because the
					// background thread must not touch views.
					TwitterAddAsync task = new TwitterAddAsync(TwitterUpdateActivity.this,et.getText().toString() );
					task.execute();
					
					et.setEnabled(false);
					
					Button button = (Button)findViewById(R.id.send);
					button.setEnabled(false);
					button.setClickable(false);
				}
			}
		});
		
		// The animation view starts hidden and appears only while a post runs.
		hideLoading();
	}
    
    private void keyBoardHide(){
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    // Keeps the keyboard hidden when the window gets focus again.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    protected void onPause() {
        super.onPause();
    	// Passes -1 to the native side on every pause, as the login screen does.
    	JNIInterface.natvieCallSharePhotoToTweet(-1);
    }
    
	private boolean isButtonTouch= false;
	private boolean isBackButton = true;
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning false during a send leaves the key unhandled, so the activity stays open
			// until the task finishes.
			if (isBackButton )
				return super.onKeyDown(keyCode, event);
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Finishes first, then after 1000 ms runs a native call on the GL thread of
	 * JNIInterface.mActivity: 4 when shareResult is true, 5 otherwise.
	 */
	private void twitterTweenDone(final boolean shareResult ){	
		hideLoading();
		finish();
		if(shareResult){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					JNIInterface.mActivity.runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							JNIInterface.natvieCallSharePhotoToTweet(4);
						}
					});
				}
			},1000);
			
		}else{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					JNIInterface.mActivity.runOnGLThread(new Runnable() {						
						@Override
						public void run() {
							JNIInterface.natvieCallSharePhotoToTweet(5);
						}
					});
				}
			},1000);
		}
	}
	
	private void showLoading() {
		aniMki.setVisibility(View.VISIBLE);
		mikiAnimation.start();
	}

	private void hideLoading() {
		mikiAnimation.stop();
		aniMki.setVisibility(View.INVISIBLE);
	}
	
	public class TwitterAddAsync extends AsyncTask<String, Void, String>{
		private String _verifier = "";
		TwitterUpdateActivity _owner = null;
		String _txtStr = "";
		
		public TwitterAddAsync( TwitterUpdateActivity owner, String txtStr) {
			_owner = owner;
			_txtStr = txtStr;
		}
		@Override
		protected String doInBackground(String... url) {
			String res = "";
			try {
				
				// An empty default is used when login never stored a token, so the post fails and
				// res stays "".
				String twitterTokenStr=ResourcesUtil.getInstance().loadStringPreference( "pk_key_twitter_token_str","" );
				String twitterTokenSecStr=ResourcesUtil.getInstance().loadStringPreference( "pk_key_twitter_token_sec_str","" );
				Twitter tw =  new TwitterFactory().getInstance();
				AccessToken at = new AccessToken(twitterTokenStr,twitterTokenSecStr);
				
				
				tw.setOAuthConsumer(Variables.CONSUMER_KEY, Variables.CONSUMER_SECRET);
				tw.setOAuthAccessToken(at);
				
				File _picFile = new File(path);
				// The File object is never null after construction, so only exists() decides
				// whether the image is attached.
				if (_picFile != null  && _picFile.exists()){
					try {
						// Every "@" becomes "#" before posting, so "hi @bob" is sent as "hi #bob".
						_txtStr = _txtStr.replace("@", "#");
										
						twitter4j.Status status = tw.updateStatus(new StatusUpdate(_txtStr).media(_picFile));
						DebugManager.printLog("twitter","debug05 twitter data : "+status.toString());
						// "ok" is set only after updateStatus returns; any exception leaves res as
						// "".
						res = "ok";
					} catch (TwitterException e) {
						e.printStackTrace();		
						if (e.isCausedByNetworkIssue()) {
						}
					}
				} else {
					try {
						_txtStr = _txtStr.replace("@", "#");
						twitter4j.Status status = tw.updateStatus(_txtStr);
						DebugManager.printLog("twitter","debug05 twitter data : "+status.toString());
						res = "ok";
					} catch (TwitterException e) {
						e.printStackTrace();		
						if (e.isCausedByNetworkIssue()) {
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}					
			// The result is either "" or "ok" and never null, so result.equals in onPostExecute
			// always has a value.
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// The controls are re-enabled before the outcome is handled, although twitterTweenDone
			// finishes the activity either way.
			EditText et = (EditText) findViewById(R.id.input);
			et.setEnabled(true);
			
			Button button = (Button) findViewById(R.id.send);
			button.setEnabled(true);
			button.setClickable(true);
			
			isButtonTouch = false;
			if(result.equals("ok")){
				_owner.twitterTweenDone(true);
			}else{ 
				_owner.twitterTweenDone(false);
			}
			
			// The back key works normally again once the task is done.
			isBackButton = true;
		}	
	}
}
