package qiku.xtime.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Digital time of the world-clock header. When live it follows the device time (minute ticks,
 * time and zone changes); otherwise it shows the Calendar last given to updateTime.
 */
public class WorldTimeDigitalClock extends TextView {
    private boolean mLive;
    private boolean mAttached;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ticks keep arriving when not live, and are ignored, so the Calendar given to
            // updateTime stays on screen.
            if (mLive) {
                updateTime(Calendar.getInstance());
            }
        }
    };

    public WorldTimeDigitalClock(Context context) {
        super(context);
    }

    public WorldTimeDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLive(boolean live) {
        mLive = live;
        if (live) {
            updateTime(Calendar.getInstance());
        }
    }

    public void updateTime(Calendar time) {
        // In 12-hour mode there is no AM/PM marker, so 13:05 shows as "1:05".
        String pattern = DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "h:mm";
        setText(DateFormat.format(pattern, time));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag pairs each registration with one unregistration across repeated attach and
        // detach.
        if (!mAttached) {
            mAttached = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(mReceiver, filter);
        }
        // Minute ticks were missed while detached, so a live clock refreshes as soon as it is
        // shown again.
        if (mLive) {
            updateTime(Calendar.getInstance());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // hence the check.
            getContext().unregisterReceiver(mReceiver);
            mAttached = false;
        }
    }
}
