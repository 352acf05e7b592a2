/*
 * Serves city-id lookups from a SQLite database that is copied out of the app's assets when SQLite
 * first has to create it. The constructor opens the database through
 * CityDbHelper.getReadableDatabase, which runs onCreate on first use. onCreate deletes any file at
 * the database path and streams the bundled asset over it. queryCityId then uses the handle kept
 * from the constructor.
 */
package qiku.xtime.logic.weather;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import qiku.xtime.ui.main.TraceLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CityDatabase {
	public Context context;
	private SQLiteDatabase database = null;
	CityDbHelper cityDbHelper;
	public static String cityTableName = "CITY";

	public CityDatabase(Context context) {
		this.context = context;
		this.cityDbHelper = new CityDbHelper(context);
		try {
			// If opening fails, database stays null; queryCityId then throws inside its try, logs
			// the error and returns the empty string.
			this.database = cityDbHelper.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String databaseName = "CityProvider.db";
	private static String assetDatabaseName = "CityProvider.db";

	//query city data from db
	public String queryCityId(String cityName,String provine) {
		Cursor c = null;
		String cityCode = "";
		String sql =  "SELECT city_id FROM city WHERE name like ? AND province like ?";
		try {
			// The name pattern has only a leading wildcard, so it matches names ending in
			// cityName, while the province text may appear anywhere. When several rows match, the
			// loop keeps the last row's city_id; no match leaves "".
			c = database.rawQuery(sql, new String[] {"%" + cityName, "%" + provine + "%"});
			while (c != null && c.moveToNext()) {
				cityCode = c.getString(c.getColumnIndex("city_id"));
			}
		} catch (Exception e) {
			TraceLog.debug("error: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return cityCode;
	}

	public static class CityDbHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "CityProvider.db";
		public Context context;
		public String databasePath;

		private CityDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// deleteExistingDatabase also sets databasePath, which copyDatabaseFromAssets writes
			// to, so it must run first.
			if (!deleteExistingDatabase()) {
				try {
					copyDatabaseFromAssets();
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		private void copyDatabaseFromAssets() throws IOException {
			InputStream inputStream = this.context.getAssets().open(assetDatabaseName);
			OutputStream outputStream = new FileOutputStream(this.databasePath);
			byte[] buffer = new byte[1024];
			while (true) {
				int read = inputStream.read(buffer);
				// read returns -1 at the end of the stream, which ends the copy. Each chunk of up
				// to 1024 bytes is written with its actual length.
				if (read <= 0) {
					break;
				}
				outputStream.write(buffer, 0, read);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
		}

		// Always reports false, so the bundled database is copied afterwards.
		private boolean deleteExistingDatabase() {
			try {
				this.databasePath = this.context.getDatabasePath(databaseName).getAbsolutePath();
				File file = new File(this.databasePath);
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception e) {
				e.getMessage();
			}
			return false;
		}
	}
}
