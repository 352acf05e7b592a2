/*
 * Sends REST requests over HttpURLConnection to an ordered list of base URLs and turns each reply
 * into a JSONObject, either blocking the caller or passing it to a callback from a shared thread
 * pool. Each verb method builds its connection with initConnection. That method picks the current
 * base URL, appends the query parameters and an HMAC-SHA1 signature, and applies the TLS trust set
 * up in the constructor. The internal* helpers send any body and read the possibly gzip-compressed
 * reply into one string. After a sent request yields no JSON object, tryNextBaseUrl moves a shared
 * index to the next base URL. initConnection sends single requests back to the first URL once
 * about 300 time units have passed.
 */
package com.dalrira.serversdk.custom;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
    private String 	TAG = "SDKRestClient";
    private boolean debugEnable = false;

    /**
     * Base URLs in priority order, and index 0 is the primary that initConnection probes again.
     * The array must be non-empty, because tryNextBaseUrl divides by its length and initConnection
     * indexes into it.
     */
    private String[] 			restBaseUrl;
    private String				hostHeader = null;
    /**
     * Static, so async requests from every RestClient instance share these 20 threads.
     */
    private static ExecutorService 	exec = Executors.newFixedThreadPool(20);

    /**
     * curUrlIndex is read without a lock in initConnection and written under the lock in
     * tryNextBaseUrl. lastRetryTime counts 1024 ms units and marks when the primary URL was last
     * left or probed.
     */
    private volatile int           	curUrlIndex = 0;
    private volatile long     		lastRetryTime = 0;


    /**
     * Trust is chosen in order: a JKS file when keystoregPath is non-empty, else the certificates
     * in Config.CA_CERTS, else none, which leaves context null and platform default trust.
     * keystoregPath must not be null, since isEmpty is called on it. Load and parse errors
     * propagate out of the constructor.
     */
    public RestClient(String keystoregPath, String hostHeader, String[] baseUrl) throws Exception {
        restBaseUrl = baseUrl;
        curUrlIndex = 0;
        this.hostHeader = hostHeader;
    	SSLContext context = null;

    	if (!keystoregPath.isEmpty()) {
	    	KeyStore keystore = KeyStore.getInstance("JKS");
	    	InputStream is = null;
	    	try {
	    		is = new FileInputStream(keystoregPath);
	    		// The file is opened as a JKS store with a fixed store password, and the finally
	    		// block closes the stream even if loading fails.
	    		keystore.load(is,"changeit".toCharArray());
	    	} finally {
	    		if (is != null) {
	    			is.close();
	    		}
	    	}

	    	TrustManagerFactory trustFactory =
	    	TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    	trustFactory.init(keystore);
	    	context = SSLContext.getInstance("TLS");
	    	// No key managers are passed, so no client certificate is offered. The null random
	    	// source lets the platform pick its default.
	    	context.init(null,trustFactory.getTrustManagers(),null);
    	} else if (Config.CA_CERTS.length != 0) {
            // Each Config.CA_CERTS entry is certificate text parsed as X.509. Config.CA_NAMES is
            // read at the same index, so it must be at least as long.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before entries can be added; loading with null creates an
            // empty in-memory store.
            keyStore.load(null, null);

            for(int i = 0; i < Config.CA_CERTS.length; i++) {
                InputStream caInput = null;
                Certificate ca = null;
                // getBytes uses the platform default charset.
                caInput = new ByteArrayInputStream(Config.CA_CERTS[i].getBytes());
                try {
                    ca = certificateFactory.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }
                Log.i(TAG, Config.CA_NAMES[i] + ca.hashCode());
                // The alias joins the name and the certificate's hash code. setCertificateEntry
                // replaces any earlier entry with an equal alias.
                keyStore.setCertificateEntry(Config.CA_NAMES[i] + ca.hashCode(), ca);
            }

            TrustManagerFactory trustFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(keyStore);
            context = SSLContext.getInstance("TLS");
            context.init(null, trustFactory.getTrustManagers(), null);
        }
    	// context stays null when neither source applies, and initConnection then leaves HTTPS
    	// sockets at their default factory.
    	this.context = context;
    }

    private SSLContext context = null;

    
    // synchronized modify index
    private synchronized void tryNextBaseUrl() {
    	// The time is stamped only when leaving the primary URL, so the 300-unit window in
    	// initConnection starts at the first failover.
    	if (curUrlIndex == 0) {
    		lastRetryTime = (System.currentTimeMillis() >> 10); // approx. seconds (divides by 1024)
    	}

    	// This wraps around: with three URLs, index 2 becomes 0; with one URL the index stays 0.
    	// Being synchronized, two failing requests advance it twice with no lost update.
    	curUrlIndex = (curUrlIndex + 1) % restBaseUrl.length;
    }

    public void setDebugTag(String tag) {
    	TAG = tag;
    }

    public void enableDebug(boolean enable) {
    	this.debugEnable = enable;
    }

    /**
     * Masking with 0xFF maps each signed byte to 0..255. Values below 16 get a leading zero so
     * every byte gives two lowercase chars, e.g. 0x0A gives "0a", not "a".
     */
    private String byteArrayToHexString(byte[] b){
    	  StringBuffer ret = new StringBuffer();
    	  for (int i = 0; i < b.length; i++) {
    	    int v = b[i] & 0xFF;
    	    if (v< 16){
    	    	ret.append("0");
    	    }

    	    ret.append(Integer.toHexString(v));
    	  }
    	  return ret.toString();
    }

	/**
	 * HMAC-SHA1 over the input's default-charset bytes with a fixed key. The 20-byte digest comes
	 * back as 40 hex chars.
	 */
	private String calcHmac(String input) throws Exception {
		byte[] secretKey = "HMAC_SECRET_KEY_PLACEHOLDER".getBytes();
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secretKey, mac.getAlgorithm()));
		return byteArrayToHexString(mac.doFinal(input.getBytes()));
	}
	
	private HttpURLConnection initConnection(String apiName, Map<String, String> params) {
		return initConnection(apiName, params, null);
	}
	
	/**
	 * Builds "base/apiName?k=v&...&sign=hex" and opens, but does not connect, the connection. The
	 * signature covers the encoded text after '?' plus signData, so parameter order, which follows
	 * the map's iteration order, changes it. Returns null when signing fails or the URL cannot be
	 * opened.
	 */
	private HttpURLConnection initConnection(String apiName, Map<String, String> params, String signData) {
    	StringBuilder sb = new StringBuilder();
    	HttpURLConnection connection = null;

    	// The index is copied once so the whole URL uses one value even if another thread advances
    	// curUrlIndex meanwhile.
    	int localIndex = curUrlIndex;
    	long tm = (System.currentTimeMillis() >> 10);      // approx. seconds (divides by 1024)
    	// after 300 units on a fallback url, try the primary url again
    	if (localIndex > 0) {
    		// Example: lastRetryTime 1000 and tm 1300 send this request to the primary and set
    		// lastRetryTime to 1300. curUrlIndex is not reset, so other requests stay on the
    		// fallback, and the next probe waits another 300 units.
    		if (tm >= lastRetryTime + 300) {
    			lastRetryTime = tm;
    			localIndex  = 0;
    		}
    	}

    	sb.append(restBaseUrl[localIndex]);

    	// Inserts one slash only when the base lacks a trailing one.
    	if (!restBaseUrl[localIndex].endsWith("/")) {
    		sb.append("/");
    	}

    	sb.append(apiName);

    	boolean isFirstParam = true;
    	int signStartIndex = -1, signEndIndex = -1;

    	// With null or empty params no '?' is written, signStartIndex stays -1, and no sign is
    	// added.
    	if (params != null) {

    		for(Map.Entry<String, String> entry : params.entrySet()){
    			if (isFirstParam) {
    				sb.append("?");
    				signStartIndex = sb.length();
    				isFirstParam = false;
    			} else {
    				sb.append("&");
    			}

    			sb.append(entry.getKey());
    			sb.append("=");

    			try {
					// Keys are appended as-is and values are URL-encoded, so spaces become '+'.
					// Values must be non-null, because encode rejects null. If encoding failed,
					// "key=" would remain with no value.
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					Log.i(TAG, "UrlEncode param to UTF-8 Failed");
				}
    		}
    		
    		signEndIndex = sb.length();
    		if (signStartIndex >= 0) {
    			String sign = null;

    			try {
	    			if (signData == null) {
	    				sign = calcHmac(sb.substring(signStartIndex, signEndIndex));
	    			} else {
	    				// signData follows the query text in the signed string, e.g. HMAC of "a=1"
	    				// + body.
	    				sign = calcHmac(sb.substring(signStartIndex, signEndIndex) + signData);
	    			}
    			} catch (Exception e) {
    				Log.i(TAG, "Calc Url Sign Failed: ");
    				return null;
    			}

    			// The sign parameter is appended last and is not part of the signed text.
    			sb.append("&sign=");
    			sb.append(sign);
    		}
    	}

    	try {
    		connection = (HttpURLConnection) (new URL(sb.toString())).openConnection();
    	} catch (MalformedURLException e) {
    		Log.i(TAG, "Malformed URL ");
    	}  catch (IOException e) {
    		Log.i(TAG, "Open Connection failed ");
    	}

    	if (connection == null) {
    		return null;
    	}

    	if ((connection instanceof HttpsURLConnection) && context != null) {
    		HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
    		httpsConnection.setSSLSocketFactory(context.getSocketFactory());
    	}

    	// Closing after each reply stops keep-alive reuse. Reads time out after 10 s and connects
    	// after 15 s.
    	connection.setRequestProperty ( "Connection", "Close");
    	connection.setReadTimeout(10000 /*milliseconds*/);
    	connection.setConnectTimeout(15000 /* milliseconds */);
    	connection.setDoInput(true);

    	// Setting Accept-Encoding by hand means the reply is not unzipped for the caller, so
    	// internalReadResponse checks Content-Encoding itself.
    	connection.setRequestProperty ( "Accept-Encoding", "gzip" );
    	connection.setRequestProperty("Accept-Charset", "utf-8");
    	connection.setRequestProperty("Accept",  "application/json,text/plain;q=0.8");
    	if (hostHeader != null) {
    		// Replaces the Host header that would come from the URL.
    		connection.setRequestProperty("Host",  hostHeader);
    	}

    	return connection;
	}
	
	/**
	 * Reads the whole body with readLine, joining lines without their breaks, which JSON
	 * tolerates. Any exception, including getInputStream failing on an HTTP error status, yields
	 * null. The connection is always disconnected, so it serves one request only.
	 */
	private String internalReadResponse(HttpURLConnection connection) {
        String result = null;
        InputStream in = null;

        try {
            StringBuilder responseStrBuilder = new StringBuilder();

            String contentEncoding =  connection.getHeaderField("Content-Encoding");
            boolean gzip = ("gzip".equals(contentEncoding));

            if (gzip) {
            	in = new BufferedInputStream(new GZIPInputStream(connection.getInputStream()));
            } else {
            	in = new BufferedInputStream(connection.getInputStream());
            }
            
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            	}

            result = responseStrBuilder.toString();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	Log.i(TAG, "Error read InputStream");
	    } finally {
	    	if (in != null) {
	    		try {
	                in.close();
	            }catch(IOException e){
	                Log.i(TAG, "Error Closing InputStream");
	            }
	    	}
	    	connection.disconnect();
	    }

	    return result;
	}

	/**
	 * Same read as internalReadResponse, plus logging the raw reply when debug is on.
	 */
	private String internalGet(HttpURLConnection connection) {
		String result = internalReadResponse(connection);
		if (debugEnable) {
			Log.i(TAG, "Get Reponse: "+result);
		}

		return result;
	}

	private String internalDelete(HttpURLConnection connection) {
		String result = internalReadResponse(connection);
		if (debugEnable) {
			Log.i(TAG, "Delete Reponse: "+result);
		}
		return result;
	}
	
	/**
	 * Content-Length is the UTF-8 byte count, not the char count, e.g. "é" is 2 bytes. It is set
	 * before getOutputStream connects, after which request properties can no longer change. If the
	 * body cannot be written, null is returned and the reply is not read.
	 */
	private String internalPut(HttpURLConnection connection, String data) {
		boolean successReqData = false;
		DataOutputStream os = null;

		try {
			byte[] postData = data.getBytes("UTF-8");
			connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
			os = new DataOutputStream(connection.getOutputStream());

			try {
				os.write( postData );
				os.flush();
				successReqData = true;
	        } catch (Exception e) {
	        	Log.i(TAG, "Put Data To Server Failed");
	        }
		} catch (Exception e) {
			Log.i(TAG, "Put Data To Server Failed");
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.i(TAG, "Error Closing OutputStream");
				}
			}
		}

		if (successReqData == false) {
			return null;
		} else {
		   String result = internalReadResponse(connection);

		   if (debugEnable) {
		   	Log.i(TAG, "Put Reponse: "+result);
		   }

		   return result;
		}
	}
	
	/**
	 * Same write-then-read sequence as internalPut, with Post wording in the logs.
	 */
	private String internalPost(HttpURLConnection connection, String data) {
		boolean successReqData = false;
		DataOutputStream os = null;

		try {
			byte[] postData = data.getBytes("UTF-8");
			connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
			os = new DataOutputStream(connection.getOutputStream());

			try {
				os.write( postData );
				os.flush();
				successReqData = true;
	        } catch (Exception e) {
	        	Log.i(TAG, "Post Data To Server Failed");
	        }
		} catch (Exception e) {
			Log.i(TAG, "Post Data To Server Failed");
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.i(TAG, "Error Closing OutputStream");
				}
			}
		}

		if (successReqData == false) {
			return null;
		} else {
		   String result = internalReadResponse(connection);

		   if (debugEnable) {
		   	Log.i(TAG, "Post Reponse: "+result);
		   }

		   return result;
		}
	}
	
	/**
	 * With a null callback this blocks and returns the parsed object, or null after advancing the
	 * base URL. With a callback it returns null at once, and the result arrives later through
	 * HttpWorker. A reply that is a JSON array or not JSON counts as a failure. If initConnection
	 * fails, null comes back and the callback is never invoked.
	 */
	public JSONObject Get(String apiName, Map<String, String> params, RestClientResponseCallback callback)  {
		
		HttpURLConnection connection = initConnection(apiName, params);
		if (connection == null) {
			return null;
		}
		
        AsyncHandler handler = null;
        String responseData = null;
        JSONObject jsonObj = null;
        
        if (callback != null) {
        	handler = new AsyncHandler(callback, connection, null);
        	if (debugEnable) {
        		Log.i(TAG, "Get Url Async: "+connection.getURL().toString());
        	}
        	
            try {
    			// If submission throws, the request is dropped and the callback never runs.
    			new HttpWorker().executeOnExecutor(exec, handler);
            } catch (java.lang.IllegalStateException e) {
            	Log.i(TAG, "Execute HttpWorker On Thread Pool Failed");
            } 
            return null;
        } else {
        	if (debugEnable) {
        		Log.i(TAG, "Get Url Sync: "+connection.getURL().toString());
        	}
        	responseData = internalGet(connection);

        	try {
        		if (responseData != null) {
					jsonObj = new JSONObject(responseData);
        		}
			} catch (JSONException e) {
				Log.i(TAG, "Parse Response To Json Failed: ");
			}
        	if (jsonObj == null) {
        		tryNextBaseUrl();
        	}

			return jsonObj;
        }
	}
	
	/**
	 * jsonData must be non-null. Its text is passed as signData, so the signature covers both the
	 * query and the body. The method and headers are set here, before anything connects.
	 */
	public JSONObject Post(String apiName, Map<String, String> params, JSONObject jsonData, RestClientResponseCallback callback) {
		HttpURLConnection connection = initConnection(apiName, params, jsonData.toString());
		if (connection == null) {
			return null;
		}
        AsyncHandler handler = null;
        
        try {
			connection.setRequestMethod ( "POST" ) ;
		} catch (ProtocolException e) {
			Log.i(TAG, "Set Connection Method To DELETE Failed");	
		};

		String data = jsonData.toString();

        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/json");
    	connection.setDoOutput(true);
        
        if (callback != null) {
        	handler = new AsyncHandler(callback, connection, data);
        	if (debugEnable) {
        		Log.i(TAG, "Post Url Async: "+connection.getURL().toString());
        	}
        	
        	if (debugEnable) {
        		Log.i(TAG, "Post Data Async: "+data);
        	}
        
            try {
    			new HttpWorker().executeOnExecutor(exec, handler);
            } catch (java.lang.IllegalStateException e) {
            	Log.i(TAG, "Execute HttpWorker On Thread Pool Failed");
            } 

            return null;
        } else {
    		if (debugEnable) {
    			Log.i(TAG, "Post Url Sync: "+connection.getURL().toString());
    		}
    		if (debugEnable) {
    			Log.i(TAG, "Post Data Sync: "+data);
    		}
			
			String responseData = internalPost(connection, data);
			JSONObject jsonObj = null;
			try {
        		if (responseData != null) {
					jsonObj = new JSONObject(responseData);
        		}
			} catch (JSONException e) {
				Log.i(TAG, "Parse Response To Json Failed: "); 
		    }			
			
        	if (jsonObj == null) {
        		tryNextBaseUrl();
        	}

			return jsonObj;
        }
	}
	
	/**
	 * Unlike Post, the signature covers only the query parameters, since no signData is passed.
	 * The rest follows Post: a body-carrying request, sync or async depending on the callback.
	 */
	public JSONObject Put(String apiName, Map<String, String> params, JSONObject jsonData, RestClientResponseCallback callback) {
		HttpURLConnection connection = initConnection(apiName, params);
		if (connection == null) {
			return null;
		}
		
        AsyncHandler handler = null;
        
        try {
			connection.setRequestMethod ( "PUT" ) ;
		} catch (ProtocolException e) {
			Log.i(TAG, "Set Connection Method To DELETE Failed");	
		};

		String data = jsonData.toString();

        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/json");
    	connection.setDoOutput(true);

        if (callback != null) {
        	handler = new AsyncHandler(callback, connection, data);
        	if (debugEnable) {
        		Log.i(TAG, "Put Url Async: "+connection.getURL().toString());
        	}
        
            try {
    			new HttpWorker().executeOnExecutor(exec, handler);
            } catch (java.lang.IllegalStateException e) {
            	Log.i(TAG, "Execute HttpWorker On Thread Pool Failed");
            } 

            return null;
        } else {
    		if (debugEnable) {
    			Log.i(TAG, "Put Url Sync: "+connection.getURL().toString());
    		}
			
			String responseData = internalPut(connection, data);
			JSONObject jsonObj = null;
			try {
        		if (responseData != null) {
					jsonObj = new JSONObject(responseData);
        		}
			} catch (JSONException e) {
				Log.i(TAG, "Parse Response To Json Failed: "); 
		    }			
			
        	if (jsonObj == null) {
        		tryNextBaseUrl();
        	}

			return jsonObj;
        }
	}
	
	/**
	 * The sync and async split matches Get. The handler built below is used only on the async
	 * path.
	 */
	public JSONObject Delete(String apiName, Map<String, String> params, RestClientResponseCallback callback) {
		HttpURLConnection connection = initConnection(apiName, params);
		if (connection == null) {
			return null;
		}
		
        AsyncHandler handler = null;
        
        try {
			connection.setRequestMethod ( "DELETE" ) ;
		} catch (ProtocolException e) {
			Log.i(TAG, "Set Connection Method To DELETE Failed");	
		};
		
        handler = new AsyncHandler(callback, connection, null);
        if (callback != null) {
        	if (debugEnable) {
        		Log.i(TAG, "Delete Url Async: "+connection.getURL().toString());
        	}
            try {
				new HttpWorker().executeOnExecutor(exec, handler);
            } catch (java.lang.IllegalStateException e) {
            	Log.i(TAG, "Execute HttpWorker On Thread Pool Failed");
            } 
            return null;
        } else {
        	if (debugEnable) {
        		Log.i(TAG, "Delete Url Sync: "+connection.getURL().toString());
        	}

        	String responseStr = internalDelete(connection);
            JSONObject jsonObj = null;

            try {
        		if (responseStr != null) {
            		jsonObj = new JSONObject(responseStr);
        		}
			} catch (JSONException e) {
				Log.i(TAG, "Parse Response To Json Failed: ");
			}
        	if (jsonObj == null) {
        		tryNextBaseUrl();
        	}
            return jsonObj;
        }
	}
	

	/**
	 * doInBackground runs on the shared pool and picks the helper from the method already set on
	 * the connection, where the default is GET; an unknown method leaves the response null.
	 * dataOut holds the request body on the way in and is overwritten with the reply text.
	 */
	class HttpWorker extends AsyncTask<AsyncHandler, Integer, AsyncHandler> {
        @Override
        protected AsyncHandler doInBackground(AsyncHandler... params) {
        	if (params.length > 0) {
        		AsyncHandler handler = params[0];
        		String responseStr = null;
        		String requestMethod = handler.con.getRequestMethod();

        		if (requestMethod.equals("GET")) {
            		responseStr = internalGet(handler.con);
        		} else if (requestMethod.equals("PUT")) {
        			responseStr = internalPut(handler.con, handler.dataOut);
        		} else if (requestMethod.equals("POST")) {
        			responseStr = internalPost(handler.con, handler.dataOut);
        		} else if (requestMethod.equals("DELETE")) {	
        			responseStr = internalDelete(handler.con);
        		}
        		
        		handler.dataOut = responseStr;
        		return handler;
        	} else {
        		return null;
        	}
        }

        @Override
        protected void onPostExecute(AsyncHandler result) {
        	if (result == null) {
        		Log.i(TAG, "Null Result Input");
        		return;
        	}
        	
        	JSONObject jsonObject = null;
        	if (result.dataOut != null) {
	            try {
	                jsonObject = new JSONObject(result.dataOut);
	            } catch (JSONException e) {
	            	Log.i(TAG, "Parse Response To Json Failed: ");
	            }
        	}
        	
        	if (jsonObject == null) {
        		tryNextBaseUrl();
        	}
        	
            result.cb.resHandler(jsonObject);
        }
    }
}
