package qiku.xtime.ui.worldclock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.alarmclock.AlarmApplication;
import qiku.xtime.ui.analogworldclock.WorldTimeTopViewController;
import qiku.xtime.ui.main.PartialScrollView;
import qiku.xtime.ui.view.WorldTimeTopView;

/**
 * World clock tab: the local time in the header and the user's cities with their current times
 * below. A city is added or replaced through SelectTimeZoneActivity; the chosen cities are kept
 * by their index in the world-clock list that AlarmApplication holds.
 */
public class WorldTimeFragment extends Fragment implements PartialScrollView.PartialScrollViewAdapter {

    /** Set by AlarmInitReceiver on a time, zone or locale change; the next onResume refreshes. */
    public static boolean timeChanged = false;

    /**
     * Holds the chosen cities as comma-separated city indexes in list order, for example
     * "3,17,42".
     */
    static final String PREFS_NAME = "com.dalrira.android.xtime_worldclock";
    static final String KEY_CITIES = "cities";
    static final int REQUEST_ADD_CITY = 1;
    static final int REQUEST_CHANGE_CITY = 2;

    protected PartialScrollView scrollView;
    protected WorldTimeTopViewController topView;
    private final ArrayList<CityInfo> cities = new ArrayList<CityInfo>();
    private CityListAdapter adapter;
    private Context appContext;
    private boolean receiverRegistered;

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTimes();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = getActivity().getApplicationContext();
        FrameLayout root = new FrameLayout(getActivity());
        scrollView = new PartialScrollView(getActivity());
        scrollView.mViewPagePosition = 1;
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setOverlapHeight(0);
        scrollView.setPartialScrollViewAdapter(this);
        View header = createTopView();
        // A subclass that overrides createTopView must return a WorldTimeTopViewController, or
        // this cast throws.
        topView = (WorldTimeTopViewController) header;
        topView.setMode(false);
        // Static references shared with DisplayModeController. onDestroyView clears them only if
        // they still point at this fragment's views.
        DisplayModeController.worldClockView = topView;
        DisplayModeController.clockContainer = scrollView.getBottomView();
        DisplayModeController.clockScroll = scrollView;
        scrollView.addViewToHead(header, 0);

