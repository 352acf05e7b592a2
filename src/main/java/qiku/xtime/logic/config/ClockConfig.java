/*
 * Holds the clock settings as strings, mostly "1" or "0" flags, plus a boolean for the
 * China/Taiwan display. Every string getter checks its field and, when it is null, stores a
 * default through its own setter before returning it, so callers never see null. A default is
 * therefore fixed at the first read, and only a setter can change it later; passing null to a
 * setter makes the next read restore the default. ConfigParser fills in only the settings the XML
 * file names, and the getters supply the rest.
 */
package qiku.xtime.logic.config;

import qiku.xtime.logic.utils.XtimeUtils;

//config class
public class ClockConfig {

    /**
     * ConfigParser writes "1" or "0" here; the snooze, alert-end, repeat and side-key fields hold
     * the element's text as read.
     */
    private String timeBroadcast;
    private String weatherBroadcast;
    private String snoozeDuration;
    private String alertEndTime;
    private String repeatTime;
    private String sideKey;
    private String gradualUp;
    private String alarmNotif;
    private String alarmRingMute;
    private String timeBroadcastTotalSwitch;
    private String analogClock;
    private String elderMode;
    private String xtimeOtherInfo;

    public String getTimeBroadcast() {
        // Storing the default, not just returning it, makes later reads see the same value.
        if(timeBroadcast == null) {
            setTimeBroadcast("0");
        }
        return timeBroadcast;
    }

    public void setTimeBroadcast(String timeBroadcast) {
        this.timeBroadcast = timeBroadcast;
    }

    public String getWeatherBroadcast() {
        if(weatherBroadcast == null) {
            setWeatherBroadcast("1");
        }
        return weatherBroadcast;
    }

    public void setWeatherBroadcast(String weatherBroadcast) {
        this.weatherBroadcast = weatherBroadcast;
    }

    public String getSnoozeDuration() {
        if(snoozeDuration == null) {
            // Default of "5" when the file gave no snooze element.
            setSnoozeDuration("5");
        }
        return snoozeDuration;
    }

    public void setSnoozeDuration(String snoozeDuration) {
        this.snoozeDuration = snoozeDuration;
    }

    public String getAlertEndTime() {
        if(alertEndTime == null) {
            setAlertEndTime("3");
        }
        return alertEndTime;
    }

    public void setAlertEndTime(String alertEndTime) {
        this.alertEndTime = alertEndTime;
    }

    public String getRepeatTime() {
        if(repeatTime == null) {
            setRepeatTime("3");
        }
        return repeatTime;
    }

    public void setRepeatTime(String repeatTime) {
        this.repeatTime = repeatTime;
    }

    public String getSideKey() {
        if(sideKey == null) {
            setSideKey("0");
        }
        return sideKey;
    }

    public void setSideKey(String sideKey) {
        this.sideKey = sideKey;
    }

    public String getGradualUp() {
        if(gradualUp == null) {
            setGradualUp("1");
        }
        return gradualUp;
    }

    public void setGradualUp(String gradualUp) {
        this.gradualUp = gradualUp;
    }

    public String getAlarmNotif() {
        if(alarmNotif == null) {
            // The result of XtimeUtils.isOldManMode() at the first read decides the default ("0"
            // when true, "1" otherwise), and it stays fixed even if that result later changes.
            if(XtimeUtils.isOldManMode()){
                setAlarmNotif("0");
            } else {
                setAlarmNotif("1");
            }
        }
        return alarmNotif;
    }

    public void setAlarmNotif(String alarmNotif) {
        this.alarmNotif = alarmNotif;
    }

    public String getAlarmRingMute() {
        // Without braces only the set is conditional; the return always runs.
        if(alarmRingMute == null)
            setAlarmRingMute("1");
        return alarmRingMute;
    }

    public void setAlarmRingMute(String alarmRingMute) {
        this.alarmRingMute = alarmRingMute;
    }

    public String getTimeBroadcastTotalSwitch() {
        if(timeBroadcastTotalSwitch == null)
            setTimeBroadcastTotalSwitch("1");
        return timeBroadcastTotalSwitch;
    }

    public void setTimeBroadcastTotalSwitch(String timeBroadcastTotalSwitch) {
        this.timeBroadcastTotalSwitch = timeBroadcastTotalSwitch;
    }

    public String getAnalogClock() {
        if(analogClock == null){
            setAnalogClock("0");
        }
        return analogClock;
    }

    public void setAnalogClock(String analogClock) {
        this.analogClock = analogClock;
    }

    public String getElderMode() {
        if(elderMode == null){
            setElderMode("1");
        }
        return elderMode;
    }

    public void setElderMode(String elderMode) {
        this.elderMode = elderMode;
    }

    public String getXtimeOtherInfo() {
        if(xtimeOtherInfo == null){
            setXtimeOtherInfo("1");
        }
        return xtimeOtherInfo;
    }

    /**
     * Passing null here resets the field, so the next get stores "1" again.
     */
    public void setXtimeOtherInfo(String xtimeOtherInfo) {
        this.xtimeOtherInfo = xtimeOtherInfo;
    }

    public boolean isChinaTaiwanShown() {
        return chinaTaiwanShown;
    }

    /**
     * ConfigParser sets this to false only when the element's text is exactly "0".
     */
    public void setChinaTaiwanShown(boolean chinaTaiwanShown) {
        this.chinaTaiwanShown = chinaTaiwanShown;
    }

    /**
     * Starts true, so a config without that element shows it.
     */
    private boolean chinaTaiwanShown = true;

}
