package qiku.xtime.ui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norrinix.sdk.report.network.ReportSender;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.utils.AppState;
import qiku.xtime.logic.utils.StatisticsHelper;

@RunWith(RobolectricTestRunner.class)
public class AlarmApplicationTest {

    @Test
    public void startsWithItsStartUpDone() {
        // Robolectric uses AlarmApplication from the manifest and runs its onCreate before the
        // test, so every start-up singleton below is already set.
        AlarmApplication app = (AlarmApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AppState.getInstance().getApplicationContext());
        assertTrue(qiku.xtime.ui.showring.AppState.getInstance().getContext() instanceof AlarmApplication);
        // The default snooze is 5 minutes, kept as a string; the snooze test relies on it.
        assertEquals("5", ConfigManager.getInstance().getConfig().getSnoozeDuration());
        assertTrue(StatisticsHelper.isEnabled());
        assertTrue(ReportSender.hasProtocols());
        assertTrue(ImageLoader.getInstance().isInited());

    }
}
