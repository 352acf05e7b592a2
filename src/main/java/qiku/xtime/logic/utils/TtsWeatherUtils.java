/*
 * Builds text for text-to-speech: a greeting chosen from the hour, the spoken time, and, when
 * cached weather is present, the day's weather type and its low-to-high temperature range.
 * buildOverseaWeatherSpeech and buildTimeOfDaySpeech use the _en string resources.
 * buildWeatherSpeech uses the other resource set and spells out minutes through formatMinuteSpeech
 * and formatTensSpeech. Every public builder turns the hour into words with formatHourSpeech. The
 * two weather builders pass both temperatures through replaceNegativeWord before joining them in.
 */
package qiku.xtime.logic.utils;

import android.content.Context;
import android.content.res.Resources;

import com.dalrira.android.xtime.R;

import java.util.Calendar;

import qiku.xtime.logic.weather_appconf.WeatherInfo;
import qiku.xtime.logic.weather_appconf.WeatherManager;
import qiku.xtime.ui.main.TraceLog;

public class TtsWeatherUtils {
    /**
     * Returns null without building anything when XtimeUtils.isVoiceAvailable() is false, so
     * callers must handle a null result; on every other path the result starts from the greeting
     * plus the alarmforyou text.
     */
    public static String buildOverseaWeatherSpeech(Context context) {
        String weatherAll=null;
        if (!XtimeUtils.isVoiceAvailable()) {
        	TraceLog.debug("getOverseaWeatherStr, not english ,return");
        	return null;
        }
        // May be null; both the null case and any exception while reading the weather fall back to
        // a time-only sentence.
        WeatherInfo weatherInfo=WeatherManager.getInstance(context).getLastWeatherData();

        Resources  res=context.getResources();

        final String alarmforyou_str= context.getString(R.string.voiceinfo_alarmforyou_en);
        final String xianzaishi_str= context.getString(R.string.voiceinfo_xianzaishi_en);
        final String today_str= context.getString(R.string.voiceinfo_today_en);
        final String tempture_str= context.getString(R.string.voiceinfo_tempture_en);
        final String to_str= context.getString(R.string.voiceinfo_to_en);
        final String degree_str= context.getString(R.string.voiceinfo_degree_en);
        final String regard_str= context.getString(R.string.voiceinfo_regard_en);

        int hour;
        // One Calendar snapshot supplies the greeting hour, the spoken hour and the minute, so
        // they cannot disagree across a minute boundary.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        hour = c.get(Calendar.HOUR_OF_DAY);
        String haoStr="";
        // Greeting by hour: 5 to 11 takes the shangwuhao resource, and 12 to 18 takes the xiawuhao
        // resource (both inner branches pick the same one). 0 to 4 and 19 to 23 take the
        // wanshanghao resource. For example, 18:59 is still hour 18 and gets xiawuhao, while 19:00
        // gets wanshanghao.
        if(hour>=5 && hour<=18){
            if(hour< 12){
                haoStr= context.getString(R.string.voiceinfo_shangwuhao_en);
            }else if(hour<15){
                haoStr=context.getString(R.string.voiceinfo_xiawuhao_en);
            }else{
                haoStr=context.getString(R.string.voiceinfo_xiawuhao_en);
            }
        }else{
            haoStr=context.getString(R.string.voiceinfo_wanshanghao_en);
        }
        String hour_String = formatHourSpeech(c.get(Calendar.HOUR_OF_DAY), res);
        // Unlike buildWeatherSpeech, the minute here is the bare number, a space and the tts_fen
        // resource. For example, minute 7 gives "7 " plus tts_fen, with no tts_zheng or tts_ling
        // wording.
        String minute_String =  c.get(Calendar.MINUTE)+" "+ context.getString(R.string.tts_fen);

        if (weatherInfo != null){
            try{
                String weatherType=weatherInfo.getDayWeatherType();


                // getTempLow() and getTempHigh() are dereferenced with toString(), so a missing
                // temperature throws here, and the catch below produces the time-only sentence
                // instead.
                String tempLow=replaceNegativeWord(context,weatherInfo.getTempLow().toString());
                String tempHigh=replaceNegativeWord(context,weatherInfo.getTempHigh().toString());

                if(weatherInfo != null)
                    weatherAll = haoStr + alarmforyou_str;

                // Sentence order: greeting, alarmforyou, xianzaishi, hour and minute; then today
                // plus weather type; then tempture, low, to, high and degree; and finally regard,
                // with ". " between the sentences.
                weatherAll += xianzaishi_str
                        + hour_String
                        + minute_String + ". "

                        + today_str + weatherType + ". "
                        + tempture_str
                        + tempLow
                        + to_str
                        + tempHigh+ degree_str + ". "

                        +regard_str;
            }catch(Exception e){
                // Rebuilds the string from scratch, so nothing half-assembled in the try survives
                // and the weather part is dropped.
                weatherAll = haoStr + alarmforyou_str;

                weatherAll += xianzaishi_str
                        + hour_String
                        + minute_String ;
                e.printStackTrace();
            }
        }else{
            weatherAll = haoStr + alarmforyou_str;

            weatherAll += xianzaishi_str
                    + hour_String
                    + minute_String;
        }
        TraceLog.debug("TTS weatherAll is: "+weatherAll);

        return weatherAll;
    }

