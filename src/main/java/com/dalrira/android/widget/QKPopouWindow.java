/*
 * A PopupWindow that, once setParentWindow supplies the host Window, adds a shade view to that
 * window's decor view and animates both the content view and the shade in on show and out on
 * dismiss. showRiseUp, showAtLocation and the four-argument showAsDropDown each replace any
 * previous shade and record whether the popup dropped down, and dismiss uses that flag to pick the
 * matching exit animation. dismiss ignores calls made within 185 ms of the last accepted one and
 * performs the real dismissal only when the exit animation ends. A content view must be known
 * before any animated show or dismiss.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.dalrira.android.common.R;

/**
 * <ul>
 * <li>1.Display from Bottom</li>
 * <li>2.Exit Style</li>
 * <li>3.Semi-transparent shader</li>
 * </ul>
 *
 */
public class QKPopouWindow extends PopupWindow {

	/**
	 * Host window whose decor view receives the shade; while it is null, the show methods only
	 * show the popup, with no shade or content animation.
	 */
	private Window mAttatchWindow;

	/**
	 * Decor view of the host, cast to FrameLayout; it is set on each show that has a host window,
	 * and dismiss later removes the shade through it.
	 */
	FrameLayout mParent;

	private View mShade;

	private View mContentView;

	Animation mWindowExitAnim;

	/**
	 * The show animation is loaded only when this field is null, then reused across later shows.
	 */
	Animation mWindowShowAnim;

	/**
	 * True after the four-argument showAsDropDown or showAtLocation and false after showRiseUp;
	 * dismiss uses it to choose the exit animation.
	 */
	private boolean isDropDown;

	/**
	 * Reusable two-element buffer for getLocationInWindow; index 1 holds the y coordinate.
	 */
	private int[] mAnchorLoc;

	/**
	 * Uptime in milliseconds of the last dismiss call that was not ignored.
	 */
	private long mLastDismissTime;

	private Context mContext;

	public QKPopouWindow( ) {
		super( );
	}

	public QKPopouWindow( Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes ) {
		super( context, attrs, defStyleAttr, defStyleRes );
		init( context );
	}

	public QKPopouWindow( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
		init(context);
	}

	public QKPopouWindow( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init( context );
	}

	public QKPopouWindow( Context context ) {
		super( context );
		init( context );
	}

	public QKPopouWindow( Context context, int width, int height ) {
		super( width, height );
		init( context );
	}

	public QKPopouWindow( Context context, View contentView, int width, int height,
			boolean focusable ) {
		super( contentView, width, height, focusable );
		init( context );
	}

	public QKPopouWindow( Context context, View contentView, int width, int height ) {
		super( contentView, width, height );
		init( context );
		mContentView = contentView;
	}

	public QKPopouWindow( Context context, View contentView ) {
		super( contentView );
		init(context);
		mContentView = contentView;
	}

	public void init( Context context ) {
		mContext = context;
		// Animation style 0 turns off the popup window's own transition, leaving only the view
		// animations started by this class.
		setAnimationStyle( 0 );
		mAnchorLoc = new int[ 2 ];
	}

	public void showRiseUp( View parent ) {
		// The overridden showAtLocation already adds a shade below the parent and sets isDropDown;
		// the lines after it reset the flag and swap that shade for a different one.
		showAtLocation( parent, Gravity.BOTTOM, 0, parent.getHeight() );
		isDropDown = false;

		if ( mAttatchWindow != null ) {
			mParent = (FrameLayout) mAttatchWindow.getDecorView();

			if ( mShade != null ) {
				// Removing the earlier shade first keeps at most one shade in the decor view
				// across repeated shows.
				mParent.removeView( mShade );
			}
			mShade = new View( mContext );
			mShade.setBackgroundColor( 0x77000000 );
			FrameLayout.LayoutParams shaderParas = new FrameLayout.LayoutParams
					(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT );
			// The shade covers the decor view except a strip at the bottom as tall as the parent;
			// e.g. a 150-pixel parent leaves the bottom 150 pixels uncovered.
			shaderParas.bottomMargin = parent.getHeight();
			mParent.addView( mShade, shaderParas );

			if ( mWindowShowAnim == null ) {
				mWindowShowAnim = AnimationUtils.loadAnimation( mContext,
						R.anim.qkwidget_popou_view_rise_up_show );
			}
			mContentView.startAnimation( mWindowShowAnim );
			startShadeShowAnimation();

		}
	}

