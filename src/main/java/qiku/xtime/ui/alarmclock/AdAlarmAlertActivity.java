package qiku.xtime.ui.alarmclock;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.xtime.R;
import com.norrinix.loader.AdInfo;
import com.norrinix.loader.AdRequester;
import com.norrinix.loader.ReaperApi;

import java.io.File;
import java.util.List;

import qiku.xtime.ui.ads.AdHelper;

/**
 * The ad page started after an alarm is dismissed: shows the ad SDK's ad for the alarm position,
 * unless ads are blocked; without an ad it closes.
 */
public class AdAlarmAlertActivity extends Activity implements AdRequester.AdRequestCallback {
    static final String AD_POSITION = "xtime_alarm_alert";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AdHelper.isBlocked(this)) {
            finish();
            return;
        }
        setContentView(R.layout.ad_alarm_alert);
        findViewById(R.id.ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ReaperApi api = AdHelper.initReaper(this);
        if (api == null) {
            finish();
            return;
        }
        api.getAdRequester(AD_POSITION, this, true).requestAd();
    }

    @Override
    public void onSuccess(String posId, List<AdInfo> adInfos) {
        if (isFinishing() || adInfos == null || adInfos.isEmpty()) {
            finish();
            return;
        }
        final AdInfo ad = adInfos.get(0);
        View content = findViewById(R.id.ad_content);
        ((TextView) findViewById(R.id.ad_title)).setText(ad.getTitle());
        File image = ad.getImgFile();
        if (image != null && image.exists()) {
            ((ImageView) findViewById(R.id.ad_image)).setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        }
        content.setVisibility(View.VISIBLE);
        ad.onAdShow(content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.onAdClicked(AdAlarmAlertActivity.this, v, 0, 0, 0, 0);
            }
        });
    }

    @Override
    public void onFailed(String posId, String errorMessage) {
        finish();
    }
}