    /**
     * Same structure as buildOverseaWeatherSpeech, with three differences: there is no
     * voice-availability check, it uses the non-_en resources except for xianzaishi, and
     * formatMinuteSpeech spells out the minute.
     */
    public static String buildWeatherSpeech(Context context) {
        String weatherAll=null;
        WeatherInfo weatherInfo=WeatherManager.getInstance(context).getLastWeatherData();

        Resources  res=context.getResources();

        final String alarmforyou_str= context.getString(R.string.voiceinfo_alarmforyou);
        final String xianzaishi_str= context.getString(R.string.voiceinfo_xianzaishi_en);
        final String today_str= context.getString(R.string.voiceinfo_today);
        final String tempture_str= context.getString(R.string.voiceinfo_tempture);
        final String to_str= context.getString(R.string.voiceinfo_to);
        final String degree_str= context.getString(R.string.voiceinfo_degree);
        final String regard_str= context.getString(R.string.voiceinfo_regard);

        int hour;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        hour = c.get(Calendar.HOUR_OF_DAY);
        String haoStr="";
        if(hour>=5 && hour<=18){
            if(hour< 12){
                haoStr= context.getString(R.string.voiceinfo_shangwuhao);
            }else if(hour<15){
                haoStr=context.getString(R.string.voiceinfo_xiawuhao);
            }else{
                haoStr=context.getString(R.string.voiceinfo_xiawuhao);
            }
        }else{
            haoStr=context.getString(R.string.voiceinfo_wanshanghao);
        }
        String hour_String = formatHourSpeech(c.get(Calendar.HOUR_OF_DAY), res);
        // Minute 0 gives only tts_zheng, while 32 gives tts_sanshi, tts_er, tts_fen.
        String minute_String = formatMinuteSpeech(c.get(Calendar.MINUTE), res);

        weatherAll = haoStr + alarmforyou_str;
        weatherAll += hour_String
                + minute_String;

        if (weatherInfo != null){
            try{
                String weatherType=weatherInfo.getDayWeatherType();


                String tempLow=replaceNegativeWord(context,weatherInfo.getTempLow().toString());
                String tempHigh=replaceNegativeWord(context,weatherInfo.getTempHigh().toString());

                if(weatherInfo != null)
                    weatherAll = haoStr + alarmforyou_str;

                weatherAll += xianzaishi_str
                        + hour_String
                        + minute_String + ". "

                        + today_str + weatherType + ". "
                        + tempture_str
                        + tempLow
                        + to_str
                        + tempHigh+ degree_str + ". "

                        +regard_str;
            }catch(Exception e){
                weatherAll = haoStr + alarmforyou_str;

                weatherAll += xianzaishi_str
                        + hour_String
                        + minute_String ;
                e.printStackTrace();
            }
        }else{
            weatherAll = haoStr + alarmforyou_str;

            weatherAll += xianzaishi_str
                    + hour_String
                    + minute_String;
        }
        TraceLog.debug("TTS weatherAll is: "+weatherAll);

        return weatherAll;
    }

    /**
     * Uses the caller's Calendar instead of the current time. It returns only the greeting, the
     * xianzaishi text and the spoken hour followed by a period, with the same greeting hour ranges
     * as the weather builders.
     */
    public static String buildTimeOfDaySpeech(final Context context, Calendar c) {
        Resources res = context.getResources();


        final String alarmforyou_str= context.getString(R.string.voiceinfo_alarmforyou_en);
        final String xianzaishi_str= context.getString(R.string.voiceinfo_xianzaishi_en);
        final String today_str= context.getString(R.string.voiceinfo_today_en);
        final String tempture_str= context.getString(R.string.voiceinfo_tempture_en);
        final String to_str= context.getString(R.string.voiceinfo_to_en);
        final String degree_str= context.getString(R.string.voiceinfo_degree_en);
        final String regard_str= context.getString(R.string.voiceinfo_regard_en);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        String haoStr="";
        if(hour>=5 && hour<=18){
            if(hour< 12){
                haoStr= context.getString(R.string.voiceinfo_shangwuhao_en);
            }else if(hour<15){
                haoStr=context.getString(R.string.voiceinfo_xiawuhao_en);
            }else{
                haoStr=context.getString(R.string.voiceinfo_xiawuhao_en);
            }
        }else{
            haoStr=context.getString(R.string.voiceinfo_wanshanghao_en);
        }
        String hour_String = formatHourSpeech(c.get(Calendar.HOUR_OF_DAY), res);

        String str = haoStr + xianzaishi_str + hour_String+".";

        return str;
    }

