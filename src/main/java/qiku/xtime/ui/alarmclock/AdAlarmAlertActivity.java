package qiku.xtime.ui.alarmclock;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dalrira.android.xtime.R;
import com.norrinix.loader.listener.SplashViewListener;
import com.norrinix.loader.view.AdViewCreator;
import com.norrinix.loader.view.SplashView;

import qiku.xtime.ui.ads.AdConfig;
import qiku.xtime.ui.ads.AdHelper;

/**
 * The ad page shown after an alarm is dismissed: one full-screen ad from the ad SDK, which closes
 * when the ad is skipped, runs out or fails. With ads turned off in the settings it closes at once.
 */
public class AdAlarmAlertActivity extends Activity {
    /** How long the page waits for an ad, in ms. */
    private static final long AD_TIMEOUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With ads off, the page closes before any layout is set or any ad SDK call is made.
        if (AdHelper.isBlocked(this)) {
            finish();
            return;
        }
        // Shows the page over the keyguard; without this flag the ad would stay hidden behind the
        // lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.ad_alarm_alert);
        ViewGroup container = findViewById(R.id.ad_container);

        SplashView.Builder builder = AdViewCreator.getInstance(getApplicationContext())
                .createSplashViewBuilder();
        builder.setAppInfo(AdConfig.appIdPrimary, AdConfig.appKey, false);
        builder.setPosId(AdConfig.posIdAlarmDismiss);
        builder.setActivity(this);
        builder.setContainer(container);
        builder.setTimeout(AD_TIMEOUT);
        builder.setListener(new SplashViewListener() {
            @Override
            public void onSplashAdShow() {
            }

            @Override
            public void onSplashAdClick() {
            }

            @Override
            public void onSplashAdDismiss() {
                // Dismiss and failure both close the page; show and click leave it open.
                finish();
            }

            @Override
            public void onSplashAdFailed(String failReason) {
                finish();
            }
        });
        builder.build().create();
    }
}
