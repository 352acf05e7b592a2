package com.norrinix.config.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrinix.config.ReaperDownloadInfo;

/**
 * The SDK's own database: the download state of each ad app.
 */
public class ReaperConfigDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "reaper_config.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_DOWNLOAD = "download_info";

    private static ReaperConfigDB instance;

    private ReaperConfigDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized ReaperConfigDB getInstance(Context context) {
        if (instance == null) {
            instance = new ReaperConfigDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD + " (uuid TEXT PRIMARY KEY,"
                + " package_name TEXT, download_state INTEGER, download_progress INTEGER,"
                + " file_path TEXT, update_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
        onCreate(db);
    }

    /** The stored record of the ad, or null when it has none. */
    public synchronized ReaperDownloadInfo queryDownloadInfo(String uuid) {
        if (uuid == null) {
            return null;
        }
        Cursor cursor = getReadableDatabase().query(TABLE_DOWNLOAD,
                new String[]{"uuid", "package_name", "download_state", "download_progress",
                        "file_path"},
                "uuid = ?", new String[]{uuid}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new ReaperDownloadInfo(cursor.getString(0), cursor.getString(1),
                        cursor.getInt(2), cursor.getInt(3), cursor.getString(4));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /** Inserts or replaces the record; a null info or uuid is ignored. */
    public synchronized void updateDownloadInfo(ReaperDownloadInfo info) {
        if (info == null || info.uuid == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", info.uuid);
        values.put("package_name", info.package_name);
        values.put("download_state", info.download_state);
        values.put("download_progress", info.download_progress);
        values.put("file_path", info.file_path);
        values.put("update_time", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict(TABLE_DOWNLOAD, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
