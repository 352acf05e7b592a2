package qiku.xtime.ui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrira.android.xtime.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AnnouncActivityTest {
    @Test
    public void acceptReturnsOkAndBackReturnsCancel() {
        AnnouncActivity accepted = Robolectric.buildActivity(AnnouncActivity.class).setup().get();
        accepted.findViewById(R.id.button_ok).performClick();
        assertTrue(accepted.isFinishing());
        // Accepting finishes the activity with result code 1005.
        assertEquals(1005, Shadows.shadowOf(accepted).getResultCode());

        AnnouncActivity declined = Robolectric.buildActivity(AnnouncActivity.class).setup().get();
        declined.findViewById(R.id.button_cancel).performClick();
        // Cancel alone leaves the activity open; only back sets result code 1006.
        assertTrue(!declined.isFinishing());
        declined.onBackPressed();
        assertEquals(1006, Shadows.shadowOf(declined).getResultCode());
    }
}
