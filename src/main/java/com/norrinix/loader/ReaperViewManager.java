/*
 * Counts open views with a cap of two and reports transitions to one listener. Every openView
 * reports onViewIn, while closeView reports onViewOut only when the count drops to zero.
 * Exceptions thrown by the listener are caught and logged.
 */
package com.norrinix.loader;

import com.norrinix.common.utils.Logger;
import com.norrinix.loader.listener.ReaperViewListener;

public class ReaperViewManager {

    private static final String TAG = "ReaperViewManager";
    /**
     * With three openView calls the count stays at 2, so two closeView calls bring it to zero and
     * trigger onViewOut.
     */
    private static final int MAX_VIEW_COUNT = 2;
    private static ReaperViewManager mInstance = null;
    private ReaperViewListener mViewOutListener;
    private int mOpenedViewCount = 0;

    public static ReaperViewManager getInstance() {
        if (mInstance == null) {
            mInstance = new ReaperViewManager();
        }
        return mInstance;
    }

    public void setViewOutListener(ReaperViewListener viewOutListener) {
        Logger.debug(TAG, "setViewOutListener. viewOutListener: " + viewOutListener);
        this.mViewOutListener = viewOutListener;
    }

    private void onViewOut() {
        if (mViewOutListener != null) {
            Logger.debug(TAG, "onViewOut.");
            try {
                mViewOutListener.onViewOut();
            } catch (Exception e) {
                Logger.error(TAG, "onViewOut error. exception: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Logger.debug(TAG, "onViewOut. mViewOutListener is null.");
        }
    }

    private void onViewIn() {
        if (mViewOutListener != null) {
            Logger.debug(TAG, "onViewIn.");
            try {
                mViewOutListener.onViewIn();
            } catch (Exception e) {
                Logger.error(TAG, "onViewIn error. exception: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Logger.debug(TAG, "onViewIn. mViewOutListener is null.");
        }
    }

    public void openView() {
        // Increments before clamping, so the count never stays above MAX_VIEW_COUNT; onViewIn
        // still fires even when the count was already capped.
        mOpenedViewCount += 1;

        if (mOpenedViewCount > MAX_VIEW_COUNT) {
            mOpenedViewCount = MAX_VIEW_COUNT;
        }
        Logger.debug(TAG, "openView. view count: " + mOpenedViewCount);
        onViewIn();
    }

    public void closeView() {
        Logger.debug(TAG, "closeView. view count: " + mOpenedViewCount);
        // A close at a count of zero is ignored and sends no callback.
        if (mOpenedViewCount > 0) {
            mOpenedViewCount -= 1;
            if (mOpenedViewCount == 0) {
                onViewOut();
            }
        }
    }
}
