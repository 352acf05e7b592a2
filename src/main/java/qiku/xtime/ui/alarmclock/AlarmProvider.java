/*
 * Keeps alarms in a SQLite database and serves them through a ContentProvider, with one URI for
 * the whole alarms table and one for a single row by id. The nested helper creates the alarms and
 * historyList tables and seeds a few disabled alarms when the database is first created. Which
 * alarms it seeds depends on XtimeUtils.isOldManMode(). On upgrade it adds columns to an older
 * alarms table. onCreate only builds the helper, and query, insert, update and delete each open
 * the database through it; the three write methods call notifyChange so cursors watching the URI
 * can reload.
 */
package qiku.xtime.ui.alarmclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;

public class AlarmProvider extends ContentProvider {

    /**
     * Maps paths under the provider's authority to ALARMS or ALARM_ID; any other URI gives
     * NO_MATCH, and each method below throws for it.
     */
    private static final UriMatcher URI_MATCHER;

    private static final int ALARMS = 1;

    /**
     * Used with the "alarm/#" pattern, which matches only a numeric last segment; for example
     * alarm/5 matches with path segment "5" at index 1.
     */
    private static final int ALARM_ID = 2;

    /**
     * Set once in onCreate and shared by every query and write; the helper caches the opened
     * database between calls.
     */
    private SQLiteOpenHelper dbHelper;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.dalrira.xtime.alarmclock", "alarm", ALARMS);
        URI_MATCHER.addURI("com.dalrira.xtime.alarmclock", "alarm/#", ALARM_ID);
    }

    private static class AlarmDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "alarms.db";

        /**
         * The helper compares this with the version stored in the file. onCreate runs only for a
         * new file, so its schema must already be the full current one, while onUpgrade must bring
         * every older file up to it.
         */
        private static final int DATABASE_VERSION = 9;

        public AlarmDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS alarms (" + "_id INTEGER PRIMARY KEY,"
                    + "hour INTEGER, "
                    + "minutes INTEGER, "
                    + "daysofweek INTEGER, "
                    + "alarmtime INTEGER, "
                    + "delayalarmtime INTEGER, "
                    + "enabled INTEGER, "
                    + "delayenabled INTEGER, "
                    + "vibrate INTEGER, "
                    + "message TEXT, "
                    + "alert TEXT, "
                    + "volume INTEGER, "
                    + "volumehover INTEGER, "
                    + "background TEXT, "
                    + "alertway INTEGER, "
                    + "skiponce INTEGER" + ");";

            db.execSQL(sql);

            // Names 15 columns and leaves out _id, so each VALUES tuple below must give exactly 15
            // values in this order, starting with hour and minutes, and SQLite assigns the ids in
            // insertion order.
            String iIntSql = "INSERT INTO alarms (hour, minutes, daysofweek, alarmtime, delayalarmtime, "
                    + "enabled, delayenabled, vibrate, message, alert, volume, volumehover, background, alertway,skiponce) VALUES ";
            // Every seeded row has enabled 0, volume 7 and alertway 1; one mode seeds six rows and
            // the other seeds three.
            if(XtimeUtils.isOldManMode()){
                String handSql_0 = iIntSql + "(7, 30, 31, 0, 0, 0, 0, 0, '送孩子', '',7,0, '',1, 0);";
                db.execSQL(handSql_0);

                String handSql_1 = iIntSql + "(8, 30, 127, 0, 0, 0, 0, 0, '吃药', '',7,0, '',1,0 );";
                db.execSQL(handSql_1);

                String handSql_2 = iIntSql + "(12, 30, 127, 0, 0, 0, 0, 0, '吃药', '',7,0, '',1,0 );";
                db.execSQL(handSql_2);

                String handSql_3 = iIntSql + "(16, 30, 31, 0, 0, 0, 0, 0, '接孩子', '',7,0, '',1,0 );";
                db.execSQL(handSql_3);

                String handSql_4 = iIntSql + "(19, 30, 127, 0, 0, 0, 0, 0, '吃药', '',7,0, '',1,0 );";
                db.execSQL(handSql_4);

                String handSql_5 = iIntSql + "(20, 0, 0, 0, 0, 0, 0, 0, '看电视', '',7,0, '',1,0 );";
                db.execSQL(handSql_5);
            }else {
                String handSql_0 = iIntSql + "(7, 0, 127, 0, 0, 0, 0, 0, '', '',7,0, '',1, 0);";
                db.execSQL(handSql_0);

                String handSql_1 = iIntSql + "(8, 30, 31, 0, 0, 0, 0, 0, '', '',7,0, '',1,0 );";
                db.execSQL(handSql_1);

                // SQLite reads the literal 00 as the integer 0.
                String handSql_2 = iIntSql + "(9, 00, 0, 0, 0, 0, 0, 0, '', '',7,0, '',1,0 );";
                db.execSQL(handSql_2);
            }

            // Same statement text as in onUpgrade, so the two must be kept in step; IF NOT EXISTS
            // makes running it on an existing table harmless.
            String layQuCreSql = "CREATE TABLE IF NOT EXISTS historyList (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nickName TEXT, "
                    + "alarmTime TEXT, "
                    + "uri TEXT, "
                    + "prePic TEXT, "
                    + "State INTEGER" + ");";
            db.execSQL(layQuCreSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {

            // SQLite needs a non-null DEFAULT to add a NOT NULL column, and existing rows take
            // that value; for example, old alarms get volume 7 and skiponce 0.
            String alterTableVolume = "ALTER TABLE alarms ADD COLUMN volume INTEGER NOT NULL DEFAULT 7;";
            String alterTableHover = "ALTER TABLE alarms ADD COLUMN volumehover INTEGER NOT NULL DEFAULT 0;";
            String alterTableBk = "ALTER TABLE alarms ADD COLUMN background TEXT NOT NULL DEFAULT '';";
            String alterTableWay = "ALTER TABLE alarms ADD COLUMN alertway INTEGER NOT NULL DEFAULT 0;";
            String alterTableSkipOnce = "ALTER TABLE alarms ADD COLUMN skiponce INTEGER NOT NULL DEFAULT 0;";

            String layQuCreSql = "CREATE TABLE IF NOT EXISTS historyList (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "nickName TEXT, "
                    + "alarmTime TEXT, "
                    + "uri TEXT, "
                    + "prePic TEXT, "
                    + "State INTEGER" + ");";

            TraceLog.debug("onUpgrade - oldVersion = " + oldVersion + " currentVersion = " + currentVersion);
            // The 6 and 7 branches each handle one old version, then every old version up to 8
            // gets skiponce and historyList. Errors from ALTER are logged and swallowed, so a
            // column that already exists does not stop the upgrade.
            if(oldVersion == 6){
                try {
                    db.execSQL(alterTableVolume);
                    db.execSQL(alterTableHover);
                    db.execSQL(alterTableBk);
                    db.execSQL(alterTableWay);
                } catch (Exception e) {
                    e.printStackTrace();
                    TraceLog.debug("onUpgrade exception " + e.getMessage());
                }
            }else if(oldVersion == 7){
                try {
                    db.execSQL(alterTableBk);
                    db.execSQL(alterTableWay);
                } catch (Exception e) {
                    e.printStackTrace();
                    TraceLog.debug("onUpgrade exception " + e.getMessage());
                }
            }
            // Worked case: from version 7 the steps add background and alertway, then skiponce and
            // historyList; from 6 they also add volume and volumehover first. Within one try
            // block, a failing ALTER skips the statements after it in that block.
            if(oldVersion <= 8){
                try {
                    db.execSQL(alterTableSkipOnce);
                } catch (Exception e) {
                    e.printStackTrace();
                    TraceLog.debug("onUpgrade exception " + e.getMessage());
                }
                // Sits outside any try, so an error here reaches the code that opened the database
                // instead of being logged.
                db.execSQL(layQuCreSql);
            }
        }
    }

    @Override
    public boolean onCreate() {
        // Returns true without opening the database; the helper's onCreate or onUpgrade runs on
        // the first getReadableDatabase or getWritableDatabase call from the methods below.
        this.dbHelper = new AlarmDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
            throws SQLiteFullException {
        SQLiteQueryBuilder mQueryBuilder = new SQLiteQueryBuilder();
        boolean isSucceed = false;
        switch (URI_MATCHER.match(uri)) {
        case ALARMS:
            mQueryBuilder.setTables("alarms");
            break;
        case ALARM_ID:
            mQueryBuilder.setTables("alarms");
            // The ID is the second component of the path segments in uri.
            mQueryBuilder.appendWhere("_id=");
            // The segment is all digits because "#" matched it. SQLiteQueryBuilder ANDs this
            // clause with the caller's selection, so both filters apply.
            mQueryBuilder.appendWhere((CharSequence)uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Any exception from the query is caught, so callers get null rather than an error, and a
        // null result from the builder is turned into null too.
        Cursor cursor = null;
        try {
            cursor = mQueryBuilder.query(dbHelper.getReadableDatabase(), projection, selection,
                    selectionArgs, null, null, sortOrder);
            if (cursor == null) {
                TraceLog.debug("Alarms.query: failed");
            } else {
                // Registers the cursor on this URI so that the notifyChange calls in insert,
                // update and delete can prompt it to reload.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                isSucceed = true;
            }
        } catch (Exception e) {
            isSucceed = false;
        } finally {
            // Closes the cursor only when it will not be returned; a cursor that is returned
            // belongs to the caller, who must close it.
            if (!isSucceed && cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isSucceed ? cursor : null;
    }

    @Override
    public String getType(Uri uri) {
        // Returns a directory type for the table URI and an item type for a single-row URI.
        switch (URI_MATCHER.match(uri)) {
            case ALARMS:
                return "vnd.android.cursor.dir/alarms";
            case ALARM_ID:
                return "vnd.android.cursor.item/alarms";
            default:
                throw new IllegalArgumentException("Unknown URL");
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
            throws SQLiteFullException {
        int count = 0;
        long rowId = 0L;
        int match = URI_MATCHER.match(uri);
        // The database is opened before the URI is checked, so an unknown URI still opens it
        // before the exception.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (match) {
        case ALARMS:
            count = db.update("alarms", values, selection, selectionArgs);
            break;

        case ALARM_ID:
            // For a row URI the caller's selection and selectionArgs are ignored; alarm/5 updates
            // with the clause "_id=5" alone.
            rowId = Long.parseLong((String)uri.getPathSegments().get(1));
            StringBuilder sb = new StringBuilder();
            sb.append("_id=");
            sb.append(rowId);
            count = db.update("alarms", values, sb.toString(), null);
            break;
        default:
            throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }

        // rowId stays 0 for the table URI and is only logged here.
        TraceLog.debug("*** notifyChange() rowId: " + rowId + " url " + uri);
        // Fires even when count is 0, using the URI the caller passed in.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
  }

  @Override
  public Uri insert(Uri uri, ContentValues initialValues) throws SQLiteFullException {

        // Only the table URI is accepted, so a row URI such as alarm/5 is rejected.
        if (URI_MATCHER.match(uri) != ALARMS) {
            throw new IllegalArgumentException("Cannot insert into URL: " + uri);
        }
        ContentValues values = null;
        if (initialValues != null) {
            // Works on a copy, so removing nfc leaves initialValues intact for the check after the
            // insert.
            values = new ContentValues(initialValues);
            // Should not insert nfc which not in db table, otherwise the inserting opt will failed.
            values.remove("nfc");
        } else {
            values = new ContentValues();
        }

        // Each key the caller left out gets a default here; for example, values holding only hour
        // 6 are stored with minutes 0, vibrate 1, volume 6 and empty message, alert and
        // background.
        if (!(values.containsKey("hour"))) {
            values.put("hour", Integer.valueOf(0));
        }

        if (!(values.containsKey("minutes"))) {
            values.put("minutes", Integer.valueOf(0));
        }

        if (!(values.containsKey("daysofweek"))) {
            values.put("daysofweek", Integer.valueOf(0));
        }

        if (!(values.containsKey("alarmtime"))) {
            values.put("alarmtime", Integer.valueOf(0));
        }

        if (!(values.containsKey("delayalarmtime"))) {
            values.put("delayalarmtime", Integer.valueOf(0));
        }

        if (!(values.containsKey("enabled"))) {
            values.put("enabled", Integer.valueOf(0));
        }

        if (!(values.containsKey("vibrate"))) {
            values.put("vibrate", Integer.valueOf(1));
        }

        if (!(values.containsKey("message"))) {
            values.put("message", "");
        }

        if (!(values.containsKey("alert"))) {
            values.put("alert", "");
        }
        if (!(values.containsKey("volume"))) {
            values.put("volume", Integer.valueOf(6));
        }
        if (!(values.containsKey("volumehover"))) {
            values.put("volumehover", Integer.valueOf(0));
        }

        if (!(values.containsKey("background"))) {
            values.put("background", "");
        }
        if (!(values.containsKey("alertway"))) {
            values.put("alertway", Integer.valueOf(0));
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // insert returns -1 on failure, which becomes an SQLException. The "message" null-column
        // argument matters only for empty values, and these are never empty after the defaults
        // above.
        long rowId = db.insert("alarms", "message", values);
        if (rowId < 0L) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        if (initialValues != null && initialValues.containsKey("nfc")) {
            // If we write an alarm with nfc, we save the value of alarmid to the shared preferences
            if (initialValues.getAsBoolean("nfc")) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putInt("nfc_alarmId", (int) rowId);
                editor.apply();
            }
        }
        TraceLog.debug("Added alarm rowId = " + rowId);
        // The returned URI appends the new id to Alarm.Columns.CONTENT_URI, not to the URI passed
        // in, and the change is notified on it.
        Uri newUri = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
            throws SQLiteFullException {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int match = URI_MATCHER.match(uri);
        switch (match) {
        case ALARMS:
            count = db.delete("alarms", selection, selectionArgs);
            break;
        case ALARM_ID:
            String segment = (String)uri.getPathSegments().get(1);
            // Rejects a non-numeric id before it reaches the SQL
            Long.parseLong(segment);
            // Merges the id with the caller's selection; for example, alarm/5 with "enabled=1"
            // becomes "_id=5 AND (enabled=1)". The brackets stop an OR in the caller's clause from
            // widening the match past row 5, and selectionArgs still bind to its placeholders.
            if (TextUtils.isEmpty(selection)) {
                selection = "_id=" + segment;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("_id=");
                sb.append(segment);
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
                selection = sb.toString();
            }
            count = db.delete("alarms", selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Cannot delete from URL: " + uri);
        }
        // Sends the notification even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
