/*
 * Reads the device's XML config file into a ClockConfig or an HourFlags. Each method opens the
 * file, walks the pull parser's events, and on a START_TAG whose name matches a key in ConfigKeys
 * moves one event forward to read that element's text. A matching element is found at any nesting
 * depth, and if a name appears twice the later one wins. parseConfig turns flag text into "1" or
 * "0" strings and passes the other values through, while parseHourFlags turns text into booleans.
 * Any exception during reading or parsing makes the method return null instead of a partial
 * result.
 */
package qiku.xtime.logic.config;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigParser {

    final String suffix = "_Xtime";

    public HourFlags parseHourFlags() {
        // A new HourFlags has every hour false, so an hour missing from the file stays disabled.
        HourFlags rflags = new HourFlags();
        try {
            // A missing file throws FileNotFoundException, an IOException, so the method returns
            // null.
            FileInputStream fis = new FileInputStream(new File(ConfigKeys.configFilePath));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "UTF-8");
            // The first event is START_DOCUMENT, so the loop starts before the root element.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals(ConfigKeys.hour1Tag)) {
                            // The next event after the start tag carries the element's text, which
                            // getText returns.
                            parser.next();
                            // Boolean.parseBoolean ignores case but does not trim, so "TRUE"
                            // enables the hour while "1" or " true" do not.
                            rflags.setHour1Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour2Tag)) {
                            parser.next();
                            rflags.setHour2Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour3Tag)) {
                            parser.next();
                            rflags.setHour3Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour4Tag)) {
                            parser.next();
                            rflags.setHour4Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour5Tag)) {
                            parser.next();
                            rflags.setHour5Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour6Tag)) {
                            parser.next();
                            rflags.setHour6Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour7Tag)) {
                            parser.next();
                            rflags.setHour7Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour8Tag)) {
                            parser.next();
                            rflags.setHour8Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour9Tag)) {
                            parser.next();
                            rflags.setHour9Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour10Tag)) {
                            parser.next();
                            rflags.setHour10Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour11Tag)) {
                            parser.next();
                            rflags.setHour11Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour12Tag)) {
                            parser.next();
                            rflags.setHour12Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour13Tag)) {
                            parser.next();
                            rflags.setHour13Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour14Tag)) {
                            parser.next();
                            rflags.setHour14Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour15Tag)) {
                            parser.next();
                            rflags.setHour15Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour16Tag)) {
                            parser.next();
                            rflags.setHour16Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour17Tag)) {
                            parser.next();
                            rflags.setHour17Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour18Tag)) {
                            parser.next();
                            rflags.setHour18Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour19Tag)) {
                            parser.next();
                            rflags.setHour19Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour20Tag)) {
                            parser.next();
                            rflags.setHour20Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour21Tag)) {
                            parser.next();
                            rflags.setHour21Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour22Tag)) {
                            parser.next();
                            rflags.setHour22Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour23Tag)) {
                            parser.next();
                            rflags.setHour23Enabled(Boolean.parseBoolean(parser.getText()));
                        } else if (parser.getName().equals(ConfigKeys.hour24Tag)) {
                            parser.next();
                            rflags.setHour24Enabled(Boolean.parseBoolean(parser.getText()));
                        }
                        break;
                    // Document start and end tags need no action.
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_TAG:
                        break;

                 }
                    // After a matched tag this moves from the text to the element's END_TAG.
                    eventType = parser.next();
                }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }
        return rflags;
    }

    /**
     * Fields for elements the file lacks stay null, so ClockConfig's getters later fill them with
     * defaults.
     */
    public ClockConfig parseConfig() {
        ClockConfig clockConfig = new ClockConfig();
        try {
            // A missing file gives null here, but ConfigManager calls this only after checking
            // that the file exists.
            FileInputStream fis = new FileInputStream(new File(ConfigKeys.configFilePath));

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals(ConfigKeys.timeBroadcastKey)) {
                            parser.next();
                            // This test is exact and case-sensitive, unlike parseHourFlags, so
                            // "TRUE" or " true" becomes "0".
                            boolean value = "true".equals(parser.getText());
                            clockConfig.setTimeBroadcast(value ? "1" : "0");
                        } else if (parser.getName().equals(ConfigKeys.weatherBroadcastKey)) {
                            parser.next();
                            boolean value = "true".equals(parser.getText());
                            clockConfig.setWeatherBroadcast(value ? "1" : "0");
                        } else if (parser.getName().equals(ConfigKeys.snoozeDurationKey)) {
                            parser.next();
                            // Not trimmed, unlike the next three values, so text such as "5 " is
                            // kept with its space.
                            String value = parser.getText();
                            clockConfig.setSnoozeDuration(value);
                        } else if (parser.getName().equals(ConfigKeys.alertEndTimeKey)) {
                            parser.next();
                            // If getText returns null, trim throws; the catch-all below catches it
                            // and the whole parse returns null.
                            String value = parser.getText().trim();
                            clockConfig.setAlertEndTime(value);
                        } else if (parser.getName().equals(ConfigKeys.repeatTimeKey)) {
                            parser.next();
                            String value = parser.getText().trim();
                            clockConfig.setRepeatTime(value);
                        } else if (parser.getName().equals(ConfigKeys.sideKeyKey)) {
                            parser.next();
                            // Trimmed, so "&lt;side_key&gt; 1 &lt;/side_key&gt;" stores "1".
                            String value = parser.getText().trim();
                            clockConfig.setSideKey(value);
                        } else if (parser.getName().equals(ConfigKeys.gradualUpKey)) {
                            parser.next();
                            boolean value = "true".equals(parser.getText());
                            clockConfig.setGradualUp(value ? "1" : "0");
                        } else if (parser.getName().equals(ConfigKeys.alarmNotifKey)) {
                            parser.next();
                            boolean value = "true".equals(parser.getText());
                            clockConfig.setAlarmNotif(value ? "1" : "0");
                        } else if (parser.getName().equals(ConfigKeys.alarmRingMuteKey)) {
                            parser.next();
                            boolean value = "true".equals(parser.getText());
                            clockConfig.setAlarmRingMute(value ? "1" : "0");
                        } else if (parser.getName().equals(ConfigKeys.xtimeOtherInfoKey)) {
                            parser.next();
                            boolean value = "true".equals(parser.getText());
                            clockConfig.setXtimeOtherInfo(value ? "1" : "0");
                        } else if (parser.getName().equals(ConfigKeys.timeBroadcastTotalSwitchKey)) {
                            parser.next();
                            boolean value = "true".equals(parser.getText());
                            clockConfig.setTimeBroadcastTotalSwitch(value ? "1" : "0");
                        } else if (parser.getName().equals(ConfigKeys.isAnalogClockKey)) {
                            parser.next();
                            boolean value = "true".equals(parser.getText());
                            clockConfig.setAnalogClock(value ? "1" : "0");
                        } else if (parser.getName().equals(ConfigKeys.showChinaForTaiwanKey)) {
                            parser.next();
                            // Only exactly "0" hides it, and any other text such as "1" or "false"
                            // shows it; a null text makes equals throw and the parse return null.
                            String value = parser.getText();
                            if (value.equals("0"))
                                clockConfig.setChinaTaiwanShown(false);
                                else clockConfig.setChinaTaiwanShown(true);
                        } else if (parser.getName().equals(ConfigKeys.isElderModeKey)) {
                            parser.next();
                            boolean value = "true".equals(parser.getText());
                            clockConfig.setElderMode(value ? "1" : "0");
                        }
                    // With no break after the chain above, a START_TAG falls through to here, and
                    // this break ends the switch.
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_TAG:
                        break;

                }
                // A matched element's text was consumed above, so this advances to its END_TAG.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }
        // Only the elements found in the file are set; the China/Taiwan flag stays true unless the
        // file set "0".
        return clockConfig;
    }

}
