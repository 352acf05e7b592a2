/*
 * Sends HTTP GET and POST requests with the Apache HttpClient and returns each response body as
 * one string, and can also download an image with HttpURLConnection and save it as a file. Each
 * request method first resets the cancel flag, builds a fresh client through createClient, adds a
 * fixed User-Agent plus any one-shot headers, then calls executeWithRetry (except postGzip) and
 * reads the entity line by line. The client just built is kept in a field so cancel, which can run
 * on another thread, can shut its connection manager down. The extra headers set by setHeaders
 * apply only to the next request that completes successfully, because each request clears them at
 * its end.
 */
package com.selrelia.android.weather.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Holds per-instance request settings (timeouts, retry count, gzip flag, one-shot headers) that
 * each request method reads when it runs, so setters should be called before the request they are
 * meant to affect.
 */
public class HttpOperation 
{
	/**
	 * Milliseconds, so 30000 is 30 seconds; used as the default for both the socket and the
	 * connect timeout and for the image download's connect timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;//------httpop 请求timeout 时间
	private static final int DEFAULT_READ_TIMEOUT = 30 * 1000;//------httpop 请求timeout 时间
    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;
	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String CONTENT_ENCODING = "Content-Encoding";
	private static final String USER_AGENT = "User-Agent";
	
	private static final String GZIP = "gzip";

	private static final String LOG_TAG = "HttpOperation";
	
	/**
	 * Extra headers for the next request only; they are added after the default headers with
	 * addHeader, so a duplicate name is sent twice rather than replacing the default.
	 */
	private Map<String, String> headers;
	
	/**
	 * Both timeouts are in milliseconds and are copied into the client params only when
	 * createClient runs; a value of zero or less leaves the library default.
	 */
	private int soTimeout;
	private int connectTimeout;
	private boolean gzipEnabled;
	/**
	 * Total number of attempts executeWithRetry makes, not extra retries: the default 1 means a
	 * single attempt with no pause.
	 */
	private int retryCount;
	/**
	 * Holds the client built by the latest request so cancel can reach it; each request replaces
	 * it.
	 */
	private DefaultHttpClient httpClient;
	private String logPrefix;
	private Context context;
	
	/**
	 * Set by cancel and checked by executeWithRetry before every attempt; each request method sets
	 * it back to false when it starts, so a cancel issued before a request begins has no effect on
	 * it.
	 */
	private boolean canceled;

	/**
	 * The context is kept for the proxy lookup in createClient, and its class name becomes the
	 * prefix of every log line.
	 */
	public HttpOperation(Context context) 
	{
		this.context = context;
		soTimeout = DEFAULT_TIMEOUT;
		connectTimeout = DEFAULT_TIMEOUT;
		gzipEnabled = true;
		retryCount = 1;
		logPrefix = context.getClass().getName() + " : ";
		this.canceled=false;
	}
	
	/**
	 * Unlike the other constructor, this one leaves context and logPrefix unset and gzipEnabled
	 * false.
	 */
	@Deprecated
	public HttpOperation() 
	{
	    soTimeout = DEFAULT_TIMEOUT;
	    connectTimeout = DEFAULT_TIMEOUT;
	    retryCount = 1;
	    this.canceled=false;
	}
	
	/**
	 * The map is not copied: after a successful request it is cleared in place, so the caller's
	 * own map is emptied too.
	 */
	public void setHeaders(Map<String, String> headers) 
	{
		this.headers = headers;
	}
	
	public void setSoTimeout(int soTimeout) 
	{
		this.soTimeout = soTimeout;
	}
	
	public void setConnectTimeout(int connectTimeout) 
	{
		this.connectTimeout = connectTimeout;
	}
	
	public boolean isGzipEnabled() 
	{
		return gzipEnabled;
	}
	public void setGzipEnabled(boolean gzipEnabled) 
	{
		this.gzipEnabled = gzipEnabled;
	}
	
