package com.dalrira.android.widget.drawble;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * Base of the QK progress drawables: progress and secondary progress out of a maximum, drawn
 * with stroke size and colours, optionally animated.
 */
public abstract class ProgressDrawable extends Drawable implements Animatable {

    public abstract int getProgressMode();

    public abstract float getProgress();

    public abstract void setProgress(float progress);

    public abstract float getSecondaryProgress();

    public abstract void setSecondaryProgress(float secondaryProgress);

    public abstract void travelSpeed(int travelSpeed);

    public abstract void strokeSize(int stroke);

    public abstract void strokeColors(int... strokeColors);

    public abstract float getMax();

    public abstract void setMax(float max);

    public abstract void setHasAnimation(boolean animate);

    public abstract void setCustomLayoutDirection(int direction);
}
