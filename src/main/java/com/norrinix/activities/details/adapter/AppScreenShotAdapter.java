/*
 * Lists screenshot URLs between a header at position 0 and a footer at the last position, loading
 * each image with Glide. The constructor copies the array and starts with empty Views for the
 * header and footer, which the setters can replace. With three URLs the count is 5: position 0 is
 * the header, positions 1 to 3 show the URLs at index position minus 1, and position 4 is the
 * footer.
 */
package com.norrinix.activities.details.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.norrinix.loader.R;

import java.util.Arrays;

public class AppScreenShotAdapter extends RecyclerView.Adapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_FOOTER = 2;
    private Context context;
    private String[] screenShots;
    private View headerView;
    private View footerView;

    public AppScreenShotAdapter(Context context, String[] screenShots) {
        this.context = context;
        if (screenShots != null) {
            this.screenShots = Arrays.copyOf(screenShots, screenShots.length);
        }
        headerView = new View(context);
        footerView = new View(context);
    }

    /**
     * onCreateViewHolder wraps whichever header view is current, so this only affects holders
     * created after the call.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new RecyclerView.ViewHolder(headerView) {
            };
        }
        if (viewType == TYPE_FOOTER) {
            return new RecyclerView.ViewHolder(footerView) {
            };
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_app_screen_shot, parent, false);
        return new ScreenShotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Header and footer have nothing to bind. With a null array the count is 2, so only those
        // two positions exist and no image loads.
        if (position > 0 && position < getItemCount() - 1) {
            ScreenShotViewHolder itemHolder = (ScreenShotViewHolder) holder;
            itemHolder.loadImage(screenShots[position - 1]);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is checked first, so even the smallest count of 2 yields one header and one
        // footer.
        if (position == 0) {
            return TYPE_HEADER;
        }
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // header and footer are always present
        return (screenShots == null ? 0 : screenShots.length) + 2;
    }

    class ScreenShotViewHolder extends RecyclerView.ViewHolder {
        public ScreenShotViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The empty-image color shows until Glide delivers the image.
         */
        void loadImage(String url) {
            ImageView imageView = (ImageView) itemView.findViewById(R.id.app_screen_short);
            RequestOptions options = new RequestOptions();
            options.placeholder(ContextCompat.getDrawable(context, R.color.image_empty));
            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .into(imageView);
        }
    }
}
