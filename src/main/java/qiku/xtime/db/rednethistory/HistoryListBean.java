/*
 * Serializable value holder for one historyList row, together with the column-name constants that
 * HistoryDao uses to read values from a cursor by name.
 */
package qiku.xtime.db.rednethistory;

import java.io.Serializable;

public class HistoryListBean implements Serializable {

	/**
	 * These must match the table's column names exactly, because queryAll looks up each cursor
	 * index by these strings.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "nickName";
	public static final String KEY_TIME = "alarmTime";
	public static final String KEY_URI = "uri";
	public static final String KEY_PIC = "prePic";
	public static final String KEY_STATE = "State";


	/**
	 * The fields are package-private, so classes in the same package can read them without the
	 * getters.
	 */
	int rednetId;
	String nickName;
	String alarmTime;
	String uri;
	String prePic;
	int State;


	public HistoryListBean() {
	}



	/**
	 * Sets all six fields at once; queryAll builds each row's bean this way.
	 */
	public HistoryListBean(int rednetId, String nickName, String alarmTime, String uri, String prePic, int State) {

		this.rednetId = rednetId;
		this.nickName = nickName;
		this.alarmTime = alarmTime;
		this.uri = uri;
		this.prePic = prePic;
		this.State = State;
	}

	public int getState() {
		return State;
	}

	public void setState(int State) {
		this.State = State;
	}

	public int getRednetId() {
		return rednetId;
	}

	public void setRednetId(int rednetId) {
		this.rednetId = rednetId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getPrePic() {
		return prePic;
	}

	public void setPrePic(String prePic) {
		this.prePic = prePic;
	}



}
