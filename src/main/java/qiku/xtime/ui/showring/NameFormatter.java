package qiku.xtime.ui.showring;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Name and path helpers for the music and recording lists.
 */
public class NameFormatter {

    /** The display name without its file extension, e.g. "song.mp3" gives "song". */
    public static String formatName(String displayName) {
        if (displayName == null) {
            return "";
        }
        // The dot > 0 check keeps a name whose only dot leads, so ".nomedia" stays whole.
        // "a.b.mp3" gives "a.b".
        int dot = displayName.lastIndexOf('.');
        return dot > 0 ? displayName.substring(0, dot) : displayName;
    }

    /** The file path behind a file, content or system URI ("" when it cannot be found). */
    public static String resolvePath(Uri uri, Context context) {
        return RingManager.getInstance().getPathFromUri(uri);
    }

    /** Tells RingManager's listeners which file has just been picked. */
    public static void onRingSelected(Context context, String path) {
        RingManager manager = RingManager.getInstance();
        // The loop iterates a copy, so a listener may remove itself from manager.listeners in its
        // callback without a ConcurrentModificationException.
        for (RingManager.RingSetListener listener : new ArrayList<>(manager.listeners)) {
            listener.onRingSetCompleted(path);
        }
    }
}
