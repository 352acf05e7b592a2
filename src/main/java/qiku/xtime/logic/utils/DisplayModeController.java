/*
 * Static shared state for the top views of the stopwatch, countdown and world clock tabs, together
 * with the containers, scroll views and distances other code assigns. setMode pushes the slide
 * setting to each view that is present. The update*Transition methods map a scroll progress onto
 * those views' transforms and dereference their view field without a null check, so it must be
 * assigned first.
 */
package qiku.xtime.logic.utils;

import android.widget.FrameLayout;

import qiku.xtime.ui.analogworldclock.WorldTimeTopViewController;
import qiku.xtime.ui.main.PartialScrollView;
import qiku.xtime.ui.view.CountDownTopView;
import qiku.xtime.ui.view.StopWatchTopView;

public class DisplayModeController {

    public static final int MODE_CLOCK = 0;

    public static final int MODE_STOPWATCH = 1;

    public static final int MODE_COUNTDOWN = 2;

    public static final int MODE_WORLD_CLOCK = 3;

    public static int delayMs = 300;

    public static float alphaThreshold = 0.10f;

    public static int currentMode;

    public static FrameLayout clockContainer;

    public static FrameLayout worldClockContainer;

    public static FrameLayout countDownContainer;

    public static PartialScrollView clockScroll;

    public static PartialScrollView worldClockScroll;

    public static PartialScrollView stopWatchScroll;

    public static StopWatchTopView stopWatchView;

    public static WorldTimeTopViewController worldClockView;

    public static CountDownTopView countDownView;

    /**
     * Distance in pixels the digit clock is moved up when progress is 0.
     */
    public static float translationDistance;

    public static float scrollRange;

    public static float rotateScale;

    public static final float ALPHA_FACTOR = 0.6f;

    /**
     * 将模式设置传递给各顶部视图
     */
    public static void setMode(boolean useSlide) {

        // 传递模式设置给需要的组件
        if (stopWatchView != null) {

            stopWatchView.setMode(useSlide);
        }

        if (worldClockView != null) {

            worldClockView.setMode(useSlide);
        }

        if (countDownView != null) {

            countDownView.setMode(useSlide);
        }
    }

    /**
     * Progress 1 leaves the digit clock in place and the rotate view at full alpha and scale.
     * Example: progress 0.5 moves the clock up by half of translationDistance and gives the rotate
     * view alpha 0.25 and scale 0.5. The alpha formula reaches 0 at progress one third.
     */
    public static void updateStopWatchTransition(float progress) {
        int fromColor = 0xff808080; // 灰色
        int toColor = 0xff0099e6; // 蓝色
        float inverseProgress = 1.0f - progress;
        int blendedColor = ColorUtils.blendColor(fromColor, toColor, inverseProgress);

        stopWatchView.getDigitClock().setTranslationY(-inverseProgress * translationDistance);

        stopWatchView.getRotateView().setAlpha(1.5f * progress - 0.5f);

        stopWatchView.getRotateView().setScaleX(progress);
        stopWatchView.getRotateView().setScaleY(progress);
    }

    /**
     * Applies the same mapping as updateStopWatchTransition to the countdown top view.
     */
    public static void updateCountDownTransition(float progress) {

        int fromColor = 0xff808080; // 灰色
        int toColor = 0xff0099e6; // 蓝色
        float inverseProgress = 1.0f - progress;
        int blendedColor = ColorUtils.blendColor(fromColor, toColor, inverseProgress);

        countDownView.getDigitClock().setTranslationY(-inverseProgress * translationDistance);

        countDownView.getRotateView().setAlpha(1.5f * progress - 0.5f);
        countDownView.getRotateView().setScaleX(progress);
        countDownView.getRotateView().setScaleY(progress);
    }

    public static void updateWorldClockTransition(float progress) {

        // The world clock view computes its own transition from progress.
        worldClockView.changeWorldTimeTopView(progress);
    }

}
