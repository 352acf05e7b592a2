package com.norrinix.activities.details.listener;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's children into item callbacks with the adapter
 * position.
 */
public class SingleItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final GestureDetector gestureDetector;

    public SingleItemClickListener(final RecyclerView recyclerView,
                                   final ItemClickCallback callback) {
        gestureDetector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        // Taps on empty space between or after items are ignored.
                        if (child != null && callback != null) {
                            // The position can be RecyclerView.NO_POSITION (-1) while the adapter
                            // is updating, so callbacks should check it.
                            callback.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                        }
                        // True tells the detector the tap was consumed; the touch still reaches
                        // the children because interception is declined.
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (child != null && callback != null) {
                            callback.onItemLongClick(child,
                                    recyclerView.getChildAdapterPosition(child));
                        }
                    }
                });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Events are only observed here, so children and scrolling handle them as usual, and
        // onTouchEvent is never called.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    /**
     * There is no state to reset when a child disallows interception.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
