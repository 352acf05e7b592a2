/*
 * Keeps one shared instance that loads ClockConfig and HourFlags from the XML file at
 * ConfigKeys.configFilePath. Each load builds a fresh parser and config, and it parses the file
 * only when the file exists, falling back to an all-default ClockConfig when the file is missing
 * or parsing fails. init and reload both run the same load, and getConfig triggers one on demand
 * if nothing has been loaded yet. The initialized flag records whether the file existed at the
 * most recent existence check.
 */
package qiku.xtime.logic.config;

import android.content.Context;

import java.io.File;

import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;

public class ConfigManager {

    /**
     * Set only by setInitialized, which isConfigFilePresent calls on every load.
     */
    private boolean initialized = false;
    private static ConfigManager instance;
    private Context context;
    private ClockConfig config;
    /**
     * Stays null until a load finds the file; parseHourFlags can also leave it null, and a later
     * load without the file keeps the earlier value.
     */
    private HourFlags hourFlags;
    private ConfigParser parser;

    /**
     * Works without init, because loadConfig does not need the context.
     */
    public ClockConfig getConfig() {
        if (config == null) {
            TraceLog.warn("ClockConfigState is null need init");
            reload();
        }
        return config;
    }
    private ConfigManager() {
    }

    private void loadConfig() {
        parser = new ConfigParser();
        config = new ClockConfig();
        // Each parse method opens and reads the file on its own, so the file is read twice.
        if (isConfigFilePresent()) {
            config = parser.parseConfig();
            hourFlags = parser.parseHourFlags();
        }
        // parseConfig returns null on any read or parse error, so this falls back to defaults.
        if (config == null) {
            config = new ClockConfig();
        }
        //default set weather broadcast
        if (config.getWeatherBroadcast() == null) {
            config.setWeatherBroadcast("1");
        }
        if (config.getTimeBroadcast() == null) {
            config.setTimeBroadcast("0");
        }
        if (config.getSnoozeDuration() == null) {
            config.setSnoozeDuration("5");
        }
        if (config.getAlertEndTime() == null) {
            config.setAlertEndTime("3");
        }
        if (config.getRepeatTime() == null) {
            config.setRepeatTime("3");
        }
        if (config.getSideKey() == null) {
            config.setSideKey("0");
        }
        if (config.getGradualUp() == null) {
            config.setGradualUp("1");
        }
        if (config.getAlarmNotif() == null) {
            if (XtimeUtils.isOldManMode()) {
                config.setAlarmNotif("0");
            } else {
                config.setAlarmNotif("1");
            }
        }
        if(config.getAlarmRingMute() == null){
            config.setAlarmRingMute("1");
        }
        if(config.getTimeBroadcastTotalSwitch() == null){
            config.setTimeBroadcastTotalSwitch("1");
        }
        if(config.getAnalogClock() == null){
            config.setAnalogClock("0");
        }
        if(config.getElderMode() == null){
            config.setElderMode("1");
        }
        if(config.getXtimeOtherInfo() == null){
            config.setXtimeOtherInfo("1");
        }

    }

    /**
     * Replaces any earlier config with a freshly loaded one.
     */
    public void init(Context context) {
        this.context = context;
        loadConfig();
    }

    public void reload() {
        loadConfig();
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void setInitialized(boolean flag) {
        this.initialized = flag;
    }

    public HourFlags getHourFlags() {
        return hourFlags;
    }

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Besides answering, this updates initialized, so calling it changes isInitialized.
     */
    public boolean isConfigFilePresent() {
        File cfgFile = new File(ConfigKeys.configFilePath);
        if (cfgFile.exists()) {
            setInitialized(true);
        } else {
            setInitialized(false);
        }
        return isInitialized();
    }

}
