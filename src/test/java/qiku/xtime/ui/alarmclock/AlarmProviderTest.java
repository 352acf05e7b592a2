package qiku.xtime.ui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmProviderTest {

    /**
     * Sorts by hour, then minutes, so the first row is the earliest alarm of the day; the seed
     * checks below rely on this order.
     */
    private Cursor query(ContentResolver cr, Uri uri) {
        return cr.query(uri, Alarm.AlarmColumns.PROJECTION, null, null, "hour ASC,minutes ASC");
    }

    @Test
    public void seedsThreeAlarmsAndStoresNewOnes() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = query(cr, Alarm.AlarmColumns.CONTENT_URI);
        // A fresh database holds three seeded alarms. The earliest is at 7, repeats on all seven
        // days (mask 127) and starts disabled.
        assertEquals(3, c.getCount());
        c.moveToFirst();
        Alarm first = new Alarm(c);
        assertEquals(7, first.hour);
        assertEquals(127, first.daysOfWeek.getBits());
        assertFalse(first.enabled);
        c.close();

        // An insert with only hour, minutes and nfc gets the provider's defaults for every other column.
        ContentValues values = new ContentValues();
        values.put("hour", 6);
        values.put("minutes", 45);
        values.put("nfc", true);
        Uri uri = cr.insert(Alarm.AlarmColumns.CONTENT_URI, values);
        // The insert returns the uri of the new row, so this query yields only that alarm.
        c = query(cr, uri);
        assertTrue(c.moveToFirst());
        Alarm added = new Alarm(c);
        c.close();
        assertEquals(6, added.hour);
        assertEquals(45, added.minutes);
        assertEquals(0, added.daysOfWeek.getBits());
        assertEquals("", added.label);

        ContentValues on = new ContentValues();
        on.put("enabled", 1);
        // An update by row id changes exactly one row.
        assertEquals(1, cr.update(ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI,
                added.id), on, null, null));
        c = query(cr, uri);
        c.moveToFirst();
        assertTrue(new Alarm(c).enabled);
        c.close();
        assertEquals(1, cr.delete(uri, null, null));
        c = query(cr, Alarm.AlarmColumns.CONTENT_URI);
        // Deleting the added row leaves only the three seeded alarms.
        assertEquals(3, c.getCount());
        c.close();
    }

    @Test
    public void upgradeFromVersion6KeepsTheAlarmsAndAddsTheColumnsTheQueriesRead() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Remove any database left by an earlier test so the provider opens this hand-built old
        // file.
        context.deleteDatabase("alarms.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("alarms.db"), null);
        old.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER, "
                + "daysofweek INTEGER, alarmtime INTEGER, delayalarmtime INTEGER, enabled INTEGER, "
                + "delayenabled INTEGER, vibrate INTEGER, message TEXT, alert TEXT);");
        old.execSQL("INSERT INTO alarms VALUES (5, 6, 15, 31, 0, 0, 1, 0, 0, 'Work', '');");
        // An older schema version makes the provider upgrade this file when it opens it.
        old.setVersion(6);
        old.close();

        AlarmProvider provider = Robolectric.setupContentProvider(AlarmProvider.class);
        Cursor c = provider.query(Alarm.AlarmColumns.CONTENT_URI, Alarm.AlarmColumns.PROJECTION, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Alarm kept = new Alarm(c);
        c.close();
        assertEquals(5, kept.id);
        assertEquals("Work", kept.label);
        assertTrue(kept.enabled);
        // Columns the old schema lacked come back with their defaults: volume 7, skiponce 0.
        assertEquals(7, kept.volume);
        assertEquals(0, kept.skiponce);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsUnknownPaths() {
        // Any path the provider doesn't match must throw IllegalArgumentException.
        RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.dalrira.xtime.alarmclock/other"), null, null, null, null);
    }
}
