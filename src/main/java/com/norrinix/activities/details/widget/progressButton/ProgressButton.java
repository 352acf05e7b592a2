package com.norrinix.activities.details.widget.progressButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded button that fills with download progress and shows a label. The label and colours
 * are set by ProgressButtonStateUpdater; the state picks the fill style.
 */
public class ProgressButton extends View {
    /** Install (filled), downloading or paused (progress), installing (filled), retry, open. */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_INSTALLING = 2;
    public static final int STATE_RETRY = 3;
    public static final int STATE_OPEN = 4;

    private static final int COLOR_MAIN = Color.parseColor("#3f86ff");
    private static final int COLOR_TRACK = Color.parseColor("#e3edff");

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private float progress;
    private int state = STATE_NORMAL;
    private String currentText = "";

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A 2dp outline, converted to pixels.
        strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        strokePaint.setColor(COLOR_MAIN);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14sp, so the text follows the user's font scale.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        // White is the default text colour, set for the filled states. setTextColor overrides it.
        textPaint.setColor(Color.WHITE);
        setClickable(true);
    }

    /** 0..100. */
    public void setProgress(float progress) {
        // Clamps the progress to 0..100; for example, 120 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** Sets the progress and, when text is given, the label too. */
    public void setProgressText(String text, float progress) {
        if (text != null) {
            setCurrentText(text);
        }
        setProgress(progress);
    }

    public void setCurrentText(String text) {
        // A null label is stored as empty. The label also serves as the content description for
        // accessibility.
        currentText = text == null ? "" : text;
        setContentDescription(currentText);
        invalidate();
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is drawn centred on the rect edge, so insetting by half its width keeps the
        // outline inside the view.
        float inset = strokePaint.getStrokeWidth() / 2;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A radius of half the height gives fully round ends.
        float radius = rect.height() / 2;
        if (state == STATE_DOWNLOADING) {
            fillPaint.setColor(COLOR_TRACK);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            fillPaint.setColor(COLOR_MAIN);
            canvas.save();
            // Clips to the left progress fraction of the width; for example, a width of 200 at 40
            // clips at 80px. The full rounded rect is drawn under the clip, so the left end stays
            // round. save/restore keeps the clip off the outline and text.
            canvas.clipRect(0, 0, getWidth() * progress / 100f, getHeight());
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            canvas.restore();
        } else if (state == STATE_NORMAL || state == STATE_INSTALLING) {
            fillPaint.setColor(COLOR_MAIN);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
        canvas.drawRoundRect(rect, radius, radius, strokePaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The ascent is negative, so this centres the glyphs vertically. For example, with ascent
        // -14, descent 4 and height 40, the baseline is 20 + 5 = 25.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2;
        canvas.drawText(currentText, getWidth() / 2f, baseline, textPaint);
    }
}
