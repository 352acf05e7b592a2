package com.dalrira.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import com.dalrira.android.widget.drawble.CheckBoxDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QkCheckBoxTest {

    /**
     * Reads the drawable's state set rather than isChecked(), so the test checks what is actually
     * drawn.
     */
    private static boolean drawnChecked(QkCompoundButton button) {
        for (int state : button.mButtonDrawable.getState()) {
            if (state == android.R.attr.state_checked) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tapTogglesTheBoxAndItsDrawable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QkCheckBox box = new QkCheckBox(activity);
        activity.setContentView(box);
        final List<Boolean> changes = new ArrayList<>();
        box.setOnCheckedChangeListener((button, isChecked) -> changes.add(isChecked));

        assertTrue(box.mButtonDrawable instanceof CheckBoxDrawable);
        box.performClick();
        assertTrue(box.isChecked());
        assertTrue(drawnChecked(box));
        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(drawnChecked(box));
        // setCheckedImmediately still notifies the listener. That is the third entry, true, in
        // changes.
        box.setCheckedImmediately(true);
        assertTrue(drawnChecked(box));
        assertEquals(java.util.Arrays.asList(true, false, true), changes);
    }

    @Test
    public void aTappedRadioButtonOnlyEverChecks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QkRadioButton radio = new QkRadioButton(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(radio);
        activity.setContentView(layout);

        // The second tap must not uncheck: a radio button only ever moves to checked on a tap.
        radio.performClick();
        radio.performClick();
        assertTrue(radio.isChecked());
        assertTrue(drawnChecked(radio));
    }
}
