package com.dalrira.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrira.lib.utils.LOG;
import com.dalrira.lib.webdownloader.R;

/**
 * Bottom dialog with a title, a text and cancel/confirm buttons (the layout dialog_normal, which the
 * ad SDK's NormalDialog shows the same way). Confirm always dismisses; cancel only with
 * dismissOnClick.
 */
public class DialogNormalDisplay {
    private static final String TAG = "DialogNormalDisplay";
    /**
     * One dialog per instance; a new one replaces the old.
     */
    private Dialog mDialog;

    public void showDialog(Context context, String title, String content, String cancelText, String confirmText,
                           boolean cancelable, boolean dismissOnClick, IDialogNormalOnClickCallback callback) {
        Dialog dialog = create(context, R.layout.dialog_normal, cancelText, confirmText, cancelable, dismissOnClick, callback);
        setText(R.id.dialog_normal_title, title);
        setText(R.id.dialog_normal_content, content);
        dialog.show();
    }

    protected Dialog create(Context context, int layout, String cancelText, String confirmText, boolean cancelable,
                            final boolean dismissOnClick, final IDialogNormalOnClickCallback callback) {
        // Closes any dialog this instance is still showing before making the next.
        dismiss();
        mDialog = new Dialog(context, R.style.DialogTranslucent);
        mDialog.setContentView(layout);
        TextView cancel = (TextView) mDialog.findViewById(R.id.dialog_normal_cancel);
        TextView confirm = (TextView) mDialog.findViewById(R.id.dialog_normal_confirm);
        // No cancel text: only the confirm button is offered.
        if (TextUtils.isEmpty(cancelText)) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setText(cancelText);
        }
        // Empty confirm text hides the confirm button too.
        setText(R.id.dialog_normal_confirm, confirmText);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isConfirm = view.getId() == R.id.dialog_normal_confirm;
                // Confirm always dismisses; cancel only with dismissOnClick. Dismissing before the
                // callback means a dialog the callback opens through this instance is not closed
                // afterwards.
                if (isConfirm || dismissOnClick) {
                    dismiss();
                }
                if (callback != null) {
                    callback.clickCallback(isConfirm);
                } else {
                    LOG.d(TAG, "dialogNormalOnClickCallback is null");
                }
            }
        };
        cancel.setOnClickListener(listener);
        confirm.setOnClickListener(listener);
        mDialog.setCancelable(cancelable);
        // cancelable also decides whether a touch outside closes the dialog.
        mDialog.setCanceledOnTouchOutside(cancelable);
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Full width, sized to content, at the bottom of the screen.
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        return mDialog;
    }

    /**
     * Empty text hides the view.
     */
    protected void setText(int id, String text) {
        // Needs mDialog, so it is only valid after create.
        TextView view = (TextView) mDialog.findViewById(id);
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    private void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Cleared even when the dialog was not showing.
        mDialog = null;
    }
}
