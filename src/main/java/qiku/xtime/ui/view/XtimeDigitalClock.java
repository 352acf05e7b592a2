package qiku.xtime.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.AppUtils;

import java.util.Calendar;

/**
 * A digital clock made of its child views: the time text (timeDisplay) and the am/pm labels,
 * of which only the current half of the day is shown in 12-hour mode. A live clock follows the
 * current time; otherwise it shows the time given to updateTime (an alarm's time in the list).
 */
public class XtimeDigitalClock extends LinearLayout {
    private static final String FORMAT_12 = "h:mm";
    private static final String FORMAT_24 = "kk:mm";

    private TextView timeDisplay;
    private View amView;
    private View pmView;
    /**
     * A live clock follows the current time. setLive(false) keeps the last time shown until
     * updateTime is called again.
     */
    private boolean live = true;
    private boolean changeFont = true;
    /**
     * registerTimeReceiver runs only while attached. A setLive(true) before attach is therefore
     * taken up by onAttachedToWindow.
     */
    private boolean attached;
    private boolean timeReceiverRegistered;
    private Calendar calendar = Calendar.getInstance();

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A tick already delivered can still arrive after setLive(false). The check keeps it
            // from overwriting a fixed time.
            if (live) {
                updateTime(Calendar.getInstance());
            }
        }
    };

    public XtimeDigitalClock(Context context) {
        this(context, null);
    }

    public XtimeDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timeDisplay = (TextView) findViewById(R.id.timeDisplay);
        amView = findViewById(R.id.am);
        pmView = findViewById(R.id.pm);
        applyFont();
        // Shows a time that was passed to updateTime before the child views were found.
        updateTime(calendar);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (live) {
            registerTimeReceiver();
            updateTime(Calendar.getInstance());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterTimeReceiver();
        attached = false;
    }

    public void setLive(boolean live) {
        if (this.live == live) {
            return;
        }
        this.live = live;
        if (live) {
            registerTimeReceiver();
            updateTime(Calendar.getInstance());
        } else {
            unregisterTimeReceiver();
        }
    }

    /** Whether the time text uses the thin clock typeface (true) or the default one. */
    public void setChangeFont(boolean changeFont) {
        this.changeFont = changeFont;
        applyFont();
    }

    public void updateTime(Calendar c) {
        // Stored even when the views are not ready yet, so onFinishInflate can show it.
        calendar = c;
        if (timeDisplay == null) {
            return;
        }
        boolean is24 = DateFormat.is24HourFormat(getContext());
        timeDisplay.setText(DateFormat.format(is24 ? FORMAT_24 : FORMAT_12, c));
        // Read from c itself, so the am/pm label follows the zone of the given calendar.
        boolean am = c.get(Calendar.AM_PM) == Calendar.AM;
        if (amView != null) {
            amView.setVisibility(!is24 && am ? View.VISIBLE : View.GONE);
        }
        if (pmView != null) {
            pmView.setVisibility(!is24 && !am ? View.VISIBLE : View.GONE);
        }
    }

    /** Sets the size of the time text, in sp. */
    public void changeWorldTimeClock(int textSize) {
        if (timeDisplay != null) {
            timeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    /** Casts a soft shadow under the time text: offset down by dy, blurred by radius (px). */
    public void setWorldTimeShadow(float dy, float radius) {
        if (timeDisplay != null) {
            // Alpha 0x66 is 102 of 255, about a 40% black shadow.
            timeDisplay.setShadowLayer(radius, 0, dy, Color.argb(0x66, 0, 0, 0));
        }
    }

    private void applyFont() {
        if (timeDisplay != null) {
            timeDisplay.setTypeface(changeFont ? AppUtils.timeTypeface : Typeface.DEFAULT);
        }
    }

    private void registerTimeReceiver() {
        // The receiver is never registered twice, and never without a matching detach that
        // unregisters it.
        if (!attached || timeReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        getContext().registerReceiver(timeReceiver, filter);
        timeReceiverRegistered = true;
    }

    private void unregisterTimeReceiver() {
        if (timeReceiverRegistered) {
            getContext().unregisterReceiver(timeReceiver);
            timeReceiverRegistered = false;
        }
    }
}
