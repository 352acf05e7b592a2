package com.dalrira.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Horizontal value slider from 0 to a maximum. A drag (or a tap on the track) reports its start
 * and end value to an OnSliderDragListener.
 */
public class QkSlider extends SeekBar {

    public interface OnSliderDragListener {
        void onStartDrag(int value);

        void onEndDrag(int value);
    }

    private int type;
    private OnSliderDragListener dragListener;

    public QkSlider(Context context) {
        this(context, null);
    }

    public QkSlider(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public QkSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (dragListener != null) {
                    dragListener.onStartDrag(getValue());
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (dragListener != null) {
                    dragListener.onEndDrag(getValue());
                }
            }
        });
    }

    /** The slider style; 0 is the plain continuous slider. */
    public void setType(int type) {
        this.type = type;
    }

    public void setMaxValue(int max) {
        setMax(max);
    }

    public void setValue(int value, boolean animate) {
        if (Build.VERSION.SDK_INT >= 24) {
            setProgress(value, animate);
        } else {
            setProgress(value);
        }
    }

    public int getValue() {
        return getProgress();
    }

    public void setOnSliderDragListener(OnSliderDragListener listener) {
        dragListener = listener;
    }
}
