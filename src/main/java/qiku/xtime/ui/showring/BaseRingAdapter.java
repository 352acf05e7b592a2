/*
 * Backs a ListView of ringtone choices for an Activity that picks a ring. The top rows are fixed
 * entries (wanghong, local music, local record), and ordinary ring rows follow below them. Tapping
 * an ordinary row records its file URI as the activity result and as the intent's
 * existing-ringtone extra, then starts a preview with a RingPlayer shared through RingManager. The
 * current-ring path is then re-read on a background executor so that the radio mark follows the
 * selection. mCheckState drives the play/pause icon, and audio focus is requested before a preview
 * starts and abandoned on pause, stop, completion and clear(). The constructor registers with
 * RingManager, and clear() is the call that unregisters again.
 */
package qiku.xtime.ui.showring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrira.android.xtime.R;

import java.util.List;

import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.wanghong.WangHongHelper;

/**
 * Listens for audio focus so previews pause and resume with focus, and for RingManager ring-set
 * events so the current-ring mark is reloaded.
 */
public class BaseRingAdapter extends BaseAdapter implements
        AudioManager.OnAudioFocusChangeListener, RingManager.RingSetListener {
    public static final String TAG = "BaseRingAdapter";
    /**
     * Row indices of the fixed entries while the wanghong entry is shown; when isShowWangHong is
     * false, rows 0 and 1 are treated as music and record instead.
     */
    public static final int POSITION_WANGHONG = 0;
    public static final int POSITION_LOCAL_MUSIC = 1;
    public static final int POSITION_LOCAL_RECORD = 2;
    private Context mContext;
    /**
     * Maps position to "preview active"; at most one entry is true, because a new preview clears
     * the array before marking its row.
     */
    private SparseBooleanArray mCheckState;
    private RingPlayer mMediaPlayer;
    private List<RingFileInfo> mRingFileList;
    /**
     * Path of the ring in use, resolved from EXTRA_RINGTONE_EXISTING_URI by getCurrentRings and
     * compared with each row's path to draw the radio mark.
     */
    private String mCurrentRings = "";
    /**
     * Value of the "ring_key" extra (-1 when absent), forwarded unchanged to MusicRecordList;
     * setType overwrites it.
     */
    private int mExtra;
    private boolean mSingleCard;
    private RingManager mRingManager;
    private String mRingLocation = "";
    private ListView mRingListView;
    private SparseBooleanArray mSetState;
    /**
     * Icon whose image is flipped between play and pause by pauseMediaPlayer, resumeMediaPlayer
     * and stopMediaPlayer; set by the play-button click and by onPrepared.
     */
    private ImageView playbtn = null;
    /**
     * Starts from the intent flag and marks row 0 with the wanghong icon and radio mark; it is
     * cleared as soon as any ordinary row is tapped.
     */
    private boolean isWangHongAudio = false;
    /**
     * Re-read from the intent (default true) on every getCurrentRings call; decides whether three
     * or two fixed rows lead the list.
     */
    private boolean isShowWangHong = true;
    private boolean isSingleActivity;
    /**
     * Taken from the "alertway" extra (-1 when absent); 4 puts the radio mark on the music row and
     * 5 on the record row. Any row tap resets it to -1.
     */
    private int alertWay = -1;
    /**
     * Last tapped row, kept in a field so the completion listener created for that tap can clear
     * its check mark.
     */
    private int positionTemp;
    public void setSingleActivity(boolean isSingle){
    	isSingleActivity = isSingle;
    }
    /**
     * The context must be an Activity, since every intent read and setResult casts it.
     */
    public BaseRingAdapter(ListView listView, Context context, List<RingFileInfo> ringFileList, RingPlayer mediaPlayer) {
        mContext = context;
        mRingListView = listView;
        mRingFileList = ringFileList;
        mMediaPlayer = mediaPlayer;
        mRingManager = RingManager.getInstance();
        mRingManager.addListener(this);
        // If reading the intent throws, the constructor returns before the check arrays, current
        // ring and stream type are set up.
        try {
             mExtra = ((Activity) mContext).getIntent().getIntExtra("ring_key", -1);
        } catch (Exception e) {
            Log.e(TAG, "e="+e);
            return;
        }
        isWangHongAudio = ((Activity) mContext).getIntent().getBooleanExtra(WangHongHelper.KEY_WANGHONG_URI_FLAG, false);
        alertWay = ((Activity) mContext).getIntent().getIntExtra("alertway", -1);
        // Must follow the assignment of mRingManager, because getCurrentRings resolves the URI
        // through it.
        getCurrentRings();
        mSingleCard = RingManager.getInstance().isSystemNetwork();
        mCheckState = new SparseBooleanArray();
        mSetState = new SparseBooleanArray();
        // Stream type applied to every preview player created in the row click listener.
        mRingStreamType = RingManager.getAudioStreamType();
    }

    /**
     * Undoes the constructor's registration and drops focus. The list is the same object that was
     * passed in, so emptying it also empties the caller's list.
     */
    public void clear(){
    	mRingManager.removeListener(this);
    	mRingManager.abandonAudioFocus();
    	if(!mRingFileList.isEmpty()){
    		mRingFileList.clear();
    		notifyDataSetChanged();
    	}
    }
    /**
     * Keeps a reference to the given list and moves the first path ending in "Mute.ogg" to index 3
     * when row 0 carries the choose_wanghong name, otherwise to index 2. For example, [wanghong,
     * music, record, A, Mute, B] becomes [wanghong, music, record, Mute, A, B]. The list needs
     * enough entries for the insert index, and this method does not call notifyDataSetChanged.
     */
    public void setRingFileList(List<RingFileInfo> list) {
        mRingFileList = list;
        // move the mute ring right behind the fixed entries at the top
        int pos = -1;
        for(int i=0; i<mRingFileList.size(); i++) {
            String p = mRingFileList.get(i).path;
            if (p.endsWith("Mute.ogg")) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            RingFileInfo rfi = mRingFileList.get(pos);
            RingFileInfo wanghong = mRingFileList.get(0);
            mRingFileList.remove(pos);
            // The choice depends on row 0's name, not on isShowWangHong, so the placement follows
            // the data actually handed in.
            if(wanghong.name.equals(AppState.getInstance().getContext().getString(R.string.choose_wanghong))) {
                mRingFileList.add(3, rfi);
            } else {
                mRingFileList.add(2, rfi);
            }
        }
    }

    public void setRingMediaPlayer(RingPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    /**
     * Initialization the checkstate parameter of mCheckState
     */
    public void resetCheckState() {
        if (mCheckState.size() > 0) {
            mCheckState.clear();
        }

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            resetCheckState();
        }
        notifyDataSetChanged();
    }

    /**
     * Logs on each call; the row count is exactly the list size, fixed entries included.
     */
    @Override
    public int getCount() {
        Log.e(TAG, "mRingStreamType = " + mRingStreamType);
        Log.e(TAG, "mRingFileList.size() = " + mRingFileList.size());
        return mRingFileList.size();
    }

    /**
     * No item or id is exposed; rows are always resolved by position against mRingFileList.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Returns null for a position past the list, which can happen when the list shrinks before
        // the ListView is notified.
        if (position >= mRingFileList.size()) {
            return null;
        }

        final View currentView;
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            currentView = LayoutInflater.from(mContext).inflate(
                    R.layout.coolshow_local_ring_fragment_item, null);
            initItemView(currentView, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            currentView = convertView;
        }
        // Reset on every bind because a recycled view may still show the second icon from a fixed
        // row.
        viewHolder.downloadIcon2.setVisibility(View.GONE);
        // With wanghong shown, rows 0 and 2 get the section divider; without it, rows 0 and 1 do,
        // and every other row gets the item divider.
        if(isShowWangHong){
            if (position == POSITION_WANGHONG || position == POSITION_LOCAL_RECORD) {
                viewHolder.viewDivider.setVisibility(View.VISIBLE);
                viewHolder.itemDivider.setVisibility(View.GONE);
            }else {
                viewHolder.viewDivider.setVisibility(View.GONE);
                viewHolder.itemDivider.setVisibility(View.VISIBLE);
            }
        }else{
            if (position == POSITION_LOCAL_MUSIC || position == POSITION_WANGHONG) {
                viewHolder.viewDivider.setVisibility(View.VISIBLE);
                viewHolder.itemDivider.setVisibility(View.GONE);
            }else {
                viewHolder.viewDivider.setVisibility(View.GONE);
                viewHolder.itemDivider.setVisibility(View.VISIBLE);
            }
        }
        viewHolder.wanghongIcon.setVisibility(View.GONE);
        if(isShowWangHong){
            if (position == POSITION_LOCAL_MUSIC || position == POSITION_LOCAL_RECORD || position == POSITION_WANGHONG) {
                viewHolder.playStateIcon.setVisibility(View.GONE);
                // Clears the use-button tag so a recycled fixed row's icon, if clicked, makes
                // mEndClickListener return at its null-tag check.
                viewHolder.downloadStateIcon.setTag(null);
                if ( position == POSITION_WANGHONG  && isWangHongAudio) {
                    viewHolder.wanghongIcon.setVisibility(View.VISIBLE);
                }
                processMusicRecordItem(viewHolder, position);
                setListItemHeight(currentView, R.dimen.coolshow_ring_list_item_height_normal);
                return currentView;
            }
        } else {
            if (position == POSITION_LOCAL_MUSIC || position == POSITION_WANGHONG) {
                viewHolder.playStateIcon.setVisibility(View.GONE);
                viewHolder.wanghongIcon.setVisibility(View.GONE);
                processMusicRecordItem(viewHolder, position);
                setListItemHeight(currentView, R.dimen.coolshow_ring_list_item_height_normal);
                return currentView;
            }
        }
        //set 'use as' button click listener
        processButtonClick(viewHolder, position);
        //set play listener
        processPlayMusic(viewHolder, viewHolder.playArea, viewHolder.playStateIcon, position);
        bindData(viewHolder, position);
        return currentView;
    }

    /**
     * initial listItem view
     * @param view
     * @param viewHolder
     */
    private void initItemView(View view, ViewHolder viewHolder) {
        viewHolder.playArea = (View) view.findViewById(R.id.click_play);
        viewHolder.nameText = (TextView) view.findViewById(R.id.ring_name);
        viewHolder.sizeText = (TextView) view.findViewById(R.id.local_ring_size);
        viewHolder.cardOneRingFlag = (ImageView) view.findViewById(R.id.CardOneRingFlag);
        viewHolder.cardTwoRingFlag = (ImageView) view.findViewById(R.id.CardTwoRingFlag);
        viewHolder.cardOneNotifyFlag = (ImageView) view.findViewById(R.id.CardOneNotifyFlag);
        viewHolder.cardTwoNotifyFlag = (ImageView) view.findViewById(R.id.CardTwoNotifyFlag);
        viewHolder.wanghongIcon = (ImageView) view.findViewById(R.id.icon_wanghong);
        viewHolder.playStateIcon = (ImageView) view.findViewById(R.id.local_play_state);
        viewHolder.downloadStateIcon = (ImageView) view.findViewById(R.id.download_state_text);
        viewHolder.downloadIcon2 = (ImageView) view.findViewById(R.id.download_state_text2);
        viewHolder.itemDivider = view.findViewById(R.id.item_divider);
        viewHolder.viewDivider = view.findViewById(R.id.view_divider);
        view.setTag(viewHolder);
    }

    /**
     * update state of listView item.
     * @param viewHolder
     * @param objPosition
     */
    private void bindData(ViewHolder viewHolder, int objPosition) {
        viewHolder.downloadStateIcon.setVisibility(View.VISIBLE);
        viewHolder.downloadStateIcon.setImageDrawable(null);
        displayRingFileListInfo(viewHolder, objPosition);
        // set play button listener
        if (mCheckState.get(objPosition) == false) {
            viewHolder.playStateIcon.setVisibility(View.GONE);
            viewHolder.itemDivider.setVisibility(View.VISIBLE);
        } else {
            try {
                viewHolder.playStateIcon.setVisibility(View.VISIBLE);
                viewHolder.itemDivider.setVisibility(View.VISIBLE);
                // Only the row being previewed gets the shared play/pause listener on its icon.
                viewHolder.playStateIcon.setOnClickListener(mplayButtonClickListener);
            } catch (Exception e) {
            }

        }

    }

    //the play or the pause button's onClick listener
    private View.OnClickListener mplayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mMediaPlayer.isPlaying()) {
                playbtn = (ImageView) view;
                pauseMediaPlayer();
            }else{
                playbtn = (ImageView) view;
                resumeMediaPlayer();
            }
        }
    };

    //process play music item
    public void processPlayMusic(final ViewHolder viewHolder, View playArea,
            ImageView playStateIcon, int objPosition) {

        ItemTag itemTag = new ItemTag();
        itemTag.holder = viewHolder;
        itemTag.position = objPosition;
        playArea.setTag(R.id.click_play, itemTag);
        playArea.setOnClickListener(mcontentViewClickListener);
    }

    /*
     * set ringtone click listener
     */
    private View.OnClickListener mEndClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            ItemTag tag = (ItemTag) v.getTag();
            if (tag == null) {
                return;
            }
            ViewHolder holder = tag.holder;
            int position = tag.position;
            holder.downloadStateIcon.setImageResource(R.drawable.qkwidget_radio_select);
            onUseButtonClick(position);
            pauseMediaPlayer();
            refreashRingInfo(position);
            notifyDataSetChanged();
        }
    };

    //onclick's listener is play
    private View.OnClickListener mcontentViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) throws IllegalStateException {

            if (v == null) {
                return;
            }
            ItemTag tag = (ItemTag) v.getTag(R.id.click_play);
            if (tag == null) {
                return;
            }
            // Clears the music/record selection so those rows lose their radio mark on the next
            // bind.
            alertWay = -1;
            final ViewHolder holder = tag.holder;
            final int position = tag.position;
            // Refuses to select or preview while a call is not idle, showing a toast instead.
            if (!XtimeUtils.isCallIdle(mContext)) {
                Toast.makeText(mContext, mContext.getString(R.string.is_calling), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            if (position >= mRingFileList.size()) {
                return;
            }

            // Recorded before preparing so that the completion listener clears this row's mark.
            positionTemp = position;
            mRingLocation = mRingFileList.get(position).path;
            holder.downloadStateIcon.setImageResource(R.drawable.qkwidget_radio_select);
            isWangHongAudio = false;
            // Selection happens before the preview checks, so every tap, even on the row already
            // playing, makes it the result.
            onUseButtonClick(position);
            // the mute ring is only selected, never played
            if (!TextUtils.isEmpty(mRingFileList.get(position).name) && (mRingFileList.get(position).name.equals("\u9759\u97f3")
                    || mRingFileList.get(position).name.equals("\u9759\u97f3.ogg"))) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    resetCheckState();
                }
                return;
            }
            // Rows 0 and 1 are never previewed, even if this listener reaches them.
            if (position == POSITION_WANGHONG || position == POSITION_LOCAL_MUSIC) {
                return;
            }
            // A second tap on the active row pauses and resets the player and unmarks the row
            // instead of restarting it.
            if (mCheckState.get(position)) {
                // playing state
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mMediaPlayer.reset();
                    mCheckState.put(position, false);
                }
                notifyDataSetChanged();
            } else {
                mCheckState.clear();
                mCheckState.put(position, true);
                try {
                    if (mMediaPlayer instanceof RingPlayer) {
                        if (mRingFileList.size() <= position) {
                            return;
                        }
                        // Takes the player held by RingManager so one player is shared, then
                        // prepares this row's ring on it.
                        mMediaPlayer = RingManager.getInstance().getMediaPlayer();
                        mMediaPlayer.setAudioStreamType(mRingStreamType);
                        mMediaPlayer.prepareRing(mRingFileList.get(position));
                    }
                } catch (Exception e) {
                    if (mRingFileList.get(position).ringFileSize <= 0) {
                        mCheckState.put(position, false);
                        Toast.makeText(mContext, mContext.getString(R.string.error_syntax),
                                Toast.LENGTH_SHORT).show();
                    	Log.e(TAG, "e="+e);
                    } else {
                        try {
                            boolean flag = mMediaPlayer.isPrepared();
                            mMediaPlayer.release();
                            mMediaPlayer = new RingPlayer();
                            mMediaPlayer.setAudioStreamType(mRingStreamType);
                            mMediaPlayer.setDataSource(mRingFileList.get(position).path);
                            mMediaPlayer.prepare();
                            // Copies the old player's prepared state: when the old one was not
                            // prepared, the new one's flag is cleared again.
                            if (flag == false) {
                                mMediaPlayer.clearPrepared();
                            }
                        } catch (Exception e1) {
                            Log.e(TAG, "e="+e1);
                        }
                    }

                }

                // Once prepared, the player is registered with RingManager and started only if
                // focus is granted; the row's icon is switched to pause either way.
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer arg0) {

                        RingManager.getInstance().setMediaPlayer(mMediaPlayer);
                        mMediaPlayer.setLooping(false);
                        RingManager.getInstance().setFocusListener(BaseRingAdapter.this);
                        if (RingManager.getInstance().requestAudioFocus()) {
                            mMediaPlayer.start();
                        }

                        playbtn = holder.playStateIcon;
                        holder.playStateIcon
                                .setImageResource(R.drawable.coolshow_pausemusic_button_selector);
                        notifyDataSetChanged();
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer arg0) {

                        // Clears the mark of positionTemp, the most recently tapped row, then
                        // drops focus and redraws.
                        mCheckState.put(positionTemp, false);
                        holder.playStateIcon.setVisibility(View.GONE);
                        RingManager.getInstance().abandonAudioFocus();
                        notifyDataSetChanged();
                    }
                });
            }
        }
    };

    public void onUseButtonClick(int position) {

        Log.d(TAG,"onUseButtonClick == "+position);
        if (mRingFileList.size() <= position) {
            return;
        }

        Uri uri = Uri.parse("file://" + mRingFileList.get(position).path);
        Intent intent = new Intent();

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
        ((Activity) mContext).setResult(Activity.RESULT_OK, intent);

        ((Activity) mContext).getIntent().putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                uri);

        updateAndNotifyCurrentRings();
    }

    /**
     * Runs getCurrentRings on XtimeUtils.jsonLoaderExecutor and calls notifyDataSetChanged in
     * onPostExecute on the main thread, so radio marks update after the path is resolved.
     */
    public void updateAndNotifyCurrentRings() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                getCurrentRings();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                notifyDataSetChanged();
            }
        }.executeOnExecutor(XtimeUtils.jsonLoaderExecutor);
    }

    /**
     * whether the ring at the given position is the one currently in use.
     */
    public boolean isUseCurrentRing(int position) {
        if (mRingFileList.size() <= position) {
            return false;
        }

        String path = mRingFileList.get(position).path;
        return mCurrentRings != null && mCurrentRings.equals(path);
    }

    /**
     * Resolves the intent's existing URI to a path through RingManager and also refreshes
     * isShowWangHong; it is called both in the constructor and from the background task.
     */
    public void getCurrentRings() {
        Uri oldRingtone = ((Activity) mContext).getIntent().getParcelableExtra(
                RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
        mCurrentRings = mRingManager.getPathFromUri( oldRingtone);
        isShowWangHong = ((Activity) mContext).getIntent().getBooleanExtra(WangHongHelper.KEY_WANGHONG_VISIBLE_FLAG, true);
    }

    /**
     * Pauses and drops focus only when playing, but always redraws the list.
     */
    public void pauseMediaPlayer() {
        if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            RingManager.getInstance().abandonAudioFocus();
            if (playbtn != null) {
                playbtn.setImageResource(R.drawable.coolshow_playmusic_button_selector);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Registers this adapter as the focus listener before asking, and starts the player only when
     * focus is granted.
     */
    public void resumeMediaPlayer() {
        RingManager.getInstance().setFocusListener(BaseRingAdapter.this);
        if (RingManager.getInstance().requestAudioFocus()) {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        }
        if (playbtn != null) {
            playbtn.setImageResource(R.drawable.coolshow_pausemusic_button_selector);
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike pause and resume, this does not redraw the list.
     */
    public void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            RingManager.getInstance().abandonAudioFocus();
            if (playbtn != null) {
                playbtn.setImageResource(R.drawable.coolshow_playmusic_button_selector);
            }
        }
    }

    /**
     * The ring name is ignored; any completed ring set simply reloads the current-ring path.
     */
    @Override
    public void onRingSetCompleted(final String ringName) {
    	updateAndNotifyCurrentRings();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mMediaPlayer.isPrepared()) {
                    pauseMediaPlayer();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer.isPrepared()) {
                    resumeMediaPlayer();
                }
                break;
        }
    }

    public void refreashRingInfo(int objPosition) {
        mRingListView.getFirstVisiblePosition();
    }

    //process button click listener
    private void processButtonClick(ViewHolder viewHolder, int objPostion) {

        ItemTag itemTag = new ItemTag();
        itemTag.holder = viewHolder;
        itemTag.position = objPostion;
        viewHolder.downloadStateIcon.setTag(itemTag);
        viewHolder.downloadStateIcon.setOnClickListener(mEndClickListener);
    }

    /**
     * Fills name and intro. The intro hides for the mute name and for every row outside the fixed
     * entries, so with wanghong shown, row 5 never shows its intro. The radio mark follows
     * isUseCurrentRing.
     */
    public void displayRingFileListInfo(ViewHolder holder, int objPosition) {
        if (mRingFileList.size() > objPosition) {
            RingFileInfo ringfile = mRingFileList.get(objPosition);
            String name = ringfile.name;
            holder.nameText.setText(name);
            holder.sizeText.setVisibility(View.VISIBLE);
            holder.sizeText.setText(ringfile.intro);
              if(name != null && name.equals(mContext.getString(R.string.ringtone_mute))) {
                  holder.sizeText.setVisibility(View.GONE);
              } else {
                  holder.sizeText.setVisibility(View.VISIBLE);
              }
              //set the intro visible according to the position
              if(isShowWangHong){
                  if (objPosition != POSITION_WANGHONG && objPosition != POSITION_LOCAL_MUSIC && objPosition != POSITION_LOCAL_RECORD) {
                      holder.sizeText.setVisibility(View.GONE);
                  }
                } else {
                if(objPosition != POSITION_WANGHONG && objPosition != POSITION_LOCAL_MUSIC){
                    holder.sizeText.setVisibility(View.GONE);
                }
              }

        }

        if (isUseCurrentRing(objPosition)) {
        	holder.downloadStateIcon.setImageResource(R.drawable.qkwidget_radio_select);
        } else {
        	holder.downloadStateIcon.setImageDrawable(null);
        }
    }

    /**
     * Binds a fixed row: intro text and either the add icon or the radio mark. It hides the four
     * card flags and attaches the click handler for the current layout. The list is read without a
     * bounds check; getView checks the position first.
     */
    @SuppressWarnings("deprecation")
    public void processMusicRecordItem(ViewHolder viewHolder, int objPosition) {

        viewHolder.nameText.setText(mRingFileList.get(objPosition).name);
        viewHolder.sizeText.setVisibility(View.VISIBLE);
            if(isShowWangHong){
                if (objPosition == POSITION_WANGHONG) {
                    viewHolder.sizeText.setText(R.string.choose_wanghong_intro);
                    if (isWangHongAudio) {
                        viewHolder.downloadStateIcon.setImageResource(R.drawable.qkwidget_radio_select);
                    }else {
                        viewHolder.downloadStateIcon.setImageResource(R.drawable.rtl_bitmap_listview_icon_add_to_group);
                    }
                } else if (objPosition == POSITION_LOCAL_MUSIC) {
                    viewHolder.sizeText.setText(R.string.qikushow_choose_music_intro);
                    viewHolder.downloadIcon2.setImageResource(R.drawable.rtl_bitmap_listview_icon_add_to_group);
                    viewHolder.downloadIcon2.setVisibility(View.VISIBLE);
                    viewHolder.downloadStateIcon.setVisibility(View.GONE);
                    // alertWay 4 from the intent marks the music row as chosen.
                    if (alertWay == 4) {
                        viewHolder.downloadIcon2.setImageResource(R.drawable.qkwidget_radio_select);
                    }
                }else if( objPosition == POSITION_LOCAL_RECORD){
                    viewHolder.sizeText.setText(R.string.qikushow_choose_record_intro);
                    viewHolder.downloadIcon2.setImageResource(R.drawable.rtl_bitmap_listview_icon_add_to_group);
                    viewHolder.downloadIcon2.setVisibility(View.VISIBLE);
                    viewHolder.downloadStateIcon.setVisibility(View.GONE);
                    // alertWay 5 marks the record row as chosen.
                    if (alertWay == 5) {
                        viewHolder.downloadIcon2.setImageResource(R.drawable.qkwidget_radio_select);
                    }
                }
            }else{
                // without the wanghong entry, music and record take positions 0 and 1
                if (objPosition == 0) {
                    viewHolder.sizeText.setText(R.string.qikushow_choose_music_intro);
                    viewHolder.downloadIcon2.setImageResource(R.drawable.rtl_bitmap_listview_icon_add_to_group);
                    viewHolder.downloadIcon2.setVisibility(View.VISIBLE);
                    viewHolder.downloadStateIcon.setVisibility(View.GONE);
                    if (alertWay == 4) {
                        viewHolder.downloadIcon2.setImageResource(R.drawable.qkwidget_radio_select);
                    }
                }else if( objPosition == 1){
                    viewHolder.sizeText.setText(R.string.qikushow_choose_record_intro);
                    viewHolder.downloadIcon2.setImageResource(R.drawable.rtl_bitmap_listview_icon_add_to_group);
                    viewHolder.downloadIcon2.setVisibility(View.VISIBLE);
                    viewHolder.downloadStateIcon.setVisibility(View.GONE);
                    if (alertWay == 5) {
                        viewHolder.downloadIcon2.setImageResource(R.drawable.qkwidget_radio_select);
                    }
                }
            }

        viewHolder.cardOneNotifyFlag.setVisibility(View.GONE);
        viewHolder.cardOneRingFlag.setVisibility(View.GONE);
        viewHolder.cardTwoNotifyFlag.setVisibility(View.GONE);
        viewHolder.cardTwoRingFlag.setVisibility(View.GONE);

        // The handler differs by layout because the same position opens different entries with and
        // without the wanghong row.
        if(isShowWangHong){
            setMusicRecordItemClick(viewHolder.playArea,objPosition);
        }else{
            setMusicRecordItemClickNoWanghong(viewHolder.playArea, objPosition);
        }

    }

    /**
     * Row 0 opens WangHongPreviewActivity with request code 101. The other rows open
     * MusicRecordList with code 100, passing the existing URI, ring_key and isSingleActivity, plus
     * "music_or_record" set to 0 for music or 1 for record.
     */
    private void setMusicRecordItemClick(final View view, final int objPosition) {
        view.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if (objPosition == POSITION_WANGHONG) {
                    Intent intent=new Intent(mContext,WangHongPreviewActivity.class);
                    intent.putExtra("isBootPager", false);
                    intent.putExtra("isNewApp", false);
                    ((Activity)mContext).startActivityForResult(intent, 101);
                }else{
                    Intent intent = null;
                    try {
                        intent = new Intent();
                        intent.setClass(mContext, MusicRecordList.class);
                        Uri oldRingtone = ((Activity) mContext).getIntent().getParcelableExtra(
                                RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, oldRingtone);
                        intent.putExtra("ring_key", mExtra);
                        intent.putExtra("isSingleActivity", isSingleActivity);
                    } catch (Exception e) {
                        TraceLog.debug("BaseRingAdapter", e.getMessage());
                    }
                    switch (objPosition) {
                        case POSITION_LOCAL_MUSIC:
                            intent.putExtra("music_or_record", 0);
                            break;
                        case POSITION_LOCAL_RECORD:
                            intent.putExtra("music_or_record", 1);
                            break;
                        default:
                            break;
                    }
                    ((Activity) mContext).startActivityForResult(intent, 100);
                }
            }
        });
    }

    /**
     * Same as setMusicRecordItemClick without the wanghong branch: row 0 sends music_or_record 0,
     * row 1 sends 1, and both use request code 100.
     */
    private void setMusicRecordItemClickNoWanghong(final View view, final int objPosition) {
        view.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                    Intent intent = null;
                    try {
                        intent = new Intent();
                        intent.setClass(mContext, MusicRecordList.class);
                        Uri oldRingtone = ((Activity) mContext).getIntent().getParcelableExtra(
                                RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, oldRingtone);
                        intent.putExtra("ring_key", mExtra);
                        intent.putExtra("isSingleActivity", isSingleActivity);
                    } catch (Exception e) {
                        TraceLog.debug("BaseRingAdapter", e.getMessage());
                    }
                    switch (objPosition) {
                        case 0:
                            intent.putExtra("music_or_record", 0);
                            break;
                        case 1:
                            intent.putExtra("music_or_record", 1);
                            break;
                        default:
                            break;
                    }
                    ((Activity) mContext).startActivityForResult(intent, 100);

            }
        });
    }

    /**
     * Replaces the "ring_key" value that later gets forwarded to MusicRecordList.
     */
    public void setType(int objPosition) {
        this.mExtra = objPosition;
    }

    /**
     * Pairs a holder with its position so the shared click listeners know which row was hit; it is
     * rewritten on each bind because views are recycled.
     */
    class ItemTag {
        ViewHolder holder;
        int position;
    }

    /**
     * Cached child views of one row, stored as the row root's tag by initItemView.
     */
    class ViewHolder {
        View playArea;
        TextView nameText;
        ImageView downloadStateIcon;
        ImageView downloadIcon2;
        TextView sizeText;
        ImageView cardOneRingFlag, cardOneNotifyFlag, cardTwoRingFlag, cardTwoNotifyFlag;
        ImageView playStateIcon;
        ImageView wanghongIcon;
        View itemDivider;
        View viewDivider;
    }

    /**
     * getDimension returns pixels as a float and the cast truncates it, so 56.5 becomes 56; the
     * height is applied to the ring_info child, not the whole row.
     */
    private void setListItemHeight(final View currentView, int heightId){
        View ringInfo = currentView.findViewById(R.id.ring_info);
        int appState = (int)mContext.getResources().getDimension(heightId);
        ViewGroup.LayoutParams params2 = ringInfo.getLayoutParams();
        params2.height = appState;
        ringInfo.setLayoutParams(params2);
    }

    /**
     * Read once in the constructor from RingManager.getAudioStreamType and applied to each preview
     * player.
     */
    private int mRingStreamType;

    @SuppressWarnings("unused")
    private void doResortRingFileList() {
        // move the ring currently in use to index 3 if found
        getCurrentRings();
        for (int i = 0; i < mRingFileList.size(); i++) {
            String p = mRingFileList.get(i).path;
            if (!TextUtils.isEmpty(mCurrentRings)) {
                if (mCurrentRings.equals(p)) {
                    RingFileInfo rfi = mRingFileList.get(i);
                    mRingFileList.remove(i);
                    mRingFileList.add(3, rfi);
                    return;
                }
            }
        }
    }

}
