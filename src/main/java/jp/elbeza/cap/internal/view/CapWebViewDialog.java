/*
 * Shows one piece of content in a dialog that holds a transparent, full-window WebView. Navigation
 * runs through the inner NestedWebViewClient. Page start adds a spinner window, and page finish
 * removes it, marks the dialog loaded and pushes mInitValueInfo to the page's onSetInitValue
 * function as URL-encoded JSON. Custom-scheme links are answered here or by CapWebViewHelper, and
 * store, new-browser and mailto links go to outside apps. dismiss runs its body once and reports
 * mLastResponseCode, or a fingerprint dismissal, to CapClient. A dialog whose content ID is
 * FINGERPRINT_CONTENT_ID shows no spinner and gets no init values when a page finishes.
 */
package jp.elbeza.cap.internal.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;

public class CapWebViewDialog extends Dialog {
    /**
     * Content ID for a dialog that only collects a fingerprint: showLoading, hideLoading and
     * loadJS return early for it, and dismiss reports it through onFingerPrintViewDismissed
     * instead of onContentViewDismissed.
     */
    public static String FINGERPRINT_CONTENT_ID = "SDKINTERNAL-FINGERPRINT-GETTER";
    private final boolean mUseWebCache = false;

    /**
     * Set only by loadUrl; onReceivedError closes the dialog only when the failing URL equals
     * this, so errors on other URLs leave it open.
     */
    public String mRequestedUrl = "";
    private ProgressBar mProgressBar = null;
    /**
     * Becomes true on the first onPageFinished and is never reset; until then the back key closes
     * the dialog instead of navigating back.
     */
    private boolean mIsLoaded = false;
    /**
     * Code passed to onContentViewDismissed: it stays at success unless the back key closes the
     * dialog before loading (cancelled) or the requested URL fails (load failure).
     */
    private int mLastResponseCode = CapSDK.CONTENTVIEW_RESPONSECODE_SUCCESS;

    /**
     * Private copy of the caller's map, so later changes to the caller's map don't alter what the
     * page receives; it is serialized again on each call to callJsSetInitValue.
     */
    private Map<String, Object> mInitValueInfo = new HashMap<>();
    private WebView mWebView;

    // 表示するコンテンツのID.
    private String mContentId;
    /**
     * Makes dismiss idempotent; the error handler, the close URL, the back key and initViews can
     * all call it, but CapClient is told only once.
     */
    private boolean mIsDismissed = false;

    // コンストラクタで渡されたContext
    private Context mContext;

