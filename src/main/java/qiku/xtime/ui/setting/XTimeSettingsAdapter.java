/*
 * Backs the settings list: each SettingItem becomes a divider, an alarm-volume slider, or a titled
 * row with either a switch or a value and an arrow. Rows are matched to their setting by comparing
 * the title with localized strings, both when binding in processItemList and when toggling in
 * SwitchCheckListener, so the same title text drives reading and writing. Values come from the
 * default shared preferences, falling back to ConfigManager's config, and switch changes go back
 * through one shared editor. Ending a drag on the volume slider sets the alarm stream volume and
 * plays a two-second preview of the default alarm sound through the RingManager player.
 */
package qiku.xtime.ui.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.widget.QkSlider;
import com.dalrira.android.widget.QkSwitch;
import com.dalrira.android.xtime.R;

import java.util.ArrayList;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.utils.AlarmNotificationHelper;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.logic.utils.UserLicenseAndPolicy;
import qiku.xtime.ui.ads.AdHelper;
import qiku.xtime.ui.showring.RingFileInfo;
import qiku.xtime.ui.showring.RingManager;
import qiku.xtime.ui.showring.RingPlayer;

/**
 * Also acts as the audio-focus listener handed to RingManager during a volume preview.
 */
public class XTimeSettingsAdapter extends BaseAdapter implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Each of these keys stores its value as a string, except KEY_WANGHONG_AUTOUPDATE, which
     * stores an int index.
     */
    public static final String KEY_ALARM_DIABOLO = "diabolo_duration";
    public static final String KEY_ALARM_SNOOZE = "snooze_duration";
    public static final String KEY_ALARM_AUTORESTAT = "autorestart_duration";
    public static final String KEY_STATUSBAR_NOTIFICATION = "xtime_statusbar_notification";
    public static final String KEY_GRADUALLY_RING = "xtime_gradually_ring";
    public static final String KEY_VOICE_NAME = "xtime_ttsname";
    public static final String KEY_MUTE_RING = "xtime_mute_ring";
    public static final String KEY_OTHER_INFO = "xtime_other_info";
    public static final String KEY_USER_EXP = "xtime_user_exp";
    /**
     * Stores, as text, an index into the volume_button_setting_entries array.
     */
    static final String KEY_VOLUME_BEHAVIOR = "volume_button_setting";
    public static final String KEY_VOICE_ALARM = "xtime_voice_alarm";
    public static final String KEY_WEATHER_CITY = "xtime_weather_city";
    public static final String KEY_WANGHONG_AUTOUPDATE = "wanghong_autoupdate";

    /**
     * Shared player taken from RingManager. The constructor switches it to the alarm stream, so
     * previews play at the alarm volume.
     */
    private RingPlayer mMediaPlayer;
    private ArrayList<SettingItem> beans;
    private Activity mContext;
    private LayoutInflater layoutInflater;
    /**
     * These are filled as a side effect when matching rows bind in processItemList. They hold the
     * last values read, not the live preference state.
     */
    public String restartTime, alertDelay, ttsType, sideFuntion, realarmNum;
    private AudioManager audioManager;
    /**
     * Index into the autoupdate_wanghong array, read when that row binds; it is 0 when nothing is
     * stored.
     */
    public int autoUpdateType = 0;
    SharedPreferences mSharedPreferences;
    /**
     * One editor is reused by every saveData call and committed each time.
     */
    SharedPreferences.Editor editor;
    /**
     * True from the moment a preview is prepared until its delayed stop runs; while true, ending a
     * drag starts no second preview.
     */
    private boolean mPreviewPlaying;

    /**
     * How long a volume preview plays before it is stopped and audio focus is released.
     */
    private static final long ALARM_PREVIEW_DURATION_MS = 2000;
    /**
     * Optional. When it is null, drags still change the volume but no one is notified.
     */
    private OnVolumeChangeListener onAlarmAudioVolumeChangeListener = null;

    /**
     * Lets the host learn the new alarm volume when a slider drag ends.
     */
    public interface OnVolumeChangeListener {
        void onVolumeChanged(int vol);
    }

    /**
     * Caches the views of a switch or value row, so a recycled row skips the findViewById lookups.
     */
    private class SettingViewHolder {
        public TextView titleView;
        public QkSwitch switchButton;
        public TextView valueView;
        public TextView subtitleView;
        public ImageView arrowView;
        public View dividerView;
    }

    private class VolumeViewHolder {
        public QkSlider slider;
    }

    public XTimeSettingsAdapter(ArrayList<SettingItem> beans, Activity context, AudioManager audioManager) {
        this.beans = beans;

        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        this.audioManager = audioManager;

        // Reads and writes the app's default preference file, not the clock-broadcast file.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = mSharedPreferences.edit();

        // The stream type is set once here and kept for every preview played through this shared
        // player.
        mMediaPlayer = RingManager.getInstance().getMediaPlayer();
        mMediaPlayer.setStreamType(AudioManager.STREAM_ALARM);
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs getItemViewType to return only values from 0 to this count minus one;
        // here those are 0, 1 and 2.
        return 3;
    }

    @Override
    public int getItemViewType(int pos) {
        // The divider flag wins over the others. A row with hasArrow set becomes the volume slider
        // row, and every other row is a standard row.
        if (beans.get(pos).isDivider) return 0;
        else if (beans.get(pos).hasArrow) return 1;
        else return 2;
    }

    @Override
    public int getCount() {
        return beans.size();
    }

    @Override
    public Object getItem(int position) {
        return beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id follows the position rather than the item when the list
        // changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VolumeViewHolder alarmAudioVolumeViewHolder = null;
        SettingViewHolder settingsViewHolder = null;
        // ListView only passes a convertView of the same view type, so casting its tag to that
        // type's holder matches what was stored.
        int itemType = getItemViewType(position);

        switch (itemType) {
            case 0:
                if (convertView == null) {
                    // Dividers need no binding, so a recycled divider is returned as is.
                    convertView = layoutInflater.inflate(R.layout.xtime_setting_item_divider,parent,false);
                }
                break;

            case 1:
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.xtime_setting_item_volume, parent, false);
                    alarmAudioVolumeViewHolder = new VolumeViewHolder();
                    alarmAudioVolumeViewHolder.slider = (QkSlider) convertView.findViewById(R.id.qkslider);
                    convertView.setTag(alarmAudioVolumeViewHolder);
                } else {
                    alarmAudioVolumeViewHolder = (VolumeViewHolder) convertView.getTag();
                }

                // The maximum and current alarm volume are reloaded on every bind, so a recycled
                // slider shows the device's current volume.
                alarmAudioVolumeViewHolder.slider.setType(0);
                final int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                int currVol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                alarmAudioVolumeViewHolder.slider.setMaxValue(maxVol);
                alarmAudioVolumeViewHolder.slider.setValue(currVol, false);

                // Final copy for use inside the listener; it refers to the holder of the row being
                // bound.
                final VolumeViewHolder volumeHolder = alarmAudioVolumeViewHolder;
                // Each bind sets a new drag listener in place of the one a recycled slider
                // carried.
                alarmAudioVolumeViewHolder.slider.setOnSliderDragListener(new QkSlider.OnSliderDragListener() {
                    @Override
                    public void onStartDrag(int value) {
                    }

                    @Override
                    public void onEndDrag(int value) {
                        if (null != onAlarmAudioVolumeChangeListener) {
                            onAlarmAudioVolumeChangeListener.onVolumeChanged(value);
                        }

                        // Flag 0 sets the volume without requesting the system volume UI or a
                        // feedback sound.
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, value, 0);

                        // If a preview is already playing, ending a drag only changes the volume.
                        if (!mPreviewPlaying) {
                            // play preview ringtone
                            if (volumeHolder.slider.getValue() != 0) {
                                // The preview always uses the system default alarm sound, not the
                                // alarm's chosen ringtone.
                                Uri url = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                                RingFileInfo ringFileInfo = new RingFileInfo();
                                ringFileInfo.path = url.toString();

                                // A failure here is only logged, and the prepared listener below
                                // is still registered.
                                try {
                                    mMediaPlayer.setRingFile(ringFileInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Playback and the stop timer start only once the player reports
                                // that it is prepared.
                                mMediaPlayer.setPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mediaPlayer) {
                                        // Registers this player, and this adapter as focus
                                        // listener, with RingManager before asking for focus.
                                        RingManager.getInstance().setMediaPlayer(mMediaPlayer);
                                        mMediaPlayer.setLoop(false);
                                        RingManager.getInstance().setFocusListener(XTimeSettingsAdapter.this);

                                        // Playback needs focus, but the flag and timer below run
                                        // either way, so the stop and abandonAudioFocus also run
                                        // when nothing played.
                                        if (RingManager.getInstance().requestAudioFocus()) {
                                            mMediaPlayer.play();
                                        }

                                        mPreviewPlaying = true;
                                        // Posting on the slider view runs the stop on the UI
                                        // thread after ALARM_PREVIEW_DURATION_MS. For example, if
                                        // the player is prepared at time t, the sound stops and a
                                        // new preview is allowed at t plus 2 seconds.
                                        volumeHolder.slider.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mMediaPlayer.stopPlay();
                                                mPreviewPlaying = false;
                                                RingManager.getInstance().abandonAudioFocus();
                                            }
                                        }, ALARM_PREVIEW_DURATION_MS);
                                    }
                                });
                            }
                        }
                    }
                });
                break;

            case 2:
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.xtime_setting_item,parent,false);
                    settingsViewHolder = new SettingViewHolder();
                    settingsViewHolder.titleView = (TextView) convertView.findViewById(R.id.main_title);
                    settingsViewHolder.switchButton = (QkSwitch) convertView.findViewById(R.id.common_switch_button);
                    settingsViewHolder.valueView = (TextView) convertView.findViewById(R.id.text_widget);
                    settingsViewHolder.subtitleView = (TextView) convertView.findViewById(R.id.sub_title);
                    settingsViewHolder.arrowView = (ImageView) convertView.findViewById(R.id.icon_arrow);
                    settingsViewHolder.dividerView = convertView.findViewById(R.id.divider);
  					convertView.setTag(settingsViewHolder);
				} else {
                    settingsViewHolder = (SettingViewHolder) convertView.getTag();
                }
				
                // Removes any listener a recycled row carries, so that when processItemList sets
                // the switch state it does not fire a save meant for another row.
                settingsViewHolder.switchButton.setOnCheckedChangeListener(null);

                // INVISIBLE keeps the divider's space, so rows take the same height whether or not
                // their divider shows.
                if (beans.get(position).showDivider) {
                    settingsViewHolder.dividerView.setVisibility(View.VISIBLE);
                } else {
                    settingsViewHolder.dividerView.setVisibility(View.INVISIBLE);
                }

                // processItemList and SwitchCheckListener both match on this title string.
                String value = beans.get(position).title;
                settingsViewHolder.titleView.setText(value);

                // The subtitle starts hidden; only the processItemList branches that show it make
                // it visible.
                settingsViewHolder.subtitleView.setVisibility(View.GONE);
                // This must run before the listener is attached below, because it sets the switch
                // state.
                processItemList(value, position, settingsViewHolder);

                if (beans.get(position).hasSwitch) {
                    settingsViewHolder.valueView.setVisibility(View.GONE);
                    settingsViewHolder.arrowView.setVisibility(View.GONE);
                    settingsViewHolder.switchButton.setVisibility(View.VISIBLE);
                    // A new listener tied to this row's title is attached only after the switch
                    // state has been restored.
                    settingsViewHolder.switchButton.setOnCheckedChangeListener(new SwitchCheckListener(value));
                } else {
                    // The value text is shown only when processItemList left something in it. The
                    // privacy and agreement rows clear and hide it themselves.
                    if (!TextUtils.isEmpty(settingsViewHolder.valueView.getText()))
                    settingsViewHolder.valueView.setVisibility(View.VISIBLE);

                    settingsViewHolder.arrowView.setVisibility(View.VISIBLE);
                    settingsViewHolder.switchButton.setVisibility(View.GONE);
                }
				break;
        }

        return convertView;
    }

    /**
     * Fills a standard row's value text, switch state or subtitle from preferences, choosing the
     * setting by comparing the title with localized strings. A title that matches no branch leaves
     * those views as they were, apart from what getView has just reset.
     */
    private void processItemList(String itemTitle, int position, SettingViewHolder settingsViewHolder) {
        // This row shows no value text.
        if (itemTitle.equals(mContext.getString(R.string.setting_wanghong_history_subtitle))) {
            settingsViewHolder.valueView.setText("");
        } else if (itemTitle.equals(mContext.getString(R.string.voicealarm_title))) {
            // Each switch row is on only when its stored or default string is exactly "1".
            String voiceAlarm = mSharedPreferences.getString(KEY_VOICE_ALARM,
                    ConfigManager.getInstance().getConfig().getWeatherBroadcast());
            if (voiceAlarm.equals("1")) {
                settingsViewHolder.switchButton.setCheckedImmediately(true);
            } else {
                settingsViewHolder.switchButton.setCheckedImmediately(false);
            }
        } else if (itemTitle.equals(mContext.getString(R.string.voice_title))) {
            // When nothing is stored, the default is the localized name of a built-in voice.
            ttsType = mSharedPreferences.getString(KEY_VOICE_NAME, mContext.getString(R.string.voice_putonghuanvsheng_voice));
            settingsViewHolder.valueView.setText(ttsType);
        } else if (itemTitle.equals(mContext.getString(R.string.weathercity_title))) {
            // When no city is stored, the row shows the localized locate-city text.
            String city = mSharedPreferences.getString(KEY_WEATHER_CITY, mContext.getString(R.string.locate_city));
            settingsViewHolder.valueView.setText(city);
        } else if (itemTitle.equals(mContext.getString(R.string.diabolo_duration_title))) {
            alertDelay = mSharedPreferences.getString(KEY_ALARM_DIABOLO,
                    ConfigManager.getInstance().getConfig().getAlertEndTime());
            // Shown as minutes; for example, "10" becomes "10" followed by a space and the minute
            // string.
            String value = alertDelay + " " + mContext.getString(R.string.time_minute);
            settingsViewHolder.valueView.setText(value);
        } else if (itemTitle.equals(mContext.getString(R.string.snooze_duration_title))) {
            restartTime = mSharedPreferences.getString(KEY_ALARM_SNOOZE,
                    ConfigManager.getInstance().getConfig().getSnoozeDuration());
            String value = restartTime + " " + mContext.getString(R.string.time_minute);
            settingsViewHolder.valueView.setText(value);
        } else if (itemTitle.equals(mContext.getString(R.string.autorestart_duration_title))) {
            realarmNum = mSharedPreferences.getString(KEY_ALARM_AUTORESTAT,
                    ConfigManager.getInstance().getConfig().getRepeatTime());
            // Stored values 0, 1, 2, 3 and 5 map to entries 0 to 4, so "5" takes index 4. "4" or
            // any other value shows empty text.
            String[] mAutoRestartMapArrays = mContext.getResources().getStringArray(R.array.autorestart_duration_entries);
            String value = "";
            if("0".equals(realarmNum)) {
                value = mAutoRestartMapArrays[0];
            } else if("1".equals(realarmNum)) {
                value = mAutoRestartMapArrays[1];
            } else if("2".equals(realarmNum)) {
                value = mAutoRestartMapArrays[2];
            } else if("3".equals(realarmNum)) {
                value = mAutoRestartMapArrays[3];
            } else if ("5".equals(realarmNum)) {
                value = mAutoRestartMapArrays[4];
            }
            settingsViewHolder.valueView.setText(value);
        } else if (itemTitle.equals(mContext.getString(R.string.volumeGraduallyUp))) {
            String gradualType = mSharedPreferences.getString(KEY_GRADUALLY_RING,
                    ConfigManager.getInstance().getConfig().getGradualUp());
            if (gradualType.equals("1")) {
                settingsViewHolder.switchButton.setCheckedImmediately(true);
            } else {
                settingsViewHolder.switchButton.setCheckedImmediately(false);
            }
        } else if (itemTitle.equals(mContext.getString(R.string.mutering_title))) {
            String muteType = mSharedPreferences.getString(KEY_MUTE_RING,
                    ConfigManager.getInstance().getConfig().getAlarmRingMute());
            if (muteType.equals("1")) {
                settingsViewHolder.switchButton.setCheckedImmediately(true);
            } else {
                settingsViewHolder.switchButton.setCheckedImmediately(false);
            }
        } else if (itemTitle.equals(mContext.getString(R.string.volume_button_setting_title))) {
            sideFuntion = mSharedPreferences.getString(KEY_VOLUME_BEHAVIOR,
                    ConfigManager.getInstance().getConfig().getSideKey());
            String[] sideFuntionArrays = mContext.getResources().getStringArray(R.array.volume_button_setting_entries);
            // The stored text is used directly as an array index, so it must parse as an integer
            // within the entries array; otherwise parseInt or the array access throws.
            int index = Integer.parseInt(sideFuntion);
            settingsViewHolder.valueView.setText(sideFuntionArrays[index]);
        } else if (itemTitle.equals(mContext.getString(R.string.setting_alarm_notif_title))) {
            String status = mSharedPreferences.getString(KEY_STATUSBAR_NOTIFICATION,
                    ConfigManager.getInstance().getConfig().getAlarmNotif());
            if (status.equals("1")) {
                settingsViewHolder.switchButton.setCheckedImmediately(true);
            } else {
                settingsViewHolder.switchButton.setCheckedImmediately(false);
            }
            // This row also shows the item's subtitle under its title.
            settingsViewHolder.subtitleView.setVisibility(View.VISIBLE);
            settingsViewHolder.subtitleView.setText(beans.get(position).subtitle);
            settingsViewHolder.subtitleView.setSelected(true);
        } else if (itemTitle.equals(mContext.getString(R.string.wanghong_auto_update_title))) {
            settingsViewHolder.subtitleView.setVisibility(View.VISIBLE);
            settingsViewHolder.subtitleView.setText(beans.get(position).subtitle);
            // Read as an int rather than a string and used as an index into autoupdate_wanghong;
            // the default 0 picks the first entry.
            autoUpdateType = mSharedPreferences.getInt(KEY_WANGHONG_AUTOUPDATE,
                    0);
            String[] autoupdate = mContext.getResources().getStringArray(
                    R.array.autoupdate_wanghong);
            String autoTime = autoupdate[autoUpdateType];
            settingsViewHolder.valueView.setText(autoTime);
        } else if (itemTitle.equals(mContext.getString(R.string.otherinfo_title))) {
            String otherInfo = mSharedPreferences.getString(KEY_OTHER_INFO,
                    ConfigManager.getInstance().getConfig().getXtimeOtherInfo());
            if (otherInfo.equals("1")) {
                settingsViewHolder.switchButton.setCheckedImmediately(true);
            } else {
                settingsViewHolder.switchButton.setCheckedImmediately(false);
            }
        } else if (itemTitle.equals(mContext.getString(R.string.abroad_ads_title))) {
            settingsViewHolder.subtitleView.setVisibility(View.VISIBLE);
            settingsViewHolder.subtitleView.setText(beans.get(position).subtitle);
            // The switch state comes from AdHelper, not from preferences.
            if (AdHelper.isBlocked(mContext)) {
                settingsViewHolder.switchButton.setCheckedImmediately(true);
            } else {
                settingsViewHolder.switchButton.setCheckedImmediately(false);
            }

            // The plain subtitle set above is replaced by multi-line link text, and
            // LinkMovementMethod makes its links respond to taps.
            settingsViewHolder.subtitleView.setSingleLine(false);
            String content = mContext.getString(R.string.abroad_ads_content);
            String focuses = mContext.getString(R.string.abroad_ads_focus);
            settingsViewHolder.subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence spanText = UserLicenseAndPolicy.buildLinkText(content, focuses, 5);
            settingsViewHolder.subtitleView.setText(spanText);
        } else if (itemTitle.equals(mContext.getString(R.string.abroad_experience_title))) {
            // This key defaults to "1", so the row starts on when nothing is stored.
            String otherInfo = mSharedPreferences.getString(KEY_USER_EXP,"1");
            if (otherInfo.equals("1")) {
                settingsViewHolder.switchButton.setCheckedImmediately(true);
            } else {
                settingsViewHolder.switchButton.setCheckedImmediately(false);
            }
            String content = mContext.getString(R.string.abroad_experience_title);
            String focuses = mContext.getString(R.string.abroad_experience_focus);
            // The plain title is replaced with link text; the match above already used the item's
            // plain title.
            settingsViewHolder.titleView.setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence spanText = UserLicenseAndPolicy.buildLinkText(content, focuses, 4);
            settingsViewHolder.titleView.setText(spanText);

        } else if(itemTitle.equals(mContext.getString(R.string.privacy_policy))) {
            // Empty text alone would leave a recycled, visible value view showing, because getView
            // only turns it on. It is hidden here as well.
            settingsViewHolder.valueView.setText("");
            settingsViewHolder.valueView.setVisibility(View.GONE);

        } else if(itemTitle.equals(mContext.getString(R.string.user_agreement))) {
            settingsViewHolder.valueView.setText("");
            settingsViewHolder.valueView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a toggled switch back to its preference key through the same title matching, using the
     * title captured when the row was bound.
     */
    private class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
        private String itemTitle;

        public SwitchCheckListener(String title) {
            itemTitle = title;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Writes "1" for on and "0" for off, the same strings processItemList reads as on and
            // off.
            String ischecked = "0";
            if (isChecked) {
                ischecked = "1";
            } else {
                ischecked = "0";
            }
            if (itemTitle.equals(mContext.getString(R.string.voicealarm_title))) {
                saveData(KEY_VOICE_ALARM, ischecked);
            } else if (itemTitle.equals(mContext.getString(R.string.volumeGraduallyUp))) {
                saveData(KEY_GRADUALLY_RING, ischecked);
            } else if (itemTitle.equals(mContext.getString(R.string.mutering_title))) {
                saveData(KEY_MUTE_RING, ischecked);
            } else if (itemTitle.equals(mContext.getString(R.string.setting_alarm_notif_title))) {
                saveData(KEY_STATUSBAR_NOTIFICATION, ischecked);
                // Turning the status-bar option off cancels the current notification at once;
                // turning it on rebuilds the notification in the background.
                if (!isChecked) {
                    AlarmNotificationHelper.cancelNotification(mContext, AlarmNotificationHelper.ALARM_NOTIFICATION_ID);
                } else {
                    AlarmNotificationHelper.refreshNotificationInBackground(mContext);
                }
            } else if (itemTitle.equals(mContext.getString(R.string.otherinfo_title))) {
                saveData(KEY_OTHER_INFO, ischecked);
            } else if (itemTitle.equals(mContext.getString(R.string.abroad_ads_title))) {
                // Nothing is saved here. AdHelper holds this state, and processItemList reads it
                // back through isBlocked.
                AdHelper.applyVisibility(ischecked.equals("1"), mContext);
            } else if (itemTitle.equals(mContext.getString(R.string.abroad_experience_title))) {
                saveData(KEY_USER_EXP, ischecked);
                // Besides storing the choice, this switches statistics collection on or off right
                // away.
                StatisticsHelper.setEnabled(ischecked.equals("1"));
            }
        }
    }

    /**
     * commit writes synchronously on the calling thread, which here is the UI thread of the switch
     * listeners.
     */
    public void saveData(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Int variant for keys read back with getInt, such as KEY_WANGHONG_AUTOUPDATE.
     */
    public void saveData(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Pass null to stop notifications. Only the end of a drag reports a value.
     */
    public void setOnAlarmAudioVolumeChangeListener(OnVolumeChangeListener listener) {
        onAlarmAudioVolumeChangeListener = listener;
    }

    /**
     * Left empty, so losing audio focus does not cut a preview short; the preview still ends only
     * after its delay.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
