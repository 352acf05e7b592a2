/*
 * Contract for receiving a dialog's single click result, flagged positive or not.
 */
package com.dalrira.lib.dialog;

import android.support.annotation.Keep;

@Keep
public interface IDialogNormalOnClickCallback {
    void clickCallback(boolean positive);
}
