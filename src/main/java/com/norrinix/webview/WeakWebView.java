/*
 * WebView subclass that reports each page load as a session to a pluggable WebViewListener. The
 * listener supplies the WebViewClient, WebChromeClient and DownloadListener, and their callbacks
 * forward into the listener's overridable methods. Those methods feed a small State object that
 * decides when to fire onStart, onError and onFinish. Every load and reload resets that state
 * first. Links that are not http, https or file are turned into Intents and launched outside the
 * web view, after which the hosting Activity is finished.
 */
package com.norrinix.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.provider.Browser;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrinix.aidl.IWebViewDownloadListener;
import com.norrinix.common.utils.Logger;
import com.norrinix.common.utils.ScreenLockUtils;
import com.norrinix.util.IntentResolver;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class WeakWebView extends WebView {

    private static final String TAG = "WeakWebView";
    private WebViewListener mWebViewListener;
    protected Context mContext;

    public WeakWebView(Context context) {
        super(context);
        init(context);
    }

    public WeakWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public WeakWebView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);

        // Only this constructor enables the vertical scroll bar.
        setVerticalScrollBarEnabled(true);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
    }

    /**
     * Passing null while a listener is set resets its state and detaches all three clients;
     * passing a listener installs the three objects it owns. Replacing one listener with another
     * calls no onReset on the old one. Returns this for chaining.
     */
    public WeakWebView setWebViewListener(WebViewListener webViewListener) {
        if (mWebViewListener != null && webViewListener == null) {
            mWebViewListener.onReset();
            setWebViewClient(null);
            setWebChromeClient(null);
            setDownloadListener(null);
            mWebViewListener = null;
        }

        mWebViewListener = webViewListener;
        if (mWebViewListener != null) {
            setWebViewClient(mWebViewListener.getWebViewClient());
            setWebChromeClient(mWebViewListener.getWebChromeClient());
            setDownloadListener(mWebViewListener.getDownloadListener());
        }

        return this;
    }

    @Override
    public void loadUrl(String url) {
        // Clears the session state before each navigation, so flags from the previous page do not
        // carry into the next onStart or onFinish.
        if (mWebViewListener != null) {
            mWebViewListener.onReset();
        }
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (mWebViewListener != null) {
            mWebViewListener.onReset();
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (mWebViewListener != null) {
            mWebViewListener.onReset();
        }
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data,
                                    String mimeType, String encoding, String historyUrl) {
        if (mWebViewListener != null) {
            mWebViewListener.onReset();
        }
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void reload() {
        if (mWebViewListener != null) {
            mWebViewListener.onReset();
        }
        super.reload();
    }

    public static abstract class WebViewListener {

        /**
         * Error kinds passed to onError; performError only ever produces ERROR_BAD_RESPONSE or
         * ERROR_BAD_NET.
         */
        public static int ERROR_RUNTIME = 0;
        public static int ERROR_BAD_RESPONSE = -1;
        public static int ERROR_BAD_NET = -2;

        private Context mContext;
        /**
         * Always this listener, set in the constructor, so the anonymous clients call back into
         * subclass overrides.
         */
        private WebViewListener mClientDelegate;
        /**
         * Each forwarding call is wrapped in try/catch, so an exception from a subclass callback
         * is printed and not thrown back into the WebView.
         */
        private WebChromeClient mWebChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    mClientDelegate.onProgressChanged(view, newProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                try {
                    mClientDelegate.onReceivedTitle(view, title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        private WebViewClient mWebViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    mClientDelegate.onPageStarted(view, url, favicon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    mClientDelegate.onPageFinished(view, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                try {
                    mClientDelegate.onReceivedError(view, request, error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * Give the host application a chance to take over the control when
             * an error occurs.
             *
             * @param view        The WebView that is initiating the callback.
             * @param errorCode   The error code corresponding to an ERROR_* value.
             * @param description A String describing the error.
             * @param failingUrl  The url that failed to load.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                try {
                    mClientDelegate.onReceivedError(view, errorCode, description, failingUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                try {
                    mClientDelegate.onReceivedHttpError(view, request, errorResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    // Restarts the session with the new url before deciding. The boolean result
                    // comes only from overrideUrlLoading, and an exception yields false, so the
                    // WebView loads the url itself.
                    mClientDelegate.shouldOverrideUrlLoading(view, request);

                    return overrideUrlLoading(view, request.getUrl().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    mClientDelegate.shouldOverrideUrlLoading(view, url);

                    return overrideUrlLoading(view, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    // Default handling; an exception returns null, which lets the WebView load the
                    // resource normally.
                    return super.shouldInterceptRequest(view, request);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the load instead of proceeding.
                handler.cancel();
            }
        };
        private State mState;

        /**
         * mState is created here, and the delegate is set to this listener.
         */
        public WebViewListener(Context context) {
            mContext = context;
            mClientDelegate = this;
            mState = new State();
        }

        /**
         * Set through setWebViewDownloadListener. If it is still null when a download starts, the
         * call throws, the error is caught and the Activity stays open.
         */
        private IWebViewDownloadListener mWebViewDownloadListener;

        private DownloadListener mDownloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                // A download the page starts is handed over by url only. The Activity is finished
                // only when that hand-over did not throw and the context is an Activity.
                boolean errorOccur = false;
                try {
                    mWebViewDownloadListener.requestDownload(url);
                } catch (Exception e) {
                    errorOccur = true;
                    e.printStackTrace();
                } finally {
                    if (errorOccur == false && mContext instanceof Activity) {
                        ((Activity) mContext).finish();
                    }
                }
            }
        };

        public DownloadListener getDownloadListener() {
            return mDownloadListener;
        }

        public void setWebViewDownloadListener(IWebViewDownloadListener webViewDownloadListener) {
            mWebViewDownloadListener = webViewDownloadListener;
        }

        public WebChromeClient getWebChromeClient() {
            return mWebChromeClient;
        }

        /**
         * Returns true when the WebView must not load the url itself. Empty urls are swallowed and
         * network and file urls are left to the WebView; anything else returns true whether or not
         * an Intent could be built for it.
         */
        private boolean overrideUrlLoading(final WebView view, final String url) {
            if (TextUtils.isEmpty(url)) {
                return true;
            }

            if (URLUtil.isNetworkUrl(url)) {
                return false;
            }

            if (url.startsWith("file:")) {
                return false;
            }

            Intent intent = null;

            // These fixed schemes open with a plain ACTION_VIEW; geo is matched only in its
            // geo:0,0?q= form.
            if (url.startsWith("tel:") || url.startsWith("mailto:")
                    || url.startsWith("geo:0,0?q=")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (IntentResolver.canHandleAction(mContext, url)) {

                try {
                    // Parsed as an intent: url. Clearing the component and selector leaves only
                    // implicit resolution, so no explicit target from the url is used.
                    Intent tIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    tIntent.setComponent(null);
                    tIntent.setSelector(null);
                    // If no activity resolves, the intent is only logged and nothing is launched.
                    List<ResolveInfo> ris = mContext.getPackageManager().queryIntentActivities(
                            tIntent, PackageManager.GET_RESOLVED_FILTER);
                    if (!ris.isEmpty()) {
                        // BROWSABLE limits matches to activities that accept links from a browser;
                        // EXTRA_APPLICATION_ID tags the launch with this package.
                        tIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        tIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        tIntent.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
                        intent = tIntent;
                    } else {
                        Log.i(TAG, "intent: " + tIntent);
                    }
                } catch (URISyntaxException ex) {
                    Log.e(TAG, "URISyntaxException: " + ex.getLocalizedMessage());
                }
            }

            if (intent != null) {
                final Intent finalIntent = intent;
                // The launch is deferred to the ScreenLockUtils callback, and onPageFinished is
                // then called with this url. The Activity is finished only if startActivity
                // succeeded; the cast sits inside the try, so a non-Activity context only prints a
                // stack trace.
                ScreenLockUtils.runWhenUnlocked(mContext, new ScreenLockUtils.Callback() {
                    @Override
                    public void success() {
                        boolean launched = false;
                        try {
                            mContext.startActivity(finalIntent);
                            launched = true;
                        } catch (Exception ex) {
                            Log.e(TAG, "ActivityNotFoundException: " + ex.getLocalizedMessage());
                        }
                        try {
                            onPageFinished(view, url);
                            if (launched) {
                                ((Activity) mContext).finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            return true;
        }

        public WebViewClient getWebViewClient() {
            return mWebViewClient;
        }

        @CallSuper
        public void onProgressChanged(WebView view, int newProgress) {
            onProgress(newProgress);
        }

        @CallSuper
        public void onReceivedTitle(WebView view, String title) {
            onReceivedTitle(title);
        }

        public abstract void onReceivedTitle(String title);

        public abstract void onProgress(int progress);

        @CallSuper
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            performStart(url, false);
        }

        @CallSuper
        public void onPageFinished(WebView view, String url) {
            performFinish(url);
        }

        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        @CallSuper
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // WebResourceError.getErrorCode exists only from Android M. Before that the code
            // passed is 0, which matches no network case in performError and so becomes
            // ERROR_BAD_RESPONSE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                performError(error.getErrorCode(), request.getUrl().toString());
            } else {
                performError(0, request.getUrl().toString());
            }
        }

        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        @CallSuper
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            // The HTTP status, such as 404, is passed as the code; it matches none of the
            // WebViewClient error constants, so it maps to ERROR_BAD_RESPONSE.
            performError(errorResponse.getStatusCode(), request.getUrl().toString());
        }

        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            performError(errorCode, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        public void shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logger.info(TAG, "shouldOverrideUrlLoading: url=" + request.getUrl()
                    .toString());
            performStart(request.getUrl().toString(), true);
        }

        public void shouldOverrideUrlLoading(WebView view, String url) {
            Logger.info(TAG, "shouldOverrideUrlLoading: url= " + url);
            performStart(url, true);
        }

        /**
         * sessionValid is passed as the override flag: true from url overrides, false from
         * onPageStarted. Example: an override for url A starts session A, then onPageStarted for A
         * is ignored because a session is already open, so onStart fires once.
         */
        private void performStart(String url, boolean sessionValid) {
            if (mState.startSession(url, sessionValid)) {
                Logger.info(TAG, String.format("onStart url=%s", url));
                onStart();
            }
        }

        /**
         * Only errors whose url equals the tracked page url count, so a failed image or script at
         * another url is dropped here. Connect, timeout, IO, proxy-authentication and host-lookup
         * codes map to ERROR_BAD_NET; all other codes map to ERROR_BAD_RESPONSE.
         */
        private void performError(int errorCode, String url) {
            if (mState.onError(url)) {
                Logger.info(TAG, String.format("onError code=%d", errorCode));
                int error = ERROR_BAD_RESPONSE;
                switch (errorCode) {
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_IO:
                    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                        error = ERROR_BAD_NET;
                        break;
                    case WebViewClient.ERROR_HOST_LOOKUP:
                        error = ERROR_BAD_NET;
                        break;
                    default:
                        error = WebViewListener.ERROR_BAD_RESPONSE;
                        break;
                }
                onError(error, url);
            }
        }

        private void performFinish(String url) {
            // Fires only for the tracked url while a session is open; success is false if a
            // matching error was seen since the session started.
            if (mState.endSession(url)) {
                boolean success = !mState.sessionError;
                Logger.info(TAG, "onFinish success=" + success);
                onFinish(success);
            }
        }

        public abstract void onStart();

        public abstract void onFinish(boolean success);

        public abstract void onError(int error, String url);

        /**
         * Clears the session flags and the tracked url; WeakWebView calls it before every load and
         * when the listener is removed.
         */
        public void onReset() {
            mState.reset();
        }

        /**
         * Per-listener session tracker. All its methods are synchronized on the instance, so the
         * two flags and the url are read and changed together.
         */
        private static class State {

            private boolean inSession = false;

            private boolean sessionError = false;

            private String pageUrl;

            public synchronized void reset() {
                sessionError = false;
                inSession = false;
                pageUrl = null;
            }

            public synchronized boolean startSession(String url) {
                return startSession(url, false);
            }

            public synchronized boolean startSession(String url, boolean override) {
                // An open session is kept unless override is set; starting a session clears any
                // earlier error.
                if (inSession && !override) {
                    return false;
                }

                inSession = true;
                sessionError = false;
                pageUrl = url;

                return true;
            }

            public synchronized boolean onError(String errorUrl) {
                // A later non-matching error keeps an earlier error flag, since the result is
                // combined, not assigned.
                boolean matched = TextUtils.equals(errorUrl, pageUrl);
                sessionError = sessionError || matched;
                Logger.info(TAG, "onError. sessionError:" + sessionError +
                        " url:" + errorUrl + " pageUrl:" + pageUrl);
                return matched;
            }

            public synchronized boolean endSession(String url) {
                // Only reports; it leaves inSession and pageUrl set, so a second finish for the
                // same url reports again until a reset or a new start.
                boolean sessionEnd = inSession && TextUtils.equals(url, pageUrl);
                Logger.info(TAG, "endSession. endSession:" + sessionEnd + " inSession:" + inSession +
                        " url:" + url + " pageUrl:" + pageUrl);
                return sessionEnd;
            }
        }
    }
}
