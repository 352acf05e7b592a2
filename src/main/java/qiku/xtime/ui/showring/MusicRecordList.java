/*
 * Lists either music or recorded ring files for preview on one screen, chosen by the
 * "music_or_record" intent extra (0 for music, 1 for recordings). onCreate reads the type and
 * registers a receiver for phone-state and shutdown broadcasts. It then starts an AsyncTask that
 * queries RingManager off the UI thread and binds the result to a ListView through
 * BaseMusicAndRecorderAdapter. The activity creates one MediaPlayer and hands it to the adapter,
 * so the receiver, onPause and onDestroy all act on the same player the list uses for previews.
 * onDestroy stops and releases that player and unregisters the receiver.
 */
package qiku.xtime.ui.showring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ServiceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.dalrira.android.xtime.R;

import java.util.ArrayList;

import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.base.StatusBarActivity;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.view.NormalTopBar;

public class MusicRecordList extends StatusBarActivity {
    public static final String TAG = "MusicRecordList";

    private ListView listView = null;
    private TextView emptyView = null;
    private BaseMusicAndRecorderAdapter adapter ;
    /**
     * Created on the first non-null query result and shared with the adapter; it is null before
     * that and again after onDestroy, which is why every use checks for null first.
     */
    private MediaPlayer mediaPlayer ;
    /**
     * 0 selects music and 1 selects recordings; any other value, including the default -1, leaves
     * the alert title in place and produces the empty view.
     */
    private int recordType;

    private NormalTopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coolshow_music_record_list);
        initTopBar();

        try {
            recordType = getIntent().getIntExtra("music_or_record", -1);
        } catch (Exception e2) {
            TraceLog.debug(TAG, e2.getMessage());
            // Returning here skips receiver registration and loading, which is why onDestroy wraps
            // unregisterReceiver in a try/catch.
            return;
        }
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(phoneStateAction);
        iFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(phoneReceiver, iFilter);

        loadRingList(recordType);
        // While this screen is in front, the hardware volume keys adjust the alarm stream.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    private void initTopBar() {
        topBar = (NormalTopBar) findViewById(R.id.topbar);
        topBar.setTitle(R.string.alert);
    }

    private final String phoneStateAction = "android.intent.action.PHONE_STATE";
    private boolean pausedByPhone = false;
    private BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TraceLog.debug(TAG, action);
            if (action.equals(phoneStateAction)) {
                // Playback is paused only when the telephony service exists and XtimeUtils reports
                // that the call state is not idle; a null service ends handling without touching
                // the player.
                ITelephony b = ITelephony.Stub.asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE));
                if (b == null) {
                    return;
                } else {
                    boolean state = XtimeUtils.isCallIdle(context);
                    if ((!state) && (mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                        // 正在试听
                        adapter.pauseMediaPlayer();
                        pausedByPhone = true;
                        TraceLog.debug(TAG, "pause music");
                    }

                }
            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
                    // On shutdown the player is stopped directly, and the audio focus held through
                    // RingManager is given up.
                    mediaPlayer.stop();
                    RingManager.getInstance().abandonAudioFocus();
                }
            }
        }
    };

    @Override
    protected void onPause() {
        if(adapter != null){
            // Any preview in progress is paused whenever the screen leaves the foreground, and
            // onResume does not restart it.
            adapter.pauseMediaPlayer();
            pausedByPhone = true;
            TraceLog.debug(TAG, "pause music");
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            // The adapter is cleared before the shared player is released, because it holds a
            // reference to that same player.
            adapter.clear();
        }
        if (mediaPlayer != null) {
            // stop and release throw IllegalStateException when the player is in an unexpected
            // state; the exception is logged so that unregistering and super.onDestroy still run.
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                TraceLog.debug(TAG, e.getMessage());
            }
            mediaPlayer = null;
        }
        if (phoneReceiver != null) {
            try {
                unregisterReceiver(phoneReceiver);
            } catch (Exception e) {
                TraceLog.debug(TAG, e.getMessage());
            }
        }
        super.onDestroy();
    }

    public void loadRingList(int type) {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground runs on
        // XtimeUtils.jsonLoaderExecutor, so the RingManager query never blocks the UI.
        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                switch (type) {
                    case 0:
                        topBar.setTitle(R.string.qikushow_music);
                        break;
                    case 1:
                        topBar.setTitle(R.string.qikushow_record);
                        break;

                    default:
                        break;
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return queryRingFiles((Void[])params);
            }

            @Override
            protected void onPostExecute(Object data) {
                updateList((ArrayList<RingFileInfo>) data);
            }

            protected ArrayList<RingFileInfo> queryRingFiles(Void... param) {
                TraceLog.debug(TAG, "get ring");
                // type is the captured method argument: 0 returns music rings, 1 returns record
                // rings, and anything else returns null, which updateList shows as the empty view.
                if (type == 0) {

                    return RingManager.getInstance().getMusicRings();

                } else if (type == 1) {
                    return RingManager.getInstance().getRecordRings();
                }

                return null;
            }

            protected void updateList(ArrayList<RingFileInfo> data) {

                emptyView = (TextView) findViewById(R.id.no_content);
                listView = (ListView) findViewById(R.id.base_listview);
                listView.setVerticalScrollBarEnabled(false);

                if (data != null) {

                    if (null == mediaPlayer) {
                        mediaPlayer = new MediaPlayer();
                    }

                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                    // The adapter is built only once, around the first list and the shared player;
                    // later loads reach it through updataData below.
                    if (adapter == null) {
                        adapter = new BaseMusicAndRecorderAdapter(listView,MusicRecordList.this,data,mediaPlayer);
                    }

                    listView.setAdapter(adapter);

                    if (data.isEmpty()) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // When an adapter exists, this final block decides visibility and overrides the
                // branches above; for example, an empty list on a later load hides the list and
                // shows the no-content text.
                if (adapter != null) {
                    adapter.updataData(data);

                    if (null != data && data.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                super.onPostExecute(data);
            }

        }.executeOnExecutor(XtimeUtils.jsonLoaderExecutor, new Void[0]);
    }
}
