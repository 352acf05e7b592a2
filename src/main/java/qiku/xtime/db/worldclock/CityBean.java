/*
 * Mutable holder for one city read from the world clock provider: its id, display name, localized
 * name, GMT text, time zone id, mcc id and first-letter key. WorldClockDao fills it one field at a
 * time and trims each string, so a field stays null when its column was null.
 */
package qiku.xtime.db.worldclock;

public class CityBean {
    int cityId;
    String cityName;
    String gmt;
    String timezoneId;
    String mccId;
    String pyFirstLetter;
    String localizedName;

    /**
     * In every projection WorldClockDao uses, the localized column is also column 0, so this
     * usually holds the same text as cityName.
     */
    public String getLocalizedName() {
        return localizedName;
    }

    public void setLocalizedName(String localizedName) {
        this.localizedName = localizedName;
    }

    public String getPyFirstLetter() {
        return pyFirstLetter;
    }

    public void setPyFirstLetter(String pyFirstLetter) {
        this.pyFirstLetter = pyFirstLetter;
    }

    public String getMccId() {
        return mccId;
    }

    public void setMccId(String mccId) {
        this.mccId = mccId;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public int getCityId() {
        return cityId;
    }

    public String getGmt() {
        return gmt;
    }

    public void setGmt(String gmt) {
        this.gmt = gmt;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }
}
