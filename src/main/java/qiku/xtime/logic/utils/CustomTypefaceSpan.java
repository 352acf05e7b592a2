/*
 * A text span that swaps the paint's typeface for a fixed one while measuring and while drawing.
 * It fakes any bold or italic that the previous typeface had and the new one lacks.
 */
package qiku.xtime.logic.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Applying the same change here and in updateMeasureState keeps the measured width consistent
     * with the drawn glyphs.
     */
    @Override
    public void updateDrawState(TextPaint p) {
        applyTypeface(p);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        applyTypeface(tp);
    }

    private void applyTypeface(Paint p) {
        try {
            Typeface old = p.getTypeface();
            int oldStyle = old != null ? old.getStyle() : 0;
            // fake holds the style bits present in the old typeface but missing from the new one.
            // Example: old BOLD_ITALIC (3) and new NORMAL (0) give 3, so both fake bold and skew
            // are applied; old BOLD with new BOLD gives 0.
            int fake = oldStyle & ~typeface.getStyle();

            if ((fake & Typeface.BOLD) != 0) {
                p.setFakeBoldText(true);
            }

        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew of 0.25 slants glyphs to the right, imitating italic.
            p.setTextSkewX(-0.25f);
        }

        p.setTypeface(typeface);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
