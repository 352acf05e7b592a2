package com.dalrira.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QkDictionaryViewTest {

    /**
     * Touches at x = 5 and the vertical middle of the given row. Row tops are relative to this
     * view, so the point lands on that row.
     */
    private static MotionEvent touch(int action, View row) {
        return MotionEvent.obtain(0, 0, action, 5, row.getTop() + row.getHeight() / 2f, 0);
    }

    @Test
    public void touchingALetterSelectsItAndShowsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QkDictionaryView view = new QkDictionaryView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measured without limits so each row takes its natural height. Layout must run before
        // getTop and getHeight mean anything.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        final List<String> events = new ArrayList<>();
        view.setDictionaryListener(new QkDictionaryView.DictionaryListener() {
            @Override
            public void onSelected(String selectStr, int index) {
                events.add("selected " + selectStr + " " + index);
            }

            @Override
            public void onCharChanged(String moveStr, int index) {
                events.add("moved " + moveStr + " " + index);
            }
        });

        assertEquals(27, view.getChildCount());
        assertTrue(view.getChildAt(0).getHeight() > 0);
        // Down on row 0 reports nothing. The move to row 5 reports "F 5", and lifting over row 2
        // selects "C 2".
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, view.getChildAt(0)));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, view.getChildAt(5)));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, view.getChildAt(2)));

        assertEquals(java.util.Arrays.asList("moved F 5", "selected C 2"), events);
        // The selected letter is also shown in a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Selections of a dictionary view laid out at its own size, or at the given height. */
    private static QkDictionaryView laidOut(String text, int height, final List<String> selected) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QkDictionaryView view = new QkDictionaryView(activity);
        if (text != null) {
            view.setText(text);
        }
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), height > 0
                ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDictionaryListener(new QkDictionaryView.DictionaryListener() {
            @Override
            public void onSelected(String selectStr, int index) {
                selected.add(selectStr + " " + index);
            }

            @Override
            public void onCharChanged(String moveStr, int index) {
            }
        });
        return view;
    }

    @Test
    public void touchInAViewTallerThanItsRowsSelectsTheTouchedLetter() {
        List<String> selected = new ArrayList<>();
        QkDictionaryView view = laidOut(null, 3000, selected);
        // In a 3000 px view the rows start below the top, so a touch has to be matched against the
        // rows' real positions, not counted from y = 0.
        assertTrue(view.getChildAt(0).getTop() > 0);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, view.getChildAt(2)));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, view.getChildAt(2)));
        assertEquals(java.util.Arrays.asList("C 2"), selected);
    }

    @Test
    public void touchWithAnEmptyFirstEntryDoesNotCrash() {
        List<String> selected = new ArrayList<>();
        // "\nA\nB" gives three entries, the first one empty. Touches that start on the empty entry
        // must select nothing.
        QkDictionaryView view = laidOut("\nA\nB", 0, selected);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, view.getChildAt(0)));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, view.getChildAt(2)));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, view.getChildAt(2)));
        assertTrue(selected.isEmpty());
    }
}
