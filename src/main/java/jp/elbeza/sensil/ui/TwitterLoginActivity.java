/*
 * Runs the app's two-pass OAuth login with twitter4j. On a plain launch, TwitterLoginAsync gets a
 * request token on a background thread and opens TwitterWebActivity with the authorization URL,
 * then this instance finishes. When a "sensiltwi" callback URI arrives, through onCreate or
 * onNewIntent, TwitterGetTokenAsync trades its verifier for an access token. It uses the static
 * _oauth and _req kept from the first pass, so that pass must have run earlier in the same
 * process. The outcome is stored in preferences and sent as a local "br_twitter_push_r" broadcast
 * with a boolean "result" before the activity finishes.
 */
package jp.elbeza.sensil.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import jp.elbeza.sensil.DebugManager;
import jp.elbeza.sensil.R;
import jp.elbeza.sensil.Variables;
import jp.elbeza.sensil.jni.JNIInterface;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

public class TwitterLoginActivity extends Activity {
	
		/**
		 * Static so the request token outlives the finished first instance and can be read by the
		 * instance that handles the callback; stays null until TwitterLoginAsync obtains one.
		 */
		public static RequestToken _req = null;
		/**
		 * Same lifetime as _req: built in TwitterLoginAsync and reused by TwitterGetTokenAsync,
		 * which needs the same consumer setup for the token exchange.
		 */
		public static OAuthAuthorization _oauth = null;
		private WebBrowserDialog webDialog;
	    @Override
	    protected void onCreate( @Nullable Bundle savedInstanceState)
	    {	
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.scr_act_twitter);
			Uri uri = getIntent().getData();
			// The prefix matches the callback URL passed at request-token time, so a redirect from
			// the browser lands here; any other launch starts a fresh login.
			if(uri != null && uri.toString().startsWith("sensiltwi")){
				// Null when the query has no oauth_verifier; the exchange then throws inside the
				// task, the exception is caught, and token stays null, which cancels the login.
				String verifier = uri.getQueryParameter("oauth_verifier");
				try {
					TwitterGetTokenAsync task = new TwitterGetTokenAsync(this,verifier);
					task.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				_twitterLogin();
			}
	    }
	    
	    protected void onPause() {
	        super.onPause();
	    	// Passes -1 to the native side on every pause, including when the browser screen
	    	// covers this one.
	    	JNIInterface.natvieCallSharePhotoToTweet(-1);
	    }

	    protected void onDestroy() {
			super.onDestroy();
		}
	    
