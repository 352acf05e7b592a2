/*
 * Mutable record of one content entry: a start and end time, an md5 string, a picture URL and an
 * action string, with no checks on any value. HttpManager builds one for each element of a
 * feature's content array, from the JSON keys start, end, md5, picurl and action.
 */
package qiku.xtime.logic.b;

public  class ContentItem {
	
	public ContentItem(long startTime, long endTime, String md5,
			String picUrl, String action) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.md5 = md5;
		this.picUrl = picUrl;
		this.action = action;
	}
	
	private long startTime;
	private long endTime;
	private String md5;
	private String picUrl;
	private String action;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}



}
