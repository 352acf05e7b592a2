package qiku.xtime.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.AppUtils;

/**
 * Top bar with a back button (iv_back) and a title (topbar_text). Back finishes the screen unless
 * the screen sets its own listener on iv_back.
 */
public class NormalTopBar extends RelativeLayout {

    private TextView tvTitle;

    public NormalTopBar(Context context) {
        this(context, null);
    }

    public NormalTopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors chain here, so the bar is inflated and wired exactly once.
     */
    public NormalTopBar(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Passing this as root attaches the layout's views to this bar.
        LayoutInflater.from(context).inflate(R.layout.layout_normal_topbar, this);
        tvTitle = (TextView) findViewById(R.id.topbar_text);
        tvTitle.setTypeface(AppUtils.titleTypeface);
        ImageView back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes the screen when the bar was built with an Activity context.
                // With any other context the default click does nothing.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    public void setTitle(int resid) {
        tvTitle.setText(resid);
    }
}
