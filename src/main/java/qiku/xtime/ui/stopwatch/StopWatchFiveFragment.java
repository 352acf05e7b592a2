package qiku.xtime.ui.stopwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dalrira.android.xtime.R;

import java.util.Locale;

import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.ui.main.PartialScrollView;
import qiku.xtime.ui.view.CircleTimerView;
import qiku.xtime.ui.view.StopWatchTopView;

/**
 * Stopwatch page (tab 2). The state lives in the preferences file that XTimeActivity reads to
 * pick its start tab: sw_state (1 running, 2 paused, else idle), sw_start_time (elapsed realtime
 * of the current run) and sw_accum_time (ms counted before it), so a running stopwatch goes on
 * while the page is gone or the process restarts.
 */
public class StopWatchFiveFragment extends Fragment implements PartialScrollView.PartialScrollViewAdapter {
    public static final String PREFS_NAME = "com.dalrira.android.xtime_stopwatch";
    public static final String KEY_STATE = "sw_state";
    public static final String KEY_START_TIME = "sw_start_time";
    public static final String KEY_ACCUM_TIME = "sw_accum_time";

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;

    /**
     * Ticks every 10 ms, the resolution of the hundredths shown by formatElapsed.
     */
    private static final long TICK_MILLIS = 10L;
    /**
     * The ring turns once every 60 s. showTime passes elapsed % DIAL_MILLIS, so 75000 ms draws a
     * quarter ring.
     */
    private static final long DIAL_MILLIS = 60000L;

    private int state = STATE_IDLE;
    private long startTime;
    private long accumulatedTime;

