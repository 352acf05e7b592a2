package qiku.xtime.ui.base;

import android.app.Activity;
import android.os.Bundle;

import qiku.xtime.logic.utils.LockScreenHelper;

/**
 * Base of the screens drawn under a light, coloured status bar.
 */
public class StatusBarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass gets the translucent status bar here, so subclasses must call
        // super.onCreate.
        LockScreenHelper.setTranslucentStatusBar(this, 0);
    }
}
