package qiku.xtime.ui.analogworldclock;

import android.view.View;

import com.dalrira.android.xtime.R;

import java.util.Calendar;

import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.ui.worldclock.WorldTimeFragment;

/**
 * World clock tab with an analog header (used when the config's world-clock style is "1"); the
 * city list is the one of WorldTimeFragment.
 */
public class AnalogWorldClockFragment extends WorldTimeFragment {

    @Override
    protected View createTopView() {
        WorldTimeTopViewAnalog view = new WorldTimeTopViewAnalog(getActivity());
        view.getAnalogClock().setParentActivity(this);
        // The mini header lifts the name row over the shrunk dial and the digits by the same
        // distance as on the other clock tabs.
        DisplayModeController.scrollRange = getResources().getDimensionPixelSize(
                R.dimen.worldclock_name_scroll_range);
        // rotateScale takes the value translationDistance has at this moment. A later change to
        // translationDistance does not reach it.
        DisplayModeController.rotateScale = DisplayModeController.translationDistance;
        return view;
    }

    @Override
    protected void updateTopView() {
        // The cast holds only because createTopView builds a WorldTimeTopViewAnalog. If either
        // method changes alone, this line throws ClassCastException.
        WorldTimeTopViewAnalog view = (WorldTimeTopViewAnalog) topView;
        view.getDigitalClock().updateTime(Calendar.getInstance());
        view.getMainCountry_tv().setText(getLocalName());
    }
}
