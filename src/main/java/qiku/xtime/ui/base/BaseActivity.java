package qiku.xtime.ui.base;

import android.app.Activity;

/**
 * Base of the app's plain screens (AnnouncActivity).
 */
public class BaseActivity extends Activity {
}
