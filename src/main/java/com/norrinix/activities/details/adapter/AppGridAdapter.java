/*
 * Binds a list of AppDetails to grid cells, each showing the app name, a rounded icon loaded with
 * Glide and a download progress button driven by a per-cell ProgressButtonController. Ad events go
 * to InterfaceContext: a show each time a cell is attached to the window, and a click when the
 * icon is tapped. Each holder's single touch listener records down and up coordinates on the icon,
 * the button and the download area. Their click handlers then read those coordinates and reset
 * them to the INVALID_POSITION sentinel.
 */
package com.norrinix.activities.details.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.norrinix.activities.details.click.ClickInfo;
import com.norrinix.activities.details.widget.progressButton.ProgressButton;
import com.norrinix.activities.details.widget.progressButton.ProgressButtonController;
import com.norrinix.aidl.AppDetails;
import com.norrinix.aidl.InterfaceContext;
import com.norrinix.common.utils.Logger;
import com.norrinix.loader.R;

import java.util.ArrayList;
import java.util.List;

public class AppGridAdapter extends RecyclerView.Adapter {
    private static final String TAG = "AppGridAdapter";

    private final List<AppDetails> items = new ArrayList<>();
    private Context context;

    public AppGridAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps its own list, so later changes to the caller's list do not reach the adapter, and null
     * just leaves it empty.
     */
    public void setItems(List<AppDetails> itemList) {
        items.clear();
        if (itemList != null) {
            items.addAll(itemList);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_app_grid, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GridViewHolder itemHolder = (GridViewHolder) holder;
        itemHolder.bind(items.get(position));
    }

    /**
     * Fires every time a cell scrolls back into view, so one item can report several shows; a null
     * entry only logs an error.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        AppDetails appDetails = items.get(holder.getAdapterPosition());
        if (appDetails != null) {
            InterfaceContext.getInstance(context).onAdShow(appDetails.getUuid(), null);
        } else {
            Logger.error(TAG, "onViewAttachedToWindow appDetails is null");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type for all cells, which onCreateViewHolder ignores anyway.
        return -1;
    }

    class GridViewHolder extends RecyclerView.ViewHolder {
        /**
         * -999 marks a coordinate with no touch recorded since the last reset.
         */
        private static final int INVALID_POSITION = -999;
        ImageView iconView;
        private int downX = INVALID_POSITION;
        private int downY = INVALID_POSITION;
        private int upX = INVALID_POSITION;
        private int upY = INVALID_POSITION;

        GridViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The icon view must be looked up before loadIcon uses it. A null item changes nothing, so
         * a recycled cell keeps showing its previous app.
         */
        void bind(AppDetails appDetails) {
            if (appDetails != null) {
                iconView = (ImageView) itemView.findViewById(R.id.grid_app_icon);
                setAppName(appDetails.getAppName());
                loadIcon(appDetails);
                setupDownloadButton(appDetails);
            } else {
                Logger.error(TAG, "appDetails is null");
            }
        }

        private void setAppName(String appName) {
            if (!TextUtils.isEmpty(appName)) {
                TextView tv = (TextView) itemView.findViewById(R.id.grid_app_name);
                tv.setText(appName);
            }
        }

        /**
         * Glide is asked for the icon at the view's current width and height, center-cropped and
         * then rounded by 6 pixels, with the empty-image color shown while loading. The click
         * reports the ad with the recorded coordinates, then clears them.
         */
        private void loadIcon(final AppDetails appDetails) {
            RequestOptions options = new RequestOptions();
            options.override(iconView.getWidth(), iconView.getHeight());
            options.transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(6)));
            options.placeholder(ContextCompat.getDrawable(context, R.color.image_empty));
            Glide.with(context)
                    .load(appDetails.getIconUrl())
                    .apply(options)
                    .into(iconView);
            iconView.setOnTouchListener(touchListener);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportAdClick(appDetails);
                    resetPositions();
                }
            });
        }

        /**
         * A new controller is built on every bind, and its refresh sets the button's starting
         * state. The button and the download area share one handler that copies the current
         * coordinates into a ClickInfo tied to the download area, then resets them. Both views use
         * the same touch listener, so the coordinates come from whichever was touched last.
         */
        private void setupDownloadButton(final AppDetails appDetails) {
            ProgressButton button = (ProgressButton) itemView.findViewById(R.id.grid_app_download_progress);
            final LinearLayout clickLayout =(LinearLayout) itemView.findViewById(R.id.grid_layout_app_download_click);
            final ProgressButtonController controller = new ProgressButtonController(context.getApplicationContext(), button, appDetails, true);
            controller.refreshProgressButton();
            button.setOnTouchListener(touchListener);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.onClickProgressButton(context,new ClickInfo(clickLayout,downX,downY,upX,upY));
                    resetPositions();
                }
            });
            clickLayout.setOnTouchListener(touchListener);
            clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.onClickProgressButton(context,new ClickInfo(clickLayout,downX,downY,upX,upY));
                    resetPositions();
                }
            });
        }

        private void reportAdClick(AppDetails appDetails) {
            InterfaceContext.getInstance(context)
                    .onAdClicked(appDetails.getUuid(), null,downX,downY,upX,upY);
        }

        /**
         * Clearing after each click stops a later click that arrives without a fresh touch from
         * reusing stale coordinates; such a click reports -999 instead.
         */
        private void resetPositions() {
            downX = INVALID_POSITION;
            downY = INVALID_POSITION;
            upX = INVALID_POSITION;
            upY = INVALID_POSITION;
        }

        /**
         * Returns false so each view still handles the event, and its click listener fires after
         * ACTION_UP, by which time the coordinates are stored. Positions are cast to int, so a
         * down at (12.7, 40.3) is kept as (12, 40). An up with no recorded down is logged and
         * leaves the up values at -999.
         */
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    if (downX != INVALID_POSITION && downY != INVALID_POSITION) {
                        upX = (int) event.getX();
                        upY = (int) event.getY();
                    } else {
                        Logger.error(TAG, "touch position is invalid");
                    }
                }
                return false;
            }
        };
    }
}
