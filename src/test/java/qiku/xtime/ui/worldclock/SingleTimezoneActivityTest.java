package qiku.xtime.ui.worldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Tests here change the JVM default zone, so each one must restore it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleTimezoneActivityTest {
    /**
     * Captured when JUnit builds the test instance, before the test body replaces the default.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Without this, London would stay the default for later tests in the same JVM.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void localTimeChoiceSendsTheZoneOfTheNetworkMcc() {
        // A zone other than the expected one, so the assertion proves the zone comes from the
        // operator code and not from the device default.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCurrentPhoneType(0, TelephonyManager.PHONE_TYPE_GSM);
        ShadowSystemProperties.override("gsm.operator.numeric", "40445");

        SingleTimezoneActivity activity =
                Robolectric.buildActivity(SingleTimezoneActivity.class, new Intent()).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The broadcast is posted, so the main looper must run before the sent intents are read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked; any sent earlier during setup are ignored.
        Intent scheme = sent.get(sent.size() - 1);
        assertEquals("qiku.intent.action.TIMING_SCHEME", scheme.getAction());
        assertEquals(2, scheme.getIntExtra("iType", 0));
        assertEquals("Asia/Kolkata", scheme.getStringExtra("sZoneId"));
        assertTrue(activity.isFinishing());
    }
}
