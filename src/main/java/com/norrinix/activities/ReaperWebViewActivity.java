/*
 * Hosts a full-screen WebView page whose URL comes from a remote IWebViewDownloadListener
 * delivered as a binder in the intent extras. onCreate sets lock-screen visibility, builds the
 * views and web settings, then posts the intent to messageHandler, so handleIntent runs on a later
 * main-thread message after onCreate returns. handleIntent reads the URL from the listener, hands
 * the listener to WebViewCallback and loads the page. WebViewCallback turns WeakWebView events
 * into UI changes for the progress bar, title, error view and finished state. The lifecycle
 * methods pause, resume and finally tear down the WebView.
 */
package com.norrinix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrinix.aidl.IWebViewDownloadListener;
import com.norrinix.common.Device;
import com.norrinix.common.utils.AppUtils;
import com.norrinix.common.utils.NetworkUtils;
import com.norrinix.common.utils.ScreenLockUtils;
import com.norrinix.common.utils.Logger;
import com.norrinix.loader.R;
import com.norrinix.util.BundleBinderUtils;
import com.norrinix.webview.ErrorView;
import com.norrinix.webview.WeakWebView;

public class ReaperWebViewActivity extends Activity {

    private static final String TAG = "ReaperWebViewActivity";
    /**
     * The launcher must store the listener binder in the extras under this key, and
     * BundleBinderUtils reads it back by the same name.
     */
    public static final String BINDER_LISTENER_KEY = "binder_listener";

    private IWebViewDownloadListener downloadListener;

    private WeakWebView webView;
    private WebSettings webSettings;
    private ProgressBar progressBar;
    private ErrorView errorView;
    /**
     * Created once in onCreate and handed to the WebView again on every loadUrl and reloadPage
     * call, so page events always reach this activity's views.
     */
    private WebViewCallback webViewListener;
    private ImageView backButton;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate");
        if (ScreenLockUtils.isScreenLocked(ReaperWebViewActivity.this)) {
            Logger.debug(TAG, "screen is locked");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            Logger.debug(TAG, "screen is not locked");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        setContentView(R.layout.activity_web_view);
        // This must exist before the intent is handled, because handleIntent and loadUrl both pass
        // it on.
        webViewListener = new WebViewCallback(this);
        initViews();

        Intent intent = getIntent();
        // Posting rather than calling handleIntent directly defers the work until the main looper
        // processes this message, after onCreate has finished; handleMessage ignores a null
        // intent.
        Message message = messageHandler.obtainMessage(0);
        message.obj = intent;
        message.sendToTarget();
    }

