/*
 * Holds one video item (name, key-frame image, video URL, start id, avatar, ad flag) on top of the
 * fields inherited from BaseBean, and builds such items from a server response. getBeanFromJson
 * turns each row of the response's data array into a bean, then returns the one
 * WangHongHelper.pickBean chooses. getApiUrl supplies the request name. Being Serializable lets a
 * bean travel in a Bundle, which is how the download service receives it.
 */
package qiku.xtime.ui.wanghong;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WangHongBean extends BaseBean implements Serializable {
	/**
	 * This is returned by getApiUrl as a request name, not a full URL.
	 */
	private String apiUrl = "getWanghongVideoData";
	private String name;	// 视频名称
	private String image;	// 视频关键帧图片
	private String video;	// 视频地址
	private String start_id; // 开始视频地址id
	private String avatar;
	private boolean isAd;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getStart_id() {
		return start_id;
	}

	public void setStart_id(String start_id) {
		this.start_id = start_id;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public boolean isAd() {
		return isAd;
	}

	public void setAd(boolean ad) {
		this.isAd = ad;
	}

	@Override
	protected WangHongBean getBeanFromJson(JSONObject jobj, Context context) {
		WangHongBean bean = null;
		if (jobj != null) {
			try {
				// A missing "result" key throws JSONException, which is caught, so null is
				// returned.
				if (jobj.getBoolean("result")) {
					ArrayList<WangHongBean> list = new ArrayList<>();

					JSONObject jsonObj = jobj.getJSONObject("list");
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					// Each row is a positional array: index 0 is the id, 1-3 are name, image and
					// video, and 6-20 fill the remaining fields. Indexes 4 and 5 are never read.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONArray jay = jsonArray.getJSONArray(i);
						WangHongBean wangHongBean = new WangHongBean();
						// The typed getters throw on a missing or unconvertible element, which
						// discards the whole list, not just this row.
						wangHongBean.setId(jay.getInt(0));
						wangHongBean.setName(jay.getString(1));
						wangHongBean.setImage(jay.getString(2));
						wangHongBean.setVideo(jay.getString(3));
						wangHongBean.setStart_id(jay.getString(6));
						wangHongBean.setAvatar(jay.getString(7));
						wangHongBean.setAd(jay.getBoolean(8));
						wangHongBean.setStartDate(jay.getString(9));
						wangHongBean.setStartTime(jay.getString(10));
						wangHongBean.setEndDate(jay.getString(11));
						wangHongBean.setEndTime(jay.getString(12));
						wangHongBean.setPhone(jay.getString(13));
						wangHongBean.setRegion(jay.getString(14));
						wangHongBean.setInclude(jay.getBoolean(15));
						wangHongBean.setAdUrl(jay.getString(16));
						wangHongBean.setAdPackage(jay.getString(17));
						wangHongBean.setAdText(jay.getString(18));
						wangHongBean.setAdImage(jay.getString(19));
						wangHongBean.setViewUrl(jay.getString(20));

						list.add(wangHongBean);
					}
					// Only what pickBean returns leaves this method; the list itself is not kept.
					bean = WangHongHelper.pickBean(context, list);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bean;
	}

    private String getWangHongApiUrl(){
		return apiUrl;
	}

	@Override
	public String getApiUrl() {
		return getWangHongApiUrl();
	}
}
