/*
 * Requests feature configuration from a server and parses it into a map from feature name to a
 * list of ContentItem, and also posts statistics reports. loadFeatures and reportStatistics both
 * build a parameter map and send it through the private post helper, which returns the body text
 * or null. The parsed map and the server's flag stay on the instance, so callers read them with
 * getFeatureMap and getResultFlag after loadFeatures returns.
 */
package qiku.xtime.logic.b;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {
	
	/**
	 * Shared across calls to loadFeatures: entries are added or replaced by feature name and never
	 * removed here, so results from earlier loads remain.
	 */
	private Map<String, List<ContentItem>> featureMap = new HashMap<String, List<ContentItem>>();
	/**
	 * Last flag read from a response; it keeps the previous call's value when a request fails
	 * before parsing.
	 */
	private int resultFlag = 0;
	private static final String logTag = "HttpManager";
	/**
	 * 根据条件加载逻辑配置
	 * @param url 请求地址
	 * @param app 应用名称，用于区分应用类型，必填项
	 * @param feature 功能名称，用于标识功能版，必填项
	 * @param date 请求日期
	 * @param width 屏幕宽度，单位：像素
	 * @param height 屏幕高度，单位：像素
	 * @param product 平台
	 * @return 返回是否获取逻辑配置成功
	 */
	public boolean loadFeatures(String url,String app,String feature,String date,int width,int height,String product){
		// Only url, app and feature are checked for null here.
		if(url==null||app==null||feature==null){
			return false;
		}
		Map<String,String> map = new HashMap<String,String>();
		// Values are URL-encoded here and the form entity encodes them again, so an app name
		// containing a space is sent as %2B.
		map.put("app", URLEncoder.encode(app));
		map.put("feature", URLEncoder.encode(feature));
		map.put("date", URLEncoder.encode(date));
		map.put("width", URLEncoder.encode(String.valueOf(width)));
		map.put("height", URLEncoder.encode(String.valueOf(height)));
		map.put("product", URLEncoder.encode(product));
				
		String result = 	post(url,"utf-8",map);
		Log.d(logTag, "getDataforMaps: "+result);

		// TextUtils.isEmpty covers both the null that post returns on failure and an empty body.
		if(TextUtils.isEmpty(result)){
			return false;
		}
		
		try {
			JSONObject jb = new JSONObject(result);
			resultFlag = jb.getInt("flag");
			// Flags 1 and 2 are parsed the same way; any other flag returns true with nothing
			// added to featureMap.
			if(1 == resultFlag){
				JSONArray ja = jb.getJSONArray("data");
				// An empty data array counts as success and leaves featureMap unchanged.
				if(ja.length() == 0){
					return true;
				}
				
				for(int i =0;i<ja.length();i++){ //item
					JSONObject item = ja.getJSONObject(i);
					String fe = item.getString("feature");
					JSONArray content = item.getJSONArray("content");
					List<ContentItem> contentList = new ArrayList<ContentItem>();
					int size = content.length();
					for(int j=0 ;j<size; j++){
						JSONObject ci = content.getJSONObject(j); //content
						ContentItem it = new ContentItem(ci.getLong("start"),ci.getLong("end"),ci.getString("md5"),ci.getString("picurl"),ci.getString("action"));
						contentList.add(it);
					}
					// A feature name repeated in data replaces the earlier list, so the last
					// occurrence wins.
					featureMap.put(fe, contentList);
					
				}
				
				
			}else if(2 == resultFlag) {
				JSONArray ja = jb.getJSONArray("data");
				if(ja.length() == 0){
					return true;
				}
				
				for(int i =0;i<ja.length();i++){ //item
					JSONObject item = ja.getJSONObject(i);
					String fe = item.getString("feature");
					JSONArray content = item.getJSONArray("content");
					List<ContentItem> contentList = new ArrayList<ContentItem>();
					for(int j=0 ;j<content.length(); j++){
						ContentItem it;
						JSONObject ci = content.getJSONObject(j); //content
						it = new ContentItem(ci.getLong("start"),ci.getLong("end"),ci.getString("md5"),ci.getString("picurl"),ci.getString("action"));
						contentList.add(it);
					}
					featureMap.put(fe, contentList);
					
				}
			}
		} catch (JSONException e) {
			// A missing key or wrong type fails the whole load, but features stored before the bad
			// element stay in featureMap.
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	
	
		 /**
		   * 以指定编码请求Http地址，并获得返回的结果
		   * @param url 请求地址
		   * @param encode 编码
		   * @param parmas 请求参数
		   * @return 返回结果，失败时为null
		   */
		  private String post(String url,String encode,Map<String,String> parmas){
			  // A new client with default parameters is created for each request, so no timeout is
			  // set here.
			  HttpClient client = new DefaultHttpClient();
			  HttpPost post = new HttpPost(url);
			  HttpResponse response  = null;
			  List<NameValuePair> pm = new ArrayList<NameValuePair>();
			  for(String key:parmas.keySet()){
				  pm.add(new BasicNameValuePair(key, parmas.get(key)));
			  }
			  try {
				post.setEntity(new UrlEncodedFormEntity(pm,encode));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			  String str = null;
			  int ret = 0;
			  try {
				response=client.execute(post);
				ret = response.getStatusLine().getStatusCode();
				// Only a 200 response with an entity yields text; other statuses, a missing entity
				// or an IOException all return null.
				if(HttpStatus.SC_OK == ret){
					HttpEntity entity = response.getEntity();
					if(entity!=null){
						str = EntityUtils.toString(entity,encode);
					}
				}
		}catch (IOException e ){
			return null;
		}
		  return str;
	}
	  
	  
	  /**
	   * 上报统计
	   */
	  public void reportStatistics(String url,String product,String app,
				  String feature,String md5,String meid,String netType ){
		  // Null arguments become empty strings so every field is still sent; the response is
		  // ignored.
		  Map<String,String> map = new HashMap<String,String>();
		  map.put("app", URLEncoder.encode(app==null?"":app));
		  map.put("feature", URLEncoder.encode(feature==null?"":feature));
		  map.put("md5", URLEncoder.encode(md5==null?"":md5));
		  map.put("product", URLEncoder.encode(product==null?"":product));
		  map.put("meid", URLEncoder.encode(meid==null?"":meid));
		  map.put("nettype", URLEncoder.encode(netType==null?"":netType));
		  post(url,"utf-8",map);
	  }
	  
	  
	  
	public Map<String, List<ContentItem>> getFeatureMap() {
		return featureMap;
	}



	public void setFeatureMap(Map<String, List<ContentItem>> featureMap) {
		this.featureMap = featureMap;
	}



	public int getResultFlag() {
		return resultFlag;
	}



	public void setResultFlag(int resultFlag) {
		this.resultFlag = resultFlag;
	}

}
