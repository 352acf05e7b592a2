package qiku.xtime.logic.holiday;

// 存放的是某一年的所有节日信息
public class HolidayInfo {

    private int year;

    private long timestamp;

    private String[] festivals;

    private String[] solarTerms;

    public static final int WEEK_LENGTH = 7;

    public static final int FIRST_DAY = 1;

    public static final int OFFSET_DAYS = -10;

    public static final int ZERO_DAY = 0;

    public static final int DAYS_PER_YEAR = 365;

    public HolidayInfo(int year, long timestamp, String[] festivals, String[] solarTerms) {
        this.year = year;
        this.timestamp = timestamp;
        this.festivals = festivals;
        this.solarTerms = solarTerms;
    }

    @Override
    public String toString() {
        // Prints as year:timestamp, for example 2024:1700000000.
        return year + ":" + timestamp;
    }

    /**
     * Returns the timestamp value.
     *
     * @return the timestamp value.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp value.
     *
     * @param timestamp the timestamp value.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Gets the year these holidays are for.
     *
     * @return the year.
     */
    public int getYear() {
        return year;
    }

    /**
     * Get the array holding the festivals for the year.
     *
     * @return the festivals for the year.
     */
    public String[] getFestivals() {
        return festivals;
    }

    public String[] getSolarTerms() {
        return solarTerms;
    }
}
