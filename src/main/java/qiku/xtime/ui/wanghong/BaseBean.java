package qiku.xtime.ui.wanghong;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Common part of a server entry: its id, the validity window (dates "yyyy.MM.dd", times
 * "hh:mm:ss"), the phone-model and region filters and the ad fields. A subclass names its server
 * api and turns the server answer into a bean.
 */
public abstract class BaseBean implements Serializable {
	private int id;
	/**
	 * Every string field starts empty rather than null, so a bean not filled from the server gives
	 * empty strings.
	 */
	private String startDate = "";
	private String startTime = "";
	private String endDate = "";
	private String endTime = "";
	private String phone = "";
	private String region = "";
	/**
	 * Defaults to false until setInclude is called.
	 */
	private boolean isInclude;
	private String adUrl = "";
	private String adPackage = "";
	private String adText = "";
	private String adImage = "";
	private String viewUrl = "";

	public int getId() {
		return id;
	}

	/**
	 * Ids are 0 until set.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public boolean isInclude() {
		return isInclude;
	}

	public void setInclude(boolean include) {
		this.isInclude = include;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public String getAdPackage() {
		return adPackage;
	}

	public void setAdPackage(String adPackage) {
		this.adPackage = adPackage;
	}

	public String getAdText() {
		return adText;
	}

	public void setAdText(String adText) {
		this.adText = adText;
	}

	public String getAdImage() {
		return adImage;
	}

	public void setAdImage(String adImage) {
		this.adImage = adImage;
	}

	public String getViewUrl() {
		return viewUrl;
	}

	public void setViewUrl(String viewUrl) {
		this.viewUrl = viewUrl;
	}

	/** The bean the server answer stands for, or null when it holds none. */
	protected abstract BaseBean getBeanFromJson(JSONObject jobj, Context context);

	/** The api name sent to the config server. */
	public abstract String getApiUrl();
}
