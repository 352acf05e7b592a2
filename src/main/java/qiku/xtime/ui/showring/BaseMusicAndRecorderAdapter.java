/*
 * Backs a ListView of local ring files where tapping a row both selects that file as the picker's
 * result and starts or stops its preview on a shared MediaPlayer. The constructor reads the
 * launching Activity's intent extras "ring_key" (kept as mExtra) and "music_or_record", and mExtra
 * then decides how the current ring is looked up and how the picked URI is built. mCheckState
 * marks the row whose preview was last started, and getView shows the play/pause control only on
 * that row. Every notifyDataSetChanged call first re-reads the card ringtone paths and the
 * current-ring path, so the radio marks follow the system settings and the intent. Audio focus is
 * requested through RingManager before playback starts and abandoned when playing audio is paused
 * or the adapter is cleared while RingManager's player is idle.
 */
package qiku.xtime.ui.showring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ServiceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.dalrira.android.xtime.R;

import java.util.ArrayList;
import java.util.List;

import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;

public class BaseMusicAndRecorderAdapter extends BaseAdapter
        implements AudioManager.OnAudioFocusChangeListener, RingManager.RingSetListener {
    public static final String TAG = "BaseMusicAdapter";

    /**
     * Rows shown by the list; updataData replaces the whole list, so a position is only meaningful
     * against the list current at that moment.
     */
    private ArrayList<RingFileInfo> mRingFileList;

    private Context mContext;

    private int mStreamType;

    /**
     * Row whose preview was last started by a click; the completion listener clears this row's
     * check state rather than the one captured at click time.
     */
    private int positionTemp;

    /**
     * The "ring_key" extra, or -1 when it is absent. 0 and 3 load card ringtones and keep the
     * selection image, 12 works on the system default notification sound, and 6 to 10 read the
     * intent's existing-ringtone URI.
     */
    private int mExtra;

    /**
     * Value for mCheckState: matches indicate this position is checked. Value
     * to set when position is checked.
     */
    private SparseBooleanArray mCheckState;
    /**
     * Value for mSetState: matches indicate this position is setted.
     */
    private SparseBooleanArray mSetState;

    /**
     * Read from the "music_or_record" extra and echoed back unchanged in the result intent.
     */
    private int musicOrRecordIndex;

    class LegacyRingHolder {
        TextView titleView;

        TextView subtitleView;

        CheckBox checkBox;
    };

    /* Card 1 */
    private String cardOneRing = "";
    /* Card 2 */
    private String cardTwoRing = "";
    /* cardOneNotification */
    private String cardOneNotification = "";
    /* cardTwoNotification */
    private String cardTwoNotification = "";

    /**
     * File path of the ring in use for this picker, compared by string equality with each row's
     * path to draw its radio mark; it stays null until getCurrentRings resolves one.
     */
    private String mCurrentRings;

    private RingManager mRingManager;

    private int positionSetTmp = -1;

    private boolean mSingleCard;

    /**
     * Player supplied by the caller; it may be null, and each playback path checks for that before
     * using it.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Per-row view cache stored as the row view's tag. getView binds the name, size, selection
     * image, four card flags, play-state image, click area and divider; the remaining fields stay
     * null.
     */
    class RingItemHolder {
        TextView ringName;

        ImageView downloadStateImage;

        TextView localRingSize;

        ImageView cardOneRingFlag;

        ImageView cardTwoRingFlag;

        ImageView cardOneNotifyFlag;

        ImageView cardTwoNotifyFlag;

        ImageView cardOneIcon;
        ImageView cardTwoIcon;
        View cardOneLabel;
        View cardTwoLabel;
        ImageView localPlayState;

        View clickPlay;

        View itemDivider;

        ImageView extraIconOne;

        ImageView extraIconTwo;

        TextView extraTextOne;

        TextView extraTextTwo;

        TextView extraTextThree;

        TextView extraTextFour;

        View headerDivider;

        View footerDivider;

        View topSpacer;

        View bottomSpacer;
    };

    /**
     * If the context is not an Activity, the cast throws, the message is logged and the
     * constructor returns before the check-state arrays and the stream type are set.
     */
    public BaseMusicAndRecorderAdapter(ListView listView, Context context, ArrayList<RingFileInfo> ringFileList,
            MediaPlayer mediaPlayer) {
        mContext = context;
        mRingFileList = ringFileList;
        mMediaPlayer = mediaPlayer;

        mRingManager = RingManager.getInstance();
        // Registers for onRingSetCompleted callbacks; clear() removes the registration.
        mRingManager.addListener(this);
        try {
            mExtra = ((Activity) mContext).getIntent().getIntExtra("ring_key", -1);
            musicOrRecordIndex = ((Activity) mContext).getIntent().getIntExtra("music_or_record", -1);
        } catch (Exception e) {
            TraceLog.debug(TAG, e.getMessage());
            return;
        }

        getCurrentRings();
        // Only modes 0 and 3 load card ringtones here, although notifyDataSetChanged loads them
        // again in every mode.
        if (mExtra == 0 || mExtra == 3) {
            getAllCurrentRings();
        }

        mCheckState = new SparseBooleanArray();
        mSetState = new SparseBooleanArray();

        mSingleCard = RingManager.getInstance().isSystemNetwork();
        // Every row starts unchecked, meaning no preview is active.
        for (int i = 0; i < mRingFileList.size(); i++) {
            mCheckState.put(i, false);
            mSetState.put(i, false);
        }
        // Stream type used for every preview started by processPlayMusic.
        mStreamType = RingManager.getAudioStreamType();
    }

    /**
     * Empties the rows, unregisters from RingManager and gives up audio focus, unless
     * RingManager's own player reports that it is busy.
     */
    public void clear() {
        if (!mRingFileList.isEmpty()) {
            mRingFileList.clear();
            notifyDataSetChanged();
        }
        mRingManager.removeListener(this);
        if (!mRingManager.getMediaPlayer().isBusy()) {
            mRingManager.abandonAudioFocus();
        }
    }

    @Override
    public int getCount() {
        return mRingFileList.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are addressed only by position; no item object or stable id is exposed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A stale position after the list has shrunk returns null instead of reading past the end.
        if (position >= mRingFileList.size()) {
            return null;
        }
        RingItemHolder ringItemHolder;

        // New row views are inflated and their child views cached once; recycled views get the
        // holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.coolshow_local_ring_fragment_item, null);

            ringItemHolder = new RingItemHolder();

            ringItemHolder.clickPlay = convertView.findViewById(R.id.click_play);

            ringItemHolder.ringName = (TextView) convertView.findViewById(R.id.ring_name);

            ringItemHolder.downloadStateImage = (ImageView) convertView
                    .findViewById(R.id.download_state_text);

            ringItemHolder.localRingSize = (TextView) convertView.findViewById(R.id.local_ring_size);

            ringItemHolder.cardOneRingFlag = (ImageView) convertView.findViewById(R.id.CardOneRingFlag);
            ringItemHolder.cardTwoRingFlag = (ImageView) convertView.findViewById(R.id.CardTwoRingFlag);
            ringItemHolder.cardOneNotifyFlag = (ImageView) convertView.findViewById(R.id.CardOneNotifyFlag);
            ringItemHolder.cardTwoNotifyFlag = (ImageView) convertView.findViewById(R.id.CardTwoNotifyFlag);

            ringItemHolder.localPlayState = (ImageView) convertView.findViewById(R.id.local_play_state);

            ringItemHolder.itemDivider = convertView.findViewById(R.id.item_divider);

            convertView.setTag(ringItemHolder);

        } else {
            ringItemHolder = (RingItemHolder) convertView.getTag();
        }

        if (mExtra != 0 && mExtra != 3) {
            /* Outside the universal pickers, clear the selection image. */
            ringItemHolder.downloadStateImage.setImageDrawable(null);
        }

        // Sets the name, size and radio mark from the row's data and the current-ring path.
        displayRingFileListInfo(ringItemHolder, position);

        // The click listener is bound again on every call because a recycled view may now show
        // another position.
        processPlayMusic(ringItemHolder, ringItemHolder.clickPlay, ringItemHolder.localPlayState, position);

        // Only the checked (previewing) row shows the play/pause control; every other row hides
        // it.
        if (!mCheckState.get(position)) {
            ringItemHolder.localPlayState.setVisibility(View.GONE);
            ringItemHolder.itemDivider.setVisibility(View.VISIBLE);
        } else {
            try {
                ringItemHolder.localPlayState.setVisibility(View.VISIBLE);
                ringItemHolder.downloadStateImage.setVisibility(View.VISIBLE);
                if (mExtra != 0 && mExtra != 3) {
                    ringItemHolder.itemDivider.setVisibility(View.VISIBLE);
                }
                // Picks the pause icon while audio is playing and the play icon otherwise.
                updatePlayStateImage(ringItemHolder);

                final RingItemHolder holderRef = ringItemHolder;
                // Toggles playback on the shared player and swaps the icon straight away instead
                // of waiting for the next refresh.
                ringItemHolder.localPlayState.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mMediaPlayer == null) {
                            return;
                        }
                        if (mMediaPlayer.isPlaying()) {
                            pauseMediaPlayer();
                            holderRef.localPlayState
                                    .setImageResource(R.drawable.coolshow_playmusic_button_selector);
                        } else {
                            resumeMediaPlayer();
                            holderRef.localPlayState
                                    .setImageResource(R.drawable.coolshow_pausemusic_button_selector);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
        return convertView;
    }

    /**
     * A null player or a stopped player both show the play icon; only a playing player shows
     * pause.
     */
    private void updatePlayStateImage(RingItemHolder holderRef) {
        if (mMediaPlayer == null) {
            holderRef.localPlayState.setImageResource(R.drawable.coolshow_playmusic_button_selector);
            return;
        }
        if (mMediaPlayer.isPlaying()) {
            holderRef.localPlayState.setImageResource(R.drawable.coolshow_pausemusic_button_selector);
        } else {
            holderRef.localPlayState.setImageResource(R.drawable.coolshow_playmusic_button_selector);
        }
    }

    public void onUseButtonClick(int position) {
        if (mRingFileList.size() <= position) {
            return;
        }

        String wholePath = mRingFileList.get(position).path;
        String path = "file://" + wholePath;
        Uri uri = null;
        if (mExtra == 12) {
            uri = RingManager.getInstance().getUriForPath(wholePath);
        } else {
            uri = Uri.parse(path);
        }
        NameFormatter.onRingSelected(mContext, wholePath);
        // The result goes back to the caller through setResult. The same URI is also written into
        // the intent's existing-ringtone extra, which getCurrentRings reads in modes 6 to 10, so
        // the radio mark moves to this row on the refresh at the end.
        Intent intent = new Intent();
        intent.putExtra("android.intent.extra.ringtone.PICKED_URI", uri);
        intent.putExtra("music_or_record", musicOrRecordIndex);
        ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
        ((Activity) mContext).getIntent().putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);

        // Only mode 12 changes a system setting right away, making the file the default
        // notification sound.
        switch (mExtra) {
        case 12:
            RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, uri);
            break;
        }
        notifyDataSetChanged();
    }

    /**
     * True when the row's path equals the current-ring path; out-of-range positions give false.
     */
    public boolean isUseCurrentRing(int position) {

        if (mRingFileList.size() <= position) {
            return false;
        }

        String ringPath = mRingFileList.get(position).path;
        if (mCurrentRings != null && mCurrentRings.equals(ringPath)) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isUseCurrentRing, made against the card-one ringtone path filled in by
     * getAllCurrentRings.
     */
    public boolean isUseCardOneRing(int position) {

        if (mRingFileList.size() <= position) {
            return false;
        }

        String ringPath = mRingFileList.get(position).path;
        if (cardOneRing != null && cardOneRing.equals(ringPath)) {
            return true;
        }
        return false;
    }

    public boolean isUseCardTwoRing(int position) {

        if (mRingFileList.size() <= position) {
            return false;
        }

        String ringPath = mRingFileList.get(position).path;
        if (cardTwoRing != null && cardTwoRing.equals(ringPath)) {
            return true;
        }
        return false;
    }

    public boolean isUseCardOneNotification(int position) {

        if (mRingFileList.size() <= position) {
            return false;
        }

        String ringPath = mRingFileList.get(position).path;
        if (cardOneNotification != null && cardOneNotification.equals(ringPath)) {
            return true;
        }
        return false;
    }

    public boolean isUseCardTwoNotification(int position) {

        if (mRingFileList.size() <= position) {
            return false;
        }

        String ringPath = mRingFileList.get(position).path;
        if (cardTwoNotification != null && cardTwoNotification.equals(ringPath)) {
            return true;
        }
        return false;
    }

    /**
     * Mode 12 reads the system default notification URI, and modes 6 to 10 read the
     * existing-ringtone URI from the intent; RingManager turns either one into a file path. Other
     * modes leave mCurrentRings unchanged, and on an exception the old value is kept after the
     * message is logged.
     */
    public void getCurrentRings() {
        try {
            switch (mExtra) {
            case 12:
                Uri universalRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mContext,
                        RingtoneManager.TYPE_NOTIFICATION);
                mCurrentRings = mRingManager.getPathFromUri(universalRingtoneUri);
                break;
            case 6:
                Uri actualCard2Uri = (Uri) ((Activity) mContext).getIntent()
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
                mCurrentRings = mRingManager.getPathFromUri(actualCard2Uri);
                break;
            case 7:
                Uri uri = (Uri) ((Activity) mContext).getIntent()
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
                mCurrentRings = mRingManager.getPathFromUri(uri);
                break;
            case 8:
                uri = (Uri) ((Activity) mContext).getIntent()
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
                mCurrentRings = mRingManager.getPathFromUri(uri);
                break;
            case 9:
                uri = (Uri) ((Activity) mContext).getIntent()
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
                mCurrentRings = mRingManager.getPathFromUri(uri);
                break;
            case 10:
                uri = (Uri) ((Activity) mContext).getIntent()
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
                mCurrentRings = mRingManager.getPathFromUri(uri);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            TraceLog.debug(TAG, e.getMessage());
        }
    }

    /**
     * Binds the row's tap handler, which commits the row as the selection and then starts,
     * restarts or stops its preview.
     */
    public void processPlayMusic(final RingItemHolder holder, View clickPlay,
            final ImageView playStateImage, final int position) {

        clickPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // checkService gives null when the device has no telephony service, and the
                // call-state check is then skipped; during a call nothing is selected or played.
                if (ITelephony.Stub
                        .asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE)) != null) {
                    if (!XtimeUtils.isCallIdle(mContext)) {
                        Toast.makeText(mContext, mContext.getString(R.string.is_calling),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (position >= mRingFileList.size()) {
                    return;
                }

                positionTemp = position;
                // The selection is committed before the player null check, so a tap selects the
                // ring even when no preview is possible.
                holder.downloadStateImage.setImageResource(R.drawable.qkwidget_radio_select);

                onUseButtonClick(position);
                if (mMediaPlayer == null) {
                    return;
                }

                // Installed again on each tap. When playback ends it shows the play icon and
                // unchecks positionTemp, which hides the control on the next refresh.
                mMediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                                playStateImage
                                        .setImageResource(R.drawable.coolshow_yl_show_btn_play_new);
                                mCheckState.put(positionTemp, false);
                                notifyDataSetChanged();
                            }
                        });
                // Tapping the row that is already checked stops it. A playing preview is paused,
                // reset and unchecked, while one that is still preparing stays checked and the
                // rows are only refreshed.
                if (mCheckState.get(position)) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        mMediaPlayer.reset();
                        mCheckState.put(position, false);
                    }
                    notifyDataSetChanged();
                    return;
                }

                // Clearing first keeps at most one row checked, so starting a new preview hides
                // the control on the previous row.
                mCheckState.clear();
                mCheckState.put(position, true);

                try {
                    // The player is reset before each new data source because it is shared and may
                    // still hold the previous file.
                    mMediaPlayer.reset();
                    if (mRingFileList.size() <= position) {
                        return;
                    }

                    mMediaPlayer.setAudioStreamType(mStreamType);
                    mMediaPlayer.setDataSource(mRingFileList.get(position).path);
					mMediaPlayer.prepareAsync();
                } catch (Exception e) {
                    // When setting the source or preparing fails, the row is unchecked so no play
                    // control appears for a file that could not load.
                    mCheckState.put(position, false);
                    Toast.makeText(mContext, mContext.getString(R.string.play_exception),
                            Toast.LENGTH_SHORT).show();
                    TraceLog.debug(TAG, e.getMessage());
                }
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer arg0) {
                        // Focus changes are routed to this adapter's onAudioFocusChange, and
                        // playback starts only when RingManager grants focus.
                        RingManager.getInstance().setFocusListener(
                                BaseMusicAndRecorderAdapter.this);
                        if (RingManager.getInstance().requestAudioFocus()) {
                            mMediaPlayer.start();
                        }
                        playStateImage.setImageResource(R.drawable.coolshow_pausemusic_button_selector);
                        notifyDataSetChanged();
                    }
                });

            }
        });
    }

    /**
     * Pause the media player if is playing.
     */
    public void pauseMediaPlayer() {
        // Focus is given up only when something was actually playing; the rows are refreshed in
        // either case so the icons match the player.
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();

                // Abandon the audio focus for others.
                RingManager.getInstance().abandonAudioFocus();
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            TraceLog.debug("pauseMediaPlayer() -Exception :" + e.getMessage());
        }
    }

    /**
     * resume the media player if need.
     */
    public void resumeMediaPlayer() {
        // The focus listener is registered before the request so that a later focus loss reaches
        // this adapter.
        RingManager.getInstance().setFocusListener(this);

        try {
            if (mMediaPlayer != null && RingManager.getInstance().requestAudioFocus()) {
                mMediaPlayer.start();
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRingSetCompleted(String which) {
        // Outside modes 0 and 3 the path reported by RingManager becomes the current ring
        // directly; modes 0 and 3 re-read both card ringtones instead.
        if (mExtra != 0 && mExtra != 3) {
            mCurrentRings = which;
        } else {
            getAllCurrentRings();
        }
        notifyDataSetChanged();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        TraceLog.debug("onAudioFocusChange: focusChange= " + focusChange);
        // A permanent loss pauses playback and a transient gain resumes it; other focus changes,
        // such as a transient loss, are ignored.
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS:
            pauseMediaPlayer();
            break;

        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            resumeMediaPlayer();
            break;

        }
    }

    /**
     * The intro field is shown in the size text view; the radio mark is drawn only on the row
     * whose path matches the current ring.
     */
    public void displayRingFileListInfo(RingItemHolder ringItemHolder, int position) {
        if (mRingFileList.size() > position) {
            String ringFileName = mRingFileList.get(position).name;
            ringItemHolder.ringName.setText(ringFileName);
            String ringSize = mRingFileList.get(position).intro;
            ringItemHolder.localRingSize.setText(ringSize);
        }

        if (isUseCurrentRing(position)) {
            ringItemHolder.downloadStateImage.setImageResource(R.drawable.qkwidget_radio_select);
        } else {
            ringItemHolder.downloadStateImage.setImageDrawable(null);
        }
    }

    /**
     * Type 0 loads the ring files, type 1 loads the recordings, and any other value keeps the
     * current list; a null result is replaced by an empty list, so getCount can always read a
     * size.
     */
    public ArrayList<RingFileInfo> updataData(int type) {
        if (type == 0) {
            mRingFileList = RingManager.getInstance().getRingFiles();
        } else if (type == 1) {
            mRingFileList = RingManager.getInstance().getRecordRings();
        }
        if (mRingFileList == null) {
            mRingFileList = new ArrayList<RingFileInfo>();
        }
        notifyDataSetChanged();
        return mRingFileList;
    }

    /**
     * The argument must be an ArrayList, or the cast throws ClassCastException.
     */
    public ArrayList<RingFileInfo> updataData(List<RingFileInfo> ringFileInfoList) {
        mRingFileList = (ArrayList<RingFileInfo>) ringFileInfoList;
        notifyDataSetChanged();
        return mRingFileList;
    }

    @Override
    public void notifyDataSetChanged() {
        getAllCurrentRings();
        getCurrentRings();
        super.notifyDataSetChanged();
    }

    private void getAllCurrentRings() {
        Uri uriCard1Rings = RingManager.getCardRingtoneUri(mContext, 0);
        Uri uriCard2Rings = RingManager.getCardRingtoneUri(mContext, 1);

        if (uriCard1Rings != null) {
            if (uriCard1Rings.toString().startsWith("file://")) {
                cardOneRing = uriCard1Rings.toString().replace("file://", "");
            } else {
                cardOneRing = NameFormatter.resolvePath(uriCard1Rings, mContext);
            }
        }

        if (uriCard2Rings != null) {
            if (uriCard2Rings.toString().startsWith("file://")) {
                cardTwoRing = uriCard2Rings.toString().replace("file://",
                        "");
            } else {
                cardTwoRing = NameFormatter.resolvePath(uriCard2Rings, mContext);
            }
        }
    }

}
