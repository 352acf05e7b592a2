package qiku.xtime.ui.alarmclock;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import java.util.ArrayList;

import qiku.xtime.db.rednethistory.HistoryDao;
import qiku.xtime.db.rednethistory.HistoryListBean;
import qiku.xtime.ui.base.StatusBarActivity;
import qiku.xtime.ui.view.NormalTopBar;

/**
 * The video alarms that have rung, newest first, as WangHongAlarmActivity stored them through
 * HistoryDao: the video's name and the day it rang. Opened from the settings screen.
 */
public class WanghongHistoryActivity extends StatusBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wanghong_history);
		((NormalTopBar) findViewById(R.id.topbar)).setTitle(R.string.setting_wanghong_history_subtitle);

		// The history is read once, at creation, on the main thread; the list does not refresh
		// while the screen is open.
		ArrayList<HistoryListBean> rows = new HistoryDao(this).queryAll();
		ListView list = (ListView) findViewById(R.id.history_list);
		list.setAdapter(new ArrayAdapter<HistoryListBean>(this, R.layout.wanghong_history_item, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row view when the list offers one.
				View view = convertView != null ? convertView : getLayoutInflater()
						.inflate(R.layout.wanghong_history_item, parent, false);
				HistoryListBean row = getItem(position);
				((TextView) view.findViewById(R.id.history_name)).setText(row.getNickName());
				((TextView) view.findViewById(R.id.history_time)).setText(row.getAlarmTime());
				return view;
			}
		});
		// An empty history hides the list and shows the empty view instead.
		if (rows.isEmpty()) {
			list.setVisibility(View.GONE);
			findViewById(R.id.history_empty).setVisibility(View.VISIBLE);
		}
	}
}