    private void handleIntent(Intent intent) {
        // Stays null unless the remote listener supplies a URL or a debug property overrides it; a
        // null or empty value ends the method without loading anything.
        String url = null;
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Logger.error(TAG, " getExtras == NULL");
                return;
            }
            IBinder binder = BundleBinderUtils.getBinder(extras, BINDER_LISTENER_KEY);
            if (binder != null) {
                downloadListener =  IWebViewDownloadListener.Stub.asInterface(binder);
            }
            // A null listener returns before the callback receives any listener and before any URL
            // is loaded.
            if (downloadListener == null) {
                Logger.error(TAG, " mInterface == NULL");
                return;
            }
            url = downloadListener.getUrl();
        } catch (Exception e) {
            Logger.error(TAG, "handleIntent getExtras Exception:" + e);
        }
        // This runs even when the remote getUrl call threw, so the callback still gets whatever
        // listener was obtained.
        try {
            webViewListener.setWebViewDownloadListener(downloadListener);
        } catch (Exception e) {
            Logger.error(TAG, "handleIntent getStringExtra Exception:" + e);
        }
        // When the system property debug.reaper.webview.dl.test is true, a fixed URL replaces the
        // remote one. The second property is checked only when the first is false.
        if (Device.getSystemPropertyBoolean("debug.reaper.webview.dl.test", false)) {
            url = "https://lf.snssdk.com/api/ad/union/redirect/?req_id=" +
                    "3c89533e141f2592ef1647878a1a3873u7698&use_pb=1&rit=900547722&call_back=Sv9oq%2BY6%2FZVEYm4Mc5ePR%2Bz6jfp8T" +
                    "02tX%2BA7XWUF%2B%2FvyWCwyeq1GVeQP6tmjgYUO3rwy1zKb5HpUpLwlPF8TKsNi2DFFs94aafznPuy71k5mn1f4" +
                    "3BvyA9gIEhcDJHOj&extra=UlNyL%2B9LSvWuZNaDZDjs1EANXRHIhf2gKsYPNTB1b" +
                    "ZHfRZT17zv8RH%2BhB%2BmAoX8OP4UKMKZSIxOYXu" +
                    "FcbtIG%2BASuaxC2MjzyaJzIbLZp6GWRVP0C71Pzg7EAvfSg%2FS0Y0MzndTqjMrO8F7SgKh37VwbBKMt4pB2B6OxRXCL" +
                    "wvMB5icNVgJLxdYSUfWFv1waot%2BCUv%2F%2BLBTsYO7KOCiBShRE1sdkSE6QU9qs" +
                    "GhgFDUlECiVHyHmy%2FFvSVwEEpcCKim%2BhQrEHpCX9DVAGAk2MIGay7rsL3Qn8OwE8IyOxaix8gba7%2" +
                    "FjhpiYnYpazaeJd0b4W8PsWwk" +
                    "6BEuZ3x4AMzGv5kR2VGGUGuO4ZjzykVc2qL6xPUmm2lwKCglE0HE23aBu53SC3luY28PtlqyMdXw9ogmWCgI0yIS4BHLC%2BkOLEtCcvSgEPm6oaZwkxV9fF0B4CEyNFQKcyoHIc62d7" +
                    "txuJXW0%2BWeP%2B%2BLmfKIRxC%2FJ4ejiJJfDugVSt%2Fo0C3FYPKnjhZnl9J%2BCBIiUWjnYrQWtYQt6" +
                    "0SfIAZMjK%2BLap57qzSe6YZUz%2FMYmfi0v4QcUM4JK3XZYkCbiCzdjSnV2xMQFiUhzXBekr59f5AAoCNAgeEPs0DHqRjAsZEfiuaZva8RQDppU%2BfCfeHrq6eABn6IAIM" +
                    "6n619bDrVd%2FoYOLQOJkEJBlacWMUM14zB%2B6rFx9jMZp9X%2BNwb8gPYCBIXAyRzow%3D%3D&source_type=1&pack_time=1537418413.72&active_extra=%" +
                    "2F5qtnbkboCMk99OTtGf1nff4zGuVPXpkLV8HI7dz6RAL%2Bp0pWP1%2FyD%2FmWZ6axbDYByTskDv4L6hM" +
                    "DQ9CbyTTfg%3D%3D";
        } else if (Device.getSystemPropertyBoolean("debug.reaper.webview.hb.test", false)) {
            url = "http://tracking.adserver.example/s?type=2&r=20&mpf=android&maf=1&mwf=1" +
                    "&man=com.example.app&clickid=0&cpnt=__COMPONENT_TYPE__" +
                    "&url=http%3A%2F%2Fgame.adserver.example%2Fiadgame&showid=test";
        }
        // For example, if getUrl returns an empty string and neither property is set, nothing
        // loads and the title keeps its layout text.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        loadUrl(url);
        setTitleText(url);
    }

    /**
     * This field is initialised while the activity is constructed on the main thread, so the
     * Handler binds to the main looper and handleIntent runs on the UI thread.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            Intent intent = (Intent) message.obj;
            if (intent == null) {
                return;
            }
            try {
                handleIntent(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(TAG, "handleIntent exception : " + e.getClass().getName());
            }
        }
    };

    /**
     * Forwards WeakWebView events to this activity's views. The ERROR_ constants compared in
     * showError come from the inherited WeakWebView.WebViewListener.
     */
    private class WebViewCallback extends WeakWebView.WebViewListener {

        WebViewCallback(Context context) {
            super(context);
        }

        @Override
        public void onStart() {
            showLoading();
        }

        @Override
        public void onProgress(int progress) {
            progressBar.setProgress(progress);
            // The bar hides itself at 100 percent even before onFinish arrives.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onError(int errorCode, String desc) {
            Logger.error(TAG, String.format("onError code=%d,url=%s", errorCode, desc));
            showError(errorCode);
        }

        @Override
        public void onReceivedTitle(String title) {
            setTitleText(title);
        }

        @Override
        public void onFinish(boolean success) {
            ReaperWebViewActivity.this.onPageFinished(success);
        }

    }

    private void initViews() {
        // Dark status-bar icons are requested to match the light grey bar colour set next.
        setLightStatusBar(true);
        int lightStatusBarColor = Color.parseColor("#f5f5f5");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(lightStatusBarColor);
        }

        backButton = (ImageView) findViewById(R.id.btn_back);
        setTouchHighlight(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.title_text_view);
        progressBar = (ProgressBar) findViewById(R.id.id_progress_bar);
        webView = (WeakWebView) findViewById(R.id.web_view);
        errorView = (ErrorView) findViewById(R.id.error_view);
        // 允许直接选中webview
        webView.requestFocusFromTouch();
        // The settings are applied only after webView has been found, since initWebSettings
        // returns early on a null view.
        initWebSettings();
    }

    private void setTouchHighlight(ImageView view) {
        if (view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press shows a faint translucent dark tint and a release restores white.
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setBackgroundColor(Color.parseColor("#14000000"));
                            break;
                        case MotionEvent.ACTION_UP:
                            view.setBackgroundColor(Color.WHITE);
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener set in
                    // initViews still fires on release.
                    return false;
                }
            });
        }
    }

    protected void setLightStatusBar(boolean lightStatus) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // The current flags are read first and only the light-status-bar bit is set or
            // cleared, so the other system UI flags survive.
            int color = decorView.getSystemUiVisibility();
            if (lightStatus) {
                color = color | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                color = color & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(color);
        }
    }

    private void initWebSettings() {
        if (webView == null) {
            return;
        }
        // If the view supplies no settings object, the method returns without configuring
        // anything.
        webSettings = webView.getSettings();
        if (webSettings == null) {
            return;
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.supportMultipleWindows();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        // General file access stays on, while pages loaded from file URLs may not read other files
        // or reach other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSavePassword(false);
        CookieManager.getInstance().setAcceptCookie(true);
        // API 21 and later also get mixed-content compatibility plus third-party and file-scheme
        // cookies; earlier versions keep only the general cookie acceptance set above.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.setAcceptFileSchemeCookies(true);
        }
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Returns what AppUtils.openUrl reports; a null or empty URL returns false without calling it.
     */
    private boolean tryOpenExternal(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Logger.debug(TAG, " startInOpenUtils " + url);
        boolean isStart = AppUtils.openUrl(this, url);
        return isStart;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        if (webView == null) {
            return;
        }
        // pauseTimers affects every WebView in the process, not only this one; onResume undoes
        // both calls.
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        if (webView == null) {
            return;
        }
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        if (webView == null) {
            return;
        }
        // The page is blanked and its history and form data cleared first, then the view is
        // detached from its parent before destroy.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webView.clearHistory();
        webView.clearFormData();
        webView.removeAllViews();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        // Clearing the field makes any later onPause or onResume return early.
        webView = null;
    }

    private void setTitleText(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Hides the progress bar and the page, attaches a retry listener when the error view exists,
     * then picks a screen. A bad-net code with a live connection shows the bad-request screen, and
     * without a connection shows the bad-net screen. Bad-response and runtime codes show
     * bad-request, and any other code leaves the error view unchanged.
     */
    public void showError(int errorCode) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        if (errorView != null) {
            errorView.setOnRetryClickListener(new ErrorView.OnRetryClickListener() {
                @Override
                public void onRetryClick() {
                    retry();
                }
            });
        }
        if (errorCode == WebViewCallback.ERROR_BAD_NET) {
            if (NetworkUtils.isNetworkConnected(this)) {
                errorView.showBadRequestError();
            } else {
                errorView.showBadNetError();
            }
        }
        if (errorCode == WebViewCallback.ERROR_BAD_RESPONSE || errorCode == WebViewCallback.ERROR_RUNTIME) {
            errorView.showBadRequestError();
        }
    }

    public void retry() {
        reloadPage();
    }

    /**
     * clearCache(false) drops only the in-memory cache and keeps disk files before the new page
     * loads.
     */
    public void loadUrl(String url) {
        webView.clearCache(false);
        webView.setWebViewListener(webViewListener);
        webView.loadUrl(url);
    }

    private void reloadPage() {
        // The listener is set again before reloading so that retry events still drive this
        // activity's views.
        webView.setWebViewListener(webViewListener);
        webView.reload();
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Only a successful finish restores the page and hides the error view; a failed finish leaves
     * whatever showError displayed.
     */
    public void onPageFinished(boolean success) {
        if (success) {
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            if (errorView != null) {
                errorView.gone();
            }
        }
    }

}
