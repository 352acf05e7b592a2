package com.norrinix.loader;

import android.view.View;

/**
 * An ad of the Reaper ad API. Only what the app's own code uses so far (XtimeUtils.loadAdImage).
 */
public class AdInfo {

    /** Reports that the ad's view is on screen. */
    public void onAdShow(View view) {
    }
}
