/*
 * Holds one on/off flag per hour element, hour1 through hour24, as parsed from the config file by
 * ConfigParser.parseHourFlags. Every flag starts false and becomes true only when its element's
 * text parses as true, so an hour absent from the file stays disabled. The class has no logic
 * beyond the paired getters and setters and no array or index lookup, so callers have to pick the
 * method for each hour by name.
 */
package qiku.xtime.logic.config;

/**
 * Plain holder without checks; an instance from ConfigManager.getHourFlags may be null when the
 * file is missing or fails to parse, so callers must test for that.
 */
public class HourFlags {
    /**
     * Java's default of false applies until a setter runs.
     */
    private boolean hour1Enabled;
    private boolean hour2Enabled;
    private boolean hour3Enabled;
    private boolean hour4Enabled;
    private boolean hour5Enabled;
    private boolean hour6Enabled;
    private boolean hour7Enabled;
    private boolean hour8Enabled;
    private boolean hour9Enabled;
    private boolean hour10Enabled;
    private boolean hour11Enabled;
    /**
     * Hours are counted from 1, so the twelfth flag is hour12Enabled; there is no hour0 field.
     */
    private boolean hour12Enabled;
    private boolean hour13Enabled;
    private boolean hour14Enabled;
    private boolean hour15Enabled;
    private boolean hour16Enabled;
    private boolean hour17Enabled;
    private boolean hour18Enabled;
    private boolean hour19Enabled;
    private boolean hour20Enabled;
    private boolean hour21Enabled;
    private boolean hour22Enabled;
    private boolean hour23Enabled;
    /**
     * The last flag, filled from the element named by ConfigKeys.hour24Tag.
     */
    private boolean hour24Enabled;

    /**
     * Returns the stored value directly; the getters use the get prefix rather than is.
     */
    public boolean getHour1Enabled() {
        return hour1Enabled;
    }

    /**
     * Overwrites without merging, so if the file has two hour1 elements, the text of the later one
     * decides the value.
     */
    public void setHour1Enabled(boolean hour1Enabled) {
        this.hour1Enabled = hour1Enabled;
    }

    public boolean getHour2Enabled() {
        return hour2Enabled;
    }

    public void setHour2Enabled(boolean hour2Enabled) {
        this.hour2Enabled = hour2Enabled;
    }

    public boolean getHour3Enabled() {
        return hour3Enabled;
    }

    public void setHour3Enabled(boolean hour3Enabled) {
        this.hour3Enabled = hour3Enabled;
    }

    public boolean getHour4Enabled() {
        return hour4Enabled;
    }

    public void setHour4Enabled(boolean hour4Enabled) {
        this.hour4Enabled = hour4Enabled;
    }

    public boolean getHour5Enabled() {
        return hour5Enabled;
    }

    public void setHour5Enabled(boolean hour5Enabled) {
        this.hour5Enabled = hour5Enabled;
    }

    public boolean getHour6Enabled() {
        return hour6Enabled;
    }

    public void setHour6Enabled(boolean hour6Enabled) {
        this.hour6Enabled = hour6Enabled;
    }

    public boolean getHour7Enabled() {
        return hour7Enabled;
    }

    public void setHour7Enabled(boolean hour7Enabled) {
        this.hour7Enabled = hour7Enabled;
    }

    public boolean getHour8Enabled() {
        return hour8Enabled;
    }

    public void setHour8Enabled(boolean hour8Enabled) {
        this.hour8Enabled = hour8Enabled;
    }

    public boolean getHour9Enabled() {
        return hour9Enabled;
    }

    public void setHour9Enabled(boolean hour9Enabled) {
        this.hour9Enabled = hour9Enabled;
    }

    public boolean getHour10Enabled() {
        return hour10Enabled;
    }

    public void setHour10Enabled(boolean hour10Enabled) {
        this.hour10Enabled = hour10Enabled;
    }

    public boolean getHour11Enabled() {
        return hour11Enabled;
    }

    public void setHour11Enabled(boolean hour11Enabled) {
        this.hour11Enabled = hour11Enabled;
    }

    /**
     * Like the other getters, this reads the field set at parse time; it does not read the file
     * again.
     */
    public boolean getHour12Enabled() {
        return hour12Enabled;
    }

    public void setHour12Enabled(boolean hour12Enabled) {
        this.hour12Enabled = hour12Enabled;
    }

    public boolean getHour13Enabled() {
        return hour13Enabled;
    }

    public void setHour13Enabled(boolean hour13Enabled) {
        this.hour13Enabled = hour13Enabled;
    }

    public boolean getHour14Enabled() {
        return hour14Enabled;
    }

    public void setHour14Enabled(boolean hour14Enabled) {
        this.hour14Enabled = hour14Enabled;
    }

    public boolean getHour15Enabled() {
        return hour15Enabled;
    }

    public void setHour15Enabled(boolean hour15Enabled) {
        this.hour15Enabled = hour15Enabled;
    }

    public boolean getHour16Enabled() {
        return hour16Enabled;
    }

    public void setHour16Enabled(boolean hour16Enabled) {
        this.hour16Enabled = hour16Enabled;
    }

    public boolean getHour17Enabled() {
        return hour17Enabled;
    }

    public void setHour17Enabled(boolean hour17Enabled) {
        this.hour17Enabled = hour17Enabled;
    }

    public boolean getHour18Enabled() {
        return hour18Enabled;
    }

    public void setHour18Enabled(boolean hour18Enabled) {
        this.hour18Enabled = hour18Enabled;
    }

    public boolean getHour19Enabled() {
        return hour19Enabled;
    }

    public void setHour19Enabled(boolean hour19Enabled) {
        this.hour19Enabled = hour19Enabled;
    }

    public boolean getHour20Enabled() {
        return hour20Enabled;
    }

    public void setHour20Enabled(boolean hour20Enabled) {
        this.hour20Enabled = hour20Enabled;
    }

    public boolean getHour21Enabled() {
        return hour21Enabled;
    }

    public void setHour21Enabled(boolean hour21Enabled) {
        this.hour21Enabled = hour21Enabled;
    }

    public boolean getHour22Enabled() {
        return hour22Enabled;
    }

    public void setHour22Enabled(boolean hour22Enabled) {
        this.hour22Enabled = hour22Enabled;
    }

    public boolean getHour23Enabled() {
        return hour23Enabled;
    }

    public void setHour23Enabled(boolean hour23Enabled) {
        this.hour23Enabled = hour23Enabled;
    }

    public boolean getHour24Enabled() {
        return hour24Enabled;
    }

    /**
     * Stores what the parser passed, true only when the hour24 text was "true" in any case.
     */
    public void setHour24Enabled(boolean hour24Enabled) {
        this.hour24Enabled =  hour24Enabled;
    }

}
