/*
 * Shows an app's details: a title view above one container holding a MainFragment, filled with
 * AppDetails parsed from the intent extras, and a ScreenShotFragment that stays hidden until
 * showScreenShots swaps the two in a back-stack transaction. Back, from the key or from goBack,
 * pops that swap first and finishes the activity only once the stack is empty. onCreate and
 * onNewIntent both run initViews, which rebuilds the layout, the fragments and the title animators
 * that the public methods depend on.
 */
package com.norrinix.activities.details;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norrinix.activities.details.fragment.MainFragment;
import com.norrinix.activities.details.fragment.ScreenShotFragment;
import com.norrinix.aidl.AppDetails;
import com.norrinix.common.utils.Logger;
import com.norrinix.common.utils.ScreenLockUtils;
import com.norrinix.loader.R;

public class AppDetailsActivity extends FragmentActivity {
    private static final String TAG = "AppDetailsActivity";
    private static final String TAG_MAIN = "tag_main";
    private static final String TAG_SCREEN_SHOT = "tag_screen_shot";
    private static final int ANIMATION_DURATION = 800;

    TextView titleView;

    /**
     * Both animators share these: hiding slides the title from 0 to 100 pixels right while alpha
     * goes from 1 to 0, and showing plays the exact reverse.
     */
    private PropertyValuesHolder slideOutX =
            PropertyValuesHolder.ofFloat("translationX", 0f, 100f);
    private PropertyValuesHolder slideInX =
            PropertyValuesHolder.ofFloat("translationX", 100f, 0f);
    private PropertyValuesHolder fadeOut =
            PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
    private PropertyValuesHolder fadeIn =
            PropertyValuesHolder.ofFloat("alpha", 0f, 1f);

    private ObjectAnimator hideAnimator;
    private ObjectAnimator showAnimator;

    private Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            titleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            titleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            titleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    /**
     * Shows the title while it fades, then sets it GONE whether the run ends or is cancelled.
     * Android calls onAnimationEnd after a cancel too, so a cancelled hide still ends GONE, and a
     * show started just after makes it VISIBLE again in its onAnimationStart.
     */
    private Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            titleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            titleView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            titleView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG,"onCreate");
        // The window may appear over the lock screen only while the device is locked; this is
        // decided here and not rechecked in onNewIntent.
        if (ScreenLockUtils.isScreenLocked(this)) {
            Logger.debug(TAG,"screen is locked");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            Logger.debug(TAG,"screen is not locked");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        setContentView(R.layout.activity_app_details);
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG,"onNewIntent");
        // Storing the new intent matters because setupFragments reads getIntent; without it the
        // fragment would be rebuilt from the first launch's extras.
        setIntent(intent);
        setContentView(R.layout.activity_app_details);
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.top_app_name);
        setupFragments();
        setupAnimators();
    }

    /**
     * In one transaction, removes any fragments still under TAG_MAIN or TAG_SCREEN_SHOT, for
     * example from an earlier intent, before adding new ones, so the container never holds two of
     * either.
     */
    private void setupFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment oldMain = fragmentManager.findFragmentByTag(TAG_MAIN);
        if (oldMain != null) {
            transaction.remove(oldMain);
        }
        Fragment oldScreenShot = fragmentManager.findFragmentByTag(TAG_SCREEN_SHOT);
        if (oldScreenShot != null) {
            transaction.remove(oldScreenShot);
        }
        MainFragment mainFragment = new MainFragment();
        Intent intent = getIntent();
        if (intent != null) {
            AppDetails appDetails = null;
            // If parsing throws, the error is only logged; the main fragment is then added without
            // details, as it is when the intent is null or parsing returns null.
            try {
                appDetails = AppDetails.createFromBundle(intent.getExtras());
            } catch (Exception e) {
                Logger.error(TAG, "handleIntent getExtras Exception:" + e);
            }

            if (appDetails != null) {
                mainFragment.setAppDetails(appDetails);
            }
        }
        ScreenShotFragment screenShotFragment = new ScreenShotFragment();
        transaction.add(R.id.layout_app_details_body, mainFragment, TAG_MAIN);
        transaction.add(R.id.layout_app_details_body, screenShotFragment, TAG_SCREEN_SHOT);
        transaction.hide(screenShotFragment);
        // This is allowed even after state is saved, and in that case the change is lost if that
        // state is restored.
        transaction.commitAllowingStateLoss();
    }

    private void setupAnimators() {
        hideAnimator = ObjectAnimator.ofPropertyValuesHolder(titleView, fadeOut, slideOutX);
        showAnimator = ObjectAnimator.ofPropertyValuesHolder(titleView, fadeIn, slideInX);
        hideAnimator.addListener(hideListener);

        showAnimator.addListener(showListener);
    }

    /**
     * Data is set on the screenshot fragment before the commit; if either fragment is missing by
     * tag, only an error is logged and the screen stays as it is.
     */
    public void showScreenShots(String[] screenShort, int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        MainFragment mainFragment = (MainFragment) fragmentManager.findFragmentByTag(TAG_MAIN);
        ScreenShotFragment screenShotFragment = (ScreenShotFragment) fragmentManager.findFragmentByTag(TAG_SCREEN_SHOT);
        if (mainFragment != null && screenShotFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            screenShotFragment.setScreenShotData(screenShort, position);
            transaction.hide(mainFragment);
            transaction.show(screenShotFragment);
            // The back-stack entry is what lets popBackOrFinish undo the swap, re-showing main and
            // hiding screenshots instead of finishing.
            transaction.addToBackStack("STACK");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commitAllowingStateLoss();
        } else {
            Logger.error(TAG, "FragmentManager can't find MainFragment or ScreenShotFragment");
        }
    }

    /**
     * An overload taking String, not an override of the framework setTitle; a null or empty name
     * keeps the current text.
     */
    public void setTitle(String itemName) {
        if (!TextUtils.isEmpty(itemName)) {
            titleView.setText(itemName);
        }
    }

    /**
     * Cancels any running title animation so the two never drive the view at once, then starts one
     * for ANIMATION_DURATION, 800 ms. Passing true runs hideAnimator, which ends GONE; false runs
     * showAnimator, which ends VISIBLE. The animators exist only after initViews, so this must not
     * run before onCreate.
     */
    public void animateTitle(boolean slideIn) {
        if (hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        if (showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        if (slideIn) {
            hideAnimator.setDuration(ANIMATION_DURATION).start();
        } else {
            showAnimator.setDuration(ANIMATION_DURATION).start();
        }
    }

    @Override
    public void onBackPressed() {
        popBackOrFinish();
    }

    public void goBack(View view) {
        popBackOrFinish();
    }

    /**
     * Synchronized so back-key and goBack calls cannot interleave. A destroyed manager makes this
     * a no-op, and an empty stack finishes the activity. Otherwise the top entry is popped, and an
     * exception from the pop is printed, not thrown.
     */
    private synchronized void popBackOrFinish() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.isDestroyed()) {
            return;
        }

        int stackCount = fragmentManager.getBackStackEntryCount();
        if (stackCount < 1) {
            finish();
        } else {
            try{
                fragmentManager.popBackStack();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
