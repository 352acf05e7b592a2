/*
 * Shows local alarm rings in a ListView backed by BaseRingAdapter, and loads them off the main
 * thread. onCreate fixes the folder ("alarms") and the type (1), and reads from the intent the
 * wanghong visibility flag and the default ring path. onCreateView gives the adapter an empty list
 * and RingManager's shared player, and loadRings fills that list later: the query runs on
 * XtimeUtils.jsonLoaderExecutor and the results are applied on the main thread. onResume reloads
 * only when RingManager's ring-file count differs from the count recorded at the last load.
 */
package qiku.xtime.ui.showring;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalrira.android.xtime.R;

import java.util.ArrayList;
import java.util.List;

import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.wanghong.WangHongHelper;

public class LocalFragmentRing extends Fragment {
    private static final String TAG = "LocalFragmentRing";

    private ListView listView;

    private BaseRingAdapter adapter;

    private Context context = null;

    private View rootView;

    private List<RingFileInfo> ringFileList;

    /**
     * A count of -1 never equals a list size, so the first onResume always loads the rings.
     */
    private int lastRingCount = -1;

    private String ringtoneFolder;

    private int ringtoneType;

    private String defaultRingPath;

    private boolean showWanghong = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept here because onCreate runs after onAttach and casts this context to reach the
        // intent.
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Activity) context).setVolumeControlStream(RingManager.getAudioStreamType());

        ringtoneFolder = "alarms";
        ringtoneType = 1;

        // The wanghong entry stays visible unless the intent turns it off.
        showWanghong = getActivity().getIntent().getBooleanExtra(WangHongHelper.KEY_WANGHONG_VISIBLE_FLAG, true);
        // Path of the intent's default ringtone URI, passed to every query.
        defaultRingPath = RingManager.getInstance().getPathFromUri((Uri) ((Activity) context).getIntent()
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.local_ring_fragment_layout, container, false);

        listView = (ListView) rootView.findViewById(R.id.base_listview);
        listView.setVerticalScrollBarEnabled(false);
        // Starts empty; loadRings fills this same list and hands it to the adapter.
        ringFileList = new ArrayList<RingFileInfo>();

        adapter = new BaseRingAdapter(listView, context, ringFileList, RingManager.getInstance().getMediaPlayer());
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            // Clears the adapter's check state on pause, so no row keeps its preview control after
            // leaving the screen.
            adapter.resetCheckState();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            try {
                TraceLog
                        .debug("onResume()： " + "mLastRingcount=" + lastRingCount
                                + " getRingFiles().size()=" + RingManager.getInstance().getRingFiles().size());
                // Any exception from the count check or the reload is only logged, and the current
                // rings are refreshed either way.
                if (lastRingCount != RingManager.getInstance().getRingFiles().size() && ringtoneFolder != null) {
                    TraceLog.debug("onResume()： mLastRingcount not equal size()，reload data！");
                    loadRings(ringtoneFolder, defaultRingPath, ringtoneType);
                }
            } catch (Exception e) {
                TraceLog.debug("Exception : " + e.getMessage());
            }
            adapter.updateAndNotifyCurrentRings();
        }
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {

            // Lets the adapter release its rows and listeners before the fragment goes away.
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        super.onDestroy();
    }

    public BaseRingAdapter getAdapter() {
        return adapter;
    }

    public void reloadRings() {
        // Does nothing until onCreateView has built the adapter.
        if (adapter == null || ringtoneFolder == null) {
            return;
        }
        loadRings(ringtoneFolder, defaultRingPath, ringtoneType);
    }

    public void loadRings(final String folder, final String defaultPath, final int type) {
        // doInBackground runs the query on the given executor, and onPostExecute applies the
        // result on the main thread.
        new AsyncTask<Void, Void, List<RingFileInfo>>() {

            @Override
            protected void onPostExecute(List<RingFileInfo> result) {
                applyRings(result);
            }

            protected List<RingFileInfo> loadRingsInBackground(Void... param) {
                TraceLog.debug("fragment--updateData():");
                return RingManager.getInstance().queryRingsByName(folder, defaultPath, type);
            }

            protected void applyRings(List<RingFileInfo> data) {
                try {
                    ringFileList.clear();
                    // When wanghong is hidden, the first entry is dropped if its name matches the
                    // choose_wanghong string; an empty result makes get(0) throw, which is logged
                    // and leaves the list cleared.
                    if (!showWanghong) {
                        RingFileInfo mTmpWanghongInfo = data.get(0);
                        if (mTmpWanghongInfo.name.equals(AppState.getInstance().getContext()
                                .getString(R.string.choose_wanghong))) {
                            data.remove(mTmpWanghongInfo);
                        }
                    }
                    ringFileList.addAll(data);
                    adapter.setRingFileList(ringFileList);
                    adapter.setRingMediaPlayer(RingManager.getInstance().getMediaPlayer());
                    // Records RingManager's ring-file count for the onResume comparison, not the
                    // size of the filtered list.
                    lastRingCount = RingManager.getInstance().getRingFiles().size();
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    TraceLog.debug("Exception : " + e.getMessage());
                }
            }

            @Override
            protected List<RingFileInfo> doInBackground(Void... arg0) {
                return loadRingsInBackground(arg0);
            }
        }.executeOnExecutor(XtimeUtils.jsonLoaderExecutor);
    }
}
