package qiku.xtime.logic.c;

public interface WeatherProvider {
    void setCallback(Callback2 callback);
    void refresh();
    void startLocation();
    void cancel();

    interface Callback2 {
        void onUpdate();
    }
}
