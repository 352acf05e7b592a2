/*
 * Full-screen pager of screenshot URLs inside the details activity. setScreenShotData stores the
 * URLs and a start index, and onViewCreated installs a pager adapter. Each time the fragment is
 * unhidden, onHiddenChanged rebuilds the dot indicator, reloads the adapter with the stored URLs
 * and jumps to the stored index. Pages load their image with Glide and, when tapped, ask the
 * activity to go back. The dots and the pager drive each other: a dot tap sets the page, and page
 * events move the dots.
 */
package com.norrinix.activities.details.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.norrinix.activities.details.AppDetailsActivity;
import com.norrinix.activities.details.widget.indicator.CircleNavigator;
import com.norrinix.activities.details.widget.indicator.Indicator;
import com.norrinix.loader.R;

public class ScreenShotFragment extends Fragment {
    private String[] screenShots;
    /**
     * Used only in onHiddenChanged, and only when the pager already has an adapter.
     */
    private int currentIndex;

    /**
     * Bound in onViewCreated; the listeners and onHiddenChanged assume they are set.
     */
    ViewPager viewPager;
    Indicator indicator;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_details_screen_shot, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.screenshot_pager);
        indicator = view.findViewById(R.id.indicator);

        final ScreenShotPagerAdapter pagerAdapter = new ScreenShotPagerAdapter();
        // screenShots may still be null here; getCount then reports zero pages until the URLs are
        // set again.
        pagerAdapter.setUrls(screenShots);
        int gap = (int) getResources().getDimension(R.dimen.app_details_pager_margin);
        // Space in pixels between neighbouring pages while swiping.
        viewPager.setPageMargin(gap);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Only stores the values. They are used by onViewCreated if it has not run yet, and otherwise
     * when onHiddenChanged next shows the fragment.
     */
    public void setScreenShotData(String[] screenShots, int currentIndex) {
        this.screenShots = screenShots;
        this.currentIndex = currentIndex;
    }

    /**
     * Needs screenShots to be non-null. A new navigator replaces the previous one on each unhide.
     */
    private void setupIndicator() {
        Resources res = getResources();
        CircleNavigator navigator = new CircleNavigator(getContext());
        int indicatorWidth = (int) res.getDimension(R.dimen.app_details_indicator_size);
        navigator.setRadius(indicatorWidth);
        // One circle per screenshot, so five URLs give five dots.
        navigator.setCircleCount(screenShots.length);
        int indicatorMargin = (int) res.getDimension(R.dimen.app_details_indicator_margin);
        navigator.setCircleSpacing(indicatorMargin);
        int indicatorSelected = ContextCompat.getColor(getContext(),
                R.color.indicator_selected);
        navigator.setCircleSelectColor(indicatorSelected);
        int indicatorUnselected = ContextCompat.getColor(getContext(),
                R.color.indicator_unselected);
        navigator.setCircleUnselectedColor(indicatorUnselected);
        navigator.setCircleClickListener(new CircleNavigator.OnCircleClickListener() {
            @Override
            public void onClick(int index) {
                viewPager.setCurrentItem(index);
            }
        });

        indicator.setNavigator(navigator);
        // Forwards every pager event, so the dots follow swipes as well as dot taps.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int i) {
                indicator.onPageSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                indicator.onPageScrollStateChanged(i);
            }
        });
    }

    private class ScreenShotPagerAdapter extends PagerAdapter {
        private String[] urls;

        public void setUrls(String[] urls) {
            this.urls = urls;
            // Makes the pager ask for getCount again, so a new or changed array is picked up.
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return urls == null ? 0 : urls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with no parent and added to the container by hand below. destroyItem
            // removes it, and isViewFromObject matches by identity because the view itself is
            // returned as the key.
            View itemView = View.inflate(container.getContext(), R.layout.screenshot_item, null);
            ImageView imageView = itemView.findViewById(R.id.iv_screenshot);
            RequestOptions options = new RequestOptions();
            options.placeholder(ContextCompat.getDrawable(getContext(), R.color.image_empty));
            // Each page shows a placeholder colour until its screenshot loads.
            Glide.with(getContext()).load(urls[position]).apply(options).into(imageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AppDetailsActivity) getActivity()).goBack(viewPager);
                }
            });
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) (object));
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // isAdded guards the resource and context lookups that setupIndicator and the adapter
        // make.
        if (!hidden && isAdded()) {
            setupIndicator();
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter != null) {
                ((ScreenShotPagerAdapter) adapter).setUrls(screenShots);
                // Jumps without animation. The dots are then synced by hand, since no
                // page-selected event fires when the pager is already on that index.
                viewPager.setCurrentItem(currentIndex, false);
                indicator.onPageSelected(viewPager.getCurrentItem());
            } else {
                // This branch installs a new adapter but does not move to currentIndex.
                final ScreenShotPagerAdapter pagerAdapter = new ScreenShotPagerAdapter();
                pagerAdapter.setUrls(screenShots);
                viewPager.setAdapter(pagerAdapter);
            }
        }
    }
}