	public void setRetryCount(int retryCount)
	{
	    this.retryCount = retryCount;
	}
	
    /**
     * Repeats the request until a 200 status or until the attempts run out, pausing 2 s after the
     * failure that leaves two attempts and 10 s after the one that leaves one. Example with
     * retryCount 3: fail, pause 2 s; fail, pause 10 s; fail, loop ends and the stored exception is
     * thrown. A non-200 status is not an exception, so if every attempt only returned bad statuses
     * a generic exception with the last code is thrown; with retryCount of zero or less no attempt
     * runs and that exception reports code 0.
     */
    private synchronized HttpResponse executeWithRetry(DefaultHttpClient client, HttpUriRequest request) throws Exception
    {
        int retCode = 0;
        Exception exception = null;
        HttpResponse response = null;
        // Each call starts from the configured retryCount and counts down its own copy of it.
        int retriesLeft = this.retryCount;
        while (retCode != 200 && retriesLeft > 0)
        {
        	//如果已经取消请求，则及时退出
        	if(this.canceled){
        		throw new Exception("try post has canceled exception");
        	}
            try
            {
                response = client.execute(request);
                retCode = response.getStatusLine().getStatusCode();
                Log.d(HttpOperation.LOG_TAG,this.logPrefix + " post responseCode: " + retCode);
                // A non-200 response is returned by execute without throwing, so it is counted as
                // a failed attempt here; exception keeps whatever an earlier attempt threw,
                // possibly null.
                if (retCode != 200)
                {
                    Log.d(HttpOperation.LOG_TAG," post: SocketTimeoutException " + retryCount + " retCode: " + retCode);
                    retriesLeft--;
                    if (retriesLeft == 2)
                    {
                        Thread.sleep(1000L * 2);
                    }
                    else if (retriesLeft == 1)
                    {
                        Thread.sleep(1000L * 10);
                    }
                }
            }
            catch (SocketTimeoutException ste)
            {
                exception = ste;
                Log.d(HttpOperation.LOG_TAG,this.logPrefix + " post: SocketTimeoutException " + retryCount + ste.fillInStackTrace());
                retriesLeft--;
                if (retriesLeft == 2)
                {
                    Thread.sleep(1000L * 2);
                }
                else if (retriesLeft == 1)
                {
                    Thread.sleep(1000L * 10);
                }
            }
            catch (java.io.IOException ioe)
            {
                exception = ioe;
                Log.d(HttpOperation.LOG_TAG,this.logPrefix + " post: IOException " + retryCount + ioe.fillInStackTrace());
                retriesLeft--;
                if (retriesLeft == 2)
                {
                    Thread.sleep(1000L * 2);
                }
                else if (retriesLeft == 1)
                {
                    Thread.sleep(1000L * 10);
                }
            }
            catch (Exception e)
            {
                exception = e;
                Log.d(
                        HttpOperation.LOG_TAG,
                        this.logPrefix + " post: NullException " + retryCount
                                + exception.fillInStackTrace());
                retriesLeft--;
                if (retriesLeft == 2)
                {
                    Thread.sleep(1000L * 2);
                }
                else if (retriesLeft == 1)
                {
                    Thread.sleep(1000L * 10);
                }
                try {
					Log.d(LOG_TAG,Thread.currentThread().getStackTrace()[2].getLineNumber() + "getResponse Exception  :"+ exception.getMessage());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
            }
        }
        // When the loop ended without a 200, the most recent thrown exception wins over the status
        // code; it may come from an earlier attempt even if a later attempt only returned a bad
        // status.
        if (retCode != 200)
        {
            if (exception != null)
            {
                throw exception;
            }
            else
            {
                throw new Exception("unkown exception  retCode: " + retCode);
            }
        }
        return response;
    }
	
	/**
	 * Returns the body with every line ending replaced by a single newline, so "a\r\nb" comes back
	 * as "a\nb\n". Any thrown exception leaves the one-shot headers in place for the next call,
	 * because they are cleared only at the end.
	 */
	public synchronized String get(String url)  throws Exception
	{
		Log.i(LOG_TAG, this.logPrefix);
		this.canceled = false;
		//创建httpClient 对象
		httpClient = createClient();
		// Sets a process-wide system property, so it also applies to any other code in the process
		// that reads it.
		System.setProperty("http.keepAlive","false");
		HttpGet httpGet = new HttpGet(url);
		// The Accept-Encoding and Content-Encoding headers are sent with empty values, yet the
		// body below is still decoded as gzip.
		httpGet.addHeader("Accept-Encoding", "");
		httpGet.addHeader("Content-Encoding", "");
		httpGet.addHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; QQDownload 1.7; .NET CLR 1.1.4322; CIBA; .NET CLR 2.0.50727)");
		
		// Runs after the default headers are added, so a caller header with the same name is sent
		// alongside the default instead of replacing it.
		if(headers != null){
			Set<String> keySet = headers.keySet();
			if(keySet!= null){
				Iterator<String> iterator = keySet.iterator();
				if(iterator != null){
					while(iterator.hasNext()){
						String key = iterator.next();
						httpGet.addHeader(key, headers.get(key));
					}
				}
			}
		}
		Long startTime = System.currentTimeMillis();
		HttpResponse httpResponse = executeWithRetry(httpClient, httpGet);
		try {
			Log.d(LOG_TAG,Thread.currentThread().getStackTrace()[2].getLineNumber() + "getResponse  content :"+ httpResponse);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		StringBuffer buffer = new StringBuffer();
		BufferedReader bufferRead= null;

		if(httpEntity == null){
			throw new IOException("post entity == null");
		}
		InputStream instream = httpEntity.getContent();
		// the response is always read as gzip, whatever the header says
		String contentEncoding = HttpOperation.GZIP;
		try {
			// The reported length and encoding are only logged here; failures while reading them
			// are printed and do not stop the request.
			Log.d(LOG_TAG,this.logPrefix + "post ContentLength: " + httpEntity.getContentLength());
			 if (httpEntity.getContentEncoding() != null) {
				 String headerEncoding = httpEntity.getContentEncoding().getValue();
	 			 Log.d(LOG_TAG,this.logPrefix + "post contentEcoding: " + headerEncoding);
			 }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			// Always true because of the assignment above, so the body must be a gzip stream;
			// otherwise GZIPInputStream throws and the exception is passed on to the caller after
			// the streams are closed.
			if(HttpOperation.GZIP.equals(contentEncoding)){
				bufferRead = new BufferedReader(new InputStreamReader(new GZIPInputStream(instream),"utf-8"));
			}else{
				bufferRead = new BufferedReader(new InputStreamReader(instream));
			}
			String line = null;
			// readLine strips the terminator, so a newline is appended to each line, including the
			// last one.
			while((line = bufferRead.readLine())!= null){
				buffer.append(line+"\n");
			}
		}catch (Throwable e) {
				throw e;
		  } finally {
			try {
				if (bufferRead != null){
					bufferRead.close();
				}
				if (instream != null){
					try {
						instream.close();
					 } catch (IOException e) {
	                     Log.d(LOG_TAG, this.logPrefix + "post IOException: instream.close()", e);
	                 }
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			Log.d("Communication",Thread.currentThread().getStackTrace()[2].getLineNumber() + "get  :"+ url + "---" + buffer.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i(LOG_TAG, this.logPrefix + buffer.toString());
		// Clearing here makes the extra headers one-shot; this line is reached only when the body
		// was read without an exception.
		if (this.headers != null) {
			this.headers.clear();
			this.headers = null;
		}
		return buffer.toString();
	}
	
    /**
     * Same steps as get, except the body is never gunzipped: GZIP.equals(null) is always false, so
     * the plain reader is used and the bytes are decoded with the platform default charset.
     */
    public synchronized String getText(String url) throws Exception
    {
        Log.i(LOG_TAG, this.logPrefix);
        canceled = false;
        // 创建httpClient 对象
        httpClient = createClient();
        System.setProperty("http.keepAlive", "false");
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Accept-Encoding", "");
        httpGet.addHeader("Content-Encoding", "");
        httpGet.addHeader("User-Agent",
                "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; QQDownload 1.7; .NET CLR 1.1.4322; CIBA; .NET CLR 2.0.50727)");

        if (headers != null) {
            Set<String> keySet = headers.keySet();
            if (keySet != null) {
                Iterator<String> iterator = keySet.iterator();
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        httpGet.addHeader(key, headers.get(key));
                    }
                }
            }
        }
        Long startTime = System.currentTimeMillis();
        HttpResponse httpResponse = executeWithRetry(httpClient, httpGet);
        try {
            Log.d(LOG_TAG, Thread.currentThread().getStackTrace()[2].getLineNumber() + "getResponse  content :" + httpResponse);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        HttpEntity httpEntity = httpResponse.getEntity();
        StringBuffer buffer = new StringBuffer();
        BufferedReader bufferRead = null;

        if (httpEntity == null) {
            throw new IOException("post entity == null");
        }
        InputStream instream = httpEntity.getContent();
        try {
            if (HttpOperation.GZIP.equals(null)) {
                bufferRead = new BufferedReader(new InputStreamReader(new GZIPInputStream(instream), "utf-8"));
            }
            else {
                bufferRead = new BufferedReader(new InputStreamReader(instream));
            }
            String line = null;
            while ((line = bufferRead.readLine()) != null) {
                buffer.append(line + "\n");
            }
        }
        catch (Throwable e) {
            throw e;
        }
        finally {
            try {
                if (bufferRead != null) {
                    bufferRead.close();
                }
                if (instream != null) {
                    try {
                        instream.close();
                    }
                    catch (IOException e) {
                        Log.d(LOG_TAG, this.logPrefix + "post IOException: instream.close()", e);
                    }
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            Log.d("Communication", Thread.currentThread().getStackTrace()[2].getLineNumber() + "get  :" + url + "---"
                    + buffer.toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i(LOG_TAG, this.logPrefix + buffer.toString());
        if (this.headers != null) {
            this.headers.clear();
            this.headers = null;
        }
        return buffer.toString();
    }

	/**
	 * 如果需要异步传输数据到远程服务器， 需要在外部建立进程监控
	 * @param data
	 * @param url
	 * @throws Exception
	 */
	public  synchronized String post(String data,String url) throws Exception {
		// The full request body is logged before sending.
		Log.i(LOG_TAG, this.logPrefix + data);
		this.canceled = false;
		httpClient = createClient();
		System.setProperty("http.keepAlive","false");
		HttpPost httpPost = new HttpPost(url);
		
		ByteArrayOutputStream bos = null;
		GZIPOutputStream output = null;
		BufferedReader bufferRead= null;
		byte[] b = null;
		
		// With gzip enabled the UTF-8 bytes are compressed in memory and both encoding headers say
		// gzip; otherwise the raw UTF-8 bytes are sent and both headers are empty.
		if(this.gzipEnabled){
			bos = new ByteArrayOutputStream();
			output = new GZIPOutputStream(bos);
			output.write(data.getBytes("utf-8"));
			// Closing the gzip stream writes its trailer into bos, which must happen before
			// toByteArray or the compressed body would be incomplete.
			output.close();
			bos.flush();
			b = bos.toByteArray();
			bos.close();
			httpPost.addHeader("Accept-Encoding", "gzip");
			httpPost.addHeader("Content-Encoding", "gzip");
		}else{
			b = data.getBytes("utf-8");
			httpPost.addHeader("Accept-Encoding", "");
			httpPost.addHeader("Content-Encoding", "");
		}
		httpPost.addHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; QQDownload 1.7; .NET CLR 1.1.4322; CIBA; .NET CLR 2.0.50727)");
		// The body is sent from a byte array with its exact length, so the request carries a fixed
		// Content-Length; the same entity is reused by every retry attempt.
		InputStreamEntity inputEntity = new InputStreamEntity (new ByteArrayInputStream(b),b.length);
		inputEntity.setContentType("binary/octet-stream");
		httpPost.setEntity(inputEntity);

		if(headers != null){
			Set<String> keySet = headers.keySet();
			if(keySet!= null){
				Iterator<String> iterator = keySet.iterator();
				if(iterator != null){
					while(iterator.hasNext()){
						String key = iterator.next();
						httpPost.addHeader(key, headers.get(key));
					}
				}
			}
		}
		Long startTime = System.currentTimeMillis();
		HttpResponse httpResponse = executeWithRetry(httpClient, httpPost);
		HttpEntity httpEntity = httpResponse.getEntity();
		
		StringBuffer buffer = new StringBuffer();
		if(httpEntity == null){
			throw new IOException("post entity == null");
		}
		InputStream instream = httpEntity.getContent();
		String contentEncoding = null;
		try {
			Log.d(LOG_TAG,this.logPrefix + "post ContentLength: " + httpEntity.getContentLength());
			// When the response has no Content-Encoding header, getContentEncoding returns null,
			// the call throws, the empty catch ignores it and contentEncoding stays null, so the
			// plain reader is chosen below.
			contentEncoding = httpEntity.getContentEncoding().getValue();
			Log.d(LOG_TAG,this.logPrefix + "post contentEcoding: " + contentEncoding);
		} catch (Exception ex) {
		}
		
		try {
			// Only the exact value "gzip" selects gunzipping as UTF-8; any other value reads the
			// raw bytes with the platform default charset.
			if(HttpOperation.GZIP.equals(contentEncoding)){
				bufferRead = new BufferedReader(new InputStreamReader(new GZIPInputStream(instream),"utf-8"));
			}else{
				bufferRead = new BufferedReader(new InputStreamReader(instream));
			}
			String line = null;
			while((line = bufferRead.readLine())!= null){
				buffer.append(line+"\n");
			}
		}catch (Throwable e) {
				throw e;
		  } finally {
			if (bufferRead != null){
					bufferRead.close();
				}
				if (instream != null){
					try {
						instream.close();
					} catch (IOException e) {
						Log.d(LOG_TAG, this.logPrefix + "post IOException: instream.close()", e);
					}
				}
		}
		try {
			Log.d("Communication",Thread.currentThread().getStackTrace()[2].getLineNumber() + "post  :"+ url + "---" + buffer.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i(LOG_TAG, this.logPrefix + buffer.toString());
		// Reached only after a successful read, so a failed post keeps the extra headers for the
		// next request.
		if (this.headers != null) {
			this.headers.clear();
			this.headers = null;
		}
		return buffer.toString();
	}
	

	
	/**
	 * Unlike post, this method is not synchronized, makes a single attempt without
	 * executeWithRetry, and always sends the UTF-8 bytes of data gzip-compressed.
	 */
	public String postGzip(String data,String url) throws Exception {
		Log.i(LOG_TAG, this.logPrefix + data);
		Log.i(LOG_TAG, this.logPrefix + data);
		this.canceled = false;
		httpClient = createClient();
		System.setProperty("http.keepAlive","false");
		
		String postData = data;
		byte[] b = GzipUtil.gzipCompress(postData.getBytes("utf-8"));
		
		InputStreamEntity inputEntity = new InputStreamEntity (new ByteArrayInputStream(b),b.length);
		inputEntity.setContentType("binary/octet-stream");
		
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(inputEntity);
		
		httpPost.addHeader("Accept-Encoding", "gzip");
		httpPost.addHeader("Content-Encoding", "gzip");
		httpPost.addHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; QQDownload 1.7; .NET CLR 1.1.4322; CIBA; .NET CLR 2.0.50727)");
		
		if(headers != null){
			Set<String> keySet = headers.keySet();
			if(keySet!= null){
				Iterator<String> iterator = keySet.iterator();
				if(iterator != null){
					while(iterator.hasNext()){
						String key = iterator.next();
						httpPost.addHeader(key, headers.get(key));
					}
				}
			}
		}
		// A single attempt: a thrown exception goes straight to the caller, and the cancel flag is
		// never checked.
		HttpResponse httpResponse = httpClient.execute(httpPost);
		HttpEntity httpEntity = httpResponse.getEntity();
		
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		Log.d(LOG_TAG,this.logPrefix + "post responseCode: " + statusCode);
		StringBuffer buffer = new StringBuffer();
		// A missing entity and a non-200 status both end in the same exception, which carries the
		// status code.
		if(httpEntity != null && statusCode == 200){
			InputStream instream = httpEntity.getContent();
			BufferedReader bufferRead= null;
			try {
				String contentEncoding = "";
				// The ternary avoids the null case that post relies on an exception for; without
				// the header the body is read as plain text.
				contentEncoding = (httpEntity.getContentEncoding() != null) ? httpEntity.getContentEncoding().getValue():"";
				if("gzip".equals(contentEncoding)){
					bufferRead = new BufferedReader(new InputStreamReader(new GZIPInputStream(instream),"utf-8"));
				}else{
					bufferRead = new BufferedReader(new InputStreamReader(instream));
				}
				String line = null;
				while((line = bufferRead.readLine())!= null){
					buffer.append(line+"\n");
				}
				// Any failure while reading is swallowed by the empty catch, so the method can
				// return a partial or empty string instead of throwing.
				bufferRead.close();
			} catch (Exception e) {
			} finally {
				if (instream != null){
					try {
						instream.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}else{
			throw new Exception("Server process error" + " server response code is " + statusCode);
		}
		Log.i(LOG_TAG, this.logPrefix + buffer.toString());// just log 
		Log.i(LOG_TAG, this.logPrefix + buffer.toString());// just log 
		if(this.headers != null){
			this.headers.clear();
			this.headers = null;
		}
		return buffer.toString();
	}


	/**
	 * Method for create http client.
	 */
	private DefaultHttpClient createClient() {
		// Each call builds a new params object, scheme registry and thread-safe connection
		// manager, so nothing is shared between requests.
		HttpParams params = new BasicHttpParams();
        
        // Zero or a negative value leaves the library default for that timeout.
        if(connectTimeout>0){
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        }
        
        if(soTimeout>0){
            HttpConnectionParams.setSoTimeout(params, soTimeout);
        }
        
        // 8192 * 8 gives a 65536-byte socket buffer.
        HttpConnectionParams.setSocketBufferSize(params, 8192 * 8);
        HttpClientParams.setRedirecting(params, true);
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Registers plain HTTP on port 80 and HTTPS on port 443 with the library's default socket
        // factories.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HttpOperation.HTTP_PORT));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), HttpOperation.HTTPS_PORT));
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        
        // mobile network (not ctwap): route through the system proxy
        if (isProxyNetwork(this.context)) 
        {
            // The proxy is set only when the system proxy host is non-empty; otherwise requests go
            // direct even on a mobile network.
            String host = Proxy.getHost(this.context);
            if (!TextUtils.isEmpty(host)) 
            {
                int port = Proxy.getPort(this.context);
                HttpHost proxy = new HttpHost(host, port);
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY,proxy);
            }
        }
        // Disables the Expect: 100-continue handshake, so POST bodies are sent together with the
        // headers.
        HttpProtocolParams.setUseExpectContinue(params, false);
		DefaultHttpClient client = new DefaultHttpClient(cm, params);
		return client;
	}
	


	/**
	 * Not synchronized, so another thread can call it while a request holds the lock. It sets the
	 * flag checked between attempts and shuts down the current client's connection manager; the
	 * running request method still holds its own reference to that client.
	 */
	public void cancel(){
		this.canceled = true;
		if(httpClient != null){
			httpClient.getConnectionManager().shutdown();
			httpClient   =   null;
		}
	}
	
    /**
     * Returns true only for an active network whose uppercased type name contains "MOBILE" and
     * whose extra info is not "ctwap" in any case; for example a mobile network reporting "cmwap"
     * gives true, "CTWAP" gives false, and Wi-Fi, any other type or no active network gives false.
     */
    private boolean isProxyNetwork(Context context) 
    {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        String typeName = info.getTypeName();
        typeName = typeName.toUpperCase();
        if (typeName.contains("MOBILE")) 
        {
        	if (!"ctwap".equalsIgnoreCase(info.getExtraInfo())){
                return true;
            }else{
            	return false;
            }
        } 
        else if(typeName.equals("WIFI"))
        {
        	return false;
        }
        else
        {
            return false;
        }
    }

	/**
	 * Returns 0 once the decoded image has been written to localDir/fileName and -1 on any
	 * failure; exceptions are printed and never thrown.
	 */
	public int downloadImage(Context context,String imageUrl, String localDir, String fileName){
		int retCode = -1;
		Bitmap bitmap = null;
		try {
			URL url = null;
			HttpURLConnection connection = null;
			imageUrl = URLEncoder.encode(imageUrl, "UTF-8");
			imageUrl = imageUrl.replaceAll("\\+", "%20");
			imageUrl = imageUrl.replaceAll("%3A", ":");
			imageUrl = imageUrl.replaceAll("%2F", "/");
			url = new URL(imageUrl);
			connection = (HttpURLConnection) url.openConnection();
			// Only the connect timeout is set, using the 30 s default rather than the instance's
			// connectTimeout.
			connection.setConnectTimeout(HttpOperation.DEFAULT_TIMEOUT);
			connection.setRequestMethod("GET");
			InputStream inputStream = connection.getInputStream();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			byte[] buffer = new byte[1024];  
			int len = 0; 
			// Reads the whole response into memory in 1024-byte chunks before decoding, so the
			// image is decoded from a byte array in one step.
			while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
				baos.write(buffer, 0, len);  
				baos.flush();
			}
			byte[] data=baos.toByteArray();
			// If the bytes cannot be decoded this is null, and the compress call below throws a
			// NullPointerException that the inner catch prints, leaving the result at -1.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			File f = new File(localDir);
			if(!f.exists())
				f.mkdirs();
			
			// Any existing file at this path is deleted before the new image is written, so a
			// failed write leaves no file behind.
			File imageFile = new File(localDir + "/" + fileName);
			if(imageFile.exists()){
				imageFile.delete();
			}
			
			Bitmap.CompressFormat imgType = null;
			// The format is chosen from the last three characters of the encoded URL: "png" in any
			// case gives PNG at quality 80, anything else JPEG. A URL ending in ".png?x=1"
			// therefore gives JPEG.
			if (imageUrl.substring(imageUrl.length() - 3).equalsIgnoreCase("png")) {
				imgType = Bitmap.CompressFormat.PNG;
				;
			} else {
				imgType = Bitmap.CompressFormat.JPEG;
			}
			imgType = imgType == null ? Bitmap.CompressFormat.PNG : imgType;
			try {
				FileOutputStream imGOutputStream = new FileOutputStream(imageFile);
				bitmap.compress(imgType, 80, imGOutputStream);
				imGOutputStream.close();
				retCode = 0;
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The bitmap is recycled here after the write, and the isRecycled check below
				// keeps the second attempt from recycling it again.
				if( bitmap != null && !bitmap.isRecycled()){
				    bitmap.recycle();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Reached when the URL, the connection, the read or the directory setup fails; retCode
			// is still -1 here.
			return retCode;
		}
		try {
			if( bitmap != null && !bitmap.isRecycled()){				
				bitmap.recycle();
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return retCode;
	}
	
}
