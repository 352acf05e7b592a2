/*
 * Serves the world_clock table from a bundled SQLite file through content resolver queries and
 * updates. When the provider is created, its helper copies the asset database to the app's
 * database path if no file is there yet, so the first open reads the shipped data. The static
 * dbHelper is shared with other code through getDbHelper. query builds a plain select on
 * world_clock and returns null if that throws, and update writes straight through. delete, insert
 * and getType return 0 or null without touching the data.
 */
package qiku.xtime.db.worldclock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import qiku.xtime.ui.main.TraceLog;

public class WorldClockDataProvider extends ContentProvider {
    private  int DB_VERSION = 3;

    public interface OnDatabaseReadyListener {
        void onDatabaseReady();
    }

    public static String TABLE_NAME = "world_clock";
    /**
     * Because this field is static, each onCreate replaces the helper that getDbHelper hands out;
     * it is null until the provider has been created.
     */
    private static DatabaseHelper dbHelper;
    private String databaseName = "worldclock.db";
    private static String DB_NAME = "worldclock.db";
    private static String ASSET_DB_NAME = "worldclock.db";

    public static DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public class DatabaseHelper extends SQLiteOpenHelper {
        private static final int VERSION = 1;

        private OnDatabaseReadyListener callback;

        public String dbPath;
        public Context context;

        public DatabaseHelper(Context context) {
            // SQLiteOpenHelper calls onCreate when the opened file reports version 0, and calls
            // onUpgrade, which does nothing here, when the file reports a version below
            // DB_VERSION.
            super(context, databaseName, null, DB_VERSION);
            this.context = context;
            // onCreate runs on a database that is already open, so a copy made there is not the
            // file the helper reads; the asset is put in place before the first open instead.
            dbPath = context.getDatabasePath(DB_NAME).getAbsolutePath();
            // The asset is copied only when no file exists, so an existing file is left as it is.
            if (!new File(dbPath).exists()) {
                try {
                    // The parent directory is created first, because FileOutputStream fails when
                    // the folder is missing.
                    new File(dbPath).getParentFile().mkdirs();
                    copyDatabaseFromAssets();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public void setCallback(OnDatabaseReadyListener callback) {
            this.callback = callback;
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // replace the database file with the copy bundled in the assets
            if (!deleteExistingDatabase()) {
                // deleteExistingDatabase returns false on every path, so this block always runs
                // right after the file has been removed.
                try {
                    copyDatabaseFromAssets();
                    // new Handler() binds to the calling thread's Looper, so the listener runs 300
                    // ms later on that thread, and only if it was set before this point.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onDatabaseReady();
                        }
                    }, 300);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * Any exception is caught and dropped, and the result does not say whether the delete
         * happened.
         */
        private boolean deleteExistingDatabase() {
            try {
                dbPath = context.getDatabasePath(DB_NAME).getAbsolutePath();
                File f = new File(dbPath);
                if (f.exists())
                    f.delete();
            } catch (Exception e) {
                String s = e.getMessage();
            }
            return false;
        }

        /**
         * Writes to dbPath in 1 KB chunks, so dbPath must already be set; the constructor and
         * deleteExistingDatabase both set it.
         */
        private void copyDatabaseFromAssets() throws IOException {
            InputStream in = context.getAssets().open(ASSET_DB_NAME);
            OutputStream out = new FileOutputStream(dbPath);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
            out.close();
            in.close();
        }
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues arg1) {
        return null;
    }

    @Override
    public boolean onCreate() {
        TraceLog.debug("absWorldClockProvider oncreate");
        // The helper's constructor copies the asset synchronously here, before any query opens the
        // database.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // The table is fixed, so the URI only serves as the target for change notifications.
        qb.setTables("world_clock");

        Cursor c = null;
        try {
            // The first call opens the database. A failure is printed and the method returns null,
            // which queryCities handles as no rows.
            c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
            if (c != null)
                c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Returns the number of rows changed; no change notification is sent for the URI.
        return dbHelper.getWritableDatabase().update("world_clock", values, selection, selectionArgs);
    }
}
