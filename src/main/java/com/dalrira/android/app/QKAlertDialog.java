package com.dalrira.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's alert dialog: a platform AlertDialog built by {@link Builder}, which also shows a
 * single- or multi-choice list and can dismiss the dialog it made.
 */
public class QKAlertDialog extends AlertDialog {

    protected QKAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Holds the settings only; each create() builds a new dialog from them.
     */
    public static class Builder {
        private final Context context;
        private final int themeResId;
        private CharSequence title;
        private CharSequence message;
        private int iconId;
        private View view;
        private boolean cancelable = true;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private CharSequence[] items;
        /**
         * -1 means no row starts checked.
         */
        private int checkedItem = -1;
        private boolean[] checkedItems;
        private DialogInterface.OnClickListener itemListener;
        private DialogInterface.OnMultiChoiceClickListener multiListener;
        private int type;
        /**
         * The dialog made by the last create(), which dismiss() acts on.
         */
        private QKAlertDialog dialog;

        public Builder(Context context) {
            // A theme of 0 leaves the choice of theme to AlertDialog.
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        /** A list with one checked row (-1 for none); a click reports the row. */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener) {
            this.items = items;
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            // Cleared because createList builds a multi-choice list whenever checkedItems is
            // non-null. Without this, an earlier multi-choice call would win.
            this.checkedItems = null;
            return this;
        }

        /**
         * A null checkedItems here makes createList build a single-choice list.
         */
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                DialogInterface.OnMultiChoiceClickListener listener) {
            this.items = items;
            this.checkedItems = checkedItems;
            this.multiListener = listener;
            return this;
        }

        /** The dialog's QK style; 0 is the standard alert. */
        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public QKAlertDialog create() {
            final QKAlertDialog d = new QKAlertDialog(context, themeResId);
            if (title != null) {
                d.setTitle(title);
            }
            if (message != null) {
                d.setMessage(message);
            }
            if (iconId != 0) {
                d.setIcon(iconId);
            }
            if (positiveText != null) {
                d.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                d.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            d.setCancelable(cancelable);
            // Set even when null, which clears any listener set before.
            d.setOnCancelListener(cancelListener);
            // A list takes the place of the custom view; the view is only used when there are no
            // items.
            if (items != null) {
                d.setView(createList(d));
            } else if (view != null) {
                d.setView(view);
            }
            // Kept so that dismiss() can close it later.
            dialog = d;
            return d;
        }

        private ListView createList(final QKAlertDialog d) {
            // The dialog's context carries its theme to the list rows.
            final ListView list = new ListView(d.getContext());
            final boolean multi = checkedItems != null;
            list.setAdapter(new ArrayAdapter<CharSequence>(d.getContext(), multi
                    ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_single_choice, items));
            list.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            if (multi) {
                // Bounded by both arrays, so surplus flags are ignored and rows without a flag
                // stay unchecked.
                for (int i = 0; i < checkedItems.length && i < items.length; i++) {
                    list.setItemChecked(i, checkedItems[i]);
                }
            } else if (checkedItem >= 0) {
                list.setItemChecked(checkedItem, true);
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (multi) {
                        if (multiListener != null) {
                            // ListView updates the checked state before calling this listener, so
                            // isItemChecked gives the new state.
                            multiListener.onClick(d, position, list.isItemChecked(position));
                        }
                    } else if (itemListener != null) {
                        // A single-choice click only reports the row; the dialog stays open.
                        itemListener.onClick(d, position);
                    }
                }
            });
            return list;
        }

        /**
         * Each call creates and shows a new dialog.
         */
        public QKAlertDialog show() {
            QKAlertDialog d = create();
            d.show();
            return d;
        }

        /** Dismisses the dialog this builder last created, if it is showing. */
        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
