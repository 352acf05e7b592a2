package com.dalrira.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QKAlertDialogTest {

    @Test
    public void singleChoiceDialogShowsReportsTheRowAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> picked = new ArrayList<Integer>();
        // As the settings screen builds its choice dialogs.
        QKAlertDialog.Builder builder = new QKAlertDialog.Builder(activity);
        // Item 1 starts checked, so "3 min" shows as selected before any tap.
        QKAlertDialog dialog = builder.setSingleChoiceItems(new String[] {"1 min", "3 min", "5 min"}, 1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        picked.add(which);
                    }
                }).setTitle("Duration").show();

        assertTrue(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // The dialog offers no accessor for its list, so the view tree is searched for it.
        ListView list = findList(dialog.getWindow().getDecorView());
        assertEquals(3, list.getCount());
        assertEquals(1, list.getCheckedItemPosition());
        // performItemClick(view, position, id) with position 2 must reach the listener as which ==
        // 2.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(2, (int) picked.get(0));

        // Builder.dismiss() as the screens call it from onStop/onDestroy.
        builder.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmDialogRunsThePositiveButtonAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] deleted = {false};
        QKAlertDialog.Builder confirm = new QKAlertDialog.Builder(activity);
        confirm.setMessage("Delete this alarm?");
        confirm.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int button) {
                deleted[0] = true;
            }
        }).setNegativeButton(android.R.string.cancel, null).create();
        confirm.setType(0);
        QKAlertDialog dialog = confirm.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler and the dismissal may be posted to the main looper; idling lets both
        // run before the asserts.
        ShadowLooper.idleMainLooper();
        assertTrue(deleted[0]);
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search that returns the first ListView found, or null if there is none.
     */
    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
