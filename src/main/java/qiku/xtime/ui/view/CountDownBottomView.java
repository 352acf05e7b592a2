package qiku.xtime.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dalrira.android.xtime.R;

/**
 * Preset panel of the countdown page: 0:10, 1:00, 5:00, 10:00, 20:00, 25:00, 30:00 and a button
 * that opens the time picker. The getter names follow the fragment, not the durations.
 */
public class CountDownBottomView extends FrameLayout {
    private Button tenSecond, thirthSecond, oneMinu, fiveMinu, tenMinu, thirtyMinu, oneHour, moreTime;

    /**
     * The layout is attached to this FrameLayout, so the lookups below search its inflated
     * children.
     */
    public CountDownBottomView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.countdown_bottom_view, this, true);
        // Buttons are taken by layout id, row one 11 to 14 and row two 21 to 24. The field names
        // do not give the durations, so wire presets by id.
        tenSecond = (Button) findViewById(R.id.countdown_button_11);
        thirthSecond = (Button) findViewById(R.id.countdown_button_12);
        oneMinu = (Button) findViewById(R.id.countdown_button_13);
        fiveMinu = (Button) findViewById(R.id.countdown_button_14);
        tenMinu = (Button) findViewById(R.id.countdown_button_21);
        thirtyMinu = (Button) findViewById(R.id.countdown_button_22);
        oneHour = (Button) findViewById(R.id.countdown_button_23);
        moreTime = (Button) findViewById(R.id.countdown_button_24);
    }

    public Button getmTenSecond() {
        return tenSecond;
    }

    public Button getmThirthSecond() {
        return thirthSecond;
    }

    public Button getmOneMinu() {
        return oneMinu;
    }

    public Button getmFiveMinu() {
        return fiveMinu;
    }

    public Button getmTenMinu() {
        return tenMinu;
    }

    public Button getmThirtyMinu() {
        return thirtyMinu;
    }

    public Button getmOneHour() {
        return oneHour;
    }

    public Button getmMoreTime() {
        return moreTime;
    }
}