    private StopWatchTopView topView;
    private CircleTimerView dialView;
    private PartialScrollView scrollView;
    private ImageButton startButton, pauseButton, resumeButton, resetButton;
    private final Handler tickHandler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showTime();
            if (state == STATE_RUNNING) {
                // Only a running stopwatch reposts. Paused and idle states draw once and stop.
                tickHandler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    /** ELAPSED times do not survive a reboot, so a stored run is dropped at boot. */
    public static void resetOnBoot(Context context) {
        resetState(context);
    }

    /** Clears the stored stopwatch, e.g. at shutdown. */
    public static void resetState(Context context) {
        // commit writes synchronously, so the cleared file is on disk before this method returns.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.stopwatch_fragment, container, false);
        scrollView = new PartialScrollView(getActivity());
        // This is the page index of the stopwatch tab.
        scrollView.mViewPagePosition = 2;
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setOverlapHeight(0);
        scrollView.setPartialScrollViewAdapter(this);
        topView = new StopWatchTopView(getActivity());
        dialView = topView.getCircleView();
        dialView.setIntervalTime(DIAL_MILLIS);
        // DisplayModeController drives the mini-mode transition through these static references.
        // onDestroyView clears them.
        DisplayModeController.stopWatchView = topView;
        DisplayModeController.stopWatchScroll = scrollView;
        scrollView.addViewToHead(topView, 0);
        ((ViewGroup) rootView.findViewById(R.id.stopwatch_main_layout)).addView(scrollView);

        startButton = (ImageButton) rootView.findViewById(R.id.stopwatch_start);
        pauseButton = (ImageButton) rootView.findViewById(R.id.stopwatch_pause);
        resumeButton = (ImageButton) rootView.findViewById(R.id.stopwatch_resume);
        resetButton = (ImageButton) rootView.findViewById(R.id.stopwatch_reset);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.stopwatch_start:
                        start();
                        break;
                    case R.id.stopwatch_pause:
                        pause();
                        break;
                    case R.id.stopwatch_resume:
                        resume();
                        break;
                    case R.id.stopwatch_reset:
                        reset();
                        break;
                }
            }
        };
        startButton.setOnClickListener(listener);
        pauseButton.setOnClickListener(listener);
        resumeButton.setOnClickListener(listener);
        resetButton.setOnClickListener(listener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ticking stops while the page is hidden. onResume restarts it through restoreState and
        // updateViews.
        tickHandler.removeCallbacks(tick);
    }

    @Override
    public void onDestroyView() {
        tickHandler.removeCallbacks(tick);
        // The references are cleared only if they still point to this page's view, so a newer
        // instance's registration survives.
        if (DisplayModeController.stopWatchView == topView) {
            DisplayModeController.stopWatchView = null;
            DisplayModeController.stopWatchScroll = null;
        }
        super.onDestroyView();
    }

    public void start() {
        // Start always counts from zero. Only resume keeps accumulatedTime.
        accumulatedTime = 0L;
        startTime = SystemClock.elapsedRealtime();
        setState(STATE_RUNNING);
    }

    public void pause() {
        if (state != STATE_RUNNING) {
            return;
        }
        // The finished run is folded into accumulatedTime, so time spent paused is never counted.
        // Resume then sets a fresh startTime.
        accumulatedTime += SystemClock.elapsedRealtime() - startTime;
        setState(STATE_PAUSED);
    }

    public void resume() {
        if (state != STATE_PAUSED) {
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        setState(STATE_RUNNING);
    }

    public void reset() {
        accumulatedTime = 0L;
        startTime = 0L;
        setState(STATE_IDLE);
    }

    /** Elapsed milliseconds: the stored part plus the current run. */
    public long getElapsedTime() {
        if (state == STATE_RUNNING) {
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
            // the run survives both. Example: accumulatedTime 5000, startTime 100000, now 103000
            // gives 8000 ms.
            return accumulatedTime + SystemClock.elapsedRealtime() - startTime;
        }
        return accumulatedTime;
    }

    @Override
    public boolean canPull() {
        return true;
    }

    private void setState(int newState) {
        state = newState;
        // The state is saved on every transition, so a process killed right after still restores
        // it.
        saveState();
        updateViews();
    }

    private void saveState() {
        Context context = getActivity();
        // A detached fragment has no activity, and then the transition is not persisted.
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (state == STATE_IDLE) {
            // Idle clears the file, so an empty file reads back as idle through the default in
            // restoreState.
            editor.clear();
        } else {
            editor.putInt(KEY_STATE, state);
            editor.putLong(KEY_START_TIME, startTime);
            editor.putLong(KEY_ACCUM_TIME, accumulatedTime);
        }
        editor.commit();
    }

    private void restoreState() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int stored = prefs.getInt(KEY_STATE, STATE_IDLE);
        // Any stored value other than running or paused falls back to idle.
        state = (stored == STATE_RUNNING || stored == STATE_PAUSED) ? stored : STATE_IDLE;
        startTime = prefs.getLong(KEY_START_TIME, 0L);
        // startTime is read in every state. It is only used while running, and resume overwrites
        // it.
        accumulatedTime = state == STATE_IDLE ? 0L : prefs.getLong(KEY_ACCUM_TIME, 0L);
        updateViews();
    }

    private void updateViews() {
        // Before onCreateView there are no buttons and no header to update.
        if (startButton == null) {
            return;
        }
        startButton.setVisibility(state == STATE_IDLE ? View.VISIBLE : View.GONE);
        pauseButton.setVisibility(state == STATE_RUNNING ? View.VISIBLE : View.GONE);
        resumeButton.setVisibility(state == STATE_PAUSED ? View.VISIBLE : View.GONE);
        resetButton.setVisibility(state == STATE_IDLE ? View.GONE : View.VISIBLE);
        // Removing the pending tick first keeps a single tick chain. Otherwise each call would add
        // one, and the display would update faster than TICK_MILLIS.
        tickHandler.removeCallbacks(tick);
        tick.run();
    }

    private void showTime() {
        long elapsed = getElapsedTime();
        topView.getTimeText().setText(formatElapsed(elapsed));
        dialView.setPassedTime(elapsed % DIAL_MILLIS, true);
    }

    /** mm:ss.hh, with hours in front from one hour on (1:02:03.45). */
    static String formatElapsed(long millis) {
        // Example: 3723450 ms gives hours 1, minutes 2, seconds 3, hundredths 45, shown as
        // "1:02:03.45".
        long hundredths = (millis / 10) % 100;
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / 60000) % 60;
        long hours = millis / 3600000;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d.%02d", hours, minutes, seconds, hundredths);
        }
        // Under one hour, 65430 ms gives "01:05.43". Minutes stay two digits, and past 59 they
        // roll into the hour field.
        return String.format(Locale.US, "%02d:%02d.%02d", minutes, seconds, hundredths);
    }
}
