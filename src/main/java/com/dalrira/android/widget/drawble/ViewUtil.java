package com.dalrira.android.widget.drawble;

public class ViewUtil {

    /** Whether the drawable state set holds the given state attribute. */
    public static boolean hasState(int[] stateSet, int state) {
        // A null set counts as holding no state.
        if (stateSet == null) {
            return false;
        }
        for (int s : stateSet) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }
}
