/*
 * Shows a full-screen WebView dialog with back, forward, refresh and close controls, all sized
 * from the screen width against a 640px-wide design. NestedWebViewClient reacts to page events by
 * toggling the loading animation, the button states and the title. It also reports status codes
 * through JNIInterface and, when each page finishes, injects setFormVal with the URL-encoded
 * userInfo string. shouldOverrideUrlLoading sends certain schemes and URLs to native handlers, to
 * external intents, or to an installed-package check that answers the page through
 * setAppInstalled. On KitKat and later, scripts run through evaluateJavascript on the owner
 * activity's UI thread, so those paths need the dialog to have been built with an Activity
 * context.
 */
package jp.elbeza.sensil.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import jp.elbeza.sensil.DebugManager;
import jp.elbeza.sensil.R;
import jp.elbeza.sensil.Variables;
import jp.elbeza.sensil.jni.JNIInterface;
import jp.elbeza.sensil.util.DeviceUtil;
import jp.elbeza.cap.internal.misc.CapLayoutUtil;

public class WebBrowserDialog extends Dialog {
	public static final String TAG = WebBrowserDialog.class.getSimpleName();
	public final static String URL = "url";
	private Context context;
	private WebView webView;
	private JSAppInfo jsAppInfo = null;
	public Button btnBack = null;
	public Button btnForward = null;
	public Button btnRefresh = null;
	public TextView txtTitle = null;
	private AnimationDrawable mikiAnimation = null;
	private ImageView aniMki = null;
	/**
	 * Holds the constructor's url argument; this dialog never loads it, but URL-encodes it into
	 * the argument of every setFormVal call.
	 */
	private String userInfo = null;
	/**
	 * When true, closing the dialog with the close button or the back key also finishes the owner
	 * activity.
	 */
	private boolean fromTwitter = false;

