/*
 * Lifecycle for an audio player: init, set a finish listener, play, then stop or release.
 */
package qiku.xtime.logic.voice;

import android.content.Context;

public interface Player {
	void  init(Context contex);
	void  setFinishListener(OnFinishListener lifecycleListener);
	void  play();
	void  stop();
	void  release();
}