	    protected void onNewIntent(Intent intent) {
	        DebugManager.printLog("twitter","twitter onNewIntent ~~~~~~~ intent = "+intent);
	        super.onNewIntent(intent);
	        Uri uri = intent.getData();

			// Unlike onCreate, a non-callback intent here cancels the login instead of starting
			// another one.
			if(uri != null && uri.toString().startsWith("sensiltwi")){
				String verifier = uri.getQueryParameter("oauth_verifier");
	    		try {
	    			TwitterGetTokenAsync task = new TwitterGetTokenAsync(this,verifier);
	    			task.execute();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}else {
				exitTwitterLogin(false);
	    	}
	    }
	    
		private void _twitterLogin(){
			TwitterLoginAsync task = new TwitterLoginAsync(this);
			task.execute();
		}

		/**
		 * Written on the background thread by TwitterGetTokenAsync and read in its onPostExecute;
		 * null means the exchange failed.
		 */
		public AccessToken token = null;

		/**
		 * Sets the activity result and also broadcasts it, so in-process receivers that did not
		 * start this activity for a result still learn the outcome.
		 */
		private void exitTwitterLogin(boolean loggedIn) {
			if (loggedIn) {
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			LocalBroadcastManager manager = LocalBroadcastManager
					.getInstance(getBaseContext());
			Intent _intent = new Intent("br_twitter_push_r");
			_intent.putExtra(
					"result", loggedIn);
			manager.sendBroadcast(_intent);
			finish();
		}

		public class TwitterGetTokenAsync extends AsyncTask<String, Void, String>{
			private String _verifier = "";
			Activity _owner = null;
			public TwitterGetTokenAsync( Activity owner, String verifier) {
				_owner = owner;
				_verifier = verifier;
			}
			@Override
			protected String doInBackground(String... url) {
				try {
					// If the first pass never ran in this process, _oauth is null; the resulting
					// exception is caught here and token stays null.
					token = _oauth.getOAuthAccessToken(_req,_verifier);
				} catch (Exception e) {
					e.printStackTrace();
				} 
				// The return value is unused; the result travels through the token field.
				return "";
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Both strings must be longer than 3 characters; for example, a 2-character secret
				// takes the failure branch.
				if(token != null && token.getToken().length() > 3 && token.getTokenSecret().length() > 3){
					String twitterTokenStr = token.getToken();
					String twitterTokenSecStr = token.getTokenSecret();
					DebugManager.printLog("twitter","twitter token length : "+twitterTokenStr.length());
					DebugManager.printLog("twitter","twitter tokenSecStr length : "+twitterTokenSecStr.length());
					ResourcesUtil.getInstance().saveStringPreference( "pk_key_twitter_token_str",twitterTokenStr );
					ResourcesUtil.getInstance().saveStringPreference( "pk_key_twitter_token_sec_str",twitterTokenSecStr );
					ResourcesUtil.getInstance().saveBoolPreference("pk_key_setup_twitter_status",true);
					
					exitTwitterLogin(true);
				}else{
					// Removes earlier credentials so a failed login leaves nothing stale; the
					// reloads below only check the removal for the log.
					ResourcesUtil.getInstance().removePreference("pk_key_twitter_token_str");
					ResourcesUtil.getInstance().removePreference("pk_key_twitter_token_sec_str");
					
					String twitterTokenStr=ResourcesUtil.getInstance().loadStringPreference( "pk_key_twitter_token_str","" );
					String twitterTokenSecStr=ResourcesUtil.getInstance().loadStringPreference( "pk_key_twitter_token_sec_str","" );
					ResourcesUtil.getInstance().saveBoolPreference("pk_key_setup_twitter_status",false);
					DebugManager.printLog("twitter","====twitter token : after clean =====");
					DebugManager.printLog("twitter","twitter token cleared : "+twitterTokenStr.isEmpty());
					DebugManager.printLog("twitter","twitter tokenSecStr cleared : "+twitterTokenSecStr.isEmpty());
					DebugManager.printLog("twitter","====twitter token : after clean done =====");	
					
					exitTwitterLogin(false);	
				}
			}	
		}
		
		public class TwitterLoginAsync extends AsyncTask<String, Void, String>{
			public Activity _owner;
			public TwitterLoginAsync(final Activity activity) {
				_owner = activity;
			}
			@Override
			protected String doInBackground(String... url) {
				String _uri = "";
				try {
					Configuration conf = ConfigurationContext.getInstance();
					_oauth = new OAuthAuthorization(conf);
					_oauth.setOAuthConsumer(Variables.CONSUMER_KEY, Variables.CONSUMER_SECRET);
					try {
						// The callback scheme here must match the "sensiltwi" prefix checked in
						// onCreate and onNewIntent.
						_req =_oauth.getOAuthRequestToken("sensiltwi://www.photo-app.example");
					} catch (TwitterException e) {
						e.printStackTrace();		
						// onPostExecute then cancels the login on the main thread.
						return null;
					}
					// Any exception other than TwitterException is caught below and returns ""
					// instead of null, so onPostExecute still opens the web screen.
					_uri = _req.getAuthorizationURL();
				} catch (Exception e) {
					e.printStackTrace();
				}					
				return _uri;
			}

			@Override
			protected void onPostExecute(String result) {
				// Null comes only from the TwitterException branch above.
				if (result == null) {
					exitTwitterLogin(false);
					return;
				}
				Intent intent = new Intent(_owner,TwitterWebActivity.class);
				intent.putExtra("url",result);
				startActivity(intent);
				// This instance ends here; the callback is handled by whichever instance receives
				// the sensiltwi URI, using the static tokens.
				finish();
			}	
		}
}
