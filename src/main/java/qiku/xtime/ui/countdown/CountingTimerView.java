package qiku.xtime.ui.countdown;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text line of the countdown header (CountDownTopView.getTimerText()).
 */
public class CountingTimerView extends TextView {

    public CountingTimerView(Context context) {
        super(context);
    }

    /**
     * Inflation uses this constructor, and CountDownTopView takes this view from its XML layout.
     */
    public CountingTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