    /**
     * A null initValueInfo leaves the page an empty JSON object; context is kept for the spinner
     * and for starting outside activities.
     */
    public CapWebViewDialog(Context context, String contentId, Map<String, Object> initValueInfo) {
        super(context);
        mContentId = contentId;

        mInitValueInfo.clear();
        if (initValueInfo != null) {
            mInitValueInfo.putAll(initValueInfo);
        }

        mContext = context;

        if (context instanceof Activity) {
            this.setOwnerActivity((Activity) context);
        }

        // initViews creates mWebView, so it must run before the settings below are read.
        initViews(context);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScriptのwindow.openを許可する
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // localStrage/sessionStrageを許可する
        webSettings.setDomStorageEnabled(true);
        // ファイルへのアクセスを許可する
        webSettings.setAllowFileAccess(true);
        // File URLs may be loaded, but a page from a file URL may not read other file URLs.
        webSettings.setAllowFileAccessFromFileURLs(false);

        int top_height = 30;
        int bottom_height = 30;

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            Display display = wm.getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            double orignWidth = 640;
            // Scales a 30-pixel band from a 640-pixel-wide reference to the screen; because
            // originHeight keeps the screen's aspect ratio, heightFactorSW reduces to width / 640.
            // For 1080x1920: originHeight ≈ 1137.8, factor 1.6875, each band (int) 50.6 = 50,
            // height 1920 - 100 = 1820.
            double originHeight = orignWidth * ((double) height / (double) width);

            double widthFactorSW = (double) width / orignWidth;
            double heightFactorSW = (double) height / originHeight;

            top_height = (int) (30 * heightFactorSW);
            bottom_height = (int) (30 * heightFactorSW);

            height = height - top_height - bottom_height;
        }
    }

    public WebView getWebView() {
        return mWebView;
    }
    private void initViews(Context context) {
        try {
            // Must come before setContentView, as Android rejects window feature requests after
            // content is set.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            webViewParams.setMargins(0, 0, 0, 0);
            if (this.getWindow() != null) {
                WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
                if (layoutParams != null) {
                    // No dimming behind the dialog; with the transparent background set below,
                    // only the page content is visible.
                    layoutParams.dimAmount = 0.0f;
                    layoutParams.gravity = Gravity.CENTER;
                    this.getWindow().setAttributes(layoutParams);
                }

                Rect displayRectangle = new Rect();
                this.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                // Sizes the dialog window to the visible display frame, then marks it fullscreen
                // so the status bar is hidden.
                this.getWindow().setLayout(displayRectangle.width(), displayRectangle.height());
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                this.getWindow().getDecorView().setPadding(0,0,0,0);
                this.getWindow().getDecorView().setLayoutParams(webViewParams);
                this.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

                CapLogUtil.debugLog("CapWebViewDialog create called. width: " + displayRectangle.width() + ", height: " + displayRectangle.height());
            }

            // Touches outside do not cancel; the dialog closes only through the back key, the
            // close URL, a load error or dismiss.
            setCanceledOnTouchOutside(false);

            mWebView = new WebView(context);
            mWebView.setLayoutParams(webViewParams);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            // Keeps the default alert behaviour; the override adds nothing to it.
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }
            });

            mWebView.setWebViewClient(new NestedWebViewClient());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, lets an HTTPS page load some HTTP content under the
                // WebView's compatibility rules.
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                fixNewAndroidAPIforAjax(mWebView);
            }

            setContentView(mWebView, webViewParams);
        } catch (Exception ex) {
            ex.printStackTrace();
            dismiss();
        }
    }

    /**
     * Adds the spinner as its own panel window on the application WindowManager, tied to this
     * dialog's window token; FLAG_NOT_FOCUSABLE keeps key events, including back, going to the
     * dialog.
     */
    private void showLoading() {
        // 初期化専用のDialogはプログレスバーを表示しない.
        if (FINGERPRINT_CONTENT_ID.equals(mContentId)) {
            return;
        }

        try {
            // The null check stops a second spinner from being added when onPageStarted fires
            // again before the page finishes.
            if (mProgressBar == null && getWindow() != null) {
                WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {

                    // プログレスバー.
                    mProgressBar = new ProgressBar(mContext);
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setBackgroundColor(Color.BLACK);

                    // APILevel 21未満の端末ではDrawableにTintを設定して色を変える
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Draw回転アニメーションの色を変える
                        @SuppressWarnings("deprecation")
                        Drawable wrapDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
                        DrawableCompat.setTint(wrapDrawable, Color.WHITE);
                        mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
                    }
                    WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();
                    windowLayoutParams.gravity = Gravity.CENTER;
                    windowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    windowLayoutParams.token = this.getWindow().getDecorView().getWindowToken();
                    windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    windowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    wm.addView(mProgressBar, windowLayoutParams);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the spinner window if one exists; the finally block clears mProgressBar even when
     * removeView throws, so the next showLoading builds a new one.
     */
    private void hideLoading() {
        // 初期化専用のDialogはプログレスバーを表示しないので消す必要はない.
        if (FINGERPRINT_CONTENT_ID.equals(mContentId)) {
            return;
        }

        try {
            if (mProgressBar != null) {
                WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    wm.removeView(mProgressBar);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mProgressBar = null;
        }
    }

    /**
     * Records the URL first so onReceivedError can tell a failure of this main page from a failure
     * of other URLs.
     */
    public void loadUrl(String url) {
        mRequestedUrl = url;
        mWebView.loadUrl(url);
    }

    public void loadHtml(String data) {
        // With a null base URL the data has no origin to share; mRequestedUrl is not changed here.
        mWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    // BACKキー: 読み込み前なら閉じる、履歴があれば戻る
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Before the first page finishes, back cancels and closes; after that it steps back
        // through WebView history. Otherwise default handling applies, and onBackPressed below
        // dismisses with the current response code.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (!mIsLoaded) {
                mLastResponseCode = CapSDK.CONTENTVIEW_RESPONSECODE_CANCELLED;
                this.dismiss();
                return true;
            } else if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void checkHistoryButton() {
    }

    private void callJsSetInitValue(long reqid) {
        String json = "";
        try {
            // URLEncoder uses form encoding, so spaces become '+'; swapping them for %20 gives
            // plain percent-encoding. It also escapes the quote, so the string is safe inside the
            // single-quoted JS literal. Example: {"a":"b c"} becomes %7B%22a%22%3A%22b%20c%22%7D.
            // If encoding throws, json stays empty and the call is still made.
            json = URLEncoder.encode(CapJsonUtil.stringify(mInitValueInfo), "UTF-8");
            json = json.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The typeof check means pages without onSetInitValue ignore the call instead of raising a
        // script error.
        final String script = "javascript:if(typeof onSetInitValue == 'function') { onSetInitValue(" + reqid + ",'" + json + "') }";
        // Before KitKat, a javascript: URL is the only way to run script; from KitKat on,
        // evaluateJavascript is posted to the main looper because it must run on the UI thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.loadUrl(script);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fixNewAndroidAPIforEvaluateJs(mWebView, script);
                }
            });
        }
    }

    /**
     * Reads the request ID from the query of the custom-scheme URL the page opened, so the page's
     * onSetInitValue receives the same ID it sent. A missing or non-numeric ID, or a parse
     * failure, leaves it 0.
     */
    private void doCallSetInitValue(String url) {
        long reqid = 0;
        try {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String reqid_str = uri.getQueryParameter(CapDefineKeys.ProtocolKey.REQID);
                if (reqid_str != null) {
                    reqid = Long.valueOf(reqid_str);
                }
            }
        } catch (Exception ex) {

        }

        if (mWebView != null) {
            callJsSetInitValue(reqid);
        }
    }

    /**
     * Called from onPageFinished, so every finished page gets the values with request ID 0,
     * meaning no page request asked for them.
     */
    public void loadJS() {
        if (FINGERPRINT_CONTENT_ID.equals(mContentId)) {
            return;
        }

        if (mWebView != null) {
            callJsSetInitValue(0);
        }
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // Order matters: the spinner window is removed and CapClient notified before the dialog
        // window goes away; a failure inside CapClient is caught so super.dismiss still runs.
        if (!mIsDismissed) {
            mIsDismissed = true;
            CapLogUtil.debugLog("CapWebViewDialog.dismiss called.");
            hideLoading();

            try {
                if (FINGERPRINT_CONTENT_ID.equals(mContentId)) {
                    CapClient.getInstance().onFingerPrintViewDismissed(mContentId);
                } else {
                    CapClient.getInstance().onContentViewDismissed(mContentId, mLastResponseCode);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            super.dismiss();
        }
    }

    /**
     * setWebContentsDebuggingEnabled is static and so enables remote debugging for every WebView
     * in the process, not only webView.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void fixNewAndroidAPIforJs(WebView webView) {
        try {
            // Chrome DevTool用
            WebView.setWebContentsDebuggingEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void fixNewAndroidAPIforEvaluateJs(WebView webView, final String script) {
        try {
            // Java側からJS呼び出し.
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes access from file-scheme pages to other origins, adding to the file-URL setting made
     * in the constructor.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void fixNewAndroidAPIforAjax(WebView webView) {
        try {
            // Ajax用: fileスキームのページから他のオリジンへのアクセスは許可しない
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class NestedWebViewClient extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            checkHistoryButton();
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the spinner and marks the dialog loaded before pushing init values, so the
            // back key navigates history from this point.
            hideLoading();
            mIsLoaded = true;
            checkHistoryButton();
            loadJS();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoading();

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hideLoading();
            if (failingUrl.equals(mRequestedUrl)) {
                mLastResponseCode = CapSDK.CONTENTVIEW_RESPONSECODE_LOADFAIL;
                dismiss();
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Starts as true, so each branch that doesn't reassign it keeps the WebView from
            // loading the URL itself; only the final branch defers to the default.
            boolean result = true;
            // Google-Play、または外部ブラウザ指定のURLを検知
            if (url.startsWith("https://play.google.com") || url.contains("openInNewBrowser=true")) {
                view.stopLoading();

                // Open in external app
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                CapWebViewHelper.startActivity(mContext, i);
                // 外部アプリに渡したのでWebViewでは読み込まない.
                result = true;
            } else if (url.startsWith(CapDefineKeys.CAP_URLCHEME + "func/initvalue")) {
                try {
                    doCallSetInitValue(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (CapWebViewHelper.handleFingerPrintFunctionCall(view, url)) {
                // FingerPrintを取得した場合.
            } else if (url.startsWith(CapDefineKeys.CAP_URLCHEME + "close")) {
                // スクリプトクローズ処理.
                dismiss();
            } else if (CapWebViewHelper.handleWebFunctionCall(view, url) ||
                    CapWebViewHelper.handleWebViewIntentCallback(view, url)) {
                // Web側機能の呼び出しの場合.

            } else if (url.startsWith("mailto:")) {
                view.stopLoading();
                Intent intent = null;
                try {
                    // parseUri with URI_INTENT_SCHEME turns a URI without the intent: prefix into
                    // a VIEW intent carrying that URI as data; if parsing fails, no activity is
                    // started but the URL is still not loaded.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e1) {
                    e1.printStackTrace();

                }

                if(null != intent){
                    CapWebViewHelper.startActivity(mContext, intent);
                }
                // メールアプリに渡したのでWebViewでは読み込まない.
                result = true;
            } else {
                // 標準の処理を実行.
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        @SuppressLint("NewApi")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The Lollipop request form passes its URL to the string overload so interception is
         * handled in one place on all API levels; a null there falls back to default loading.
         */
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = shouldInterceptRequest(view, request.getUrl().toString());
            if (response != null) {
                return response;
            }
            return super.shouldInterceptRequest(view, request);
        }
    }
}