	@Override
	public void showAsDropDown( View anchor ) {
		super.showAsDropDown( anchor );
	}

	/**
	 * ORs the extra flags into the view's current system UI visibility and never clears bits that
	 * are already set.
	 */
	private void setSystemUiVisibility( View view, int visibility ) {


		int systemUiVisibility = view.getSystemUiVisibility();
		view.setSystemUiVisibility( visibility | systemUiVisibility );
	}

	/**
	 * Clears bit 0x20 of the view's system UI visibility when isblack is true and sets it
	 * otherwise, leaving all other bits as they were.
	 */
	private void setNavigationIconBlack( View view, boolean isblack ) {
		int Visibility = view.getSystemUiVisibility();
		if ( isblack ) {

			view.setSystemUiVisibility( Visibility & ( ~0x20 ) );
		} else {
			view.setSystemUiVisibility( Visibility | 0x20 );
		}

	}

	@Override
	public void showAsDropDown( View anchor, int xoff, int yoff ) {
		super.showAsDropDown( anchor, xoff, yoff );
	}

	@Override
	public void showAsDropDown( View anchor, int xoff, int yoff, int gravity ) {
		super.showAsDropDown( anchor, xoff, yoff, gravity );
		isDropDown = true;

		if ( mAttatchWindow != null ) {
			mParent = (FrameLayout) mAttatchWindow.getDecorView();
			if ( mShade != null ) {
				mParent.removeView( mShade );
			}
			mShade = new View( mContext );
			mShade.setBackgroundColor( 0x77000000 );
			FrameLayout.LayoutParams shaderParas = new FrameLayout.LayoutParams
					(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT );

			anchor.getLocationInWindow( mAnchorLoc );

			// The shade starts just below the anchor: its top margin is the anchor's y in the
			// window plus its measured height, e.g. y 200 and height 96 give 296.
			shaderParas.topMargin = mAnchorLoc[ 1 ] + anchor.getMeasuredHeight();
			mParent.addView( mShade, shaderParas );

			if ( mWindowShowAnim == null ) {
				mWindowShowAnim = AnimationUtils.loadAnimation( mContext,
						R.anim.qkwidget_popou_view_drop_down_show );

			}
			mWindowShowAnim.setAnimationListener( new Animation.AnimationListener() {
				@Override
				public void onAnimationStart( Animation animation ) {
					View contentView = ( QKPopouWindow.this ).getContentView();
					// Sets bit 0x20 on the content view when the show animation starts; the exit
					// animation in dismiss clears it again.
					if ( contentView != null )
						setSystemUiVisibility( contentView, 0x20 );
				}

				@Override
				public void onAnimationEnd( Animation animation ) {

				}

				@Override
				public void onAnimationRepeat( Animation animation ) {

				}
			} );
			mContentView.startAnimation( mWindowShowAnim );
			startShadeShowAnimation();

		}
	}

	/**
	 * Must be called before a show for the shade and the animations to appear.
	 */
	public void setParentWindow( Window window ) {
		mAttatchWindow = window;
	}