        View bottom = inflater.inflate(R.layout.worldclock_city_list, null);
        ListView listView = (ListView) bottom.findViewById(R.id.worldclock_city_list);
        adapter = new CityListAdapter(inflater);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CityInfo city = cities.get(position);
                Intent intent = new Intent(getActivity(), SelectTimeZoneActivity.class);
                // The row position comes back in the result, so the change can replace the right
                // row.
                intent.putExtra("viewId", position);
                intent.putExtra("time_zone_id", city.timeZoneId);
                intent.putExtra("time_zone_name", city.name);
                intent.putExtra("time_zone_index", city.index);
                startActivityForResult(intent, REQUEST_CHANGE_CITY);
            }
        });
        bottom.findViewById(R.id.worldclock_add_city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectTimeZoneActivity.class);
                intent.putExtra("add_city", true);
                startActivityForResult(intent, REQUEST_ADD_CITY);
            }
        });
        scrollView.addViewToRear(bottom);
        root.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        loadSavedCities();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered on the application context and paired with the unregister in onDestroyView.
        appContext.registerReceiver(timeReceiver, filter);
        receiverRegistered = true;
        refreshTimes();
        return root;
    }

    /** The header view; it must implement WorldTimeTopViewController. */
    protected View createTopView() {
        return new WorldTimeTopView(getActivity());
    }

    /** Shows the local time and the local city (or zone) name in the header. */
    protected void updateTopView() {
        // Assumes the header is a WorldTimeTopView. A subclass with another header type must
        // override this as well.
        WorldTimeTopView view = (WorldTimeTopView) topView;
        view.getDigitalClock().updateTime(Calendar.getInstance());
        view.getMainCountry_tv().setText(getLocalName());
    }

    protected String getLocalName() {
        TimeZone local = TimeZone.getDefault();
        // The first city sharing the default zone id wins. Otherwise the zone's own display name
        // is used.
        for (CityInfo city : getAllCities()) {
            if (local.getID().equals(city.timeZoneId)) {
                return city.name;
            }
        }
        return local.getDisplayName(Locale.getDefault());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (timeChanged) {
            // Cleared first, so one change triggers one reload.
            timeChanged = false;
            loadSavedCities();
        }
        refreshTimes();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiverRegistered) {
            appContext.unregisterReceiver(timeReceiver);
            receiverRegistered = false;
        }
        // A newer view may already have replaced these, and then they are left alone.
        if (DisplayModeController.worldClockView == topView) {
            DisplayModeController.worldClockView = null;
        }
        if (DisplayModeController.clockScroll == scrollView) {
            DisplayModeController.clockScroll = null;
            DisplayModeController.clockContainer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The picker returns its launch values when left by the back key; an add without a pick
        // carries index -1 and is dropped.
        CityInfo city = findCity(data.getIntExtra("time_zone_index", -1));
        if (city == null) {
            return;
        }
        if (requestCode == REQUEST_ADD_CITY) {
            // Adding a city already in the list does nothing.
            if (indexOfCity(city.index) < 0) {
                cities.add(city);
            }
        } else if (requestCode == REQUEST_CHANGE_CITY) {
            int position = data.getIntExtra("viewId", -1);
            int existing = indexOfCity(city.index);
            // A change that would duplicate another row is ignored. For example, with [A, B],
            // changing row 0 to B is dropped, while changing row 0 to A is kept.
            if (position >= 0 && position < cities.size() && (existing < 0 || existing == position)) {
                cities.set(position, city);
            }
        }
        saveCities();
        refreshTimes();
    }

    @Override
    public boolean canPull() {
        return true;
    }

    /**
     * Loads the full city list once and keeps it in AlarmApplication. A null or empty cache is
     * reloaded.
     */
    private ArrayList<CityInfo> getAllCities() {
        ArrayList<CityInfo> all = AlarmApplication.getWorldClocks();
        if (all == null || all.isEmpty()) {
            all = XtimeUtils.loadWorldCities(appContext);
            AlarmApplication.setWorldClocks(all);
        }
        return all;
    }

    private CityInfo findCity(int index) {
        for (CityInfo city : getAllCities()) {
            if (city.index == index) {
                return city;
            }
        }
        return null;
    }

    private int indexOfCity(int index) {
        for (int i = 0; i < cities.size(); i++) {
            if (cities.get(i).index == index) {
                return i;
            }
        }
        return -1;
    }

    private void loadSavedCities() {
        cities.clear();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_CITIES, "");
        // An empty saved string splits to no items, giving an empty list. Indexes no longer in the
        // city list are dropped.
        for (String item : TextUtils.split(saved, ",")) {
            try {
                CityInfo city = findCity(Integer.parseInt(item.trim()));
                if (city != null) {
                    cities.add(city);
                }
            } catch (NumberFormatException e) {
                // skip a damaged entry
            }
        }
    }

    private void saveCities() {
        // Keeps the list order, so the next load shows the rows in the same order.
        ArrayList<String> indexes = new ArrayList<String>();
        for (CityInfo city : cities) {
            indexes.add(String.valueOf(city.index));
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_CITIES, TextUtils.join(",", indexes)).apply();
    }

    private void refreshTimes() {
        // Nothing to refresh before onCreateView has built the views.
        if (topView == null) {
            return;
        }
        updateTopView();
        adapter.notifyDataSetChanged();
    }

    /** Time of day now in the given zone, in the device's 12/24-hour style. */
    String formatTime(String timeZoneId) {
        // "HH:mm" runs from 00 to 23. "h:mm a" adds the am/pm marker.
        String pattern = DateFormat.is24HourFormat(appContext) ? "HH:mm" : "h:mm a";
        // A new formatter for each call, since each row sets its own zone on it.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date());
    }

    private class CityListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        CityListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, not city indexes, so they change when rows move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.worldclock_city_item, parent, false);
            }
            // A recycled row gets all three texts rewritten, so no stale city shows.
            CityInfo city = cities.get(position);
            ((TextView) view.findViewById(R.id.worldclock_item_name)).setText(city.name);
            ((TextView) view.findViewById(R.id.worldclock_item_gmt)).setText(city.gmtText);
            ((TextView) view.findViewById(R.id.worldclock_item_time)).setText(formatTime(city.timeZoneId));
            return view;
        }
    }
}
