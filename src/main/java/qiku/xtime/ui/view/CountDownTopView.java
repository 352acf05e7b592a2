package qiku.xtime.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.ui.countdown.CountingTimerView;

/**
 * Header of the countdown page: hour, minute and second digits over the progress ring. In mini
 * mode the ring is collapsed and the digits move up by DisplayModeController.translationDistance.
 */
public class CountDownTopView extends FrameLayout {
    private LinearLayout digitClock;
    private TextView hourText;
    private TextView minuteText;
    private TextView secondText;
    private TextView colonOne;
    private TextView colonTwo;
    private CountingTimerView timerText;
    private CircleTimerView circleView;

    public CountDownTopView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.xtime_countdown_top_view, this, true);
        digitClock = (LinearLayout) findViewById(R.id.countdown_digit_clock);
        hourText = (TextView) findViewById(R.id.countdown_hour);
        minuteText = (TextView) findViewById(R.id.countdown_minute);
        secondText = (TextView) findViewById(R.id.countdown_second);
        colonOne = (TextView) findViewById(R.id.countdown_colon_one);
        colonTwo = (TextView) findViewById(R.id.countdown_colon_two);
        // The layout must declare this id as a CountingTimerView, or the cast fails at
        // construction.
        timerText = (CountingTimerView) findViewById(R.id.countdown_timer_text);
        circleView = (CircleTimerView) findViewById(R.id.countdown_circle);
    }

    /**
     * Same end states as DisplayModeController.updateCountDownTransition at 0 (mini) and 1.
     */
    public void setMode(boolean isMiniMode) {
        // Only the two ends of the transition are set: 0 for mini and 1 for full.
        float progress = isMiniMode ? 0f : 1f;
        // Mini lifts the digits by the full translationDistance. With a distance of 120 px they
        // sit at -120, and in full mode at 0.
        digitClock.setTranslationY(-(1f - progress) * DisplayModeController.translationDistance);
        // At 0 the ring is both transparent and scaled to nothing, so it takes no visible space
        // while the layout keeps its slot.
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

    public TextView getEditTextOne() {
        return hourText;
    }

    public TextView getEditTextTwo() {
        return minuteText;
    }

    public TextView getEditTextThree() {
        return secondText;
    }

    public TextView getTextViewOne() {
        return colonOne;
    }

    public TextView getTextViewTwo() {
        return colonTwo;
    }

    public CountingTimerView getTimerText() {
        return timerText;
    }

    public CircleTimerView getCircleView() {
        return circleView;
    }
}
