/*
 * Builds the world-clock header from an inflated layout holding an analog clock, a digital clock
 * and a city-name row, and switches between a full analog look and a compact digital look. setMode
 * jumps straight to either end state and zeroes both clocks' horizontal offsets through
 * initTranslationX. changeWorldTimeTopView blends between the two looks from one progress value,
 * where 1 means fully analog and 0 fully digital. Both paths write the same alpha, scale and
 * vertical-translation properties, so whichever ran last decides what is shown. The getters hand
 * the child views to callers that animate or fill them.
 */
package qiku.xtime.ui.analogworldclock;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import java.util.Calendar;

import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.ui.view.WorldTimeDigitalClock;

public class WorldTimeTopViewAnalog extends RelativeLayout implements
    WorldTimeTopViewController {
    private XtimeAnalogClock analogClock;
    private WorldTimeDigitalClock digitalClock;
    private LinearLayout mainCountry_layout;
    private TextView mainCountry_tv;
    /**
     * Last mode passed to setMode; changeWorldTimeTopView does not read or change it.
     */
    private boolean mMiniMode = false;
	private int mMiniTimeShowTextSize;
	private int mMiniTimeTextCoor;
    public WorldTimeTopViewAnalog(Context context) {
        super(context);
        loadView(context);
    }

    public WorldTimeTopViewAnalog(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadView(context);
    }

    /**
     * The layout is inflated with this view as its attached root, so the findViewById calls below
     * search the freshly inflated children.
     */
    private void loadView(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.xtime_worldtime_top_view, this, true);
        analogClock = findViewById(R.id.main_city_analogClock);
        analogClock.setDrawable();
        digitalClock = findViewById(R.id.main_city_digitalClock);
        // Hands the current time to the digital clock at inflation, so it has a time to show from
        // the start.
        digitalClock.setLive(true);
        Calendar t = Calendar.getInstance();
        ((WorldTimeDigitalClock) digitalClock).updateTime(t);
        mainCountry_layout = findViewById(R.id.mainCountry_layout);
        mainCountry_tv = findViewById(R.id.main_city_name);
        // The city name auto-sizes in 1 dip steps between 9 and 12 dip to fit its box.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mainCountry_tv,
                9, 12, 1, TypedValue.COMPLEX_UNIT_DIP);
		mMiniTimeShowTextSize = getResources().getInteger(R.integer.time_show_mini_textsize);
		mMiniTimeTextCoor = getResources().getColor(R.color.time_show_mini_text_color);
    }

    /**
     * TopView Use analog mode or mini mode
     * @see qiku.xtime.ui.analogworldclock.WorldTimeTopViewController#setMode
     */
    @Override
    public void setMode(boolean isMiniMode){
        // The mini branch shows only the digital clock and lifts the city row by the full
        // scrollRange. The other branch shows the analog clock at full size, fades the digital
        // clock to 0 and puts the city row back at zero offset. These match what
        // changeWorldTimeTopView produces at value 0 and value 1 respectively.
        mMiniMode = isMiniMode;
        initTranslationX();
        if(mMiniMode){
            setAlpha(1f);
            analogClock.setMiniMode(true);
            analogClock.setVisibility(View.GONE);
            digitalClock.setVisibility(View.VISIBLE);
            digitalClock.setAlpha(1f);
            // Same alpha that changeWorldTimeTopView computes at value 0 (0 × 1.5 − 0.5).
            analogClock.setAlpha(-0.5f);
            analogClock.setScaleX(0.0f);
            analogClock.setScaleY(0.0f);
            mainCountry_layout.setTranslationY(-1.0f *
                    DisplayModeController.scrollRange);
        }else{
            analogClock.setMiniMode(false);
            analogClock.setVisibility(View.VISIBLE);
            digitalClock.setAlpha(0f);
            analogClock.setAlpha(1.0f);
            analogClock.setScaleX(1.0f);
            analogClock.setScaleY(1.0f);
            mainCountry_layout.setTranslationY(-0.0f * DisplayModeController.scrollRange);
        }
    }

    /**
     * Blends the two looks from value, with 1 meaning analog and 0 meaning digital. Analog alpha
     * runs at 1.5× the rate, offset by 0.5, so it only turns positive above value 1/3. Example:
     * value 0.6 gives digital alpha 0.4, analog alpha 0.4 and analog scale 0.6. The digital clock
     * and city row are lifted by 0.4 of rotateScale and 0.4 of scrollRange.
     */
    @Override
    public void changeWorldTimeTopView(float value){
        WorldTimeDigitalClock digitalTime = getDigitalClock();
        float digitalValue = 1.0f - value;

        digitalTime.setTranslationY(-digitalValue * DisplayModeController.rotateScale);
        getMainCountrylayout().setTranslationY(-digitalValue * DisplayModeController.scrollRange);
        getDigitalClock().setVisibility(View.VISIBLE);
        getDigitalClock().setAlpha(digitalValue);
        getAnalogClock().setAlpha(value * 1.5f - 0.5f);
        getAnalogClock().setScaleX(value);
        getAnalogClock().setScaleY(value);
    }

    /**
     * Resets the horizontal translation of both clocks to 0.
     */
    public void initTranslationX() {
        analogClock.setTranslationX(0.0f);
        digitalClock.setTranslationX(0.0f);
    }

    public XtimeAnalogClock getAnalogClock(){
        return analogClock;
    }

    public WorldTimeDigitalClock getDigitalClock(){
        return digitalClock;
    }

    public TextView getMainCountry_tv(){
        return mainCountry_tv;
    }

    public View getMainCountrylayout(){
        return mainCountry_layout;
    }
}
