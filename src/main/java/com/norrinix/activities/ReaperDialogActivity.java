/*
 * Shows a two-button dialog whose text comes from a remote IAlertDialogInterface passed as a
 * binder in the launching intent's extras. onCreate sets the layout, then handleIntent decides
 * lock-screen visibility, pulls out the binder and reads the message and button labels. setupViews
 * then fills the views and wires the buttons. Cancel only finishes; OK calls back through the
 * binder before finishing.
 */
package com.norrinix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norrinix.aidl.IAlertDialogInterface;
import com.norrinix.common.utils.ScreenLockUtils;
import com.norrinix.common.utils.Logger;
import com.norrinix.util.BundleBinderUtils;
import com.norrinix.loader.R;

public class ReaperDialogActivity extends Activity {

    private static final String TAG = "ReaperDialogActivity";
    /**
     * The launcher must store the listener binder in the extras under this key, and
     * BundleBinderUtils reads it back by the same name.
     */
    public static final String BINDER_LISTENER_KEY = "binder_listener";

    private IAlertDialogInterface dialogInterface;

    private String message;
    private String cancelBtnText;
    private String okBtnText;

    private TextView messageText;

    private TextView cancelText;
    private TextView okText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_alert_dialog_activity);

        Intent intent = getIntent();
        // With no intent the layout stays up but setupViews never runs, so the views keep the text
        // from the layout and the buttons have no listeners.
        if (intent == null) {
            return;
        }

        try {
            handleIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "handleIntent exception : " + e.getClass().getName());
        }
    }

    private void handleIntent(Intent intent) {
        // The window may appear over the keyguard only if the screen is locked when the dialog is
        // created; otherwise the flag is cleared.
        if (ScreenLockUtils.isScreenLocked(ReaperDialogActivity.this)) {
            Logger.debug(TAG, "screen is locked");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            Logger.debug(TAG, "screen is not locked");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        try {
            Bundle extras = intent.getExtras();
            // Returning here also skips setupViews, so neither button gets a click listener.
            if (extras == null) {
                Logger.error(TAG, " getExtras == NULL");
                return;
            }
            IBinder binder = BundleBinderUtils.getBinder(extras, BINDER_LISTENER_KEY);
            if (binder != null) {
                dialogInterface =  IAlertDialogInterface.Stub.asInterface(binder);
            }
            // dialogInterface stays null when the binder is absent, and this return skips
            // setupViews as well.
            if (dialogInterface == null) {
                Logger.error(TAG, " mInterface == NULL");
                return;
            }
            message = dialogInterface.getMessage();
            cancelBtnText = dialogInterface.getCancelBtnText();
            okBtnText = dialogInterface.getOkBtnText();
        } catch (Exception e) {
            Logger.error(TAG, "handleIntent getExtras Exception:" + e);
        }
        setupViews();
    }

    private void setupViews() {
        messageText = (TextView) findViewById(R.id.message_text);
        messageText.setText(message);

        cancelText = (TextView) findViewById(R.id.cancel_text);
        cancelText.setText(cancelBtnText);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        okText = (TextView) findViewById(R.id.ok_text);
        okText.setText(okBtnText);
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarding the remote callback means a dead or failing binder still lets the
                // dialog close.
                try {
                    dialogInterface.onClickOk();
                } catch (Exception e) {
                    Logger.error(TAG, "onClickOk exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                finish();
            }
        });
    }

}
