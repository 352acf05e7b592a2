/*
 * Speaks a Chinese greeting that gives the current time and, when it is available, today's
 * weather, as a Player that the alarm code can start and stop. init must be called first because
 * the worker thread uses the stored context, and setFinishListener is needed for the finish
 * callback. play sets the playing flag and starts a thread that makes sure the speech resource
 * file is in the app's files directory, copying it from assets when it is absent or the wrong
 * size. The thread then loads today's weather from WeatherXmlManager and builds the sentence from
 * string resources. It speaks only if the default language is Chinese, the copy worked, and stop
 * has not cleared the flag.
 */
package qiku.xtime.logic.voice;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.iflytek.tts.TtsService.Tts;
import com.dalrira.android.xtime.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import qiku.xtime.logic.weather.WeatherInfo;
import qiku.xtime.logic.weather.WeatherXmlManager;
import qiku.xtime.ui.main.TraceLog;

public class TtsSpeaker implements Player {
    private Context context;
    private Tts tts;
    /**
     * Starts true, so a resource file that is already present is used without copying; only a
     * failed copy sets it to false.
     */
    private volatile boolean initResult;
    private OnFinishListener listener;
    private int pendingIndex;
    private int playIndex;
    /**
     * Volatile because the caller's thread writes it in play and stop while the worker thread
     * reads it.
     */
    private volatile boolean playing;
    public AudioManager audioManager;

    // WeatherInfo Info object.
    WeatherInfo weatherInfo;

    public WeatherInfo getWeatherInfo() {
        return weatherInfo;
    }

    public void setWeatherInfo(WeatherInfo weatherInfo) {
        this.weatherInfo = weatherInfo;
    }

    public TtsSpeaker() {
        this.initResult = true;
        this.pendingIndex = -1;
        this.playIndex = -1;
        this.playing = false;
        weatherInfo = null;
    }

    @Override
    public void init(Context context) {
        this.context = context;
        // The context stored here is used later on the worker thread, so init must run before
        // play.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void play() {
        // The flag is set before the thread starts, so a stop call made meanwhile clears it and
        // the speech is skipped.
        this.playing = true;
        new Thread(this.speakRunnable).start();
    }

    @Override
    public void stop() {
        TraceLog.debug(" stop()");
        this.playing = false;
        // tts is set only once speak has run, so before the first speech stop just clears the
        // flag.
        if (this.tts != null) {
            TraceLog.debug(" stop() mTts is not null ,stopSpeech() ");
            this.tts.a();
        }
    }

    @Override
    public void release() {
        this.playing = false;
        stop();
    }

