package qiku.xtime.ui.showring;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * The shared preview player of RingManager: a MediaPlayer that keeps its own state (prepared,
 * paused, stopped, released), so callers can ask it instead of hitting an illegal-state call.
 */
public class RingPlayer extends MediaPlayer {

    private int streamType = AudioManager.STREAM_ALARM;
    private boolean preparing;
    private boolean prepared;
    private boolean paused;
    private boolean stopped;
    private boolean released;
    private OnPreparedListener preparedListener;

    public RingPlayer() {
        super();
        // Only the base listener is set here, because the override below just stores the caller's
        // one. The flags are updated before the caller's listener runs.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                preparing = false;
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
    }

    public void setStreamType(int type) {
        streamType = type;
    }

    /** Loads the ring and prepares it asynchronously; the prepared listener starts it. */
    public void setRingFile(RingFileInfo info) throws IOException {
        prepareRing(info);
    }

    public void prepareRing(RingFileInfo info) throws IOException {
        // Reset brings any unreleased player back to idle, the only state that accepts a new data
        // source.
        reset();
        setAudioStreamType(streamType);
        String path = info.path;
        Context context = AppState.getInstance().getContext();
        // Content URIs are opened through the app context. Any other path, or a missing context,
        // goes to the string overload.
        if (path != null && path.startsWith("content:") && context != null) {
            setDataSource(context, Uri.parse(path));
        } else {
            setDataSource(path);
        }
        // This is set before prepareAsync, so isBusy reports true until onPrepared arrives.
        preparing = true;
        prepareAsync();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setPreparedListener(OnPreparedListener listener) {
        setOnPreparedListener(listener);
    }

    public void setLoop(boolean loop) {
        setLooping(loop);
    }

    public void play() {
        start();
    }

    /** Stops a started or paused preview; does nothing in any other state. */
    public void stopPlay() {
        // Stop is only called on a prepared, unreleased player. The stopped flag is set in every
        // case.
        if (prepared && !released) {
            stop();
        }
        stopped = true;
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
        prepared = true;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        paused = false;
        stopped = false;
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        paused = true;
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        // After stop the player must be prepared again before start can be called.
        prepared = false;
        paused = false;
        stopped = true;
    }

    @Override
    public void reset() {
        super.reset();
        preparing = false;
        prepared = false;
        paused = false;
    }

    @Override
    public void release() {
        super.release();
        released = true;
        preparing = false;
        prepared = false;
        paused = false;
    }

    @Override
    public boolean isPlaying() {
        // Calling isPlaying on a released MediaPlayer throws IllegalStateException, so the
        // released flag short-circuits it.
        return !released && super.isPlaying();
    }

    public boolean isPaused() {
        return paused;
    }

    /** True while a ring is being prepared or is playing. */
    public boolean isBusy() {
        return preparing || isPlaying();
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void clearPrepared() {
        prepared = false;
    }
}
