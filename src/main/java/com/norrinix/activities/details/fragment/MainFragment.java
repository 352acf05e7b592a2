/*
 * Shows one app's details page from an AppDetails given through setAppDetails before the view is
 * created. onViewCreated binds the name, tagline, summary, developer, icon, screenshots and
 * download button. It then fetches fuller details and recommended apps on background threads and
 * returns to the main thread to rerun loadContent or to fill a four-column grid. Download-button
 * state comes from a fresh ProgressButtonController on each use: it is refreshed on resume and
 * after details load, and a tap or the auto-download flag starts a download. The host is cast to
 * AppDetailsActivity for its title, title animation and screenshot viewer, and onDestroy clears ad
 * info keyed by the uuids of the shown app and of each recommended app.
 */
package com.norrinix.activities.details.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.norrinix.activities.details.AppDetailsActivity;
import com.norrinix.activities.details.adapter.AppGridAdapter;
import com.norrinix.activities.details.adapter.AppScreenShotAdapter;
import com.norrinix.activities.details.util.AppDetailsFetcher;
import com.norrinix.activities.details.util.DownloadCountFormatter;
import com.norrinix.activities.details.listener.SingleItemClickListener;
import com.norrinix.activities.details.widget.progressButton.ProgressButton;
import com.norrinix.activities.details.widget.progressButton.ProgressButtonController;
import com.norrinix.aidl.AppDetails;
import com.norrinix.aidl.ILoadAppCallback;
import com.norrinix.aidl.InterfaceContext;
import com.norrinix.common.utils.Logger;
import com.norrinix.loader.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {

    private static final String TAG = "MainFragment";

    /**
     * Summary line limits switched by the unfold control; true in summaryExpanded selects 50
     * lines, false selects 2.
     */
    private static final int EXPANDED_MAX_LINES = 50;
    private static final int COLLAPSED_MAX_LINES = 2;

    /**
     * Host activity, captured in onCreate. Several casts below need it to be an
     * AppDetailsActivity, and the background callbacks check it for null before emitting.
     */
    private Context context;

    private ImageView iconView;
    private TextView nameView;
    private TextView oneWordView;
    private TextView activeView;
    private RecyclerView screenshotRecycler;
    private LinearLayout unfoldLayout;
    private TextView unfoldTextView;
    private ImageView unfoldImageView;
    private TextView summaryView;
    private TextView developerView;
    private RecyclerView recommendRecycler;
    private LinearLayout recommendLayout;

    private ProgressButton downloadButton;
    private ScrollView scrollView;

    /**
     * Flipped on each tap of the unfold layout; it decides the text, arrow and line limit
     * together, so the three stay in step.
     */
    private boolean summaryExpanded;
    /**
     * Last visibility seen for nameView. It starts true, so the title animation first runs when
     * the name scrolls out of view.
     */
    private boolean titleVisible = true;

    /**
     * Must be set before onViewCreated, or the whole view setup is skipped and only an error is
     * logged. loadContent reads it again after the background fetch succeeds.
     */
    private AppDetails appDetails;
    private AppGridAdapter recommendAdapter;
    /**
     * Holds the last recommendation list so that onDestroy can remove the ad info of each item by
     * uuid; it is empty until recommendations arrive.
     */
    private List<AppDetails> recommendApps = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_app_details_main, container, false);
    }

    /**
     * Only stores the reference. It takes effect if called before onViewCreated; a later call does
     * not rebind views that are already shown.
     */
    public void setAppDetails(AppDetails appDetails) {
        this.appDetails = appDetails;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: findViews fills the fields every later step uses, loadContent shows the
        // locally known fields before the network fetch, and autoDownloadApp needs downloadButton
        // to be bound.
        if (appDetails != null) {
            findViews(view);
            loadContent();
            loadDetails();
            autoDownloadApp();
        } else {
            Logger.error(TAG, "appDetails is null");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only refresh the download button state.
        if (appDetails != null) {
            refreshDownloadState();
        }
        // recommendAdapter stays null until recommendations load, so before then there is no grid
        // to redraw.
        if (recommendAdapter != null) {
            recommendAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appDetails != null) {
            // Removes ad info for the main app by its uuid; the loop below does the same for each
            // recommended app and does nothing if none loaded.
            InterfaceContext.getInstance(context).clearAdInfoView(appDetails.getUuid());
        }
        for (AppDetails item : recommendApps) {
            InterfaceContext.getInstance(context).removeLoaderAdInfo(item.getUuid());
        }
    }

    /**
     * The casts assume the view types in frg_app_details_main. Every helper after this one reads
     * these fields.
     */
    private void findViews(View view) {
        iconView = (ImageView) view.findViewById(R.id.details_app_icon);
        nameView = (TextView) view.findViewById(R.id.details_app_name);
        oneWordView = (TextView) view.findViewById(R.id.details_app_one_word);
        activeView = (TextView) view.findViewById(R.id.app_active);
        screenshotRecycler = (RecyclerView) view.findViewById(R.id.recycler_app_screenshot);
        unfoldTextView = (TextView) view.findViewById(R.id.text_unfold_fold);
        unfoldImageView = (ImageView) view.findViewById(R.id.image_unfold_fold);
        summaryView = (TextView) view.findViewById(R.id.text_summary_content);
        developerView = (TextView) view.findViewById(R.id.text_developer_content);
        recommendRecycler = (RecyclerView) view.findViewById(R.id.recycler_recommend_app);
        recommendLayout = (LinearLayout) view.findViewById(R.id.layout_recommend_app_details);
        unfoldLayout = (LinearLayout) view.findViewById(R.id.unfold_fold_summary);

        downloadButton = (ProgressButton) view.findViewById(R.id.details_app_download_progress);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view_app_details);
    }

    /**
     * init content according to the AppDetails info.
     */
    private void loadContent() {
        setupContent();

        // Runs after content setup and again each time loadContent reruns after a successful
        // details fetch, so the button follows the current download state.
        refreshDownloadState();
    }

    /**
     * Each step reads from appDetails, so a rerun after the fetch shows any fields it updated.
     */
    private void setupContent() {
        bindAppInfo();

        loadIcon();

        loadActiveInfo();

        setupScreenshots();

        setupUnfoldListener();

        setupDownloadButton();

        setupScrollListener();
    }

    private void bindAppInfo() {
        String name = appDetails.getAppName();
        // An empty name leaves the title and name view as they were, not blank.
        if (!TextUtils.isEmpty(name)) {
            ((AppDetailsActivity) context).setTitle(name);
            nameView.setText(name);
        }

        String oneWord = appDetails.getSingleWord();
        boolean isEmpty = TextUtils.isEmpty(oneWord);
        // Unlike the name, an empty tagline hides the view and clears its text, so a rerun leaves
        // no stale text behind.
        oneWordView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        oneWordView.setText(isEmpty ? "" : oneWord);

        String summary = appDetails.getIntroduction();
        if (!TextUtils.isEmpty(summary)) {
            summaryView.setText(summary);
        }

        String developer = appDetails.getCorpName();
        if (!TextUtils.isEmpty(developer)) {
            developerView.setText(developer);
        }
    }

    private void loadIcon() {
        RequestOptions options = new RequestOptions();
        // Sizes the request to the icon view's current width and height, then centre-crops and
        // rounds the corners with a 6-pixel radius, in that order. The placeholder colour shows
        // until the image arrives.
        options.override(iconView.getWidth(), iconView.getHeight());
        options.transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(6)));
        options.placeholder(ContextCompat.getDrawable(context, R.color.image_empty));
        Glide.with(context).load(appDetails.getIconUrl()).apply(options).into(iconView);
    }

    private void loadActiveInfo() {
        // Formats the active text on the computation scheduler and sets it on the main thread. A
        // single value is emitted, and an empty result hides activeView.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                String text = DownloadCountFormatter.formatActiveText(context
                        .getApplicationContext(), appDetails);
                emitter.onNext(text);
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object value) throws Exception {
                        setActiveText((String) value);
                    }

                    public void setActiveText(String activeText) {
                        boolean isEmpty = TextUtils.isEmpty(activeText);
                        activeView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                        activeView.setText(isEmpty ? "" : activeText);
                    }
                });
    }

    private void setupScreenshots() {
        String screenShotsStr = appDetails.getIntroductionImg();
        if (!TextUtils.isEmpty(screenShotsStr)) {
            // Screenshot URLs may be separated by ';' or '|'. For example "a.png;b.png|c.png"
            // gives three entries, while ";" gives an empty array because trailing empty strings
            // are dropped, so the length check then skips setup.
            final String[] screenShots = screenShotsStr.split(";|\\|");
            if (screenShots != null && screenShots.length > 0) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                screenshotRecycler.setLayoutManager(layoutManager);

                // Each adapter is set once per call and the row is horizontal, so the
                // RecyclerView's size does not depend on its content.
                screenshotRecycler.setHasFixedSize(true);

                AppScreenShotAdapter screenShotAdapter = new AppScreenShotAdapter(
                        context, screenShots);
                Resources resources = getResources();
                float layoutMargin = resources.getDimension(R.dimen.layout_margin);
                // The header spacer is layout_margin wide and the footer is layout_margin less
                // app_screen_short_gap wide; with 16 and 4 the footer is 12 pixels. The header
                // takes adapter position 0, which shifts click positions by one.
                screenShotAdapter.setHeaderView(createSpacer((int) layoutMargin));
                screenShotAdapter.setFooterView(
                        createSpacer((int) (layoutMargin - resources.getDimension(R.dimen.app_screen_short_gap))));
                screenshotRecycler.setAdapter(screenShotAdapter);

                screenshotRecycler.addOnItemTouchListener(
                        new SingleItemClickListener(
                                screenshotRecycler,
                                new SingleItemClickListener.ItemClickCallback() {
                                    @Override
                                    public void onItemClick(View v, int position) {
                                        // The first item is the header spacer.
                                        ((AppDetailsActivity) context).showScreenShots(
                                                screenShots, position - 1);
                                    }

                                    @Override
                                    public void onItemLongClick(View v, int position) {

                                    }
                                }));
            }
        }
    }

    private void setupUnfoldListener() {
        unfoldLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text, arrow and line limit all derive from this one flag, so toggling it
                // twice restores the collapsed state.
                summaryExpanded = !summaryExpanded;
                unfoldTextView.setText(getString(
                        summaryExpanded ? R.string.pack_up : R.string.unfold_more));
                unfoldImageView.setImageResource(
                        summaryExpanded ? R.drawable.cf_ic_arrows_packup : R.drawable.cf_ic_arrows_more);
                summaryView.setMaxLines(
                        summaryExpanded ? EXPANDED_MAX_LINES : COLLAPSED_MAX_LINES);
            }
        });
    }

    private void setupDownloadButton() {
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the page to the bottom and then hands the tap to a new controller built
                // from the current appDetails. The second argument is false here and true in
                // autoDownloadApp.
                scrollToBottom();
                new ProgressButtonController(
                        context.getApplicationContext(),
                        downloadButton,
                        appDetails,
                        false)
                        .onClickProgressButton(context, false);
            }
        });
    }

    private void setupScrollListener() {
        // The view tree reports every scroll in the window. animateTitle runs only when nameView's
        // visibility flips, so it fires once per crossing, not once per scroll event.
        nameView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                boolean visible = isViewVisible(nameView);
                if (titleVisible != visible) {
                    titleVisible = visible;
                    ((AppDetailsActivity) context).animateTitle(titleVisible);
                }
            }
        });
    }

    private View createSpacer(int width) {
        View view = new View(context);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                width, RecyclerView.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * getLocalVisibleRect overwrites rect with the visible part of the view. It returns false once
     * the view is wholly clipped, for example when it is scrolled above the top of the ScrollView.
     */
    private boolean isViewVisible(View view) {
        Point displaySize = getScreenSize();
        int[] location = new int[2];
        view.getLocationInWindow(location);

        Rect rect = new Rect(0, 0, displaySize.x, displaySize.y);
        boolean visible = view.getLocalVisibleRect(rect);
        return visible;
    }

    private Point getScreenSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * try start download when isAutoDownload return true.
     */
    private void autoDownloadApp() {
        // Makes the same controller call as a button tap, but passes true as the second argument
        // and does not scroll.
        if (appDetails.isAutoDownload()) {
            new ProgressButtonController(
                    context.getApplicationContext(),
                    downloadButton,
                    appDetails,
                    false)
                    .onClickProgressButton(context, true);
        } else {
            Logger.debug(TAG, "autoDownloadApp. not auto download");
        }
    }

    private void loadDetails() {
        // Both background loads need the package name. Without it neither runs, but the fields
        // known locally are already shown.
        if (!TextUtils.isEmpty(appDetails.getPackageName())) {
            loadAppDetails();
            loadRecommendApps();
        } else {
            Logger.error(TAG, "pkgName is null");
        }
    }

    private void loadAppDetails() {
        // The application context is passed to the off-main-thread work instead of the activity.
        Context applicationContext = context.getApplicationContext();
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                AppDetailsFetcher.fetch(applicationContext,
                        appDetails,
                        new AppDetailsFetcher.FetchCallback() {
                            @Override
                            public void onSuccess() {
                                // Drops the result if the fragment has left its activity, so
                                // loadContent is not rerun for it. On failure nothing is emitted,
                                // and the page keeps its first-pass content.
                                if (context == null || isDetached()
                                        || !isAdded() || isRemoving()) {
                                    Logger.error(TAG, "loadAppDetails activity is invalid");
                                    return;
                                }

                                emitter.onNext(true);
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                Logger.error(TAG, "loadAppDetails failed, pkgName: " +
                                        appDetails.getPackageName() + " error msg: " + errorMsg);
                            }
                        });
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object value) throws Exception {
                        onDetailsLoaded((Boolean) value);
                    }

                    // Reruns the whole content setup and download-state refresh with the fetched
                    // details.
                    public void onDetailsLoaded(Boolean isSuccess) {
                        loadContent();
                    }
                });
    }

    private void loadRecommendApps() {
        Context applicationContext = context.getApplicationContext();
        Observable.create(new ObservableOnSubscribe<List<AppDetails>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AppDetails>> emitter) {
                // The callback is a binder stub, so success or fail may arrive on a binder thread;
                // the emitter hands the list on to the main-thread subscriber.
                InterfaceContext.getInstance(applicationContext)
                        .loadRecommendApps(
                                appDetails.getPackageName(),
                                appDetails.getAppName(),
                                new ILoadAppCallback.Stub() {
                                    @Override
                                    public void success(List<AppDetails> resultList)
                                            throws RemoteException {
                                        if (context == null || isDetached()
                                                || !isAdded() || isRemoving()) {
                                            Logger.error(TAG, "loadRecommendAppDetails activity is invalid");
                                            return;
                                        }
                                        // A null or empty list is only logged and not emitted, so
                                        // the recommendation section is never made visible.
                                        if (resultList == null || resultList.isEmpty()) {
                                            Logger.error(TAG, "loadRecommendAppDetails resultList is null");
                                        } else {
                                            emitter.onNext(resultList);
                                        }
                                    }

                                    @Override
                                    public void fail(String reason)
                                            throws RemoteException {
                                        Logger.error(TAG, "loadRecommendAppDetails failed, pkgName: " +
                                                appDetails.getPackageName() + " reason msg: "
                                                + reason);
                                    }
                                });
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object value) throws Exception {
                        onRecommendLoaded((List<AppDetails>) value);
                    }

                    public void onRecommendLoaded(List<AppDetails> recommendItems) {
                        // The section becomes visible only here. The list is copied into
                        // recommendApps after the grid is built, so onDestroy can clean up these
                        // items.
                        recommendLayout.setVisibility(View.VISIBLE);
                        showRecommendApps(recommendItems);

                        recommendApps.clear();
                        recommendApps.addAll(recommendItems);
                    }
                });
    }

    private void showRecommendApps(List<AppDetails> recommendItemList) {
        // Four columns per row. A null item animator makes refreshes such as the one in onResume
        // redraw without item animations.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
        recommendRecycler.setLayoutManager(gridLayoutManager);

        recommendRecycler.setHasFixedSize(true);
        recommendRecycler.setItemAnimator(null);

        // Each load builds a new adapter, which replaces any earlier one that onResume refreshes.
        recommendAdapter = new AppGridAdapter(context);
        recommendAdapter.setItems(recommendItemList);
        recommendRecycler.setAdapter(recommendAdapter);
    }

    /**
     * Builds a new controller on each call; this class keeps no button state between refreshes.
     */
    private void refreshDownloadState() {
        new ProgressButtonController(context.getApplicationContext(), downloadButton, appDetails,
                false).refreshProgressButton();
    }

    private void scrollToBottom() {
        // Posting defers the scroll until after pending layout, so fullScroll uses the measured
        // content height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

}
