/*
 * Shows a grid of speech voices for the alarm clock and lets the user download, preview and choose
 * one, passing the choice back as the activity result. onCreate builds voiceList either from a
 * server list cached in private preferences or from a built-in set. It then starts a background
 * fetch whose reply reaches messageHandler and rebuilds the list through parseVoiceList.
 * VoiceAdapter draws each VoiceItem, whose fields are reused as state: getId holds the download
 * state (1 ready, 0 not yet, negative failed) and getSize the in-use flag. Downloads run on
 * DownloadThread, which fetches the zip in two BlockDownloader parts, unzips it, saves the state
 * under the voice key and posts back to messageHandler.
 */
package qiku.xtime.ui.alarmclock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dalrira.android.xtime.R;
import com.dalrira.serversdk.custom.AppConf;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.logic.voice.AudioPlayer;
import qiku.xtime.logic.voice.BlockDownloader;
import qiku.xtime.logic.voice.OnFinishListener;
import qiku.xtime.logic.voice.Player;
import qiku.xtime.logic.voice.TtsSpeaker;
import qiku.xtime.logic.voice.VoiceItem;
import qiku.xtime.logic.voice.ZipExtractor;
import qiku.xtime.ui.base.StatusBarActivity;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.view.NormalTopBar;

/**
 * voiceList is shared between the UI thread and DownloadThread workers, and every result from a
 * worker thread reaches the UI through messageHandler.
 */
public class SelectRealSpeechVoice extends StatusBarActivity {

    /**
     * Private preference file that holds "usedVoice", "time", "jsonData" and one int per voice key
     * recording its download state (1 ready, -1 failed).
     */
    private static final String SETTINGS_PREFS = "setting_voice_preferences";

    // the min count of the files of an unzipped voice.
    // if total file number less than this , unzip again.
    private static final int MIN_FILE_COUNT = 63;
    /**
     * What codes for messageHandler: DOWNLOAD_FINISHED comes from DownloadThread,
     * VOICE_DATA_LOADED and NO_UPDATE come from the fetch thread, and REFRESH_LIST comes from UI
     * code that only needs the grid redrawn.
     */
    public static final int MSG_DOWNLOAD_FINISHED = 10001;
    public static final int MSG_VOICE_DATA_LOADED = 10002;
    public static final int MSG_NO_UPDATE = 10003;
    public static final int MSG_REFRESH_LIST = 10004;

    /**
     * Picks which part of the rounded image cropRoundedHalf keeps; ALL keeps the whole image, and
     * each other value cuts off a strip as wide as the corner radius on the opposite side.
     */
    public enum HalfType {
        LEFT, RIGHT, TOP, BOTTOM, ALL;
    }

    /**
     * Base context used for network checks and for the filesDir paths where voice zips and
     * unzipped files live.
     */
    private Context appContext;
    private DisplayImageOptions displayOptions;
    /**
     * Normal text color of the select button; usedTitleColor replaces it on the row of the voice
     * in use.
     */
    private ColorStateList titleColor;
    private ColorStateList usedTitleColor;

    private GridView voiceGrid;
    private VoiceAdapter voiceAdapter;
    private NormalTopBar topBar;

    String voiceTag;
    /**
     * Taken from the "tts_type" intent extra when present; otherwise it stays null.
     */
    String ttsType;
    /**
     * voicePrefs is the private SETTINGS_PREFS file; defaultPrefs receives the chosen voice under
     * the "xtime_tts*" keys for use outside this screen.
     */
    SharedPreferences voicePrefs;
    SharedPreferences defaultPrefs;
    SharedPreferences.Editor voicePrefsEditor;
    SharedPreferences.Editor defaultPrefsEditor;
    /**
     * The "time" value of the last stored server list; 0 means none was stored, so loadVoiceList
     * falls back to the built-in list, and it is sent as a string argument of the server request.
     */
    int downloadTime = 0;
    
    /**
     * Backing list of the grid; parseVoiceList replaces it, while setVoiceState and DownloadThread
     * change entries in place, the latter off the UI thread.
     */
    private ArrayList<VoiceItem> voiceList = new ArrayList<VoiceItem>();


    /**
     * Filled by loadBackgrounds with five drawable URIs, slot i-1 holding background i.
     */
    private String[] backgrounds = new String[5];

    /**
     * Grid positions of the voice in use and of the voice being previewed; -1 means none.
     */
    private int usedIndex = -1;
    private int playingIndex = -1;

    /**
     * TtsSpeaker or AudioPlayer for the current preview, null when idle; it is released in onPause
     * and onDestroy.
     */
    private Player voicePlayer;
    boolean netReachable = false;

