/*
 * A switch drawn by a SwitchDrawable and toggled by a tap or a horizontal swipe. Enabled,
 * clickable and focusable together decide whether onTouchEvent handles a gesture itself. Each of
 * those three setters also pushes its flag to the drawable, and onLayout passes it the layout
 * direction. As in the other buttons, the drawable is installed with animation off and then on,
 * and setCheckedImmediately uses the same off-then-on pattern.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalrira.android.widget.drawble.SwitchDrawable;

public class QkSwitch extends QkCompoundButton {
	/**
	 * X of the move step before curDx; the sign of curDx minus lastDx gives the swipe direction on
	 * release.
	 */
	float lastDx = 0f;
	float curDx = 0f;
	boolean isMove;
	private boolean isEnble = true;
    public QkSwitch(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public QkSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public QkSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public QkSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, defStyleRes);
    }
	
	  /**
	   * setFocusable(true) goes through the override below, so the drawable is told the switch is
	   * usable right after it is installed; the view is then drawn on a software layer.
	   */
	  private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	        applyStyle(context, attrs, defStyleAttr, defStyleRes);
	        setFocusable(true);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }

	    /**
	     * Replaces the drawable with a new SwitchDrawable, passing resId as the default style
	     * resource.
	     */
	    @Override
	    public void applyStyle(int resId) {
	        applyStyle(getContext(), null, 0, resId);
	    }
		  
	    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	        SwitchDrawable switchDrawable = new SwitchDrawable(context, this);
	        switchDrawable.setInEditMode(isInEditMode());
	        switchDrawable.setAnimEnable(false);
	        setButtonDrawable(switchDrawable);
	        switchDrawable.setAnimEnable(true);
	    }

	    public void setCheckedImmediately(boolean checked) {
	        if (mButtonDrawable instanceof SwitchDrawable) {
	            ((SwitchDrawable) mButtonDrawable).setAnimEnable(false);
	            setChecked(checked);
	            ((SwitchDrawable) mButtonDrawable).setAnimEnable(true);
	        } else {
	            setChecked(checked);
	        }
	    }

	    public void setSelectedDrawable(int resId) {
	        getButtonDrawable_2().setSelectedDrawableBitmap(resId);
	    }

	    public void setSelectedDrawable(Bitmap bitmap) {
	        getButtonDrawable_2().setSelectedDrawableBitmap(bitmap);
	    }

	    public void setUnSelectedDrawable(int resId) {
	        getButtonDrawable_2().setUnSelectedDrawableBitmap(resId);
	    }

	    public void setUnSelectedDrawable(Bitmap bitmap) {
	        getButtonDrawable_2().setUnSelectedDrawableBitmap(bitmap);
	    }

	    /**
	     * Returns the current SwitchDrawable, or installs one made with the single-argument
	     * constructor when no drawable or another type is set, so the image setters always have a
	     * target.
	     */
	    public SwitchDrawable getButtonDrawable_2() {
	        if (mButtonDrawable instanceof SwitchDrawable){
	            return (SwitchDrawable)mButtonDrawable;
	        }else{
	            SwitchDrawable switchDrawable = new SwitchDrawable(getContext());
	            switchDrawable.setInEditMode(isInEditMode());
	            switchDrawable.setAnimEnable(false);
	            setButtonDrawable(switchDrawable);
	            switchDrawable.setAnimEnable(true);
	            return (SwitchDrawable)mButtonDrawable;
	        }
	    }
	    
		@Override
		public boolean onTouchEvent(final MotionEvent event) {
		// Only when the switch is enabled, clickable and focusable does it handle the gesture and
		// return true; otherwise the base class handles the event.
		boolean result = isEnabled() && isClickable() && isFocusable();
			if (result) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastDx = event.getX();
					curDx = lastDx;
					isMove = true;
					break;
				case MotionEvent.ACTION_MOVE:
					// Only the last two positions are kept, so the swipe direction comes from the
					// last move step that changed x.
					if (event.getX() != curDx) {
						lastDx = curDx;
						curDx = event.getX();
					}
					isMove = true;
					break;
				case MotionEvent.ACTION_UP:
					// a tap toggles; a swipe toggles only toward its direction
					float result1 = curDx - lastDx;
					// Example: a press at x 40 that moves to 50 and then 48 leaves lastDx 50 and
					// curDx 48, so -2 turns a checked switch off and leaves an unchecked one
					// alone.
					if(result1 == 0){
						toggle();
					}else if(result1 < 0 && isChecked()){
						toggle();
					}else if(result1 > 0 && !isChecked()){
						toggle();
					}
					isMove = false;
					break;
				default:
					break;
				}
			} else {
				return super.onTouchEvent(event);
			}
			return result;
		}

		/**
		 * All three setters share isEnble, so the drawable receives the value from whichever ran
		 * last; setEnabled(false) followed by setClickable(true) passes true.
		 */
		@Override
		public void setFocusable(boolean isEnble) {
			super.setFocusable(isEnble);
			this.isEnble = isEnble;
			updataDrable(this.isEnble);
		}

		@Override
		public void setEnabled(boolean isEnble) {
			super.setEnabled(isEnble);
			this.isEnble = isEnble;
			updataDrable(this.isEnble);
		}

		@Override
		public void setClickable(boolean isEnble) {
			super.setClickable(isEnble);
			this.isEnble = isEnble;
			updataDrable(this.isEnble);
		}

		/**
		 * A null drawable or one of another type is skipped, which covers calls made before a
		 * SwitchDrawable is installed.
		 */
		public void updataDrable(boolean isEnble){
			if(mButtonDrawable instanceof SwitchDrawable){
				((SwitchDrawable)mButtonDrawable).updataDrable(isEnble);			
			}
			
		}

		/**
		 * Passes the layout direction to the drawable on every layout, so a direction change after
		 * creation is picked up.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			if (mButtonDrawable != null) {
				if (mButtonDrawable instanceof SwitchDrawable) {
					((SwitchDrawable) mButtonDrawable)
					.setDirection(getLayoutDirection());
				}
			}
		}
	}