    /**
     * Expects hour 0 to 23. A prefix resource comes first: tts_lingchen for 0, tts_am for 1 to 11,
     * tts_zw for 12 and tts_pm for 13 to 23. Afternoon hours are reduced by 12, so the number part
     * only ever sees 0 to 12.
     */
    private static String formatHourSpeech(int hour, Resources res) {
        StringBuilder sb = new StringBuilder();

        if(hour == 0) {
            sb.append(res.getString(R.string.tts_lingchen));
        } else if (hour < 12) {
            sb.append(res.getString(R.string.tts_am));
        } else if (hour > 12) {
            sb.append(res.getString(R.string.tts_pm));
            // Example: 23 becomes 11, which falls into the last branch below and is written as
            // tts_shi followed by 1.
            hour = hour - 12;
        } else {
            sb.append(res.getString(R.string.tts_zw));
        }
        // Hours below 10 are written as one digit, so midnight becomes tts_lingchen, 0, tts_dian.
        // Twelve is built from tts_shi and tts_er. Ten and 11 take tts_shi plus the units digit,
        // with nothing added for 10.
        if(hour < 10) {
            sb.append(hour);
        } else if(hour == 12) {
            sb.append(res.getString(R.string.tts_shi));
            sb.append(res.getString(R.string.tts_er));
        } else {
            sb.append(res.getString(R.string.tts_shi));
            int tmp = hour % 10;
            sb.append(tmp == 0 ? "" :tmp);
        }
        sb.append(res.getString(R.string.tts_dian));
        return sb.toString();
    }

    /**
     * Minutes map as follows: 0 to tts_zheng alone; 1 to 9 to tts_ling, the digit and tts_fen (5
     * gives tts_ling, 5, tts_fen); 10 to tts_shi and tts_fen; 11 to 59 to formatTensSpeech plus
     * tts_fen. A negative value matches no branch and gives an empty string.
     */
    private static String formatMinuteSpeech(int minute, Resources res) {
        StringBuilder sb = new StringBuilder();
        if(minute == 0) {
            sb.append(res.getString(R.string.tts_zheng));

        } else if(minute < 10) {
            sb.append(res.getString(R.string.tts_ling));
            sb.append(minute);
            sb.append(res.getString(R.string.tts_fen));

        } else if(minute > 10) {
            sb.append(formatTensSpeech(minute, res));
            sb.append(res.getString(R.string.tts_fen));

        } else if(minute == 10) {
            sb.append(res.getString(R.string.tts_shi));
            sb.append(res.getString(R.string.tts_fen));
        }
        return sb.toString();
    }

    /**
     * Splits the value into tens t and units u. A units digit of 2 becomes the tts_er resource, 0
     * adds nothing, and other digits stay numerals. Tens 1 to 5 choose a prefix: 12 gives tts_shi
     * plus tts_er, 45 gives tts_sishi plus "5", and 20 gives tts_ershi alone. Any other tens value
     * returns an empty string.
     */
    private static String formatTensSpeech(int minute, Resources res) {
        String str = "";
        int t = minute / 10;
        int u = minute % 10;
        String unit = u == 2 ? res.getString(R.string.tts_er)
                : (u == 0 ? "" : String.valueOf(u));
        switch(t) {
            case 1:
                str = res.getString(R.string.tts_shi) + unit;
                break;
            case 2:
                str = res.getString(R.string.tts_ershi) + unit;
                break;
            case 3:
                str = res.getString(R.string.tts_sanshi) + unit;
                break;
            case 4:
                str = res.getString(R.string.tts_sishi) + unit;
                break;
            case 5:
                str = res.getString(R.string.tts_wushi) + unit;
                break;
            default:
                break;
        }
        return str;
    }

    /**
     * Replace the negative string to other string
     */
    private static String replaceNegativeWord(Context context,String src){
        // Every occurrence of the weatherinfo_negative text is swapped for the weatherinfo_lingxia
        // text. String.replace matches literally, not as a regular expression, and leaves the
        // string unchanged when the text is absent.
        String reChar = context.getString(R.string.weatherinfo_negative);
        String resource = context.getString(R.string.weatherinfo_lingxia);
        return src.replace(reChar,resource);

    }

}
