package qiku.xtime.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.ui.analogworldclock.WorldTimeTopViewController;

/**
 * Top area of the digital world-time screen: the local time over the city-name row. setMode and
 * changeWorldTimeTopView move the time between the full and mini layouts.
 */
public class WorldTimeTopView extends RelativeLayout implements WorldTimeTopViewController {
    private WorldTimeDigitalClock digitalClock;
    private LinearLayout mainCountry_layout;
    private TextView mainCountry_tv;

    public WorldTimeTopView(Context context) {
        super(context);
        loadView(context);
    }

    public WorldTimeTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadView(context);
    }

    private void loadView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.xtime_worldtime_top_view_digital, this, true);
        digitalClock = findViewById(R.id.main_city_digitalClock);
        // Live, so the header follows the device clock without the fragment pushing times.
        digitalClock.setLive(true);
        mainCountry_layout = findViewById(R.id.mainCountry_layout);
        mainCountry_tv = findViewById(R.id.main_city_name);
    }

    @Override
    public void setMode(boolean isMiniMode) {
        changeWorldTimeTopView(isMiniMode ? 0f : 1f);
    }

    /** value runs from 1 (full) to 0 (mini), as for the other clock tabs. */
    @Override
    public void changeWorldTimeTopView(float value) {
        float shift = 1.0f - value;
        // The time and the name row move by the same shift, so they keep their spacing. Value 0.5
        // lifts both by half of translationDistance.
        digitalClock.setTranslationY(-shift * DisplayModeController.translationDistance);
        mainCountry_layout.setTranslationY(-shift * DisplayModeController.translationDistance);
        // The name row fades faster than it moves. Value 1 gives 1, 2/3 gives 0.5, 1/3 gives 0,
        // and mini (0) gives -0.5.
        mainCountry_layout.setAlpha(1.5f * value - 0.5f);
    }

    public WorldTimeDigitalClock getDigitalClock() {
        return digitalClock;
    }

    public TextView getMainCountry_tv() {
        return mainCountry_tv;
    }

    public View getMainCountrylayout() {
        return mainCountry_layout;
    }
}
