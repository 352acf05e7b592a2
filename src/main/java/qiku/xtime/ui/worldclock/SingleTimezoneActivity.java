/*
 * Shows a dialog, with no back-button dismissal, that lets the user choose between Beijing time
 * and local time. The activity's own window is shrunk and made transparent, so only the dialog is
 * visible. Confirming broadcasts a TIMING_SCHEME intent whose iType extra is 1 for Beijing or 2
 * for local, or opens a timezone picker instead. The phone type and operator string of slot 0 are
 * read once in onCreate and captured by the button handlers. Every button path finishes the
 * activity.
 */
package qiku.xtime.ui.worldclock;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.xtime.R;

import java.util.TimeZone;

import qiku.xtime.db.worldclock.WorldClockDao;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.base.StatusBarActivity;
import qiku.xtime.ui.main.TraceLog;

public class SingleTimezoneActivity extends StatusBarActivity {
	private static final String BEIJING_ZONE_ID = "Asia/Shanghai";
	private RadioButton beijingTimeButton;
	private RadioButton localTimeButton;
	private Button okButton;
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shrink the activity window to a transparent speck so only the dialog is visible
		 Display d = getWindowManager().getDefaultDisplay(); 
	        WindowManager.LayoutParams lp = getWindow().getAttributes();
	        // The window is 1% of the display in each dimension with alpha 0; for example, a
	        // 1920-pixel-tall display gives a height of 19.
	        lp.height = (int) (d.getHeight() * 0.01);
	        lp.width = (int) (d.getWidth() * 0.01); 
	        lp.alpha = 0.0f;
	        lp.dimAmount =1.0f;
	        
	        getWindow().setAttributes(lp);
		
		setTheme(R.style.XtimeSettingsTheme);
		setContentView(R.layout.timezone_showway_selecter);

		Intent intent = getIntent();
		// With no intent, the method returns before the dialog is built, so nothing is shown.
		if (intent == null) {
			return;
		}
		// These are final so the anonymous dialog listeners can read the slot 0 values when a
		// button is pressed.
		final int phoneType = XtimeUtils.getPhoneTypeForSlot(getApplicationContext(), 0);
		final String mcc = XtimeUtils.getNetworkOperatorForSlot(getApplicationContext(), 0);
		TraceLog.debug("YLLOG: SingleTimezoneActivity phoneType is:" + phoneType);
		TraceLog.debug("YLLOG: SingleTimezoneActivity mcc is:" + mcc);
		QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
		builder.setCancelable(false);		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View loginView = inflater.inflate(R.layout.timezone_showway_selecter, null);
		
		beijingTimeButton = (RadioButton) loginView.findViewById(R.id.beijingTime);
		localTimeButton = (RadioButton) loginView.findViewById(R.id.localTime);
		// Only an exact default zone ID of Asia/Shanghai preselects Beijing; any other zone
		// preselects local time.
		if(BEIJING_ZONE_ID.equals(TimeZone.getDefault().getID())){
			beijingTimeButton.setChecked(true);
			localTimeButton.setChecked(false);
		}else{
			localTimeButton.setChecked(true);
			beijingTimeButton.setChecked(false);
		}
		// Each radio button's click clears the other, so only one of the pair stays checked.
		beijingTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			localTimeButton.setChecked(false);
		}
	});
		localTimeButton.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			 beijingTimeButton.setChecked(false);
		}
	});
		
		builder.setTitle(getString(R.string.singletimezone_title));
		
		builder.setIcon(0);
		builder.setView(loginView);
		builder.setPositiveButton(getString(com.norrinix.loader.R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// When the phone type is 2 and slot 0 reports an operator, only the choice is
				// broadcast, with no zone ID.
				if (phoneType == 2 && !TextUtils.isEmpty(mcc)) {
					int iType = beijingTimeButton.isChecked() ? 1 : 2;
					
					Intent intent = new Intent("qiku.intent.action.TIMING_SCHEME");
					intent.putExtra("iType", iType);
					sendBroadcast(intent);
					TraceLog.debug("YLLOG: SingleTimezoneActivity sendBroadcast:" + intent);
				} else {
					if (beijingTimeButton.isChecked()) {
						Intent intent = new Intent("qiku.intent.action.TIMING_SCHEME");
						intent.putExtra("iType", 1);
						sendBroadcast(intent);
						TraceLog.debug("YLLOG: SingleTimezoneActivity sendBroadcast:" + intent);
					} else {
						// Local time needs a zone, so the operator string from slot 0 is used,
						// falling back to slot 1 when it is empty.
						String g_mcc = mcc;
						if (TextUtils.isEmpty(g_mcc)) {
							g_mcc = XtimeUtils.getNetworkOperatorForSlot(getApplicationContext(), 1);
						}
						TraceLog.debug("YLLog: g_mcc" + g_mcc);
						if (!TextUtils.isEmpty(g_mcc)) {
							// The first three characters are taken as the country code; for
							// example, "46001" becomes "460" before normalization.
							String mcc = g_mcc.substring(0, 3);
							mcc = XtimeUtils.normalizeOperatorCode(mcc);
							// Codes that XtimeUtils flags as special open SelectTimeZoneActivity
							// in a new task to pick a zone. Other codes are mapped by
							// WorldClockDao to a single zone ID, which is broadcast with iType 2.
							if (XtimeUtils.isSpecialOperatorCode(mcc)) {
								Intent intSelect = new Intent();
								intSelect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intSelect.setClassName("com.dalrira.android.xtime","qiku.xtime.ui.worldclock.SelectTimeZoneActivity");
								intSelect.putExtra("MCC", mcc);
								startActivity(intSelect);
							} else {
								String timezoneId = WorldClockDao.getTimezoneIdByMcc(SingleTimezoneActivity.this, mcc);
								TraceLog.debug("QKLOG:SingleTimezoneActivity timezoneId="+timezoneId);
								Intent intent = new Intent("qiku.intent.action.TIMING_SCHEME");
								intent.putExtra("iType", 2);
								intent.putExtra("sZoneId", timezoneId);
								sendBroadcast(intent);
								TraceLog.debug("QKLOG: SingleTimezoneActivity sendBroadcast:" + intent);
							}
						} else {
							// When neither slot has an operator string, only a toast is shown and
							// nothing is broadcast.
							Toast.makeText(SingleTimezoneActivity.this, getString(R.string.noGSMcard), Toast.LENGTH_LONG).show();
						}
					}
				}
				// This runs on every positive path, including right after the picker activity is
				// started.
				finish();
			}

		
		});

		// Because the builder is set as not cancelable, the two buttons are the only way to close
		// the dialog; cancel finishes without broadcasting.
		builder.setNegativeButton(getString(R.string.cal_button_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		});

		builder.create();
		builder.show();

	}

}