    Runnable speakRunnable = new Runnable() {
        public void run() {

            // getFilesDir().getParent() plus "/files" points at the files directory, where
            // openFileOutput in copyTtsResource writes the file.
            String ttsWorkPath = TtsSpeaker.this.context.getFilesDir().getParent() +"/files/TtsResource.irf";
            File ir = new File(ttsWorkPath);
            // File.length() returns 0 for a missing file, so a missing file also takes the
            // wrong-size branch below.
            int length = (int)ir.length();

            TraceLog.debug("TtsResource.irf file.length = "+length);

            // A copy with any other size is treated as broken and copied again
            if( length != 4899456){
                ir.delete();
                TraceLog.warn("TtsResource.irf size is wrong size = " + length);
            }

            if (!ir.exists()) {
                // The copy runs on this worker thread and finishes before initResult is read.
                TtsSpeaker.this.initRunnable.run();
            }

            loadWeatherInfo();
            String speech = buildSpeechText();

            // speech is null when the default language is not Chinese, and initResult is false
            // when the copy failed; either case skips speaking.
            if (speech != null && TtsSpeaker.this.initResult) {
                try {
                    // Short pause before speaking.
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }


                TraceLog.debug("TTS  WeatherInfo = " + speech + " mPlaying " + TtsSpeaker.this.playing);

                // The flag is checked after the one-second pause, so a stop during the pause still
                // prevents speech.
                if (TtsSpeaker.this.playing) {

                    try {
                        int index = TtsSpeaker.this.playIndex;
                        speak(speech);
                        // If no listener was set, the NullPointerException is caught below and
                        // only logged.
                        TtsSpeaker.this.listener.onFinish();
                    } catch (Exception e) {
                        TraceLog.debug("error " + e.getMessage());
                    }
                }

                try {
                    // The worker thread waits another nine seconds after speaking before it ends.
                    Thread.sleep(9000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                TraceLog.debug("TTS WeatherInfo = " + speech + " initTtsResRet = " + TtsSpeaker.this.initResult);
            }

        }
    };

    Runnable initRunnable = new Runnable() {
        public void run() {
            // The copy's success decides whether the speak thread may speak.
            TtsSpeaker.this.initResult = TtsSpeaker.this.copyTtsResource();
            TraceLog.debug("TTS init = " + TtsSpeaker.this.initResult);
        }
    };

    private void loadWeatherInfo() {
        // Today's date in the default time zone is formatted as four-digit year, month and day
        // with dashes and passed to getWeatherByDate; a null result leaves weatherInfo null and
        // the sentence without weather.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(Calendar.getInstance().getTime());

        WeatherXmlManager weatherXmlManager = new WeatherXmlManager();

        WeatherInfo resultInfo = new WeatherInfo();

        resultInfo = weatherXmlManager.getWeatherByDate(context, dateStr);

        setWeatherInfo(resultInfo);

    }

    private String buildSpeechText() {
        String weatherAll = null;
        Resources res = this.context.getResources();
        // Locale.CHINA's language is "zh", so any Chinese locale passes, whatever its country.
        String localcountry = Locale.getDefault().getLanguage();


        if (localcountry.equals(Locale.CHINA.getLanguage())) {
            String alarmForYou = this.context.getString(R.string.voiceinfo_alarmforyou);
            String xianzaishi = this.context.getString(R.string.voiceinfo_xianzaishi);
            String today = this.context.getString(R.string.voiceinfo_today);
            String tempture = this.context.getString(R.string.voiceinfo_tempture);
            String to = this.context.getString(R.string.voiceinfo_to);
            String degree = this.context.getString(R.string.voiceinfo_degree);

            String regard = this.context.getString(R.string.voiceinfo_regard);

            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            // Field 11 is Calendar.HOUR_OF_DAY (0 to 23) and field 12 below is Calendar.MINUTE.
            int currentHour = now.get(11);
            String haoStr;
            // Hours 0 to 4 and 19 to 23 get voiceinfo_wanshanghao, hours 5 to 11 get
            // voiceinfo_shangwuhao, and hours 12 to 18 get voiceinfo_xiawuhao.
            if ((currentHour < 5) || (currentHour > 18)) {
                haoStr = this.context.getString(R.string.voiceinfo_wanshanghao);
            } else {
                if (currentHour < 12) {
                    haoStr = this.context.getString(R.string.voiceinfo_shangwuhao);
                } else {
                    if (currentHour < 15) {
                        haoStr = this.context.getString(R.string.voiceinfo_xiawuhao);
                    } else {
                        haoStr = this.context.getString(R.string.voiceinfo_xiawuhao);
                    }
                }
            }
            String timeStr = hourText(now.get(11), res) + minuteText(now.get(12), res);

            // This sentence without weather is used when weatherInfo or its description is null.
            weatherAll = haoStr + alarmForYou + xianzaishi + timeStr + regard;


            if (this.weatherInfo != null) {
                String weatherDesc = this.weatherInfo.getWeatherDesc();
                if (this.weatherInfo != null) {
                    String lowtempture = this.weatherInfo.getTempLow().toString();
                    String hightempture = this.weatherInfo.getTempHigh().toString();
                    // Every occurrence of the negative-sign resource in the temperature text is
                    // replaced with the weatherinfo_lingxia word.
                    lowtempture = replaceNegative(lowtempture);
                    hightempture = replaceNegative(hightempture);
                    if (weatherDesc != null) {
                        // Order: greeting, alarm phrase, time, then today's description, then low
                        // to high temperature with degree words, then the closing regard.
                        weatherAll = haoStr + alarmForYou + xianzaishi + timeStr + today + weatherDesc + tempture
                                + lowtempture + degree + to + hightempture + degree + regard;
                    }
                }
            }
            TraceLog.debug("TTS weatherAll is: " + weatherAll);
        } else {
            TraceLog.debug("TTS weatherAll is null getLanguage != chinese");
        }
        return weatherAll;
    }

    /**
     * Hour 0 gives tts_lingchen and the digit 0, 1 to 11 give tts_am, 12 gives tts_zw, and 13 to
     * 23 give tts_pm with 12 subtracted; for example 23 becomes tts_pm, tts_shi, "1", tts_dian.
     */
    private String hourText(int hour, Resources res) {
        StringBuilder sbTimeText = new StringBuilder();
        if (hour == 0) {
            sbTimeText.append(res.getString(R.string.tts_lingchen));
        } else if (hour < 12) {
            sbTimeText.append(res.getString(R.string.tts_am));
        } else if (hour > 12) {
            sbTimeText.append(res.getString(R.string.tts_pm));
            hour -= 12;
        } else {
            sbTimeText.append(res.getString(R.string.tts_zw));
        }

        if (hour < 10) {
            sbTimeText.append(hour);
        } else {
            // The 12 o'clock case only; 10 and 11 get tts_shi followed by the ones digit, with
            // nothing for 10.
            if (hour == 12) {
                sbTimeText.append(res.getString(R.string.tts_shi));
                sbTimeText.append(res.getString(R.string.tts_er));
            } else {
                sbTimeText.append(res.getString(R.string.tts_shi));

                int i = hour % 10;
                sbTimeText.append(i == 0 ? "" : Integer.valueOf(i));
            }
        }

        sbTimeText.append(res.getString(R.string.tts_dian));

        return sbTimeText.toString();
    }

    private String minuteText(int min, Resources res) {
        StringBuilder sbTimeText = new StringBuilder();

        // Minute 0 gives only tts_zheng with no tts_fen; 1 to 9 give tts_ling, the digit and
        // tts_fen; for example 42 becomes tensText "tts_sishi tts_er" followed by tts_fen.
        if (min == 0) {
            sbTimeText.append(res.getString(R.string.tts_zheng));
        } else if (min < 10) {
            sbTimeText.append(res.getString(R.string.tts_ling));
            sbTimeText.append(min);
            sbTimeText.append(res.getString(R.string.tts_fen));
        } else if (min > 10) {
            sbTimeText.append(tensText(min, res));
            sbTimeText.append(res.getString(R.string.tts_fen));
        } else if (min == 10) {
            sbTimeText.append(res.getString(R.string.tts_shi));
            sbTimeText.append(res.getString(R.string.tts_fen));
        }
        return sbTimeText.toString();
    }

    private String tensText(int min, Resources res) {

        // Minutes reach this method only in the range 11 to 59, so ten is always between 1 and 5
        // and one of the cases applies.
        int ten = min / 10;
        int n = min % 10;
        String niStr;
        // A ones digit of 2 is spoken with the tts_er resource, 0 adds nothing, and any other
        // digit is appended as a numeral.
        if (n == 2) {
            niStr = res.getString(R.string.tts_er);
        } else if (n == 0) {
            niStr = "";
        } else {
            niStr = String.valueOf(n);
        }

        String resText = "";

        switch (ten) {
            case 1:
                resText = res.getString(R.string.tts_shi) + niStr;

                break;


            case 2:
                resText = res.getString(R.string.tts_ershi) + niStr;

                break;


            case 3:
                resText = res.getString(R.string.tts_sanshi) + niStr;

                break;


            case 4:
                resText = res.getString(R.string.tts_sishi) + niStr;

                break;


            case 5:
                resText = res.getString(R.string.tts_wushi) + niStr;

                break;
        }

        return resText;
    }

    private String replaceNegative(String weatherStr) {
        String negative = this.context.getString(R.string.weatherinfo_negative);
        String lingxia = this.context.getString(R.string.weatherinfo_lingxia);
        // String.replace matches literally and replaces every occurrence.
        String replaceStr = weatherStr.replace(negative, lingxia);

        return replaceStr;
    }

    private boolean copyTtsResource() {
        try {
            InputStream is = this.context.getAssets().open("TtsResource.irf");


            // Mode 0 is Context.MODE_PRIVATE, which overwrites any existing file.
            OutputStream os = this.context.openFileOutput("TtsResource.irf", 0);


            byte[] buffer = new byte[16384];


            int len = 0;
            // read returns -1 at end of stream; data is copied in 16 KB chunks.
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            os.close();

            return true;
        } catch (IOException e) {

            // A failed copy deletes the partial file, so the next play tries to copy again.
            this.context.deleteFile("TtsResource.irf");
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setFinishListener(OnFinishListener l) {
        this.listener = l;
    }

    private void speak(String speech) {
        // tts is replaced on each call and kept in the field so that stop reaches the latest
        // instance.
        tts = Tts.a(this.handler, this.context);

        this.tts.a(speech);
    }

    /**
     * Created when the object is built, so it binds to the Looper of the constructing thread,
     * which must have one; it does nothing with any message.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
            }
        }
    };

    private void skipSpeak(String speech) {
    }

    private float volume;
}
