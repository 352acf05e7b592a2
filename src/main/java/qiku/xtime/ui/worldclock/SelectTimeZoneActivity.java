/*
 * Shows the world-clock city list so the user can pick a city and hand its time zone back to the
 * calling screen. onCreate builds the views, reads the caller's current selection and loads the
 * list through loadCityList, which takes cities from XtimeUtils or the copy cached in
 * AlarmApplication. The list is sorted by GMT offset or by name, chosen from a popup menu. After
 * each full reload a parallel sectionKeys array is rebuilt to drive the side indexer. Typed search
 * text goes through the adapter's Filter, which replaces cityList with the matches. A location fix
 * is geocoded on a background thread and sent to uiHandler, which runs searchCity on the UI
 * thread. An item click or the back key ends the activity through finishWithResult.
 */
package qiku.xtime.ui.worldclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrira.android.widget.QKPopouWindow;
import com.dalrira.android.xtime.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import qiku.xtime.logic.utils.LockScreenHelper;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.alarmclock.AlarmApplication;
import qiku.xtime.ui.base.StatusBarActivity;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.view.MenuTopBar;

/**
 * Activity that acts as its own listener for the search field, clicks, focus, list scrolling and
 * item clicks, so all UI state lives in the fields below.
 */
@SuppressWarnings("rawtypes")
public class SelectTimeZoneActivity extends StatusBarActivity implements TextWatcher,
        View.OnClickListener, View.OnFocusChangeListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    /**
     * Closes a LIKE pattern and joins the next clause with " or " inside buildSearchWhere.
     */
    private final static String LIKE_SUFFIX = "%' " + " or ";
    /**
     * Once the stored clause is longer than this many characters, buildSearchWhere stops replacing
     * it.
     */
    private final static int MAX_WHERE_LENGTH = 500;
    private final static int MODE_ZONE = 0;
    private final static int MODE_NAME = 1;

    /**
     * Last mode passed to sortCities: 0 sorts with nameComparator, any other value with
     * zoneComparator.
     */
    private int sortMode;
    private EditText searchEdit;
    private LetterIndexerAnimView letterIndexer;
    /**
     * True shows cities sorted by GMT offset with the numeric indexer (view type 2); false sorts
     * by name with the letter indexer (view type 1).
     */
    boolean sortByZone = true;
    /**
     * viewId, timeZoneId, timeZoneName and timeZoneIndex hold the selection sent back in
     * finishWithResult; timeZoneIndex -1 means nothing is preselected.
     */
    private int viewId = 0;
    private CharSequence timeZoneId = null;
    private String timeZoneName;
    private TextView noResultView;
    private int timeZoneIndex = -1;
    /**
     * Rows the adapter shows right now: the full list after a reload, or a filtered subset after a
     * search; sectionKeys must stay index-aligned with it.
     */
    private ArrayList<CityInfo> cityList;

    private Context appContext;
    private ImageView menuButton;
    private MenuTopBar topBar;
    private TextView titleText;
    private ImageView backButton;

    QKPopouWindow sortPopup;
    private LocationManager locationManager;

    /**
     * Set just before finish() so the menu button cannot open a popup on a closing activity.
     */
    private boolean finishing = false;
    /**
     * Time the sort popup was last shown; isClickAllowed compares against it.
     */
    private long lastPopupTime = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar colour and light-icon calls run only on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) {
            LockScreenHelper.setStatusBarColor(this, -1);
            LockScreenHelper.setLightStatusBar(this, true);
        }
        setContentView(R.layout.worldclock_timezone_selecter);
        // Must run before initViews, which looks up the title and back button inside topBar and
        // would hit a null topBar otherwise.
        initTopBar();
        initViews();
        // Extras are read before the list loads so refreshCityList can scroll to the caller's
        // preselected city.
        readIntentExtras();
        refreshCityList();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (null == intent) {
            return;
        }
        try {
            // When launched to add a city the extras are ignored, so the result carries viewId 0
            // and no zone unless the user taps a row.
            if (!intent.getBooleanExtra("add_city", false)) {
                viewId = intent.getIntExtra("viewId", 0);
                timeZoneId = intent.getStringExtra("time_zone_id");
                timeZoneName = intent.getStringExtra("time_zone_name");
                timeZoneIndex = intent.getIntExtra("time_zone_index", -1);
            }
        } catch (Exception e) {

        }
    }

    private void initViews() {
        // set up views:
        appContext = this;
        // The adapter exists before any list is loaded; getCount and getItem cope with a null
        // cityList.
        cityAdapter = new CityAdapter(this);

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(cityAdapter);
        listView.setOnItemClickListener(this);

        noResultView = (TextView) findViewById(R.id.no_result);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        searchEdit = (EditText) findViewById(R.id.city_search);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnFocusChangeListener(this);
        searchEdit.addTextChangedListener(this);
        letterIndexer = (LetterIndexerAnimView) findViewById(R.id.rightCharacterListView);
        letterIndexer.setOnTouchingLetterChangedListener(new LetterTouchListener());
        // The indexer is hidden in right-to-left locales.
        if (XtimeUtils.isRtlLocale()) {
            letterIndexer.setVisibility(View.GONE);
        }

        menuButton = (ImageView) findViewById(R.id.menuview_btn);
        menuButton.setOnClickListener(this);

        titleText = (TextView) topBar.findViewById(R.id.topbar_text);
        backButton = (ImageView) topBar.findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        // Paired with unregisterReceiver in onDestroy; a locale change closes this screen.
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

    }
    private void initTopBar() {
        topBar = (MenuTopBar) findViewById(R.id.topbar);
        topBar.setTitle(R.string.selecttime_acitivity_label);
    }

    
    /**
     * Opens the sort menu under the given view, swapping the menu icon while it is open and
     * restoring it on dismiss.
     */
    void showSortPopup(View view) {
        View popupView = getLayoutInflater().inflate(R.layout.window_popup, null);
        TextView sort_zone = (TextView) popupView.findViewById(R.id.tv_sort_zone);
        TextView sort_name = (TextView) popupView.findViewById(R.id.tv_sort_name);
        sort_zone.setOnClickListener(this);
        sort_name.setOnClickListener(this);

        menuButton.setBackgroundResource(R.drawable.search_arrow);
        sortPopup = new QKPopouWindow(this, popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sortPopup.setParentWindow(getWindow());
        sortPopup.setFocusable(true);
        // Recorded before showing, so for 1000 ms after the popup opens the back key and back
        // button are ignored.
        lastPopupTime = System.currentTimeMillis();
        sortPopup.showAsDropDown(view);
        sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            public void onDismiss() {
                menuButton.setBackgroundResource(R.drawable.search_menu);
            }
        });

        sortPopup.getContentView().setOnKeyListener(new android.view.View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves every key event unconsumed, so the popup keeps its
                // default key handling.
                return false;
            }

        });
    }

    public void onBackPressed() {
        super.onBackPressed();
        // The soft keyboard is hidden only if some view still holds focus after the default back
        // handling.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsHelper
                .trackPageResume(
                        getApplication(),
                        getClass().getName());

        // Message 2 makes uiHandler reopen the soft keyboard if the search field has focus.
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsHelper
                .trackPageSuspend(
                        getApplication(), getClass().getName());
    }

    /**
     * Reloads the full list in the current sort mode, rebuilds the section keys, scrolls to the
     * preselected city and toggles the empty-result view.
     */
    private void refreshCityList() {
        if (sortByZone) {
            letterIndexer.setRightViewType(2);
            showAllByZone();
            buildCountSections();
        } else {
            letterIndexer.setRightViewType(1);
            showAllByName();
            buildNameSections();
        }
        int cityCount = (cityList != null) ? cityList.size() : 0;
        if (timeZoneIndex != -1) {
            // Example: if the preselected city sits at row 10, selection goes to row 9 so one row
            // shows above it.
            int n = findCityPosition(timeZoneIndex);
            listView.setSelection(n - 1);
        }
        if (cityCount > 0) {
            noResultView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            noResultView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Linear scan over cityList; the last matching index wins, and 0 is returned both for a match
     * at row 0 and for no match.
     */
    private int findCityPosition(int index) {
        int n = 0;
        for (int i = 0; i < cityList.size(); i++) {
            if (cityList.get(i).index == index) {
                n = i;
            }
        }
        return n;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sortPopup stays null until the menu has been opened once.
        if (null != sortPopup) {
            sortPopup.dismiss();
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        unregisterReceiver(localeReceiver);
        if (null != locationManager) {
            // Stops location updates in case no fix arrived before the activity closed.
            locationManager.removeUpdates(locationListener);
        }
        // Drops a pending location-failure toast so it cannot show after the activity is gone.
        uiHandler.removeCallbacks(locationTimeout);
    }

    /*
     * The back key returns the current selection as the result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed; it finishes with the current selection only outside the
        // 1000 ms popup window.
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ret = true;
                if (isClickAllowed()) {
                    finishWithResult();
                }
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private boolean isClickAllowed() {
        // Example: popup shown at t=5000 ms, back at t=5600 ms gives 600 < 1000, so the press is
        // ignored.
        return (System.currentTimeMillis() - lastPopupTime) >= 1000;
    }

    /**
     * Returns the current selection as RESULT_OK; when nothing was tapped this echoes the values
     * read from the intent.
     */
    private void finishWithResult() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }

        Intent intent = new Intent();
        intent.putExtra("viewId", viewId);
        intent.putExtra("time_zone_name", timeZoneName);
        intent.putExtra("time_zone_id", timeZoneId);
        intent.putExtra("time_zone_index", timeZoneIndex);
        setResult(RESULT_OK, intent);
        finishing = true;
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.menuview_btn:
            	// no popup once the activity is finishing
            	if(!finishing) {
            		showSortPopup(v);
            	}
                break;
            case R.id.tv_sort_zone:
            case R.id.tv_sort_name:
                // Only a change of mode reloads; choosing the mode already active just dismisses
                // the popup.
                if (sortByZone) {
                    if (id == R.id.tv_sort_name) {
                        sortByZone = false;
                        letterIndexer.setRightViewType(1);
                        showAllByName();
                        buildNameSections();
                        letterIndexer.invalidate();
                        titleText.setText(getString(R.string.sort_by_char));
                        // Clearing the search text also fires afterTextChanged, which reloads and
                        // re-sections the list a second time in the new mode.
                        searchEdit.setText("");
                    }
                } else {
                    if (id == R.id.tv_sort_zone) {
                        sortByZone = true;
                        letterIndexer.setRightViewType(2);
                        showAllByZone();
                        buildCountSections();
                        letterIndexer.invalidate();
                        titleText.setText(getString(R.string.sort_by_timezone));
                        searchEdit.setText(""); 
                    }
                }
                // sortPopup is non-null here because the two sort views only exist inside the
                // popup.
                sortPopup.dismiss();         
                break;
            case R.id.iv_back:
                // The back button finishes without setResult, so the caller gets the default
                // cancelled result.
                if (isClickAllowed()) {
                    finishing = true;
                    finish();                   
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes cityList, which after a search is the filtered subset the adapter is
        // showing.
        timeZoneId = cityList.get(position).timeZoneId;
        timeZoneIndex = cityList.get(position).index;
        timeZoneName = cityList.get(position).name;
        finishWithResult();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // The hint is cleared while the field has focus and restored when focus leaves.
            searchEdit.setHint("");
            
        } else {
            searchEdit.setHint(R.string.selector_city_name);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty query reloads the full list in the current mode and rebuilds sections; any
        // other text is trimmed and sent to the adapter's filter.
        if (s == null || "".equals(s.toString())) {
            if (!sortByZone) {
                showAllByName();
                buildNameSections();
                letterIndexer.invalidate();
            } else {
                showAllByZone();
                buildCountSections();
                letterIndexer.invalidate();
            }
        } else {
            cityAdapter.getFilter().filter(searchEdit.getText().toString().trim());
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * SQL-style OR clause matching a keyword against the city name columns; null when the keyword
     * is empty.
     */
    String searchWhere = null;

    void buildSearchWhere(String keyWord) {

        if (TextUtils.isEmpty(keyWord)) {
            searchWhere = null;
            return;
        }

        // Once a clause longer than MAX_WHERE_LENGTH is stored, later non-empty keywords leave it
        // unchanged.
        if (searchWhere != null && searchWhere.length() > MAX_WHERE_LENGTH) {
            return;
        }

        // Example: keyword "par" yields " (   city_name_en LIKE '%par%'  or   city_name_zh LIKE
        // '%par%'  or ..." ending with "pinyin LIKE '%par%')".
        searchWhere = " (   city_name_en LIKE '%" + keyWord + LIKE_SUFFIX
                + "  city_name_zh LIKE '%" + keyWord + LIKE_SUFFIX + "  city_name_tai LIKE '%"
                + keyWord + "%' or   py_first_letter LIKE '%" + keyWord
                + "%'or   pinyin LIKE '%" + keyWord + "%')";
    }

    /**
     * Runs on a worker thread: reverse-geocodes one address for the fix, derives a search keyword
     * from it and posts that keyword to uiHandler as message 1.
     */
    private void resolveLocationCity(Location location) {

        TraceLog.debug("new Thread : enter updateViewsByLocations");
        Geocoder gc = new Geocoder(this, Locale.getDefault());

        List<Address> addrList = null;
        try {
            addrList = gc.getFromLocation(location.getLatitude(), location
                    .getLongitude(), 1);
        } catch (IOException e) {
            // On IOException addrList stays null, so nothing is posted and the list is left as it
            // was.
            e.printStackTrace();
        }
        if (addrList != null && addrList.size() > 0) {
            Address addr = addrList.get(0);
            String keyWord = addr.getLocality();

            TraceLog.debug("keyWord = addr.getLocality():" + keyWord);

            if (keyWord != null) {
                // Strips the localized "city" suffix from the locality; index > 1 keeps at least
                // the first two characters, so a suffix at index 0 or 1 is left in place.
                int index = keyWord.lastIndexOf(getResources().getString(R.string.city));
                if (index > 1) {
                    keyWord = keyWord.substring(0, index);
                }
                buildSearchWhere(keyWord);
                if (cityList != null)
                    cityList.clear();
                // If no cities load for the locality, the keyword falls back to the country name,
                // then to a fixed default.
                cityList = loadCityList();
                if (cityList == null || cityList.size() <= 0) {
                    keyWord = addr.getCountryName();
                    if (keyWord == null || keyWord.length() <= 0) {
                        keyWord = "中国";
                    }
                }

            } else {
                // With no locality, the country name is preferred over the admin area; if both are
                // null the keyword stays null and searchCity returns at once.
                if (addr.getCountryName() != null) {
                    keyWord = addr.getCountryName();
                    TraceLog.debug("keyWord = addr.getCountryName():" + keyWord);
                } else if (addr.getAdminArea() != null) {
                    keyWord = addr.getAdminArea();
                    TraceLog.debug("keyWord = addr.getAdminArea():" + keyWord);
                }
            }
            // Views may only be touched on the UI thread, so the keyword travels to uiHandler as a
            // message.
            Message msg = Message.obtain();
            msg.obj = keyWord;
            msg.what = 1;
            uiHandler.sendMessage(msg);
            TraceLog.debug("keyWord = " + keyWord + " countryCode = " + addr.getCountryCode()
                + " country = " + addr.getCountryName() + " adminArea = " + addr.getAdminArea()
                + " Locality = " + addr.getLocality() + " SubLocality = " + addr.getSubLocality()
                + " Thoroughfare = " + addr.getThoroughfare());

        }
    }

    /**
     * Maps a touched indexer label to a list position by counting the section keys that sort
     * before it.
     */
    class LetterTouchListener implements LetterIndexerAnimView.OnTouchingLetterChangedListener {

        private String lastLetter = null;

        @Override
        public void onTouchingLetterChanged(String letter) {
            // Marks the scroll caused by this jump so the next onScroll does not move the indexer
            // thumb.
            scrollSuppressed = true;
            int n = sectionKeys.length;
            // stays -1 unless a boundary letter fixes the position
            int position = -1;
            int count = 0;
            int i = 0;
            for (i = 0; i < n; ++i) {
                if (sortByZone) {
                    // In zone mode "-11" jumps to the first row and "14" to position n; other
                    // labels count smaller offsets. Example: keys ["-10","-5","0","8"], touching
                    // "1" counts 3, so the list jumps to row 3, the "8" city.
                    if ("-11".equals(letter)) {
                        position = 0;
                        break;
                    }
                    if ("14".equals(letter)) {
                        position = n;
                        break;
                    }
                    if (Float.parseFloat(sectionKeys[i]) < Float.parseFloat(letter)) {
                        ++count;
                    }
                } else {
                    if ("A".equals(letter)) {
                        position = 0;
                        break;
                    }
                    if ("Z".equals(letter)) {
                        position = n;
                        break;
                    }
                    // In name mode only keys whose first character is alphabetic are compared by
                    // character code. Example: keys ["Apia","Berlin","Cairo"], touching "C" counts
                    // 2 and jumps to "Cairo".
                    if (XtimeUtils.isAlphabetic(sectionKeys[i].substring(0, 1))) {
                        if (XtimeUtils.charCodesToInt(sectionKeys[i].substring(0, 1)) < XtimeUtils.charCodesToInt(letter)) {
                            ++count;
                        }
                    }
                }
            }
            if (position < 0) {
                // jump past all keys that sort before the touched one
                position = count;
            }

            // Rows 0 and 1 are placed flush at the top; later rows sit 5 pixels below it.
            if (position < 2) {
                listView.setSelectionFromTop(position, 0);
            } else {
                listView.setSelectionFromTop(position, 5);
            }

        }

        @Override
        public String getCurrentLetter() {
            // While no jump is pending the indexer follows the key of the first visible row;
            // otherwise lastLetter is returned.
            if (!scrollSuppressed) {
                return sectionKeys[listView.getFirstVisiblePosition()];
            }
            return lastLetter;
        }

    }

    /* ---------------------------------------- Data ---------------------------------------- */

    CityAdapter cityAdapter = null;
    ListView listView = null;

    /**
     * List adapter over cityList whose filter replaces cityList with the search matches.
     */
    private class CityAdapter extends BaseAdapter implements Filterable {

        LayoutInflater inflater;
        private Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                String regex = constraint.toString().trim();
                ArrayList<CityInfo> newValues = new ArrayList<CityInfo>();
                ArrayList<HashMap<String, Object>> rstl = new ArrayList<HashMap<String, Object>>();
                // Runs on the filter's worker thread. Matches against the whole list held by
                // AlarmApplication, so removing typed letters widens the result again.
                loadCityList();
                ArrayList<CityInfo> oldValues = AlarmApplication.getWorldClocks();

                // An empty constraint returns whatever loadCityList gives; otherwise keeps cities
                // whose name contains the query case-insensitively, e.g. "BER" keeps "Berlin".
                if (regex == null || regex.length() == 0) {
                    newValues = loadCityList();
                } else {
                    newValues.clear();
                    for (CityInfo it : oldValues) {
                        if (it.name.toLowerCase().contains(regex.toLowerCase())) {
                            newValues.add(it);
                        }
                    }
                }
                results.values = newValues;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, swaps in the matches and shows the no-result view when
                // the list is null or empty.
                cityList = (ArrayList<CityInfo>) results.values;
                boolean empty = cityList == null || cityList.isEmpty();
                noResultView.setVisibility(empty ? View.VISIBLE : View.GONE);
                listView.setVisibility(empty ? View.GONE : View.VISIBLE);
                cityAdapter.notifyDataSetChanged();
            }

        };

        /**
         * Sorts cityList in place, then reruns the filter with the current search text so a
         * pending query is applied to the sorted order.
         */
        private void sortCities(int mode) {
            sortMode = mode;
            Collections.sort(cityList, (mode == 0) ? nameComparator : zoneComparator);
            filter.filter(searchEdit.getText().toString().trim());
        }

        public CityAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public int getCount() {
            // A null cityList counts as empty; getItem then returns -1 instead of a city.
            return (cityList != null) ? cityList.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return (cityList != null) ? cityList.get(arg0) : -1;
        }

        @Override
        public long getItemId(int arg0) {
            // Row ids are plain positions, so they change whenever the list is sorted or filtered.
            return arg0;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            CityViewHolder holder = null;
            View currentView = convertView;
            // Inflates a row only when there is no recycled view, caching its two TextViews in a
            // holder stored as the tag.
            if (currentView == null) {
                currentView = inflater.inflate(R.layout.worldclock_timezone_cal, null);
                holder = new CityViewHolder();
                if (currentView == null) {
                    TraceLog.warn("return null");
                    return null;
                }
                holder.nameView = (TextView) currentView.findViewById(R.id.cal_timezone_textview);
                holder.gmtView = (TextView) currentView.findViewById(R.id.cal_timezone_gmt_textview);
                currentView.setTag(holder);
            } else {
                holder = (CityViewHolder) currentView.getTag();
            }

            // The bounds check skips binding a position outside the current list, leaving a
            // recycled row's old text.
            if (arg0 >= 0 && arg0 <= cityList.size() - 1) {
                CityInfo cityInfo = cityList.get(arg0);
                String city = cityInfo.name;
                String gmtInfo = cityInfo.gmtText;
                holder.nameView.setText(city);
                holder.gmtView.setText(gmtInfo);
            }

            return currentView;
        }

        private class CityViewHolder {
            TextView nameView;
            TextView gmtView;
        }
    }

    /**
     * One key per cityList row: sortKey in name mode, gmtOffset in zone mode; read by the indexer
     * and onScroll.
     */
    private String[] sectionKeys;

    /**
     * Must run after the list is loaded and sorted so keys line up with rows; also registers this
     * activity as scroll listener.
     */
    private void buildNameSections() {
        int count = cityList.size();
        sectionKeys = new String[count];
        for (int i = 0; i < count; ++i) {
            sectionKeys[i] = cityList.get(i).sortKey;
        }
        listView.setOnScrollListener(this);
    }

    /**
     * Set by a letter touch and cleared by the very next onScroll.
     */
    private boolean scrollSuppressed = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Skips exactly one scroll event, the one caused by an indexer jump.
        if (scrollSuppressed) {
            scrollSuppressed = false;
            return;
        }
        // Example: 40 keys, first visible row 35, 12 rows visible gives 6 + 35 = 41 >= 40, so the
        // thumb is not updated near the list end.
        if ((visibleItemCount / 2 + firstVisibleItem) >= sectionKeys.length) {
            return;
        }
        String sec = String.valueOf(sectionKeys[firstVisibleItem]);
        if (sec != null) {
            letterIndexer.setCurrentThumbLetter(sec);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { 
    }

    private ZoneComparator zoneComparator = new ZoneComparator();

    /**
     * Clearing first makes loadCityList see an empty list and reload the full set; sortCities(1)
     * then sorts with zoneComparator.
     */
    private void showAllByZone() {

        // zone
        if (cityList != null) {
            cityList.clear();
        }
        cityList = loadCityList();
        cityAdapter.sortCities(1);

        if (cityList != null) {
            cityAdapter.notifyDataSetChanged();
            noResultView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            cityAdapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            noResultView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zone-mode counterpart of buildNameSections, using each city's GMT offset as its key.
     */
    private void buildCountSections() {
        TraceLog.debug("initCityNumsData");
        int count = cityList.size();
        sectionKeys = new String[count];
        for (int i = 0; i < count; ++i) {
            sectionKeys[i] = cityList.get(i).gmtOffset;
        }
        listView.setOnScrollListener(this);
    }

    private NameComparator nameComparator = new NameComparator();

    private void showAllByName() {
        // The list is reset first so loadCityList returns the full list, not a filtered subset.
        cityList = null;
        cityList = loadCityList();
        // Mode 0 selects nameComparator in sortCities.
        cityAdapter.sortCities(0);
        if (cityList != null) {
            cityAdapter.notifyDataSetChanged();
            noResultView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            cityAdapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            noResultView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads only when cityList is null or empty: from XtimeUtils, caching the result in
     * AlarmApplication, when hasNoEntries is true, otherwise from the cached AlarmApplication
     * list. A non-empty cityList is returned unchanged, so callers that need the full set must
     * empty it first.
     */
    private ArrayList<CityInfo> loadCityList() {
        if (cityList == null || cityList.size() <= 0) {
            if (XtimeUtils.hasNoEntries()) {
                cityList = XtimeUtils.loadWorldCities(getApplicationContext());
                AlarmApplication.setWorldClocks(cityList);
            } else {
                cityList = AlarmApplication.getWorldClocks();
            }
        }
        return cityList;

    }

    /**
     * Called on the UI thread from message 1: builds the clause, reloads the list and shows the
     * no-result view when the keyword is "%" or no list loads.
     */
    private void searchCity(String keyWord) {
        if (keyWord == null)
            return;
        try {
            buildSearchWhere(keyWord);
            if (cityList != null)
                cityList.clear();
            cityList = loadCityList();
            if (cityList != null && !"%".equals(keyWord)) {
                cityAdapter.notifyDataSetChanged();
                noResultView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                cityAdapter.notifyDataSetChanged();
                noResultView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ------------------------------------------ Handlers and Listeners ------------------------------------------ */

    private Handler uiHandler = new Handler() {

        // Message 1 carries a location keyword from the geocoding thread; message 2 comes from
        // onResume.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String data = (String) msg.obj;
                    TraceLog.debug("in searchCity :keyWorld = " + data);
                    searchCity(data);
                    break;
                case 2:
                    if (searchEdit.isFocused()) {
                        // The 300 ms delay gives the resumed window time to take focus before the
                        // keyboard is toggled.
                        new Handler().postDelayed(new Runnable() {

                            public void run() {
                                InputMethodManager inputManager = (InputMethodManager) searchEdit
                                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            }

                        }, 300);

                    }

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Finishes the activity on a locale change instead of rebuilding the list in place.
     */
    public BroadcastReceiver localeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

    };

    /**
     * One-shot listener: the first fix cancels the failure timeout and geocodes on a new thread,
     * since Geocoder lookups block.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {

            if (location != null) {
                TraceLog.debug("mLocationListener");
                uiHandler.removeCallbacks(locationTimeout);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        resolveLocationCity(location);
                    }
                }).start();
            }
            // Updates are removed after the first callback even when the location is null.
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
        }

        public void onProviderDisabled(String provider) {
            TraceLog.debug("onProviderDisabled, provider = " + provider);
        }

        public void onProviderEnabled(String provider) {
            TraceLog.debug("onProviderEnabled, provider = " + provider);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            TraceLog.debug("onStatusChanged: status = " + status);
            switch (status) {
                case LocationProvider.AVAILABLE:
                    TraceLog.debug("AVAILABLE, provider = " + provider);
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    TraceLog.debug("OUT_OF_SERVICE, provider = " + provider);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    TraceLog.debug("TEMPORARILY_UNAVAILABLE, provider = " + provider);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows a long toast saying location failed; removed in onLocationChanged and onDestroy.
     */
    private Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(SelectTimeZoneActivity.this, getResources().getString(R.string.location_failed), Toast.LENGTH_LONG).show();
        }
    };
}