	public WebBrowserDialog(final Context context, String url, final boolean fromTw) {
		super(context);
		this.userInfo = url;
		this.fromTwitter = fromTw;
		// Window features must be requested before setContentView below, otherwise the framework
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		DebugManager.printLog("------------ WebBrowserDialog ------------");
		this.context = context;
		this.setContentView(R.layout.pop_web_browser);

		// getOwnerActivity() stays null unless the context is an Activity, and the
		// script-injection, sensiltwi and close paths dereference it.
		if (context instanceof Activity) {
			this.setOwnerActivity((Activity) context);
		}
		
		aniMki = (ImageView) findViewById(R.id.i_ani_miki);
		aniMki.setBackgroundResource(R.drawable.ani_load_miki1);
		// The animation is taken from the background just set, and it is stopped so it stays idle
		// until onPageStarted calls showLoading.
		mikiAnimation = (AnimationDrawable) aniMki.getBackground();
		mikiAnimation.stop();

		webView = (WebView) findViewById(R.id.i_webbrowser);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		webView.setWebViewClient(new NestedWebViewClient());
        // Remote WebView debugging is switched on only when PHASE is not "R" and the device runs
        // KitKat or later.
        if (!Variables.PHASE.equals("R")) {
            if (DeviceUtil.hasKitKat()) {
                fixNewAndroidAPIforJs(webView);
            }
        }
        if (DeviceUtil.hasJellyBean()) {
            fixNewAndroidAPIforAjax(webView);
        }
		jsAppInfo = new JSAppInfo();
		
		Button closeBtn = (Button) this.findViewById(R.id.i_btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (fromTw) {
                    getOwnerActivity().finish();
                }
            }
        });
        
        btnBack = (Button) this.findViewById(R.id.i_btn_back);
        // Navigation buttons start disabled; checkHistoryButton and onPageFinished enable them
        // once there is history or a loaded page.
        btnBack.setEnabled(false);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status handler is told only when a back navigation actually happened.
                if (webView.canGoBack()) {
                    webView.goBack();
                    JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_DidGoBack);
                }
            }
        });
        
        btnForward = (Button) this.findViewById(R.id.i_btn_forward);
        btnForward.setEnabled(false);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                    JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_DidGoForward);
                }
            }
        });
        
        btnRefresh = (Button) this.findViewById(R.id.i_btn_refresh);
        btnRefresh.setEnabled(false);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
                JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_Reloaded);
            }
        });
        txtTitle = (TextView) this.findViewById(R.id.i_txt_title);
        txtTitle.setText("");
		
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
		// Must run after txtTitle is assigned, because _fitLayout sizes and styles it.
		_fitLayout();    
	}
	
	private void showLoading() {
		this.aniMki.setVisibility(View.VISIBLE);
		mikiAnimation.start();
	}
	
	private void hideLoading() {
		mikiAnimation.stop();
		this.aniMki.setVisibility(View.INVISIBLE);
	}

	public void loadUrl(String data) {
		webView.loadUrl(data);
	}
	
	public void loadHtml(String data) {
		// A null base URL gives the HTML no origin from which to resolve relative links.
		webView.loadDataWithBaseURL(null	, data, "text/html", "utf-8", null);
	}
	
	/**
	 * Prefixes the script with "javascript:". Below KitKat it loads the script as a URL on the
	 * calling thread; otherwise it posts evaluateJavascript to the owner activity's UI thread.
	 */
	public void callJS(final String javascript) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			final String js = "javascript:" + javascript;

			webView.loadUrl(js);
		} else {
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String data = "javascript:" + javascript;
					fixNewAndroidAPIforEvaluateJs(webView, data);
				}
			});
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Mirrors the WebView's history into the enabled state of both arrow buttons; it is called
	 * after every history update and page finish.
	 */
	public void checkHistoryButton() {
	    if(this.webView.canGoForward()) {
	        this.btnForward.setEnabled(true);
	    } else {
	        this.btnForward.setEnabled(false);
	    }
	    if(this.webView.canGoBack()) {
	        this.btnBack.setEnabled(true);
	    } else {
	        this.btnBack.setEnabled(false);
	    }
	}
	
	private boolean processUrlScheme(String stringUrl){
		boolean ret = false;

		try {
			URI url = new URI(stringUrl);
			DebugManager.printLog("processUrlScheme : " + url.toString());
			if(url.getScheme().equals("mld")){
				if(url.getHost().equals("func")){
					String query = url.getPath() + "?" + url.getQuery();
					
					JNIInterface.processUrlScheme(query);
					ret = true;
				} else if(url.getPath().equals("/setFormVal")){
					this.doCallSetFormVal();
					
					ret = true;
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns silently when there is no WebView or no userInfo, so setFormVal is never called with
	 * an absent value.
	 */
	private void doCallSetFormVal(){
		if(this.webView == null) return;
		if(this.userInfo == null || this.userInfo.isEmpty()) return;

		String urlJason = "";
		try {
			urlJason = URLEncoder.encode(this.userInfo, "UTF-8");
			// URLEncoder uses form encoding, where "a b" becomes "a+b"; this turns it into
			// "a%20b". A literal plus sign was already encoded as "%2B", so it is unaffected. If
			// encoding fails, an empty string is passed.
			urlJason = urlJason.replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String script = "javascript:setFormVal('" + urlJason + "');";

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			this.webView.loadUrl(script);
		} else {
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fixNewAndroidAPIforEvaluateJs(webView, script);
				}
			});
		}
	}
	
	/**
	 * Same injection as doCallSetFormVal, run from onPageFinished, so every finished page,
	 * including reloads and history moves, receives setFormVal again.
	 */
	public void loadJS() {
		String urlJason = "";
		if(this.webView == null || this.userInfo == null || this.userInfo.isEmpty()) return;
 
		try {
			urlJason = URLEncoder.encode(this.userInfo, "UTF-8");
			urlJason = urlJason.replaceAll("\\+","%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		DebugManager.printLog("loadJS called. javascript:setFormVal json :" + this.userInfo);
		
		final String script = "javascript:setFormVal('" + urlJason + "')";
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			this.webView.loadUrl(script);
		} else {
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fixNewAndroidAPIforEvaluateJs(webView, script);
				}
			});
		}
	}

	
	/**
	 * Scales every toolbar size by width/640. For example, with a 1080x1920 screen the factor is
	 * 1.6875, so both bars get (int)101.25 = 101px, the title gets 877px of width, and the text
	 * gets (int)40.5 = 40px.
	 */
	private void _fitLayout() {
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
    	int width = metrics.widthPixels;
    	int height = metrics.heightPixels;
		DebugManager.printLog("SCREEN SIZE : " + width + " : " + height);
		
		// layout is designed for a 640px wide screen
		double myDeviceDensity = width / 640.0F;

		int top_height = (int)(myDeviceDensity * 60.0); 
		int bottom_height = (int)(myDeviceDensity * 60.0);
		int contentHeight = height - top_height - bottom_height;
		
		CapLayoutUtil.setSize(CapLayoutUtil.LayoutType.LINEAR, this.findViewById(R.id.i_lay_webbrowser_top), width, top_height);
		CapLayoutUtil.setPositionAndSize(CapLayoutUtil.LayoutType.FRAME, this.findViewById(R.id.i_btn_back), (int)(myDeviceDensity * 20.0), 0, (int)(myDeviceDensity * 60.0), (int)(myDeviceDensity * 60.0));
		CapLayoutUtil.setSize(CapLayoutUtil.LayoutType.FRAME, this.findViewById(R.id.i_btn_forward), (int)(myDeviceDensity * 60.0), (int)(myDeviceDensity * 60.0));
		CapLayoutUtil.setMarginAndSize(CapLayoutUtil.LayoutType.FRAME, this.findViewById(R.id.i_btn_refresh), 0, 0, (int)(myDeviceDensity * 20.0), 0, (int)(myDeviceDensity * 60.0), (int)(myDeviceDensity * 60.0));
		CapLayoutUtil.setSize(CapLayoutUtil.LayoutType.FRAME, this.findViewById(R.id.i_lay_btn_close), (int)(myDeviceDensity * 60.0), (int)(myDeviceDensity * 60.0));
		CapLayoutUtil.setSize(CapLayoutUtil.LayoutType.FRAME, this.findViewById(R.id.i_btn_close), (int)(myDeviceDensity * 60.0), (int)(myDeviceDensity * 60.0));
		CapLayoutUtil.setPositionAndSize(CapLayoutUtil.LayoutType.FRAME, this.txtTitle, (int)(myDeviceDensity * 20.0), 0, (int)(myDeviceDensity * 520.0), (int)(myDeviceDensity * 60.0));
		this.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(myDeviceDensity * 24.0));
	}
	
	private void innerLink(String url){
		DebugManager.printLog("------- innerLink url = " + url +" -------");
		
	}

	private class NestedWebViewClient extends WebViewClient {
		

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean islisreload){
		    checkHistoryButton();
			super.doUpdateVisitedHistory(view, url, islisreload);
		}
		
		/**
		 * Order of steps: stop the animation, report success, allow refresh, update the arrows,
		 * show the page title, and finally push setFormVal into the loaded page.
		 */
		public void onPageFinished(WebView view, String url) {
			DebugManager.printLog("---------- onPageFinished ----------");
			hideLoading();
	        JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_SuccessLoad);
	        
	        btnRefresh.setEnabled(true);
	        checkHistoryButton();
		    txtTitle.setText(view.getTitle());
		    
		    loadJS();
			super.onPageFinished(view, url);
		}
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    // Refresh stays disabled while a load is in progress; only onPageFinished enables it
		    // again.
		    showLoading();
		    btnRefresh.setEnabled(false);
			super.onPageStarted(view, url, favicon);
		}
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        // A failed load stops the animation but leaves the refresh button state untouched.
	        hideLoading();
	        JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_FailLoad);
	        
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isReturn = true;

			DebugManager.printLog("----------- url = " + url + " -------------");
			
			// Store links, and any URL carrying openInNewBrowser=true, open in an external viewer
			// instead of inside the dialog.
			if(url.startsWith("https://play.google.com") || url.contains("openInNewBrowser=true") ){
				view.stopLoading();
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				((Activity)WebBrowserDialog.this.context).startActivity(i);
				isReturn = true;
			} else if(url.startsWith("mldcb://") ){
				handleWebViewCallback(context, view, url);
			} else if( url.startsWith("vita://") || url.startsWith("mld://")) {
				boolean retMld = processUrlScheme(url);
				if(retMld == false) {
					DebugManager.printLog("--------- inner link ---------- url => " + url);
					JNIInterface.callWithURLString(url);
				}				
			} else if(url.startsWith("sensiltwi")) {
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				// Hands the URL to an external activity, then closes both this dialog and its
				// owner activity before falling back to the default decision.
				getOwnerActivity().startActivity(i);				
				dismiss();
				getOwnerActivity().finish();
				isReturn = super.shouldOverrideUrlLoading(view, url);
			} else if (url.startsWith("mailto:")) {  
		        view.stopLoading();  
		        Intent intent = null;
		        try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}  
		        if(intent != null){
		        	// Done before startActivity, so the parsed intent can reach only browsable
		        	// activities.
		        	restrictToBrowsable(intent);
		        	context.startActivity(intent);
		        }
		        isReturn = true;
		       
		    } else if(url.indexOf("scheme=line;") >= 0){
				view.stopLoading();
				 try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if(intent != null){
						restrictToBrowsable(intent);
						context.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returns false directly, unlike the mailto branch, so the WebView is allowed to
				// handle the URL after stopLoading.
				return false;
				
			} else {
				isReturn = super.shouldOverrideUrlLoading(view, url);
			}

			return isReturn;
		}
	}
	
	// JSに渡すAPP情報
	public class JSAppInfo {
		public String appid;
		/**
		 * -1 marks an unset stage; toString prints the stage numbers only when both are positive.
		 */
		public int this_month_stage_no = -1;
		public int last_month_stage_no = -1;
		public String eventhash;
		public String mycode;
		public String colonian;
		public String version; 
		
		public JSAppInfo(){
		}
		
		@Override
		public String toString() {
			// Each call also logs the built string, and the two fields above are left out when
			// unset or empty.
			StringBuffer l_sb_info = new StringBuffer();
			l_sb_info.append("JSAppInfo [");
			l_sb_info.append("appid=" + this.appid);
			
			if(this_month_stage_no > 0 && last_month_stage_no > 0){
				l_sb_info.append(", this_month_stage_no=" + this_month_stage_no + " last_month_stage_no=" + last_month_stage_no);
			}
			if(!TextUtils.isEmpty(eventhash)) {
				l_sb_info.append(", eventhash=" + eventhash);
			}
			l_sb_info.append(", mycode=" + mycode);
			l_sb_info.append(", colonian=" + colonian);
			l_sb_info.append(", version=" + version);
			l_sb_info.append("]");
			DebugManager.printLog("debug03", "JSAppInfo toString :" + l_sb_info.toString());
			return l_sb_info.toString();
		}
	}
    @Override
	public void onBackPressed(){
    	dismiss();
    	if(fromTwitter){
    		this.getOwnerActivity().finish();
    	}
    }

	@Override
	public void dismiss(){
		JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_Closed);
		
		super.dismiss();
		JNIInterface.closedWebDilaog();
	}

	/**
	 * Handles only the host "func" with path "/installcheck". For example,
	 * "?pkgname=a.b&callsequence=7" with a.b installed runs setAppInstalled(7,'Y'). A missing or
	 * non-numeric callsequence becomes 0, so the script always gets a bare number, and a missing
	 * pkgname returns false.
	 */
	protected boolean handleWebViewCallback(Context context, final WebView webView, String urlString) {
		Uri uri = Uri.parse(urlString);
		DebugManager.printLog("-------------- AbstractCommonDialog  handleWebViewCallback ----------------");
		if (uri != null) {
			DebugManager.printLog("-------------- AbstractCommonDialog  " + uri.getHost() + uri.getPath() + " ----------------");
			if (uri.getHost().equals("func") && uri.getPath().equals("/installcheck")) {
				String pkgname = uri.getQueryParameter("pkgname");
				String callsequence = uri.getQueryParameter("callsequence");
				if (TextUtils.isEmpty(callsequence) || !TextUtils.isDigitsOnly(callsequence)) {
					callsequence = "0";
				}
				if (pkgname != null) {
					String appInstalled = "N";
					PackageManager pakageManager = context.getPackageManager();
					try {
						// getPackageInfo throws NameNotFoundException when the package is absent,
						// which leaves the answer at "N".
						pakageManager.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
						appInstalled = "Y";
					} catch (PackageManager.NameNotFoundException e) {
					}
					final String script = "javascript:setAppInstalled(" + callsequence + ",'" + appInstalled + "')";
					DebugManager.printLog("-------------- AbstractCommonDialog  "+ script + " ----------------");


					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						webView.loadUrl(script);
					} else {
						getOwnerActivity().runOnUiThread(new Runnable() {
							@Override
							@TargetApi(Build.VERSION_CODES.KITKAT)
							public void run() {
								webView.evaluateJavascript(script, new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String s) {
									}
								});
							}
						});
					}

					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Adds the BROWSABLE category and clears any explicit component and selector, so the intent
	 * resolves only by action, data and categories; setSelector exists from API 15.
	 */
	private static void restrictToBrowsable(Intent intent) {
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setSelector(null);
		}
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void fixNewAndroidAPIforJs(WebView webview) {
		try {
			WebView.setWebContentsDebuggingEnabled(true);
		} catch (Exception e) {}
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void fixNewAndroidAPIforEvaluateJs(WebView webView, final String script) {
		try {
			webView.evaluateJavascript(script, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
				}
			});
		} catch (Exception e) {}
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void fixNewAndroidAPIforAjax(WebView webView) {
		try {
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		} catch (Exception e) {}
	}
}
