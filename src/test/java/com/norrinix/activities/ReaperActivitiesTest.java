package com.norrinix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norrinix.aidl.IAlertDialogInterface;
import com.norrinix.aidl.IWebViewDownloadListener;
import com.norrinix.loader.R;
import com.norrinix.util.BundleBinderUtils;
import com.norrinix.webview.WeakWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The SDK's landing page and confirm dialog take their callbacks from the binder extra. */
@RunWith(RobolectricTestRunner.class)
public class ReaperActivitiesTest {

    /**
     * The key must match the one both activities read their callback from; an intent without it is
     * the case dialogWithoutBinderStaysEmpty covers.
     */
    private static Intent withBinder(Class<?> activity, android.os.IBinder binder) {
        Bundle extras = new Bundle();
        BundleBinderUtils.putBinder(extras, "binder_listener", binder);
        return new Intent(RuntimeEnvironment.getApplication(), activity).putExtras(extras);
    }

    @Test
    public void webViewLoadsThePageAndReportsTheDownload() {
        final List<String> downloads = new ArrayList<>();
        // A local Stub runs its calls in-process, so requestDownload fills the list before
        // onDownloadStart returns.
        IWebViewDownloadListener.Stub listener = new IWebViewDownloadListener.Stub() {
            @Override
            public String getUrl() {
                // Robolectric's WebView never fetches this; only the URL the shadow records is
                // checked.
                return "http://127.0.0.1:9/landing.html";
            }

            @Override
            public void requestDownload(String url) {
                downloads.add(url);
            }
        };
        ReaperWebViewActivity activity = Robolectric.buildActivity(ReaperWebViewActivity.class,
                withBinder(ReaperWebViewActivity.class, listener)).setup().get();
        // Idle the main looper so work posted during setup has run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        WeakWebView webView = activity.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:9/landing.html", shadowOf(webView).getLastLoadedUrl());
        // The title shows the page URL itself.
        assertEquals("http://127.0.0.1:9/landing.html",
                ((TextView) activity.findViewById(R.id.title_text_view)).getText().toString());

        // Fires the WebView's download callback by hand; the activity must pass the URL on and
        // then finish.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:9/app.apk",
                "ua", "", "application/vnd.android.package-archive", 100);
        assertEquals(1, downloads.size());
        assertEquals("http://127.0.0.1:9/app.apk", downloads.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageThatFailedStaysOnTheErrorViewAfterALaterSubresourceError() {
        final String page = "http://127.0.0.1:9/landing.html";
        IWebViewDownloadListener.Stub listener = new IWebViewDownloadListener.Stub() {
            @Override
            public String getUrl() {
                return page;
            }

            @Override
            public void requestDownload(String url) {
            }
        };
        ReaperWebViewActivity activity = Robolectric.buildActivity(ReaperWebViewActivity.class,
                withBinder(ReaperWebViewActivity.class, listener)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WeakWebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The order of a real failed load: the page fails, a subresource fails later, then the
        // page finishes. The later error must not bring the page back.
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", page);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused",
                "http://127.0.0.1:9/style.css");
        client.onPageFinished(webView, page);
        // GONE means the error view still stands in for the web view.
        assertEquals(View.GONE, webView.getVisibility());
    }

    /**
     * Counts OK taps only; the cancel path is checked by the count staying 0.
     */
    private static class Dialog extends IAlertDialogInterface.Stub {
        int okClicks;

        @Override
        public String getMessage() {
            return "Open the app?";
        }

        @Override
        public String getCancelBtnText() {
            return "No";
        }

        @Override
        public String getOkBtnText() {
            return "Yes";
        }

        @Override
        public void onClickOk() {
            okClicks++;
        }
    }

    @Test
    public void dialogReturnsOkOrCancelThroughTheBinder() {
        Dialog ok = new Dialog();
        ReaperDialogActivity activity = Robolectric.buildActivity(ReaperDialogActivity.class,
                withBinder(ReaperDialogActivity.class, ok)).setup().get();
        TextView message = activity.findViewById(R.id.message_text);
        assertEquals("Open the app?", message.getText().toString());
        TextView okText = activity.findViewById(R.id.ok_text);
        assertEquals("Yes", okText.getText().toString());
        okText.performClick();
        assertEquals(1, ok.okClicks);
        // Either button finishes the dialog.
        assertTrue(activity.isFinishing());

        Dialog cancel = new Dialog();
        activity = Robolectric.buildActivity(ReaperDialogActivity.class,
                withBinder(ReaperDialogActivity.class, cancel)).setup().get();
        activity.findViewById(R.id.cancel_text).performClick();
        assertEquals(0, cancel.okClicks);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogWithoutBinderStaysEmpty() {
        // Extras without the binder: the dialog must neither crash nor close.
        ReaperDialogActivity activity = Robolectric.buildActivity(ReaperDialogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReaperDialogActivity.class)
                        .putExtra("other", 1)).setup().get();
        TextView message = activity.findViewById(R.id.message_text);
        assertEquals("", message.getText().toString());
        activity.findViewById(R.id.ok_text).performClick();
        // With no callback the OK tap does nothing, so the activity stays open.
        assertFalse(activity.isFinishing());
    }
}
