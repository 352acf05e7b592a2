package qiku.xtime.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.DisplayModeController;

/**
 * Header of the stopwatch page: the running time over a ring that turns once a minute. In mini
 * mode the ring is collapsed and the time moves up by DisplayModeController.translationDistance.
 */
public class StopWatchTopView extends FrameLayout {
    private LinearLayout digitClock;
    private TextView timeText;
    private CircleTimerView circleView;

    public StopWatchTopView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.xtime_stopwatch_top_view, this, true);
        digitClock = (LinearLayout) findViewById(R.id.stopwatch_digit_clock);
        timeText = (TextView) findViewById(R.id.stopwatch_time);
        circleView = (CircleTimerView) findViewById(R.id.stopwatch_circle);
    }

    /**
     * Same end states as DisplayModeController.updateStopWatchTransition at 0 (mini) and 1.
     */
    public void setMode(boolean isMiniMode) {
        // Only the two end states are set: 0 (mini) and 1 (full).
        float progress = isMiniMode ? 0f : 1f;
        // In mini mode the time rises by the whole translationDistance and the ring shrinks to
        // nothing. Full mode returns both to their rest positions.
        digitClock.setTranslationY(-(1f - progress) * DisplayModeController.translationDistance);
        circleView.setAlpha(progress);
        circleView.setScaleX(progress);
        circleView.setScaleY(progress);
    }

    public LinearLayout getDigitClock() {
        return digitClock;
    }

    public View getRotateView() {
        return circleView;
    }

    public TextView getTimeText() {
        return timeText;
    }

    public CircleTimerView getCircleView() {
        return circleView;
    }
}
