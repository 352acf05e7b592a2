/*
 * Shows the alarm app's settings as a single ListView of SettingItem rows and turns row clicks
 * into single-choice dialogs, screen launches or a location request. buildSettingItems fills the
 * list that XTimeSettingsAdapter displays, and the adapter holds the current values and persists
 * choices through saveData. Each dialog listener maps the chosen index back to a stored string and
 * then redraws the list. Three sources trigger a redraw: a system volume broadcast, the weather
 * provider's callback and the result from the voice picker.
 */
package qiku.xtime.ui.setting;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.xtime.R;

import java.util.ArrayList;

import qiku.xtime.logic.c.WeatherProvider;
import qiku.xtime.logic.c.WeatherProviderFactory;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.logic.utils.UserLicenseAndPolicy;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.alarmclock.SelectRealSpeechVoice;
import qiku.xtime.ui.alarmclock.WanghongHistoryActivity;
import qiku.xtime.ui.base.StatusBarActivity;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.view.NormalTopBar;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class XTimeSettingsActivity extends StatusBarActivity
		implements AdapterView.OnItemClickListener, WeatherProvider.Callback,XTimeSettingsAdapter.OnVolumeChangeListener{
	private NormalTopBar topBar;
	public XTimeSettingsAdapter adapter;
	private ListView listView;
	private ArrayList<SettingItem> settingItems;
	private AudioManager audioManager;
	private VolumeChangeReceiver volumeReceiver;
	/**
	 * Alarm-stream volume the adapter last reported through onVolumeChanged; -1 means no report
	 * yet, so the first broadcast always differs and triggers a redraw.
	 */
	private int lastVolume = -1;
	@Override
	public void onVolumeChanged(int volume) {
		lastVolume = volume;
	}
	
	@Override
	public void onUpdate() {
		refreshList();
	}
	
	/**
	 * Redraws only when the alarm stream volume differs from the one the adapter last reported, so
	 * a change the adapter made itself does not cause an extra redraw.
	 */
	private class VolumeChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
				int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
				if(currentVolume != lastVolume) {
					refreshList();
				}
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xtime_setting);
		initTopBar();
		initAdapter();
		buildSettingItems();
	}

	/**
	 * Rows are later identified only by their title string in onItemClick, so each clickable row
	 * needs a distinct title. A row with isDivider set is a separator. showDivider is cleared on
	 * the row just above each separator.
	 */
	private void buildSettingItems() {
		// Edition checks decide which rows exist, so positions differ between builds and must not
		// be hard-coded anywhere.
		if(!XtimeUtils.isGlobalEdition()) {
			SettingItem history = new SettingItem();
			history.title = getString(R.string.setting_wanghong_history_subtitle);
			settingItems.add(history);
			SettingItem autoupdate = new SettingItem();
			autoupdate.title = getString(R.string.wanghong_auto_update_title);
			autoupdate.subtitle = getString(R.string.wanghong_auto_update_subtitle);
			autoupdate.showDivider = false;
			settingItems.add(autoupdate);
			SettingItem divider = new SettingItem();
			divider.isDivider = true;
			settingItems.add(divider);
		}
		
		if(!XtimeUtils.isGlobalEdition()||XtimeUtils.isVoiceAvailable()) {
			SettingItem voicealarm = new SettingItem();
			voicealarm.hasSwitch = true;
			voicealarm.title = getString(R.string.voicealarm_title);
			settingItems.add(voicealarm);
		}
		
		if(!XtimeUtils.isGlobalEdition()) {
			SettingItem voice = new SettingItem();
			voice.title = getString(R.string.voice_title);
			settingItems.add(voice);
		}
		
		if(!XtimeUtils.isGlobalEdition()||XtimeUtils.isVoiceAvailable()) {
			SettingItem weathercity = new SettingItem();
			weathercity.title = getString(R.string.weathercity_title);
			weathercity.showDivider = false;
			settingItems.add(weathercity);
			SettingItem divider3 = new SettingItem();
			divider3.isDivider = true;
			settingItems.add(divider3);
		}
		
		SettingItem diabolo_duration = new SettingItem();
		diabolo_duration.title = getString(R.string.diabolo_duration_title);
		settingItems.add(diabolo_duration);
		
		SettingItem snooze_duration = new SettingItem();
		snooze_duration.title = getString(R.string.snooze_duration_title);
		settingItems.add(snooze_duration);
		
		SettingItem autorestart_duration = new SettingItem();
		autorestart_duration.title = getString(R.string.autorestart_duration_title);
		autorestart_duration.isDivider = false;
		autorestart_duration.showDivider = false;
		settingItems.add(autorestart_duration);
		
		SettingItem divider = new SettingItem();
		divider.isDivider = true;
		settingItems.add(divider);
		
		// Has no title; onItemClick returns before reading titles for hasArrow rows, so the null
		// title is never compared.
		SettingItem arrow = new SettingItem();
		arrow.hasArrow = true;
		settingItems.add(arrow);
		
		SettingItem volume_gradually_up = new SettingItem();
		volume_gradually_up.hasSwitch = true;
		volume_gradually_up.title = getString(R.string.volumeGraduallyUp);
		settingItems.add(volume_gradually_up);
		
		SettingItem mutering = new SettingItem();
		mutering.hasSwitch = true;
		mutering.title = getString(R.string.mutering_title);
		settingItems.add(mutering);

		SettingItem volume_button = new SettingItem();
		volume_button.title = getString(R.string.volume_button_setting_title);
		settingItems.add(volume_button);
		
		SettingItem notif = new SettingItem();
		notif.hasSwitch = true;
		notif.title = getString(R.string.setting_alarm_notif_title);
		notif.subtitle = getString(R.string.setting_alarm_notif_subtitle);
		settingItems.add(notif);
		
		if(!XtimeUtils.isGlobalEdition()||XtimeUtils.isAbroadBuild()) {
			SettingItem otherinfo = new SettingItem();
			otherinfo.hasSwitch = true;
			otherinfo.title = getString(R.string.otherinfo_title);
			settingItems.add(otherinfo);
		}

		if ("QK_Xtime".equals("QK_XtimeAbroad")) {
			SettingItem abroad_ads = new SettingItem();
			abroad_ads.hasSwitch = true;
			abroad_ads.title = getString(R.string.abroad_ads_title);
			abroad_ads.subtitle = getString(R.string.abroad_ads_content);
			settingItems.add(abroad_ads);

			SettingItem abroad_experience = new SettingItem();
			abroad_experience.hasSwitch = true;
			abroad_experience.title = getString(R.string.abroad_experience_title);
			settingItems.add(abroad_experience);

			SettingItem privacyPolicy = new SettingItem();
			privacyPolicy.title = getString(R.string.privacy_policy);
			settingItems.add(privacyPolicy);

			SettingItem userAgreement = new SettingItem();
			userAgreement.title = getString(R.string.user_agreement);
			settingItems.add(userAgreement);
		}
		
	}

	/**
	 * Registers the volume receiver here; onDestroy unregisters it, so the two must stay paired.
	 */
	private void initAdapter() {
		listView = (ListView) findViewById(R.id.xtime_setting_list);
		settingItems = new ArrayList<SettingItem>();
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		adapter = new XTimeSettingsAdapter(settingItems, this, audioManager);
		adapter.setOnAlarmAudioVolumeChangeListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		volumeReceiver = new VolumeChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		registerReceiver(volumeReceiver,filter);
	}

	private void initTopBar() {
		topBar = (NormalTopBar) findViewById(R.id.topbar);
		topBar.setTitle(R.string.settings);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (volumeReceiver != null) {
			unregisterReceiver(volumeReceiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==100) {
			refreshList();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
		if(settingItems==null||settingItems.size()<=0) {
			return;
		}
		if(settingItems.get(position).isDivider||settingItems.get(position).hasSwitch) {
			return;
		}else if(settingItems.get(position).hasArrow) {
			return;
		}
		String title = settingItems.get(position).title;
		if(title.equals(getString(R.string.setting_wanghong_history_subtitle))) {
			StatisticsHelper.trackEvent(getApplicationContext(), "wanghong_history_click");
			startActivity(new Intent(this,WanghongHistoryActivity.class));
		}else if(title.equals(getString(R.string.voice_title)) ) {
			Intent openSelectVoiceIntent = new Intent(getBaseContext(), SelectRealSpeechVoice.class);
			// The current voice type is passed only when the adapter has one, so the picker can
			// preselect it.
			if(adapter.ttsType!=null) {
				openSelectVoiceIntent.putExtra("tts_type",adapter.ttsType);
			}
			// Result code 100 brings control back to onActivityResult, which redraws the list.
			startActivityForResult(openSelectVoiceIntent,100);
		}else if(title.equals(getString(R.string.weathercity_title))){
            // Location needs the network, so the permission prompt is skipped when offline and
            // only a toast is shown.
            if(XtimeUtils.isNetworkConnected(this)){
				// From API 23 location permissions are granted at runtime. On older versions they
				// are granted at install, so locating starts directly.
				if(Build.VERSION.SDK_INT >= 23){
					int temMssionFine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
					int temMssionCouse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
					if(temMssionFine != PERMISSION_GRANTED || temMssionCouse != PERMISSION_GRANTED){
						// Returns here; if the user grants the request, onRequestPermissionsResult
						// starts locating.
						ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},locationPermissionRequestCode);
						return;
					}
					startLocating();
				}else{
					startLocating();
				}

            }else{
                TraceLog.debug("network not available...");
                XtimeUtils.showShortToast(getString(R.string.locate_network),this);
            }
		}else if(title.equals(getString(R.string.diabolo_duration_title))) {
			int selectEntryIndex = 0;
			// alertDelay must hold a decimal integer or parseInt throws. Stored values 1, 3 and 5
			// map to rows 0 to 2, e.g. "3" preselects row 1. Any other value leaves row 0 checked.
			int value = Integer.parseInt(adapter.alertDelay);
			switch (value) {
			case 1:
				selectEntryIndex = 0;
				break;
			case 3:
				selectEntryIndex = 1;
				break;
			case 5:
				selectEntryIndex = 2;
				break;
			}
			String[] entries = getResources().getStringArray(R.array.diabolo_duration_entries);
			QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
			builder.setSingleChoiceItems(entries, selectEntryIndex, diaboloDurationListener)
			.setTitle(getString(R.string.diabolo_duration_title)).show();
		}else if(title.equals(getString(R.string.snooze_duration_title))) {
			String[] entries = getResources().getStringArray(R.array.snooze_duration_entries);
			int selectEntryIndex = 0;
			// Minutes 5 to 30 in steps of 5 map to rows 0 to 5, e.g. "20" gives 20/5 - 1 = 3. Any
			// other value preselects row 0.
			int value = Integer.parseInt(adapter.restartTime);
			switch (value) {
			case 5:
				selectEntryIndex = 0;
				break;
			case 10:
				selectEntryIndex = 1;
				break;
			case 15:
				selectEntryIndex = 2;
				break;
			case 20:
				selectEntryIndex = 3;
				break;
			case 25:
				selectEntryIndex = 4;
				break;
			case 30:
				selectEntryIndex = 5;
				break;
			}
			
			QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
			builder.setSingleChoiceItems(entries, selectEntryIndex, snoozeDurationListener)
			.setTitle(getString(R.string.snooze_duration_title)).show();
		}else if(title.equals(getString(R.string.autorestart_duration_title))) {
			String[] entries = getResources().getStringArray(R.array.autorestart_duration_entries);
			int selectEntryIndex = 0;
			// Counts 0 to 3 map straight to rows 0 to 3, and 5 maps to row 4. This mapping must
			// mirror autoRestartListener.
			int value = Integer.parseInt(adapter.realarmNum);
			switch (value) {
			case 0:
				selectEntryIndex = 0;
				break;
			case 1:
				selectEntryIndex = 1;
				break;
			case 2:
				selectEntryIndex = 2;
				break;
			case 3:
				selectEntryIndex = 3;
				break;
			case 5:
				selectEntryIndex = 4;
				break;
			}
			
			QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
			builder.setSingleChoiceItems(entries, selectEntryIndex, autoRestartListener)
			.setTitle(getString(R.string.autorestart_duration_title)).show();
		}else if(title.equals(getString(R.string.volume_button_setting_title))) {
			String[] entries = getResources().getStringArray(R.array.volume_button_setting_entries);
			int selectEntryIndex = 0;
			// Stored codes 0 to 2 equal the row index; anything else preselects row 0.
			int sideFuntion = Integer.parseInt(adapter.sideFuntion);
			switch (sideFuntion) {
			case 0:
				selectEntryIndex = 0;
				break;
			case 1:
				selectEntryIndex = 1;
				break;
			case 2:
				selectEntryIndex = 2;
				break;
			}
			
			QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
			builder.setSingleChoiceItems(entries, selectEntryIndex, volumeButtonListener)
			.setTitle(getString(R.string.volume_button_setting_title)).show();
		}else if(title.equals(getString(R.string.wanghong_auto_update_title))) {
			String[] entries = getResources().getStringArray(R.array.autoupdate_wanghong);
			// The stored type is used directly as the row index, and autoUpdateListener saves the
			// index back unchanged, so both sides rely on the array order.
			int selectEntryIndex = adapter.autoUpdateType;
			QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
			builder.setSingleChoiceItems(entries, selectEntryIndex, autoUpdateListener)
			.setTitle(getString(R.string.wanghong_auto_update_title)).show();
		}else if(title.equals(getString(R.string.privacy_policy))){//隐私政策
			Context context = view.getContext();
			UserLicenseAndPolicy.openLicenseOrPolicy(context,2);
		}else if(title.equals(getString(R.string.user_agreement))){//用户协议
			Context context = view.getContext();
			UserLicenseAndPolicy.openLicenseOrPolicy(context,3);
		}
	}
	final int locationPermissionRequestCode = 1065;
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty result array comes from an interrupted request; it is treated like a denial and
		// closes the screen.
		if(grantResults.length<=0){
			finish();
			return;
		}
		switch (requestCode){
			case locationPermissionRequestCode:
				// Only the first result is checked, which is fine location, the first permission
				// in the request array.
				if(grantResults[0] == PERMISSION_GRANTED){
					startLocating();
				}else{
					Toast.makeText(this, R.string.denied_required_permission, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	private void startLocating(){
		TraceLog.debug("click lcation button,and start loacting...");
		// Checks the network again because this can also run from the permission callback, after
		// connectivity may have changed.
		if(XtimeUtils.isNetworkConnected(this)){
			TraceLog.debug("network connected...");
			XtimeUtils.showShortToast(getString(R.string.locate_remind),this);
			String providerTag = "gaode";
			if(!TextUtils.isEmpty(providerTag)) {
				WeatherProviderFactory f = new WeatherProviderFactory();
				// The provider reports back through setCallback, and this activity's onUpdate then
				// redraws the list.
				WeatherProvider provider = f.createProvider(providerTag);
				provider.refresh();
				provider.setCallback(this);
			}
		}else{
			TraceLog.debug("network not available...");
			XtimeUtils.showShortToast(getString(R.string.locate_network),this);
		}
	}
	
	/**
	 * Safe to call before initAdapter has run because it skips a null adapter.
	 */
	public void refreshList() {
		if(adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}

	DialogInterface.OnClickListener diaboloDurationListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON_POSITIVE is negative, so it never clashes with a row index; it only closes
			// the dialog. Any other value is the tapped row.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			} else {
				// Falls back to "3" if the index is outside 0 to 2. Rows map to 1, 3 and 5, the
				// inverse of the preselection switch in onItemClick.
				String value = "3";
				if (which == 0) {
					value = "1";
				} else if (which == 1) {
					value = "3";
				} else if (which == 2) {
					value = "5";
				}
				adapter.saveData("diabolo_duration", value);
				refreshList();
				dialog.dismiss();
			}
		}
	};

	DialogInterface.OnClickListener snoozeDurationListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			} else {
				// Rows 0 to 5 map to "5" through "30"; e.g. row 3 gives "20". An index outside
				// that range saves the default "10".
				String value = "10";
				if (which == 0) {
					value = "5";
				} else if (which == 1) {
					value = "10";
				} else if (which == 2) {
					value = "15";
				} else if (which == 3) {
					value = "20";
				} else if (which == 4) {
					value = "25";
				} else if ( which == 5) {
					value = "30";
				}
				adapter.saveData("snooze_duration", value);
				refreshList();
				dialog.dismiss();
			}
		}
	};

	DialogInterface.OnClickListener autoRestartListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			} else {
				// Starts from the current count, so an index outside 0 to 4 saves the existing
				// value again. Row 4 stores "5", not "4".
				String value = adapter.realarmNum;
				if (which == 0) {
					value = "0";
				} else if (which == 1) {
					value = "1";
				} else if (which == 2) {
					value = "2";
				} else if (which == 3) {
					value = "3";
				} else if ( which == 4) {
					value = "5";
				}
				adapter.saveData("autorestart_duration", value);
				refreshList();
				dialog.dismiss();
			}
		}
	};
	
	
	DialogInterface.OnClickListener volumeButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			} else {
				String volume_button_setting_entry = getResources().getStringArray(R.array.volume_button_setting_entries)[which];
				// Row index and stored code match (0, 1, 2); any other index keeps the current
				// value.
				String value = adapter.sideFuntion;
				if (which == 0) {
					value = "0";
				} else if (which == 1) {
					value = "1";
				} else if (which == 2) {
					value = "2";
				}
				adapter.saveData("volume_button_setting", value);
				refreshList();
				dialog.dismiss();
			}
		}
	};
	DialogInterface.OnClickListener autoUpdateListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			} else {
				getResources();
				// Saves the row index as an int rather than a string, which matches how
				// onItemClick reads autoUpdateType back as an index.
				adapter.saveData("wanghong_autoupdate", which);
				refreshList();
				dialog.dismiss();
			}
		}
	};
}
