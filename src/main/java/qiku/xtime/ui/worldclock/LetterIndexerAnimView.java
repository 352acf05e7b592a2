package qiku.xtime.ui.worldclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Index bar beside the city list: A to Z (type 1) or the GMT hours -11 to 14 (type 2). Touching
 * an entry reports it to the listener; the thumb marks the entry of the list's current rows.
 */
public class LetterIndexerAnimView extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);

        String getCurrentLetter();
    }

    private static final String[] LETTERS = new String[26];
    private static final String[] ZONES = new String[26];

    static {
        for (int i = 0; i < 26; i++) {
            LETTERS[i] = String.valueOf((char) ('A' + i));
            // The zone entries run from "-11" to "14", 26 entries like the letters.
            ZONES[i] = String.valueOf(i - 11);
        }
    }

    private OnTouchingLetterChangedListener listener;
    private String[] letters = LETTERS;
    private int rightViewType = 1;
    private int thumbIndex = -1;
    private int touchIndex = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterIndexerAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
        listener = l;
    }

    public void setRightViewType(int type) {
        rightViewType = type;
        letters = (type == 2) ? ZONES : LETTERS;
        // An old thumb position would point at a different entry in the other array.
        thumbIndex = -1;
        invalidate();
    }

    /** Takes a section key: a name initial, or a GMT offset such as "5.5" (its whole hour, 5). */
    public void setCurrentThumbLetter(String letter) {
        int index = indexOf(letter);
        // An unknown key leaves the thumb where it was.
        if (index >= 0 && index != thumbIndex) {
            thumbIndex = index;
            invalidate();
        }
    }

    private int indexOf(String key) {
        if (key == null || key.length() == 0) {
            return -1;
        }
        String letter;
        if (rightViewType == 2) {
            try {
                // Floor, not truncation. "5.5" maps to "5", but "-3.5" maps to "-4".
                letter = String.valueOf((int) Math.floor(Float.parseFloat(key)));
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            // Only the first character counts. An initial outside A–Z matches no entry and gives
            // −1.
            letter = key.substring(0, 1).toUpperCase();
        }
        for (int i = 0; i < letters.length; i++) {
            if (letters[i].equals(letter)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every entry gets an equal slice of the height. The baseline is moved by half of
        // ascent+descent so the text sits centred in its slice.
        float cell = (float) getHeight() / letters.length;
        float x = getWidth() / 2f;
        for (int i = 0; i < letters.length; i++) {
            boolean current = i == thumbIndex;
            paint.setColor(current ? Color.rgb(0x00, 0x99, 0xe6) : Color.GRAY);
            paint.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(letters[i], x, cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2,
                    paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int height = getHeight();
                // Guards the division below while the view has no height yet.
                if (height <= 0) {
                    return true;
                }
                // For example, height 520 with 26 entries gives 20 px per entry, so y=100 falls on
                // index 5.
                int index = (int) (event.getY() / height * letters.length);
                // A move can leave the view's bounds. The index is clamped so it stays within
                // 0..25.
                index = Math.max(0, Math.min(letters.length - 1, index));
                // The listener hears only when the touched entry changes, not on every move.
                if (index != touchIndex) {
                    touchIndex = index;
                    thumbIndex = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letters[index]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the thumb returns to the entry of the list's current rows.
                touchIndex = -1;
                if (listener != null) {
                    setCurrentThumbLetter(listener.getCurrentLetter());
                }
                return true;
            default:
                return true;
        }
    }
}
