package qiku.xtime.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The top bar of the screens that also hold a menu button; the bar itself is the NormalTopBar.
 */
public class MenuTopBar extends NormalTopBar {

    public MenuTopBar(Context context) {
        super(context);
    }

    /**
     * Both constructors go through NormalTopBar, which inflates the bar and wires the back button.
     */
    public MenuTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
