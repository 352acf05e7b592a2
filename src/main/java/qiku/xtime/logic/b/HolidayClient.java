/*
 * Fetches holiday data for a year by POSTing a URL-encoded form to apiUrl and returning the
 * response body. fetchHoliday builds the form fields, post sends them through a fresh client and
 * maps the outcome into a HolidayResponse, and fetchHoliday keeps the body only when the status is
 * 200. fetchHoliday declares JSONException for building the statistic object, while the network
 * and HTTP failures that post catches come back as an empty string.
 */
package qiku.xtime.logic.b;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HolidayClient {

	private static final String logTag = "HOLIDAY";
	private static final String encoding = "utf-8";
	/**
	 * The JVM system property xtime.holiday.url overrides this address; without it the default is
	 * used.
	 */
	public static final String apiUrl = System.getProperty("xtime.holiday.url",
			"http://api.vendor-os.example/api/list/?app=holiday&version=v1&api=holiday&sign=YOUR_SIGN_HERE");

	/**
	 * Both timeouts are in milliseconds, so 60 * 1000 gives 60 seconds to connect and 60 seconds
	 * of idle reading.
	 */
	private static final int connectTimeout = 60 * 1000;
	private static final int socketTimeout = 60 * 1000;

	public static String fetchHoliday(int year,long updateTime,Context con) throws JSONException {
		String info = "";
		// A null context returns the empty string without any network call.
		if(null==con) {return info;}
		String product = Build.MODEL;
		
		// The device model goes into a nested JSON object, sent as the single string field
		// statistic next to year and updatetime.
		JSONObject state = new JSONObject();//json object
		state.put("product", product);
		state.put("appname", "calendar");
		state.put("appversion", "");
		
		//fill data
		Map<String, String> map = new HashMap<String, String>();
		map.put("statistic", state.toString());
		map.put("year", String.valueOf(year));
		map.put("updatetime", String.valueOf(updateTime));
		HolidayResponse responese = post(map,apiUrl);
		int statusCode = responese.statusCode;
		Log.d("Calendar","ConstellationActivity StatusCode:"+statusCode);
		// Any other code, such as 0 after a network failure or 900 after a protocol error, leaves
		// info as the empty string.
		if (statusCode == 200) {
			info = responese.body;
		}
		
		return info;
	}
	
	static HolidayResponse post(Map<String, String> map, String url) {
		HolidayClient client = new HolidayClient();
		// HolidayResponse is an inner class, so an enclosing HolidayClient instance is needed to
		// build it; it starts with an empty body and status 0, which callers see for any unlisted
		// status or swallowed exception.
		HolidayResponse response = client.new HolidayResponse("" ,0);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String key : map.keySet()) {
			params.add(new BasicNameValuePair(key, map.get(key)));
		}

		try {
			StringEntity formEntity = new UrlEncodedFormEntity(params, encoding);
			formEntity.setChunked(false);
			HttpPost post = new HttpPost(url);
			post.setEntity(formEntity);

			HttpResponse httpResponse = createClient().execute(post);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// A 200 with no entity keeps status 0, so fetchHoliday treats it as a failure.
			if (statusCode == 200) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					String info = EntityUtils.toString(entity);
					Log.d(logTag, "info = " + info);
					response.body = info;
					response.statusCode = 200;
				}
			} else if (statusCode == 404) {
				response.statusCode = 404;
			} else if (statusCode == 500) {
				response.statusCode = 500;
			}
		} catch (UnknownHostException e) {
			// Java requires the IOException subclasses to be caught before IOException itself;
			// only ClientProtocolException changes the status, to 900.
			Log.e(logTag, e.getMessage() == null ? "" : e.getMessage());
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e(logTag, e.getMessage() == null ? "" : e.getMessage());
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e(logTag, e.getMessage() == null ? "" : e.getMessage());
			e.printStackTrace();
			response.statusCode = 900;
		} catch (IOException e) {
			Log.e(logTag, e.getMessage() == null ? "" : e.getMessage());
			e.printStackTrace();
		}

		return response;
	}

	private static HttpClient createClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		return new DefaultHttpClient(params);
	}
	
	private  class HolidayResponse {
		String body;
		int statusCode;

		HolidayResponse(String body, int statusCode) {
			this.body = body;
			this.statusCode = statusCode;
		}

		@Override
		public String toString() {
			return body + ":" + statusCode;
		}
	}

}
