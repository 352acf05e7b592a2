/*
 * A placeholder page fragment whose view is an empty FrameLayout filling its container; newPage
 * creates it with a page index that is held only in a field.
 */
package com.dalrira.android.qkcommon.qktab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TabFragment extends Fragment {
    private int mPageIndex = 0;
    private TextView mTextView;

    /**
     * Public no-argument constructor, which the fragment framework needs in order to re-create the
     * fragment.
     */
    public TabFragment() {
    }

    public static TabFragment newPage(int pageIndex) {
        TabFragment pageFragment = new TabFragment();
        pageFragment.mPageIndex = pageIndex;

        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(params);
        // Nothing is added to the layout, so the page appears blank.
        return frameLayout;
    }
}
