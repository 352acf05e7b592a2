package com.norrinix.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReaperLocalActiveCheckerTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // Pin the default zone so day counting does not depend on the machine running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void countsDaysFromStoredStampAndResetsOnceAfterIdleDays() {
        Context context = RuntimeEnvironment.getApplication();
        ReaperLocalActiveChecker checker = ReaperLocalActiveChecker.getInstance();
        checker.init(context);
        // Before any stamp is stored the count is 0.
        assertEquals(0, checker.getLocalActiveDays());

        long now = System.currentTimeMillis();
        // The stamp is epoch milliseconds as a string; the second argument is the idle limit in
        // days.
        checker.dealLocalActiveTime(String.valueOf(now - 70 * DAY), "30");
        assertEquals(70, checker.getLocalActiveDays());

        // 20 idle days: the first activation stays.
        checker.dealLocalActiveTime(String.valueOf(now - 50 * DAY), "30");
        assertEquals(70, checker.getLocalActiveDays());

        // 40 idle days reach the 30-day limit: activation restarts at the new stamp.
        checker.dealLocalActiveTime(String.valueOf(now - 10 * DAY), "30");
        // The gap from the stamp 50 days back to the one 10 days back is 40 days, at least the
        // limit of 30.
        assertEquals(10, checker.getLocalActiveDays());

        // Only one reset: later idle gaps no longer move it.
        checker.dealLocalActiveTime(String.valueOf(now - DAY), "1");
        // The 9-day gap is over the 1-day limit, yet the count stays at 10.
        assertEquals(10, checker.getLocalActiveDays());

        // No stamp from the server: nothing is written, the count is read again from the file.
        checker.dealLocalActiveTime(null, null);
        // Re-reading proves the stamps were persisted, not only held in memory.
        checker.init(context);
        assertEquals(10, checker.getLocalActiveDays());
    }
}