    /**
     * Order matters: the preferences must be open and downloadTime read before loadVoiceList and
     * fetchVoiceData, since downloadTime picks the list source and is sent to the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_realvoice_view);

        initTopBar();

        // Paired with restoreDisplayDensity in onDestroy.
        XtimeUtils.applyInitialDensity(this);

        Intent i = getIntent();
        String tempType = i.getStringExtra("tts_type");

        titleColor = getResources().getColorStateList(R.color.realvioce_use_title);
        usedTitleColor = getResources().getColorStateList(R.color.realvioce_use_title_used);

        if (tempType != null) {
            ttsType = tempType;
        }

        voicePrefs = getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        voicePrefsEditor = voicePrefs.edit();
        defaultPrefsEditor = defaultPrefs.edit();

        appContext = this.getBaseContext();

        voiceGrid = (GridView)findViewById(R.id.select_voice_view);

        loadBackgrounds();

        downloadTime = voicePrefs.getInt("time", 0);

        loadVoiceList();

        // Without a network the list from loadVoiceList is all the screen shows.
        if (XtimeUtils.isAnyNetworkConnected(appContext)) {
            fetchVoiceData();
        }

        // The fetch thread only posts a message, and messageHandler runs on this same UI thread
        // after onCreate returns, so voiceAdapter is set before MSG_VOICE_DATA_LOADED can use it.
        voiceAdapter = new VoiceAdapter(this);

        // Memory-only cache with RGB_565 bitmaps; getView passes these options on every row bind.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        voiceGrid.setAdapter(voiceAdapter);

    }

    private void initTopBar() {
        topBar = (NormalTopBar)findViewById(R.id.topbar);
        topBar.setTitle(R.string.alarm_voice_download_title);
    }

    /**
     * A nonzero downloadTime means parseVoiceList stored a server list earlier, so the cached
     * "jsonData" is parsed again; if that JSON fails to parse, jso stays null and parseVoiceList
     * leaves an empty list.
     */
    private void loadVoiceList() {

        if (downloadTime != 0) {

            TraceLog.debug(" downloadTime is not null, reload local data  ");

            String strJson = voicePrefs.getString("jsonData", "");
            TraceLog.debug("strJson = " + strJson);

            JSONObject jso = null;
            try {
                jso = new JSONObject(strJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            parseVoiceList(jso);

        } else {

            // Built-in entries reuse VoiceItem fields: url is the voice key, md5 the display name,
            // savePath the user-count text, localPath the zip download URL, id the download state
            // and size the in-use flag.
            VoiceItem data1 = new VoiceItem();
            VoiceItem data2 = new VoiceItem();
            VoiceItem data3 = new VoiceItem();
            VoiceItem data4 = new VoiceItem();
            VoiceItem data5 = new VoiceItem();

            String usedVoice = voicePrefs.getString("usedVoice", "putonghua_nvsheng");
            voicePrefs.getInt("putonghua_nvsheng", 0);
            int iData2 = voicePrefs.getInt("putonghua_nansheng", 0);
            int iData3 = voicePrefs.getInt("putonghua_xiaoluoli", 0);
            int iData4 = voicePrefs.getInt("putonghua_nvsheng_liangli", 0);

            data1.setTitle("001");
            data1.setSortOrder(1);
            data1.setUrl("xunfei");
            data1.setMd5("机器人");
            data1.setSavePath("520万");
            data1.setSize(0);
            // data1 counts as ready without any download and has no download URL.
            data1.setId(1);
            data1.setExtra("");
            data1.setSelected(true);
            data1.setLocalPath("");

            data2.setTitle("002");
            data2.setSortOrder(2);
            data2.setUrl("putonghua_nvsheng");
            data2.setMd5("普通话女声");
            data2.setExtra("普通话女声");
            data2.setSavePath("120万");
            data2.setSize(1);
            // data2's id is fixed at 1, so it shows as ready whatever state is stored for its key.
            data2.setId(1);
            data2.setSelected(true);
            data2.setLocalPath("http://voice-cdn.example/t/1q9f7010e400e836f8ou1m.zip");

            data3.setTitle("003");
            data3.setSortOrder(3);
            data3.setUrl("putonghua_nvsheng_liangli");
            data3.setMd5("亮丽女声");
            data3.setExtra("亮丽女声");
            data3.setSavePath("10万");
            data3.setSize(0);
            // Stored state for this key: 0 until DownloadThread saves 1 after a good unzip, or -1
            // after a failure.
            data3.setId(iData4);
            data3.setSelected(true);
            data3.setLocalPath("http://voice-cdn.example/t/1q8cedff98c47b78c7os9n.zip");

            data4.setTitle("004");
            data4.setSortOrder(4);
            data4.setUrl("putonghua_nansheng");
            data4.setMd5("普通话男声");
            data4.setExtra("普通话男声");
            data4.setSavePath("60万");
            data4.setSize(0);
            data4.setId(iData2);
            data4.setSelected(true);
            data4.setLocalPath("http://voice-cdn.example/t/1q71073ce751569637otgq.zip");

            data5.setTitle("005");
            data5.setSortOrder(5);
            data5.setUrl("putonghua_xiaoluoli");
            data5.setMd5("小萝莉");
            data5.setExtra("小萝莉");
            data5.setSavePath("20万");
            data5.setSize(0);
            data5.setId(iData3);
            data5.setSelected(true);
            data5.setLocalPath("http://voice-cdn.example/t/1qdcd35cb6e045770boty6.zip");



            // Marks one entry in use and records its position; usedVoice defaults to
            // "putonghua_nvsheng", giving usedIndex 1, and an unknown key leaves the sizes set
            // above, where only data2 is 1, and usedIndex unchanged.
            if ("xunfei".equals(usedVoice)) {

                data1.setSize(1);
                data2.setSize(0);
                data3.setSize(0);
                data4.setSize(0);
                data5.setSize(0);

                usedIndex = 0;
            }
            else if ("putonghua_nvsheng".equals(usedVoice)) {

                data1.setSize(0);
                data2.setSize(1);
                data3.setSize(0);
                data4.setSize(0);
                data5.setSize(0);

                usedIndex = 1;
            }
            else if ("putonghua_nvsheng_liangli".equals(usedVoice)) {

                data1.setSize(0);
                data2.setSize(0);
                data3.setSize(1);
                data4.setSize(0);
                data5.setSize(0);

                usedIndex = 2;
            }
            else if ("putonghua_nansheng".equals(usedVoice)) {

                data1.setSize(0);
                data2.setSize(0);
                data3.setSize(0);
                data4.setSize(1);
                data5.setSize(0);

                usedIndex = 3;
            }
            else if ("putonghua_tongsheng".equals(usedVoice)) {

                data1.setSize(0);
                data2.setSize(0);
                data3.setSize(0);
                data4.setSize(0);
                data5.setSize(1);

                usedIndex = 4;
            }

            // no xunfei
            voiceList.add(data2);
            voiceList.add(data3);
            voiceList.add(data4);
            voiceList.add(data5);
        }
    }

    /**
     * Builds an AppConf from a fixed config string and returns without fetching if that throws.
     * The request runs on a separate thread so the synchronous call stays off the UI thread, and
     * its outcome reaches the UI only through messageHandler.
     */
    private void fetchVoiceData() {
        AppConf appConf = null;
        try {
            appConf = new AppConf("{'resourceUrl':'api/list/'}");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (appConf == null) {
            return;
        }
        
        // Final copy so the anonymous thread can use the AppConf.
        final AppConf qq = appConf;
        try {
            
            new Thread() {
                @Override
                public void run() {
                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    // downloadTime is read on the worker thread, as it stands when the thread
                    // runs.
                    JSONObject s = qq.getAppConfSync("xtime_voice", "V1.0.1",
                            "getVoicesData", String.valueOf(downloadTime), paramsMap);

                    if (s != null) {
                        boolean resultFlag = false;
                        try {
                            // A missing or non-boolean "result" leaves resultFlag false.
                            resultFlag = s.getBoolean("result");
                        } catch (JSONException e) {
                            TraceLog.debug(" JSONException :" + e.toString());
                        }

                        // Only a true result passes the full JSON text on for rebuilding the list;
                        // both other paths post MSG_NO_UPDATE, which the handler ignores, so the
                        // current list stays.
                        if (resultFlag) {
                            Message msg = new Message();
                            msg.what = MSG_VOICE_DATA_LOADED;
                            msg.getData().putString("jsonObject", s.toString());
                            messageHandler.sendMessage(msg);
                            TraceLog.debug("downloadVoiceData json obj:" + s.toString());

                        } else {
                            Message msg = new Message();
                            msg.what = MSG_NO_UPDATE;
                            messageHandler.sendMessage(msg);
                            TraceLog.debug(" no fresh data , reload local data .");
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = MSG_NO_UPDATE;
                        messageHandler.sendMessage(msg);
                        TraceLog.debug(" downloadVoiceData json obj is null.");
                    }
                }

            }.start();

        } catch (Exception e) {
            // Catches only errors from creating or starting the thread; failures inside run are
            // handled there.
            TraceLog.debug("downloadVoiceData :" + e.toString());
        }

    }
    /**
     * Replaces voiceList before looking at json, so a null argument leaves the grid empty. On
     * success the list "time" and the whole JSON are saved before any item is read, so the next
     * onCreate reloads this response through loadVoiceList.
     */
    private void parseVoiceList(JSONObject json) {

        voiceList = new ArrayList<VoiceItem>();
        String usedVoice = voicePrefs.getString("usedVoice", "putonghua_nvsheng");

       
         // Stored download states per voice key; here "putonghua_nvsheng" defaults to 1, so it
         // counts as ready unless a failure stored -1.
         int zhuziAr = voicePrefs.getInt("putonghua_nvsheng", 1);
         int lishiAr = voicePrefs.getInt("putonghua_nansheng", 0);
         int dilquAr = voicePrefs.getInt("putonghua_tongsheng", 0);
         int shigeAr = voicePrefs.getInt("putonghua_xiaoluoli", 0);
         int chengyuAr = voicePrefs.getInt("putonghua_nvsheng_liangli", 0);
         
         if (json != null) {
             try {

                 JSONObject listObj = json.getJSONObject("list");

                 if (listObj == null) {
                     return;
                 }

                 JSONArray dataArr = listObj.getJSONArray("data");

                 if (dataArr == null) {
                     return;
                 }

                 savePrefInt("time", listObj.getInt("time"));
                 savePrefString("jsonData", json.toString());

                 // Each data entry is a positional array: 0 title, 1 voice key, 2 display name, 3
                 // extra, 4 count text, 5 downloaded flag, 6 download URL, 7 available flag, 8
                 // sort order.
                 for (int i = 0; i < dataArr.length(); i++) {
                     
                     VoiceItem data = new VoiceItem();

                     String tempTitle = dataArr.getJSONArray(i).getString(0);
                     String tempUrl = dataArr.getJSONArray(i).getString(1);
                     String tempMd5 = dataArr.getJSONArray(i).getString(2);
                     String tempExtra = dataArr.getJSONArray(i).getString(3);
                     String tempSavePath = dataArr.getJSONArray(i).getString(4);
                     boolean tempDownloaded = dataArr.getJSONArray(i).getBoolean(5);
                     String tempLocalPath = dataArr.getJSONArray(i).getString(6);
                     boolean tempSelected = dataArr.getJSONArray(i).getBoolean(7);
                     int tempSortOrder = dataArr.getJSONArray(i).getInt(8);
                     // Entries whose index-5 flag is true are left out entirely.
                     if (tempDownloaded) {
                         continue;
                     }
                     // Entries with an empty title are logged and skipped.
                     if (tempTitle != null && !"".equals(tempTitle)) {
                         
                         data.setTitle(tempTitle);
                         data.setUrl(tempUrl);
                         data.setMd5(tempMd5);
                         data.setDownloaded(tempDownloaded);
                         data.setSavePath(tempSavePath);
                         data.setLocalPath(tempLocalPath);
                         data.setExtra(tempExtra);
                         data.setSelected(tempSelected);
                         data.setSortOrder(tempSortOrder);

                         // Only the entry whose key equals usedVoice gets the in-use flag.
                         if (tempUrl.equals(usedVoice)) {
                             data.setSize(1);
                         }
                         // The download state comes from the stored value for the key, "xunfei" is
                         // always ready, and an unlisted key keeps whatever id a new VoiceItem
                         // starts with.
                         if ("xunfei".equals(tempUrl)) {

                             data.setId(1);
                         }
                         else if ("putonghua_nvsheng".equals(tempUrl)) {

                             data.setId(zhuziAr);
                         }
                         else if ("putonghua_nansheng".equals(tempUrl)) {

                             data.setId(lishiAr);
                         }
                         else if ("putonghua_tongsheng".equals(tempUrl)) {

                             data.setId(dilquAr);
                         }
                         else if ("putonghua_nvsheng_liangli".equals(tempUrl)) {

                             data.setId(chengyuAr);
                         }
                         else if ("putonghua_xiaoluoli".equals(tempUrl)) {

                             data.setId(shigeAr);
                         }
                         
                         voiceList.add(data);
                     } else {
                         TraceLog.debug(" initVoiceData id is null! ");
                     }
                 }

                 // drop the first entry, then sort the rest.
                 if (!voiceList.isEmpty()) {
                     voiceList.remove(0);
                 }

                 // Collections.sort uses VoiceItem's own ordering, not VoiceComparator.
                 Collections.sort(voiceList);

             } catch (JSONException e) {
                 // A JSON error in the middle of the loop keeps the entries added so far, unsorted
                 // and without the first-entry removal, while "time" and "jsonData" stay saved.
                 TraceLog.debug(" appConfig json parse:" + e.toString());
             }
         }
        
    }

    /**
     * Orders VoiceItem values by sort order through compareByCount.
     */
    class VoiceComparator implements Comparator {

        public int compare(Object obj1, Object obj2) {

            VoiceItem itemA = (VoiceItem)obj1;
            VoiceItem itemB = (VoiceItem)obj2;

            return compareByCount(itemA,itemB);
        }

        /**
         * Returns 1 when a's sort order is greater, otherwise 0.
         */
        public int compareByCount(VoiceItem a, VoiceItem b) {
            if (a.getSortOrder() > b.getSortOrder()) {
                return 1;
            } else {
                return 0;
            }
        }
    }


    /**
     * Releasing the player stops any preview when the screen leaves the foreground; clearing
     * playingIndex makes every row show the play icon again.
     */
    @Override
    protected void onPause() {

        TraceLog.debug("speech voice :onPause()--");
        super.onPause();

        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
        playingIndex = -1;
    }

    @Override
    protected void onStop() {

        TraceLog.debug("speech voice :onStop()--");
        super.onStop();
    }

    /**
     * Redraws so that states changed while away and the reset playingIndex show.
     */
    @Override
    protected void onResume() {
        super.onResume();
        messageHandler.sendEmptyMessage(MSG_REFRESH_LIST);
    }

    /**
     * Releases the preview player and undoes the density change from onCreate before the activity
     * is torn down.
     */
    @Override
    protected void onDestroy() {

        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
        playingIndex = -1;
        XtimeUtils.restoreDisplayDensity(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds voiceList to the grid and handles the select and play buttons; as the OnFinishListener
     * of each player it is told when a preview ends.
     */
    private class VoiceAdapter extends BaseAdapter implements OnFinishListener {

        /**
         * True while a preview started here runs; together with playingIndex it decides whether a
         * tap stops the preview or starts a new one.
         */
        protected boolean isPlaying = false;

        public VoiceAdapter(Context context) {
            super();
        }

        @Override
        public int getCount() {
            return voiceList.size();
        }

        @Override
        public Object getItem(int position) {
            return voiceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are recycled through ViewHolder, so progress is reset and colors and labels are set
         * again on each bind.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            VoiceItem itemData;
            if (convertView == null) {

                convertView = getLayoutInflater().inflate(
                        R.layout.setting_realvoice_view_newitem, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.sound_item_view);
                holder.typeText = (TextView) convertView.findViewById(R.id.sound_type_txt);
                holder.countText = (TextView) convertView.findViewById(R.id.sound_usecount_txt);
                holder.selectButton = (Button) convertView.findViewById(R.id.select_button);
                holder.playButton = (Button) convertView.findViewById(R.id.play_button);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            holder.progressBar.setProgress(0);
            // A fresh item stands in when the list is empty, so the code after the branch still
            // has an object to read.
            itemData = new VoiceItem();

            if (voiceList != null && voiceList.size() > 0) {

                itemData = voiceList.get(position);

                // md5 holds the display name and savePath the count text shown before the
                // user-count string.
                holder.typeText.setText(itemData.getMd5());
                holder.countText.setText(itemData.getSavePath() + getString(R.string.voice_user_count));

                // downloadFlag is the download state (1 ready, 0 not downloaded, negative failed);
                // selectId is the in-use flag.
                int downloadFlag = itemData.getId();
                int selectId = itemData.getSize();

                // download button display
                if (downloadFlag == 1) {
                    // set Btn is download, and can select.
                    holder.selectButton.setText(R.string.voice_to_use);
                    holder.selectButton.setBackgroundResource(R.drawable.voice_used_download);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.selectButton.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    holder.playButton.setBackgroundResource(R.drawable.setting_voice_play);

                } else {
                    // can download , set the button is download.
                    holder.selectButton.setText(R.string.voice_can_download);
                    holder.selectButton.setBackgroundResource(R.drawable.voice_used_download);
                    holder.playButton.setVisibility(View.GONE);

                    // A negative state swaps in the failure text; 0 keeps the plain download
                    // label.
                    if (downloadFlag < 0) {

                        holder.selectButton.setText(R.string.voice_can_download_fail);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.selectButton.setVisibility(View.VISIBLE);

                    }
                }

                // Reset on every bind because a recycled row may still carry the in-use color.
                holder.selectButton.setTextColor(titleColor);
                
                // selected show states;
                if (selectId == 1 && downloadFlag > 0) {
                    
                    // The in-use look applies only to a ready voice, and usedIndex follows the
                    // rows as they are drawn.
                    holder.selectButton.setText(R.string.voice_is_used);
                    holder.selectButton.setTextColor(usedTitleColor);
                    holder.selectButton.setBackgroundResource(R.drawable.voice_used_background);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    usedIndex = position;
                }

                // The row being previewed shows the stop icon instead of play.
                if (playingIndex == position) {

                    holder.playButton.setBackgroundResource(R.drawable.setting_voice_stop);
                }

            } else {
                TraceLog.debug(" voiceList is null , data is error!");
            }

            // Items flagged unavailable hide the count and get a disabled button with fixed text.
            if (!itemData.isSelected()) {

                holder.countText.setVisibility(View.INVISIBLE);
                holder.selectButton.setText(R.string.voice_nothing_download);
                holder.selectButton.setEnabled(false);

            }

            String imageUri = ImageDownloader.Scheme.DRAWABLE.wrap("" + R.drawable.setting_voice_bkg_5);

            int backId = R.drawable.setting_voice_bkg_5;

            // Background picked by voice key; any other key keeps setting_voice_bkg_5.
            String tempUrl = itemData.getUrl();

            if (tempUrl.equals("xunfei")) {
                backId = R.drawable.setting_voice_bkg_5;
                
            }
            else if (tempUrl.equals("putonghua_nvsheng")) {
                backId = R.drawable.setting_voice_bkg_1;
               
            }
            else if (tempUrl.equals("putonghua_nvsheng_liangli")) {
                backId = R.drawable.setting_voice_bkg_2;
                
            }
            else if (tempUrl.equals("putonghua_nansheng")) {
                backId = R.drawable.setting_voice_bkg_3;
               
            }
            else if (tempUrl.equals("putonghua_tongsheng")) {
                backId = R.drawable.setting_voice_bkg_5;
               
            }
            else if (tempUrl.equals("putonghua_xiaoluoli")) {
                backId = R.drawable.setting_voice_bkg_4;
              
            }
            
            imageUri = ImageDownloader.Scheme.DRAWABLE.wrap("" + backId);

            // Final copy that the asynchronous load listener can reach.
            final ViewHolder holderCopy = holder;

            // Loads the drawable asynchronously; on completion it rounds the corners with the
            // dimen radius and keeps the TOP part, so only the upper corners stay rounded.
            ImageLoader.getInstance().displayImage(imageUri, holder.icon,
                    displayOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            Bitmap bitmap = cropRoundedHalf(loadedImage,
                                    getResources().getDimensionPixelOffset(
                                            R.dimen.wanghong_history_imagecorner_radius),
                                    HalfType.TOP);
                            holderCopy.icon.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });

            // When the list is not empty this is the same object held in voiceList, so changes
            // made through it show in the list.
            final VoiceItem voiceCopy = itemData;

            holder.selectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // State is read at click time, since a download or an unzip failure may have
                    // changed it after the row was bound.
                    int downloadFlag = voiceCopy.getId();
                    int selectId = voiceCopy.getSize();

                    // A state of 0 or below starts a download: the progress bar replaces the
                    // button and startDownload runs; without a network only a toast is shown.
                    if (downloadFlag < 1) {
                        if (XtimeUtils.isAnyNetworkConnected(appContext)) {

                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.selectButton.setVisibility(View.GONE);
                            holder.selectButton.setText(R.string.voice_is_downloading);
                            startDownload(holder.progressBar, voiceCopy, position);
                        }
                        else {
                            TraceLog.debug("  existNet= "
                                    + XtimeUtils.isAnyNetworkConnected(appContext) + "  isHaveNet(ping) ="
                                    + netReachable);

                            XtimeUtils.showShortToast(getString(R.string.voice_no_network),
                                    SelectRealSpeechVoice.this);
                        }
                    } else {

                        // Only a ready voice that is not yet in use switches; tapping the voice
                        // already in use does nothing.
                        if (selectId == 0) {

                            // Clears the old flag first so only one item has size 1.
                            if (usedIndex != -1)
                            setVoiceState(usedIndex, voiceList.get(usedIndex), 0);

                            setVoiceState(position, voiceCopy, 1);
                            // The choice is saved in three places: "usedVoice" in the private
                            // preferences (read when the list is built), "xtime_ttstype" and
                            // "xtime_ttsname" in the default preferences, and the result intent as
                            // "ttstype" and "ttsName" with RESULT_OK.
                            savePrefString("usedVoice", voiceCopy.getUrl());
                        
                            defaultPrefsEditor.putString("xtime_ttstype", voiceCopy.getUrl());
                            defaultPrefsEditor.putString("xtime_ttsname", voiceCopy.getMd5());
                            defaultPrefsEditor.commit();

                            notifyDataSetChanged();
                            // The activity's own launch intent is reused as the result intent.
                            Intent intent = SelectRealSpeechVoice.this.getIntent();
                            intent.putExtra("ttstype", voiceCopy.getUrl());
                            intent.putExtra("ttsName", voiceCopy.getMd5());
                            setResult(RESULT_OK, intent);
                            usedIndex = position;
                        }
                    }
                }
            });

            holder.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    TraceLog.debug("click play button ");

                    // A second tap on the row being previewed stops playback and returns without
                    // starting a new one.
                    if (position == playingIndex && isPlaying) {

                        TraceLog.debug("reclick the playing button,stop play and return !");

                        if (voicePlayer != null) {

                            TraceLog.debug("report is not null ~ ");
                            voicePlayer.stop();
                            isPlaying = false;
                            playingIndex = -1;
                            holderCopy.playButton.setBackgroundResource(R.drawable.setting_voice_play);
                            voicePlayer = null;
                        }

                        return;
                    }
                    else {

                        // Any other running preview is stopped before the new one begins.
                        if (voicePlayer != null && isPlaying) {

                            TraceLog.debug("report is not null and mPlaying = true  ");
                            TraceLog.debug("stop playing ! ");
                            voicePlayer.stop();
                            voicePlayer = null;
                            isPlaying = false;
                        }

                        isPlaying = true;
                        playingIndex = position;
                        // Redraw so the new row shows the stop icon and the previous one the play
                        // icon.
                        messageHandler.sendEmptyMessage(MSG_REFRESH_LIST);

                        TraceLog.debug("mPlaying  is  " + isPlaying);
                        TraceLog.debug("VoiceType  is  " + voiceCopy.getUrl());
                        // "xunfei" is spoken by TtsSpeaker; every other key is played by an
                        // AudioPlayer built from the item.
                        if ("xunfei".equals(voiceCopy.getUrl())) {
                            voicePlayer = new TtsSpeaker();
                        }
                        else {
                            voicePlayer = new AudioPlayer(voiceCopy);
                        }

                        if (voicePlayer != null) {

                            if (!"xunfei".equals(voiceCopy.getUrl())) {

                                TraceLog.debug("check voices files before play!");

                                // Files are expected under filesDir/voice/<key>; fewer than
                                // MIN_FILE_COUNT means the zip at voice/<key>.zip is unpacked
                                // again, after the same isInsideFolder check used for downloads.
                                File voicePath = new File(appContext.getFilesDir()
                                        .getAbsolutePath()
                                        + "/voice/" + voiceCopy.getUrl());

                                int fileCount = XtimeUtils.countFiles(voicePath);
                                if (fileCount < MIN_FILE_COUNT) {
                                    TraceLog.debug(" filecount is < 63 , unzip files again! ");
                                    String voiceRoot = appContext.getFilesDir().getAbsolutePath()
                                            + "/voice/";
                                    String zipPath = voiceRoot + voiceCopy.getUrl() + ".zip";
                                    boolean unzipState = isInsideFolder(new File(voiceRoot),
                                            new File(zipPath)) && ZipExtractor.unzip(zipPath);

                                    // On failure the item is marked -1 in the list and in
                                    // preferences, so the row shows the failed-download label and
                                    // the next select tap downloads it again; nothing is played.
                                    if (!unzipState) {

                                        TraceLog.debug("the file is error, and unzip fail!");
                                        voiceCopy.setId(-1);
                                        voiceList.set(position, voiceCopy);
                                        savePrefInt(voiceCopy.getUrl(), -1);
                                        messageHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                                        return;
                                    }
                                }
                            }

                            // init comes before play, and the adapter becomes the finish listener
                            // so onFinish can reset the preview state.
                            voicePlayer.init(appContext);
                            voicePlayer.setFinishListener(VoiceAdapter.this);

                            try {
                                // Blocks the calling UI thread for 600 ms between init and play.
                                Thread.sleep(600);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            voicePlayer.play();
                        }
                    }

                }
            });

            return convertView;
        }

        /**
         * Sets the in-use flag on the item and writes it back at the given position.
         */
        protected void setVoiceState(int position, final VoiceItem voiceCopy, int state) {
            voiceCopy.setSize(state);
            voiceList.set(position, voiceCopy);
        }

        /**
         * Called when a preview ends: redraw, clear the playing state, then stop and drop the
         * player.
         */
        @Override
        public void onFinish() {
            messageHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            isPlaying = false;
            playingIndex = -1;
            if (voicePlayer != null) {
                voicePlayer.stop();
                voicePlayer = null;
            }
        }
    }

    /**
     * Caches the child views of one grid row so recycled rows skip findViewById.
     */
    private class ViewHolder {

        public ImageView icon;

        public TextView typeText;

        public TextView countText;

        public Button selectButton;

        public Button playButton;

        public ProgressBar progressBar;
    }

    /**
     * Target is filesDir/voice/<key>.zip; a single mkdir is enough because getFilesDir already
     * creates the files directory.
     */
    private void startDownload(ProgressBar progressBar, VoiceItem bean, int position) {

        String fileRootPath = appContext.getFilesDir().getAbsolutePath() + "/voice/";

        String savePath = "";

        File rootFile = new File(fileRootPath);
        if (!rootFile.exists()) {
            rootFile.mkdir();
        }

        progressBar.setProgress(0);

        String voiceName = "";

        // Needs a non-empty download URL in localPath; otherwise it only logs.
        if (bean != null && bean.getLocalPath() != null && !"".equals(bean.getLocalPath())) {
            voiceName = bean.getUrl();
            String url = bean.getLocalPath().trim();

            String fileName = voiceName + ".zip";

            savePath = fileRootPath + fileName;

            // Refuses keys whose zip path resolves outside the voice folder, such as a key
            // containing "../".
            if (!isInsideFolder(rootFile, new File(savePath))) {
                TraceLog.debug("download file path is out of voice folder: " + savePath);
                return;
            }

            TraceLog.debug("download file  path:" + savePath);

            // A leftover zip from an earlier attempt is removed so the blocks write into a fresh
            // file.
            File deleteFile = new File(savePath);
            if (deleteFile.exists()) {
                deleteFile.delete();
            }

            // The download is split into 2 parallel blocks.
            DownloadThread downloadTask = new DownloadThread(progressBar, bean, url, 2,
                    savePath, position);

            downloadTask.start();
        } else {

            TraceLog.debug("bean or url is null !");
        }

    }

    /**
     * Downloads one voice zip in threadCount parallel blocks, polls their progress, then unzips it
     * and records the result in the list, the preferences and a handler message.
     */
    class DownloadThread extends Thread {
        /**
         * Bytes per block, rounded up so the blocks cover the whole file.
         */
        private int blockSize;

        private int threadCount;

        private String url;

        private String savePath;

        private VoiceItem voice;

        private ProgressBar progressBar;

        private int voiceIndex;

        public DownloadThread(ProgressBar progressBar, VoiceItem voice,
                String url, int theadSize, String savePath, int vIndex) {
            this.url = url;
            this.threadCount = theadSize;
            this.savePath = savePath;
            this.voice = voice;
            this.progressBar = progressBar;
            this.voiceIndex = vIndex;
        }

        @Override
        public void run() {

            BlockDownloader[] downloaders = new BlockDownloader[threadCount];
            try {

                URL downUrl = new URL(url);

                TraceLog.debug("download file http path:" + url);
                // Opens a connection only to read Content-Length, which is -1 when the server does
                // not send it.
                int fileSize = downUrl.openConnection().getContentLength();

                // With no usable length the failure is kept only in the list, not in the
                // preferences, and reported with state -1.
                if (fileSize <= 0) {

                    TraceLog.debug("fileSize <=0 ,fail to read file ! ");

                    voice.setId(-1);
                    voiceList.set(voiceIndex, voice);

                    Message msg = new Message();
                    msg.what = MSG_DOWNLOAD_FINISHED;
                    msg.getData().putInt("size", 0);
                    msg.getData().putInt("downLoadState", -1);
                    msg.getData().putString("voiceName", voice.getMd5());
                    messageHandler.sendMessage(msg);

                    return;
                }

                // Progress is counted in bytes and updated from this worker thread.
                progressBar.setMax(fileSize);

                // Ceiling division, e.g. fileSize 1001 with 2 threads gives 1001 % 2 = 1, so
                // blockSize = 500 + 1 = 501, and two blocks cover 1002 ≥ 1001 bytes.
                this.blockSize = (fileSize % threadCount) == 0 ? fileSize / threadCount : fileSize
                        / threadCount + 1;
                TraceLog.debug("fileSize:" + fileSize + "  blockSize:" + blockSize);
                File file = new File(savePath);

                for (int i = 0; i < downloaders.length; i++) {
                    // Each BlockDownloader gets the 1-based block number i+1, and all of them
                    // write to the same file.
                    downloaders[i] = new BlockDownloader(downUrl, file, blockSize, (i + 1));
                    // 设置线程的名称,便于查看日志
                    downloaders[i].setName("Thread:" + i);
                    downloaders[i].start();
                }
                // 是否结束while循环
                boolean notFinished = true;
                int downloadSize = 0;
                // Polls every 200 ms, summing the bytes of all blocks, until every downloader
                // reports it is complete.
                while (notFinished) {
                    // 先把循环状态设置为结束
                    notFinished = false;
                    // 把已下载的总大小重置为0
                    downloadSize = 0;
                    for (int i = 0; i < downloaders.length; i++) {

                        downloadSize += downloaders[i].getDownloadSize();

                        // 如果发现线程未完成下载
                        if (!downloaders[i].isCompleted()) {
                            // 设置标志为下载没有完成
                            notFinished = true;
                        }
                    }

                    progressBar.setProgress(downloadSize);

                    // 休息200毫秒后再读取各个线程的下载进度
                    Thread.sleep(200);
                }

                TraceLog.debug(" all of downloadSize:" + downloadSize);

                String voiceRoot = appContext.getFilesDir().getAbsolutePath() + "/voice/";
                String zipPath = voiceRoot + voice.getUrl() + ".zip";
                // Unzips only when the zip path is inside the voice folder; either failure gives
                // state -1.
                boolean unzipState = isInsideFolder(new File(voiceRoot), new File(zipPath))
                        && ZipExtractor.unzip(zipPath);

                int stateId = 1;

                if (!unzipState) {
                    stateId = -1;
                }

                // voiceIndex was taken when the download began; if parseVoiceList has since
                // swapped in a shorter list, the exception is caught so the state is still saved
                // and reported.
                try {

                    voice.setId(stateId);
                    voiceList.set(voiceIndex, voice);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                // Saved under the voice key, where loadVoiceList and parseVoiceList read it back
                // as the item's download state.
                savePrefInt(voice.getUrl(), stateId);

                // Carries the byte count, the state and the display name that the handler uses for
                // its toast.
                Message msg = new Message();
                msg.what = MSG_DOWNLOAD_FINISHED;
                msg.getData().putInt("size", downloadSize);
                msg.getData().putInt("downLoadState", stateId);
                msg.getData().putString("voiceName", voice.getMd5());
                messageHandler.sendMessage(msg);

            } catch (MalformedURLException e) {
                // On these exceptions the error is only logged: no message is sent and the item
                // state is not changed.
                e.printStackTrace();
                TraceLog.debug("ExceptionLog" + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                TraceLog.debug("ExceptionLog" + e.getMessage());
            } catch (InterruptedException e) {
                e.printStackTrace();
                TraceLog.debug("ExceptionLog" + e.getMessage());
            }

        }

    }

    

    /**
     * Compares canonical paths with a trailing separator, e.g. base /files/voice becomes
     * "/files/voice/", and target /files/voice/../x.zip resolves to /files/x.zip, which fails; the
     * separator also keeps a sibling such as /files/voice2 from matching. An IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both savers commit synchronously on the one shared editor, which both the UI thread and
     * download threads use.
     */
    protected void savePrefString(String key, String valuesString) {
        voicePrefsEditor.putString(key, valuesString);
        voicePrefsEditor.commit();
    }

    protected void savePrefInt(String key, int values) {
        voicePrefsEditor.putInt(key, values);
        voicePrefsEditor.commit();
    }


    /**
     * Created with the activity on the UI thread, so handleMessage runs there even for messages
     * sent by the fetch and download threads.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
                case MSG_DOWNLOAD_FINISHED: {

                    TraceLog.debug("handle finish download, and make a toast");

                    // The toast shows the display name followed by the finish text, or the failure
                    // text for any state other than 1.
                    String toastInfoString = msg.getData().getString("voiceName");
                    int downloadState = msg.getData().getInt("downLoadState");

                    String downloadText = getString(R.string.voice_finish_download);

                    if (downloadState != 1) {

                        downloadText = getString(R.string.voice_finish_download_fail);
                    }

                    toastInfoString = toastInfoString + downloadText;

                    XtimeUtils.showShortToast(toastInfoString, SelectRealSpeechVoice.this);

                    voiceAdapter.notifyDataSetChanged();

                }
                    break;

                // Rebuilds the list from the server response; if the text fails to parse, jso
                // stays null and parseVoiceList leaves the list empty.
                case MSG_VOICE_DATA_LOADED: {

                    String jsonString = msg.getData().getString("jsonObject");
                    JSONObject jso = null;
                    try {
                        jso = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    parseVoiceList(jso);
                    voiceAdapter.notifyDataSetChanged();
                }
                    break;

                // No new data: the list built in onCreate stays as it is.
                case MSG_NO_UPDATE:

                    break;

                case MSG_REFRESH_LIST:
                    voiceAdapter.notifyDataSetChanged();
                    break;
                    
            }
        }
    };

    /**
     * Looks up setting_voice_bkg_1 to _5 by name in the package named in the call; getIdentifier
     * gives 0 for a name it cannot find, and that 0 is then wrapped into the URI.
     */
    private void loadBackgrounds() {

        for (int i = 1; i <= 5; i++) {
            int id = getResources().getIdentifier("setting_voice_bkg_" + i, "drawable",
                    "com.yulong.android.xtime");

            String uri = ImageDownloader.Scheme.DRAWABLE.wrap("" + id);
            backgrounds[i - 1] = uri;

        }

    }

    /**
     * 将图片裁剪为圆角，并按类型截取其中的部分
     * 
     * @param bmp
     *            需要裁剪的图片
     * @param angle
     *            结果图的半径
     * @param type
     *            截取的部分
     * @return 裁剪后的图片
     */
    public static Bitmap cropRoundedHalf(Bitmap bmp, int angle, HalfType type) {

        /* 获得图片的宽高 */
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        TraceLog.debug("width = " + w + "height = " + h);

        /* 创建一个指定大小的bitmap */
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        /* 创建Canvas画笔 */
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        /* 指定填充图形的大小，该大小为刚才指定的大小 */
        final Rect rect = new Rect(0, 0, w, h);

        /* 指定填充图形的属性 */
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The rounded rectangle is drawn first as an opaque mask on an ARGB_8888 bitmap; with
        // SRC_IN the source image keeps only the pixels inside the mask, so the corners stay
        // transparent.
        canvas.drawRoundRect(rectF, angle, angle, paint);

        /* 指定图像重叠处的处理模式，此处为两个图像共通的部分显示上层，也就是绘制的图 */
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        /* 绘制图像 */
        canvas.drawBitmap(bmp, null, rect, paint);

        // Cropping follows the rounding, e.g. a 200x150 image with angle 10 and TOP gives 200x140
        // with only the top corners rounded; for the partial types angle must be smaller than the
        // width or height it is taken from, or createBitmap throws IllegalArgumentException.
        Bitmap tempBmp = bmp;
        switch (type) {
            case ALL: {
                tempBmp = output;
                break;
            }
            case LEFT: {
                tempBmp = Bitmap.createBitmap(output, 0, 0, w - angle, h);
                break;
            }
            case RIGHT: {
                tempBmp = Bitmap.createBitmap(output, angle, 0, w - angle, h);
                break;
            }
            case TOP: {
                tempBmp = Bitmap.createBitmap(output, 0, 0, w, h - angle);
                break;
            }
            case BOTTOM: {
                tempBmp = Bitmap.createBitmap(output, 0, angle, w, h - angle);
                break;
            }
            default:
                tempBmp = output;
                break;
        }

        return tempBmp;
    }
    
}
