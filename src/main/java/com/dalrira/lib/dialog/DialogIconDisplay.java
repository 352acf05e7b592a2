package com.dalrira.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.dalrira.lib.webdownloader.R;

/**
 * The download permit dialog: file icon, title, file name and size, and a data-traffic tip when
 * given.
 */
public class DialogIconDisplay extends DialogNormalDisplay {

    public void showDialog(Context context, int iconRes, String title, String fileName, String fileSizeDesc,
                           String dataTip, String cancelText, String confirmText, boolean cancelable,
                           boolean dismissOnClick, IDialogNormalOnClickCallback callback) {
        // create sets mDialog first, and setText looks its views up there, so this call must come
        // before them.
        Dialog dialog = create(context, R.layout.wd_dialog_icon, cancelText, confirmText, cancelable, dismissOnClick, callback);
        ((ImageView) dialog.findViewById(R.id.wd_dialog_icon)).setImageResource(iconRes);
        // The title shares its id with the normal layout.
        setText(R.id.dialog_normal_title, title);
        setText(R.id.wd_dialog_file_name, fileName);
        setText(R.id.wd_dialog_file_size, fileSizeDesc);
        // A null or empty tip hides the tip row.
        setText(R.id.wd_dialog_data_tip, dataTip);
        dialog.show();
    }
}
