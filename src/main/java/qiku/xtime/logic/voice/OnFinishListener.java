/*
 * Callback a Player uses to report that playback has ended.
 */
package qiku.xtime.logic.voice;

public interface OnFinishListener {
	void onFinish();
}
