/*
 * Stores and reads rows of the historyList table in alarms.db through a private SQLiteOpenHelper.
 * Each public method gets a database from the helper, runs one statement or query, and closes the
 * database before it returns, so no connection stays open between calls. Rows map to
 * HistoryListBean objects through the bean's column-name constants, and queryAll returns them in
 * the reverse of the cursor's order.
 */
package qiku.xtime.db.rednethistory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import qiku.xtime.ui.main.TraceLog;

public class HistoryDao {
	private Context context;
	private HistoryDbHelper dbHelper;
	private  final static String DB_NAME = "alarms.db";
	private  final static int DB_VERSION = 9;

	public HistoryDao(Context context) {
		super();
		this.context = context;
		// The helper opens alarms.db at version 9, and its onCreate and onUpgrade change no
		// schema, so every statement here relies on the historyList table already being in that
		// file.
		dbHelper = new HistoryDbHelper(context, DB_NAME, null, DB_VERSION);
	}

	// 添加一条记录
	public void insert(HistoryListBean u) {
		// 获得一个可写的数据库助手对象
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Values are bound in the same order as the column list, and _id is not supplied.
		db.execSQL("insert into historyList (nickName,alarmTime,uri,prePic,State) values (?,?,?,?,?)",
				new Object[] { u.getNickName(),u.getAlarmTime(),u.getUri(),u.getPrePic(),u.getState()});
		db.close();
	}


	// 根据nickName判断用户名是否存在
	public boolean exists(HistoryListBean u) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from historyList where nickName=?",
				new String[] { u.getNickName() });
		// True as soon as one row has the same nickname; no other field is compared.
		boolean result = cursor.moveToNext();
		cursor.close();
		db.close();
		return result;
	}

	public void delete(HistoryListBean u) {

	}

	public void update(HistoryListBean u) {

	}

	public ArrayList<HistoryListBean> queryAll() {
		ArrayList<HistoryListBean> list = new ArrayList<HistoryListBean>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// 查询所有记录
		Cursor cursor = db.rawQuery("select * from historyList", null);
		// 迭代查询到的所有记录到list集合中，最新的放在最前
		while (cursor.moveToNext()) {
			int rednetId = cursor.getInt(cursor.getColumnIndex(HistoryListBean.KEY_ID));
			String nickName = cursor.getString(cursor.getColumnIndex(HistoryListBean.KEY_NAME));
			String alarmTime = cursor.getString(cursor.getColumnIndex(HistoryListBean.KEY_TIME));
			String uri = cursor.getString(cursor.getColumnIndex(HistoryListBean.KEY_URI));
			String prePic = cursor.getString(cursor.getColumnIndex(HistoryListBean.KEY_PIC));
			int state = cursor.getInt(cursor.getColumnIndex(HistoryListBean.KEY_STATE));

			// Inserting at index 0 reverses the read order, so rows read as A, B, C end up in the
			// list as C, B, A.
			list.add(0, new HistoryListBean(rednetId, nickName, alarmTime, uri, prePic, state));
		}
		cursor.close();
		db.close();
		// 返回所有记录
		return list;

	}


	private static class HistoryDbHelper extends SQLiteOpenHelper {

		public HistoryDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
							  int newVersion) {
				TraceLog.debug("onUpgrade - --");
		}


		@Override
		public void onCreate(SQLiteDatabase db) {
		}

	}

}
