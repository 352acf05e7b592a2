/*
 * Shows a full-width dialog anchored to the bottom of the screen, with a title, a message and two
 * buttons, and reports which button was pressed through a callback. show() first closes any dialog
 * this instance is still displaying and builds a fresh one from the layout. It then fills the
 * texts and attaches one shared click listener to both buttons before pinning the window to the
 * bottom edge. The dialog field is the only state: every method reads it, and dismiss() clears it.
 */
package com.norrinix.activities.details.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalrira.lib.dialog.IDialogNormalOnClickCallback;
import com.norrinix.common.utils.Logger;
import com.norrinix.loader.R;

public class NormalDialog {
    private Dialog dialog;

    public void show(Context context, String title, String content, String cancelText,
                     String confirmText, boolean cancelable, final boolean dismissOnClick,
                     final IDialogNormalOnClickCallback callback) {
        // Closing the earlier dialog first keeps repeated show() calls from stacking dialogs on
        // screen.
        dismiss();
        dialog = new Dialog(context, R.style.DialogTranslucent);
        dialog.setContentView(R.layout.dialog_normal);


        setTitleAndContent(title, content);
        setButtons(cancelText, confirmText, dismissOnClick, callback);

        dialog.setCancelable(cancelable);
        // One flag governs both the back key and taps outside the dialog; no cancel listener is
        // set, so closing the dialog this way calls no callback.
        dialog.setCanceledOnTouchOutside(cancelable);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params =  window.getAttributes();
        // Full width, content height and bottom gravity together make the dialog sit as a sheet
        // along the bottom edge.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);

        dialog.show();
    }

    private void setTitleAndContent(String title, String content) {
        // A null or empty title or message leaves whatever text the layout already holds.
        if (!TextUtils.isEmpty(title)) {
            TextView titleTv = (TextView) dialog.findViewById(R.id.dialog_normal_title);
            titleTv.setText(title);
        }

        if (!TextUtils.isEmpty(content)) {
            TextView contentTv = (TextView) dialog.findViewById(R.id.dialog_normal_content);
            contentTv.setText(content);
        }
    }

    private void setButtons(String cancelText, String confirmText, final boolean dismissOnClick,
                            final IDialogNormalOnClickCallback callback) {
        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_normal_cancel);
        Button confirmButton = (Button) dialog.findViewById(R.id.dialog_normal_confirm);
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }

        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isConfirm = view.getId() == R.id.dialog_normal_confirm;
                // This equals isConfirm || dismissOnClick: confirm always closes the dialog, while
                // cancel closes it only when dismissOnClick is true. Dismissing before the
                // callback means that if the callback calls show() again, its new dialog is not
                // dismissed afterwards.
                if (isConfirm || !isConfirm && dismissOnClick) {
                    dismiss();
                }

                if (callback != null) {
                    callback.clickCallback(isConfirm);
                } else {
                    Logger.log(TAG, "dialogNormalOnClickCallback is null");
                }
            }
        };

        cancelButton.setOnClickListener(listener);
        confirmButton.setOnClickListener(listener);
    }

    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private final static String TAG = "DialogNormalDisplay";
}
