/*
 * Holds one weather record as plain strings: city ID and name, high and low temperature,
 * description and time. The setters store values as given, with no parsing or checks, so
 * temperatures and the time stay as text and may be null. WeatherXmlManager fills these objects
 * and saves them to XML and reads them back from it.
 */
package qiku.xtime.logic.weather;

public class WeatherInfo {

    /**
     * All fields start as null until a setter runs.
     */
    private String cityId;
    private String cityName;
    private String tempHigh;
    private String tempLow;
    private String weatherDesc;
    private String time;

    /**
     * 获取天气所在城市的ID
     * @return cityId
     */
    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    /**
     * 获取天气所在城市的名称
     * @return cityName
     */
    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * 获取天气预报的最高气温
     * @return tempHigh
     */
    public String getTempHigh() {
        return tempHigh;
    }

    public void setTempHigh(String tempHigh) {
        this.tempHigh = tempHigh;
    }

    /**
     * 获取天气预报的最低气温
     * @return tempLow
     */
    public String getTempLow() {
        return tempLow;
    }

    public void setTempLow(String tempLow) {
        this.tempLow = tempLow;
    }

    /**
     * 获取天气描述信息
     * @return weatherDesc
     */
    public String getWeatherDesc() {
        return weatherDesc;
    }

    public void setWeatherDesc(String weatherDescCn) {
        this.weatherDesc = weatherDescCn;
    }

    /**
     * 获取天气预报的时间
     * @return time
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Lists every field except cityName; a field that is still null prints as the text "null".
     */
    @Override
    public String toString() {
        return "city_id:" + cityId + ", temp_high:" + tempHigh + ", temp_low:"
                + tempLow + ", weather_desc_cn:" + weatherDesc + ", time:"
                + time;
    }
}
