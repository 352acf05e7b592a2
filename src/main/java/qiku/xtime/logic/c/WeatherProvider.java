/*
 * Contract for a refreshable, cancellable source that reports updates through Callback.
 */
package qiku.xtime.logic.c;

public interface WeatherProvider {
    void setCallback(Callback callback);
    void refresh();
    void startLocation();
    void cancel();

    interface Callback {
        void onUpdate();
    }
}
