/*
 * A top bar with a title and cancel/OK text buttons, inflated into itself during construction from
 * one of two layouts chosen by XtimeUtils.isOldManMode(). The child views are looked up once in
 * initViews, and every setter reuses them, so callers set the title and click listeners only after
 * construction.
 */
package qiku.xtime.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.XtimeUtils;

public class SelectTopBar extends RelativeLayout {

	private Context context;
	private TextView tvCancel;
	private TextView tvOk;
	private TextView tvTitle;

	public SelectTopBar(Context context) {
		// Both shorter constructors chain to the three-argument one, so every creation path
		// reaches initViews.
		this(context, null);
	}

	public SelectTopBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelectTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	/**
	 * Both layouts must define tv_title, tv_cancel and tv_ok, otherwise a lookup returns null and
	 * the typeface call or a later setter throws.
	 */
	private void initViews() {
		if (XtimeUtils.isOldManMode()) {
			LayoutInflater.from(context).inflate(R.layout.layout_select_topbar_old, this);
		} else {
			LayoutInflater.from(context).inflate(R.layout.layout_select_topbar, this);
		}
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setTypeface(AppUtils.titleTypeface);
		tvCancel = (TextView) findViewById(R.id.tv_cancel);
		tvOk = (TextView) findViewById(R.id.tv_ok);
	}

	/**
	 * resid is a string resource id, passed to TextView.setText(int).
	 */
	public void setTitle(int resid) {
		tvTitle.setText(resid);
	}

	public void setPosButtonClickListener(View.OnClickListener listener) {
		tvOk.setOnClickListener(listener);
	}

	public void setNegButtonClickListener(View.OnClickListener listener) {
		tvCancel.setOnClickListener(listener);
	}
}
