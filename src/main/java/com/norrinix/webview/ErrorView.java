/*
 * Full-size error panel for the web view screen. It inflates its own layout, shows either a
 * bad-network or a failed-request message with a matching icon, and turns a tap anywhere on itself
 * into a retry callback.
 */
package com.norrinix.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinix.loader.R;

public class ErrorView extends FrameLayout {
    private ImageView mImageView;
    private TextView mErrorTextView;

    private OnRetryClickListener mOnRetryClickListener;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflated with this as root, so the layout's views become children of this FrameLayout
        // and init can reach them with findViewById.
        LayoutInflater.from(context).inflate(R.layout.webview_layout_area_error, this);
        init();
    }

    private void init() {
        mImageView = findViewById(R.id.imgIcon);
        mErrorTextView = findViewById(R.id.txtReason);

        // The whole panel is the retry target; if no listener is set, a tap does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnRetryClickListener != null) {
                    mOnRetryClickListener.onRetryClick();
                }
            }
        });
    }

    /**
     * Shows whatever message and icon were set last; before any show*Error call, that is the
     * layout's own content.
     */
    public void show() {
        setVisibility(VISIBLE);
        requestFocus();
    }

    public void showBadNetError() {
        setVisibility(VISIBLE);
        requestFocus();
        mErrorTextView.setText(getContext().getString(R.string.tips_error_bad_net));
        mImageView.setImageResource(R.drawable.webview_icon_bad_net);
    }

    public void showBadRequestError() {
        setVisibility(VISIBLE);
        requestFocus();
        mErrorTextView.setText(getContext().getString(R.string.tips_error_bad_request));
        mImageView.setImageResource(R.drawable.webview_icon_request_failed);
    }

    public void gone() {
        setVisibility(GONE);
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ErrorView setOnRetryClickListener(OnRetryClickListener listener) {
        this.mOnRetryClickListener = listener;
        return this;
    }

    public interface OnRetryClickListener {
        void onRetryClick();
    }
}
