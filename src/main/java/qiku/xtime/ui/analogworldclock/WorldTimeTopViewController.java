/*
 * Contract for a header view that switches or blends between analog and mini display modes.
 */
package qiku.xtime.ui.analogworldclock;

public interface WorldTimeTopViewController {
    void setMode(boolean isMiniMode);
    void changeWorldTimeTopView(float value);
}
