/*
 * Static helpers that set a ProgressButton's text, colour, drawing state and download-state tag
 * for each phase of an app download. The tag stored under tag_progress_button_download_state is
 * what the controller's click handler reads back to choose between downloading and pausing. Each
 * helper resolves its strings and colours from the application context.
 */
package com.norrinix.activities.details.widget.progressButton;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.norrinix.loader.R;

public class ProgressButtonStateUpdater {
    /**
     * Resets the bar to 0 and stores tag 5 when failed, otherwise tag 0; a click on either tag
     * starts a download.
     */
    public static void showInstallState(Context context,
                                        ProgressButton progressButton,
                                        boolean useAltStyle,
                                        boolean failed) {
        Context mContext = context.getApplicationContext();
        progressButton.setProgress(0.0F);
        progressButton.setCurrentText(mContext.getString(R.string.install));
        progressButton.setState(0);
        progressButton.setTextColor(
                ContextCompat.getColor(
                        mContext,
                        useAltStyle ? R.color.progress_text_blue : R.color.progress_text_white
                )
        );
        progressButton.setTag(R.id.tag_progress_button_download_state,
                failed ? 5 : 0);
    }

    /**
     * With updateDBState false, only the tag (1) and the text change, and the previous drawing
     * state, colour and progress stay in place.
     */
    public static void showPendingState(Context context,
                                        ProgressButton progressButton,
                                        boolean updateDBState,
                                        boolean useAltStyle) {
        Context mContext = context.getApplicationContext();
        progressButton.setTag(R.id.tag_progress_button_download_state, 1);
        progressButton.setCurrentText(mContext.getString(R.string.pending));
        if (updateDBState) {
            progressButton.setState(0);
            progressButton.setTextColor(
                    ContextCompat.getColor(
                            mContext,
                            useAltStyle ? R.color.progress_text_blue : R.color.progress_text_white
                    )
            );
        }
    }

    /**
     * updateProgressState picks setProgressText, used for live events, over plain setProgress,
     * used when restoring; the last flag picks the short or the long downloading label.
     */
    public static void showDownloadingState(Context context,
                                            ProgressButton progressButton,
                                            int progress,
                                            boolean updateProgressState,
                                            boolean useShortDownloading) {
        Context mContext = context.getApplicationContext();
        if (updateProgressState) {
            progressButton.setProgressText(null, progress);
        } else {
            progressButton.setProgress(progress);
        }
        progressButton.setState(1);
        progressButton.setTag(R.id.tag_progress_button_download_state, 2);
        progressButton.setTextColor(ContextCompat.getColor(mContext, R.color.progress_text_blue));
        progressButton.setCurrentText(mContext.getString(useShortDownloading ? R.string.downloading_short : R.string.downloading_long));

    }

    /**
     * Leaves progress unchanged, so callers restoring a paused download set it first.
     */
    public static void showPausedState(Context context,
                                       ProgressButton progressButton) {
        Context mContext = context.getApplicationContext();
        progressButton.setState(1);
        progressButton.setTextColor(ContextCompat.getColor(mContext, R.color.progress_text_blue));
        progressButton.setTag(R.id.tag_progress_button_download_state, 3);
        progressButton.setCurrentText(mContext.getString(R.string.paused));
    }

    public static void showOpenState(Context context,
                                     ProgressButton progressButton) {
        Context mContext = context.getApplicationContext();
        progressButton.setState(4);
        progressButton.setTag(R.id.tag_progress_button_download_state, 7);
        progressButton.setTextColor(ContextCompat.getColor(mContext, R.color.progress_text_black));
        progressButton.setCurrentText(mContext.getString(R.string.open));
    }

    /**
     * Fills the bar to 100 before switching to drawing state 2.
     */
    public static void showInstallingState(Context context,
                                           ProgressButton progressButton) {
        Context mContext = context.getApplicationContext();
        progressButton.setProgressText(null, 100.0F);
        progressButton.setState(2);
        progressButton.setCurrentText(mContext.getString(R.string.installing));
        progressButton.setTextColor(ContextCompat.getColor(mContext, R.color.progress_text_white));
        progressButton.setTag(R.id.tag_progress_button_download_state, 6);
    }

    /**
     * The tag here is 4 while the drawing state is 3; a click on tag 4 starts a download.
     */
    public static void showRetryState(Context context,
                                      ProgressButton progressButton) {
        Context mContext = context.getApplicationContext();
        progressButton.setTextColor(ContextCompat.getColor(mContext, R.color.progress_text_black));
        progressButton.setCurrentText(mContext.getString(R.string.re_try));
        progressButton.setState(3);
        progressButton.setTag(R.id.tag_progress_button_download_state, 4);
    }
}
