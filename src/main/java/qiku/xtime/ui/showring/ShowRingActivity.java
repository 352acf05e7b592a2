/*
 * Hosts the local ring picker fragment under a top bar and turns results from child screens into
 * this activity's own result. Request 101 and a returned picked-ringtone URI both finish the
 * activity with RESULT_OK. Request 100 resumes a preview that RingManager's player reports as
 * paused.
 */
package qiku.xtime.ui.showring;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.ui.base.StatusBarActivity;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.view.NormalTopBar;

public class ShowRingActivity extends StatusBarActivity {
	private static final String TAG = "ShowRingActivity";

	LocalFragmentRing fragment;

	private NormalTopBar topBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_activity_layout);
		initTopBar();

		// A new fragment is added only when none was restored after a recreation.
		fragment = (LocalFragmentRing) getFragmentManager().findFragmentById(R.id.container);
		// A fragment restored into the container after recreation is reused, so only one fragment
		// is ever added.
		if (fragment == null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			fragment = new LocalFragmentRing();
			transaction.add(R.id.container, fragment);
			transaction.commit();
		}
        
	}

	private void initTopBar() {
		topBar = (NormalTopBar) findViewById(R.id.topbar);
		topBar.setTitle(R.string.alert);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TraceLog.debug(TAG, "requestCode = " + requestCode + ", resultCode = "
				+ resultCode);
		// Request 101 answers with alarmFlag 3, but execution continues; if a picked URI is also
		// present, the block below replaces this result before finishing.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("alarmFlag", 3);
			setResult(RESULT_OK, intent);
			finish();
		}
		if (data != null
				&& data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null) {
			Intent intent = new Intent();
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
			// The alarm flag copies the child's music_or_record extra, so the caller receives 0 or
			// 1, or -1 when the extra is absent.
			intent.putExtra("alarmFlag",
					data.getIntExtra("music_or_record", -1));
			TraceLog.debug("ShowRingActivity.onActivityResult -- uri : ", uri
					+ "");
			TraceLog.debug("ShowRingActivity.onActivityResult -- alarmFlag : ",
					"=" + data.getIntExtra("music_or_record", -1));
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

		// Reached only when no picked URI came back.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			// 返回后激活后台暂停的音乐
			TraceLog.debug(TAG, "start music from pause");
			TraceLog.debug(TAG, "requestCode = " + requestCode + ", resultCode = "
					+ resultCode);
			// Resuming happens only when the player is actually paused and the fragment and its
			// adapter both exist.
			if (RingManager.getInstance().getMediaPlayer().isPaused() && fragment != null && fragment.getAdapter() != null) {
				fragment.getAdapter().resumeMediaPlayer();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatisticsHelper.trackPageResume(this.getApplication(), this
				.getClass().getName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatisticsHelper.trackPageSuspend(this.getApplication(), this
				.getClass().getName());
	}
}