	@Override
	public void dismiss() {

		long curr = SystemClock.uptimeMillis();
		// Calls within 185 ms of the last accepted dismiss are dropped; e.g. after one at 1000 ms,
		// a call at 1100 ms returns early and one at 1200 ms proceeds. Without this check a second
		// call would restart the exit animation.
		if ( ( curr - mLastDismissTime ) < 185 ) {
			return;
		}
		mLastDismissTime = curr;

		if ( isDropDown ) {
			// A new exit animation is loaded on every dismiss, unlike the cached show animation.
			mWindowExitAnim = AnimationUtils.loadAnimation( mContext,
					R.anim.qkwidget_popou_view_drop_down_exit );
		} else {
			mWindowExitAnim = AnimationUtils.loadAnimation( mContext,
					R.anim.qkwidget_popou_view_rise_up_exit );

		}

		// Fill-after keeps the content at the animation's final frame until the popup is actually
		// removed.
		mWindowExitAnim.setFillAfter( true );

		mWindowExitAnim.setAnimationListener( new Animation.AnimationListener() {

			@Override
			public void onAnimationStart( Animation animation ) {
				View contentView = ( QKPopouWindow.this ).getContentView();
				if ( contentView != null )
					setNavigationIconBlack( contentView, true );
			}

			@Override
			public void onAnimationEnd( Animation animation ) {
				// Calls PopupWindow's own dismiss, which skips this override and its time check,
				// then removes the shade through the decor view stored at show time.
				QKPopouWindow.super.dismiss();
				if ( mShade != null ) {
					mParent.removeView( mShade );
				}

			}

			@Override
			public void onAnimationRepeat( Animation animation ) {
			}

		} );

		mContentView.startAnimation( mWindowExitAnim );
		startShadeExitAnimation();
	}

	@Override
	public void setContentView( View contentView ) {
		super.setContentView( contentView );
		mContentView = contentView;
	}

	/**
	 * Each call loads a fresh shade animation with fill-after so the shade keeps its end state;
	 * nothing happens when no shade was added.
	 */
	private void startShadeShowAnimation() {
		if ( mShade != null ) {
			Animation shaderShowAnim = AnimationUtils.loadAnimation( mContext,
					R.anim.qkwidget_popou_shader_show );
			shaderShowAnim.setFillAfter( true );
			mShade.startAnimation( shaderShowAnim );
		}
	}

	private void startShadeExitAnimation() {
		if ( mShade != null ) {
			Animation shaderExitAnim = AnimationUtils.loadAnimation( mContext,
					R.anim.qkwidget_popou_shader_exit );
			shaderExitAnim.setFillAfter( true );
			mShade.startAnimation( shaderExitAnim );
		}
	}

	@Override
	public void showAtLocation( View parent, int gravity, int x, int y ) {
		super.showAtLocation( parent, gravity, x, y );
		isDropDown = true;
		if ( mAttatchWindow != null ) {
			mParent = (FrameLayout) mAttatchWindow.getDecorView();
			if ( mShade != null ) {
				mParent.removeView( mShade );
			}
			mShade = new View( mContext );
			mShade.setBackgroundColor( 0x77000000 );
			FrameLayout.LayoutParams shaderParas = new FrameLayout.LayoutParams
					(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT );

			// The shade starts below the parent view, computed the same way as the anchor case in
			// showAsDropDown.
			parent.getLocationInWindow( mAnchorLoc );

			shaderParas.topMargin = mAnchorLoc[ 1 ] + parent.getMeasuredHeight();
			mParent.addView( mShade, shaderParas );

			if ( mWindowShowAnim == null ) {
				mWindowShowAnim = AnimationUtils.loadAnimation( mContext,
						R.anim.qkwidget_popou_view_rise_up_show );

			}
			mWindowShowAnim.setAnimationListener( new Animation.AnimationListener() {
				@Override
				public void onAnimationStart( Animation animation ) {
					View contentView = ( QKPopouWindow.this ).getContentView();
					if ( contentView != null )
						setSystemUiVisibility( contentView, 0x20 );
				}

				@Override
				public void onAnimationEnd( Animation animation ) {

				}

				@Override
				public void onAnimationRepeat( Animation animation ) {

				}
			} );
			mContentView.startAnimation( mWindowShowAnim );
			startShadeShowAnimation();

		}
	}
}
