/*
 * Holds one weather reading for display: city id and name, location text, high and low
 * temperatures as strings, day and night weather types with a numeric day type, an icon level, a
 * time and a validity flag. WeatherManager.getLastWeatherData fills it from the stored JSON
 * through WeatherInfoParser and then replaces the city name with the saved one for the current
 * language. saveAlarmWeatherData copies the location text, day type, temperatures and icon level
 * into the alarm preferences.
 */
package qiku.xtime.logic.weather_appconf;

public class WeatherInfo {

    private boolean valid;
    private String cityId;
    private String cityName;
    private String locationText;
    private String tempHigh;
    private String tempLow;
    private String dayWeatherType;
    private String nightWeatherType;
    /**
     * Passed to WeatherManager.getWeatherIconResId as the weather code when alarm data is saved,
     * so it resolves to an icon level through LEVEL_BY_CODE and then to a drawable.
     */
    private int dayWeatherTypeId;
    /**
     * Written to the alarm preferences as it is; the drawable id stored beside it is computed
     * separately from the day type id.
     */
    private int weatherLevelIcon;
    private String time;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getLocationText() {
        return locationText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    public String getTempHigh() {
        return tempHigh;
    }

    public void setTempHigh(String tempHigh) {
        this.tempHigh = tempHigh;
    }

    public String getTempLow() {
        return tempLow;
    }

    public void setTempLow(String tempLow) {
        this.tempLow = tempLow;
    }

    public String getDayWeatherType() {
        return dayWeatherType;
    }

    public void setDayWeatherType(String dayWeatherType) {
        this.dayWeatherType = dayWeatherType;
    }

    public int getDayWeatherTypeId() {
        return dayWeatherTypeId;
    }

    public void setDayWeatherTypeId(int typeId) {
        this.dayWeatherTypeId = typeId;
    }

    public int getWeatherLevelIcon() {
        return weatherLevelIcon;
    }

    public void setWeatherLevelIcon(int weatherLevelIcon) {
        this.weatherLevelIcon = weatherLevelIcon;
    }

    public String getNightWeatherType() {
        return nightWeatherType;
    }

    public void setNightWeatherType(String nightWeatherType) {
        this.nightWeatherType = nightWeatherType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Leaves out valid and locationText.
        return "city_id:" + cityId + "cityname:" + cityName
                + ", temp_high:" + tempHigh + ", temp_low:" + tempLow + ", dayWeatherType:" + dayWeatherType
                + ", dayWeatherTypeID" + dayWeatherTypeId + ", nightWeatherType:" + nightWeatherType
                + ", time:" + time + ", weatherlevelIcon:" + weatherLevelIcon;
    }
}
