/*
 * Sends GET, POST, PUT and DELETE requests to one of several base URLs and parses each reply as a
 * JSON object. Every verb method opens its connection through openSignedConnection, which appends
 * the query parameters and an HMAC-SHA1 signature. The reply is then read either on the calling
 * thread or in a RequestTask on a shared pool, which passes the result to a JsonCallback. A null
 * or unparsable reply calls switchHost to rotate the shared host index, and after about five
 * minutes away from the first host, new connections retry it. HTTPS connections use an SSLContext
 * built in the constructor when one exists.
 */
package com.norrinix.net;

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
    private boolean debug = false;
    /**
     * Base URLs tried in turn. At least one must be given, since switchHost takes the index modulo
     * the length and openSignedConnection indexes hosts[0].
     */
    private String hosts[];
    /**
     * When non-null, sent as the Host header on every connection, whichever base URL is in use.
     */
    private String host = null;
    /**
     * Position in hosts used for new connections. It is volatile because switchHost and
     * openSignedConnection may run on different threads.
     */
    private volatile int index = 0;
    /**
     * Time in units of 1024 ms (currentTimeMillis shifted right by 10) when the client last left
     * host 0 or last fell back to it.
     */
    private volatile long lastSwitch = 0;

    private SSLContext sslContext = null;

    /**
     * Static, so every RestClient instance shares these 20 threads for asynchronous requests.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(20);

    private String logTag = "SDKRestClient";
    private String userAgent = null;


    /**
     * Runs one PendingRequest in the background and delivers its parsed result. The request's url
     * field carries the request body in and the response text out.
     */
    class RequestTask extends AsyncTask<PendingRequest, Integer, PendingRequest> {
        @Override
        protected PendingRequest doInBackground(PendingRequest... pendingRequests) {
            return runRequest(pendingRequests);
        }

        @Override
        protected void onPostExecute(PendingRequest pendingRequest) {
            deliverResult(pendingRequest);
        }

        /**
         * Picks the read or write path from the method already set on the connection, and uses
         * only the first argument; an empty call yields null. For PUT and POST, url holds the body
         * to send. It is then overwritten with the response text, which is null on any failure or
         * for an unrecognised method.
         */
        protected PendingRequest runRequest(PendingRequest... pendingRequests) {
            if (pendingRequests.length > 0) {
                PendingRequest request = pendingRequests[0];
                String data = null;
                String method = request.connection.getRequestMethod();

                if (method.equals("GET")) {
                    data = readGetResponse(request.connection);
                } else if (method.equals("PUT")) {
                    data = putBody(request.connection, request.url);
                } else if (method.equals("POST")) {
                    data = postBody(request.connection, request.url);
                } else if (method.equals("DELETE")) {
                    data = readDeleteResponse(request.connection);
                }

                request.url = data;
                return request;
            }

            return null;
        }

        /**
         * Runs after doInBackground and parses the text left in url. On a null or unparsable reply
         * it rotates to the next host first, and then calls the callback with null, so the
         * callback is reached for every non-null result.
         */
        protected void deliverResult(PendingRequest result) {
            if (result == null) {
                Log.i(logTag, "Null Result Input");
                return;
            }

            JSONObject json = null;
            if (result.url != null) {
                try {
                    json = new JSONObject(result.url);
                } catch (JSONException err) {
                    Log.i(logTag, "Parse Response To Json Failed: ");
                }
            }

            if (json == null) {
                switchHost();
            }
            result.callback.onResponse(json);
        }
    }

    /**
     * cert is a keystore file path or an empty string, and must not be null. A non-empty path
     * loads that keystore as the trust store; otherwise, if ServerConfig lists certificates, those
     * become the trust store. With neither, sslContext stays null and HTTPS uses the platform's
     * default trust. Throws if the keystore or any certificate cannot be loaded.
     */
    public RestClient(String cert, String host, String[] hosts) throws Exception {
        this.hosts = hosts;
        this.index = 0;
        this.host = host;

        if (!cert.isEmpty()) {
            InputStream caInput = null;

            char[] pwd = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");

            try {
                caInput = new FileInputStream(cert);
                keyStore.load(caInput, pwd);
            } finally {
                if (caInput != null) {
                    caInput.close();
                }
            }

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered, and a null SecureRandom
            // selects the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);

            this.sslContext = sslContext;
        } else if (ServerConfig.certificates.length != 0) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory keystore for the certificates added
            // below.
            keyStore.load(null, null);

            // certificateNames must be at least as long as certificates, since both arrays are
            // read at index i.
            for (int i = 0; i < ServerConfig.certificates.length; ++i) {
                InputStream caInput = null;
                Certificate ca;
                try {
                    caInput = new ByteArrayInputStream(ServerConfig.certificates[i].getBytes());
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }

                Log.i(logTag, ServerConfig.certificateNames[i] + ca.hashCode());
                // Appending the certificate's hashCode keeps aliases distinct when names repeat;
                // setting an alias that already exists replaces the earlier entry.
                keyStore.setCertificateEntry(ServerConfig.certificateNames[i] + ca.hashCode(), ca);
            }

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            this.sslContext = sslContext;
        }
    }

    /**
     * Advances index with wrap-around; for example, three hosts at index 2 go back to 0.
     * lastSwitch is stamped only when leaving host 0, so the fallback window in
     * openSignedConnection counts from the primary host's first failure. Synchronized so that
     * concurrent failures each advance index once.
     */
    private synchronized void switchHost() {
        if (this.index == 0) {
            this.lastSwitch = System.currentTimeMillis() >> 10;
        }

        this.index = (this.index + 1) % this.hosts.length;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Writes each byte as two lowercase hex digits, padding values under 0x10 with a leading zero;
     * bytes {5, -1} give "05ff".
     */
    private String toHex(byte bytes[]) {
        StringBuffer sb = new StringBuffer();

        for (byte b : bytes) {
            int v = b & 0xFF;
            if (v < 0x10) sb.append("0");
            sb.append(Integer.toHexString(v));
        }

        return sb.toString();
    }

    /**
     * Returns the 40-character hex HMAC-SHA1 of the text under a key fixed in this method. The
     * text's bytes use the platform default charset.
     */
    private String hmacSign(String url) throws Exception {
        byte[] keyBytes = "HMAC_KEY_PLACEHOLDER".getBytes();
        Mac sha1 = Mac.getInstance("HmacSHA1");
        sha1.init(new SecretKeySpec(keyBytes, sha1.getAlgorithm()));
        return toHex(sha1.doFinal(url.getBytes()));
    }

    /**
     * The signature, if any, covers only the query string, not a body.
     */
    private HttpURLConnection openConnection(String path, Map<String, String> params) {
        return openSignedConnection(path, params, null);
    }

    /**
     * Builds the full URL, signs it and sets the common headers, returning null if signing or
     * opening fails. The request method is left at its default so callers can set it before the
     * connection is used.
     */
    private HttpURLConnection openSignedConnection(String path, Map<String, String> params, String body) {
        // Works on a local copy, so a fallback to host 0 below affects only this connection;
        // this.index itself is not reset here.
        int index = this.index;
        long now = System.currentTimeMillis() >> 10;

        // After 300 units (about 307 seconds) on a backup host, try host 0 again. Moving
        // lastSwitch to now makes the next such retry wait another full window.
        if (index > 0 && now >= this.lastSwitch + 300) {
            this.lastSwitch = now; // switch back
            index = 0;
        }
        StringBuilder url = new StringBuilder(hosts[index]);

        if (!hosts[index].endsWith("/")) {
            url.append("/");
        }

        url.append(path);
        boolean isFirst = true;
        int paramStart = -1;
        if (params != null) {
            // Keys are appended unencoded and values are URL-encoded as UTF-8, in the map's
            // iteration order, which the signature depends on. If encoding fails, the value is
            // dropped but "key=" stays.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (isFirst) {
                    url.append("?");
                    isFirst = false;
                    // paramStart marks the first character after "?", so the signed text excludes
                    // the host and path.
                    paramStart = url.length();
                } else {
                    url.append("&");
                }

                url.append(entry.getKey());
                url.append("=");
                try {
                    url.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException err) {
                    Log.i(logTag, "UrlEncode param to UTF-8 Failed");
                }
            }

            int paramEnd = url.length();
            // With null or empty params, no signature is added even when a body is given. Example:
            // params {a=1} with no body gives the signed text "a=1", and the URL ends in
            // "?a=1&sign=" followed by 40 hex digits.
            if (paramStart >= 0) {
                // Sign the query string, followed by the body when there is one
                String sign = null;
                try {
                    if (body == null) {
                        sign = hmacSign(url.substring(paramStart, paramEnd));
                    } else {
                        sign = hmacSign(url.substring(paramStart, paramEnd) + body);
                    }
                } catch (Exception err) {
                    Log.i(logTag, "Calc Url Sign Failed: ");
                    return null;
                }

                url.append("&sign=");
                url.append(sign);
            }
        }

        HttpURLConnection http = null;
        try {
            URL u = new URL(url.toString());
            http = (HttpURLConnection) u.openConnection();
        } catch (MalformedURLException err) {
            Log.i(logTag, "Malformed URL ");
        } catch (IOException err) {
            Log.i(logTag, "Open Connection failed ");
        }

        if (http == null) {
            return null;
        }

        if (http instanceof HttpsURLConnection) {
            if (sslContext != null) {
                ((HttpsURLConnection) http).setSSLSocketFactory(sslContext.getSocketFactory());
            }
        }

        // Connection: Close asks the server not to keep the connection alive. Reads time out after
        // 10 s and connecting after 15 s.
        http.setRequestProperty("Connection", "Close");
        http.setReadTimeout(10000);
        http.setConnectTimeout(15000);
        http.setDoInput(true);
        // Since gzip is requested, readResponse must decompress whenever the reply declares that
        // encoding.
        http.setRequestProperty("Accept-Encoding", "gzip");
        http.setRequestProperty("Accept-Charset", "utf-8");
        http.setRequestProperty("Accept", "application/json,text/plain;q=0.8");
        if (host != null) {
            http.setRequestProperty("Host", host);
        }
        if (userAgent != null) {
            http.setRequestProperty("User-Agent", userAgent);
        }
        return http;
    }

    /**
     * Reads the whole reply as text, joining lines without separators, so line breaks in the body
     * are lost. Decoding uses the platform default charset. Returns null on any exception,
     * including the IOException that HttpURLConnection throws from getInputStream for error
     * statuses. Always disconnects in the finally block.
     */
    private String readResponse(HttpURLConnection http) {
        String result = null;
        StringBuilder sb = new StringBuilder();
        InputStream instream = null;

        try {
            // Only an exact "gzip" header value triggers decompression.
            if ("gzip".equals(http.getHeaderField("Content-Encoding"))) {
                instream = new BufferedInputStream(new GZIPInputStream(http.getInputStream()));
            } else {
                instream = new BufferedInputStream(http.getInputStream());
            }

            String line = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(logTag, "Error read InputStream");
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    Log.i(logTag, "Error Closing InputStream");
                }
            }
            http.disconnect();
        }

        return result;
    }

    private String readGetResponse(HttpURLConnection http) {
        String msg = readResponse(http);
        if (debug) {
            Log.i(logTag, "Get Reponse: " + msg);
        }
        return msg;
    }

    private String readDeleteResponse(HttpURLConnection http) {
        String msg = readResponse(http);
        if (debug) {
            Log.i(logTag, "Delete Reponse: " + msg);
        }
        return msg;
    }

    /**
     * Content-Length must be set before getOutputStream, because request properties cannot change
     * once the connection is open. If writing fails, null is returned without reading a reply;
     * otherwise the reply is read from the same connection.
     */
    private String putBody(HttpURLConnection http, String body) {
        boolean ok = true;
        byte[] requestData = null;
        DataOutputStream outputStream = null;
        try {
            requestData = body.getBytes("UTF-8");
            http.setRequestProperty("Content-Length", String.valueOf(requestData.length));
            outputStream = new DataOutputStream(http.getOutputStream());
            outputStream.write(requestData);
            outputStream.flush();
        } catch (Exception err) {
            ok = false;
            Log.i(logTag, "Put Data To Server Failed");
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.i(logTag, "Error Closing OutputStream");
                }
            }
        }

        if (!ok) {
            return null;
        } else {

            String msg = readResponse(http);
            if (debug) {
                Log.i(logTag, "Put Reponse: " + msg);
            }
            return msg;
        }
    }

    /**
     * Same steps as putBody, logging under Post instead.
     */
    private String postBody(HttpURLConnection http, String body) {
        boolean ok = true;
        byte[] requestData = null;
        DataOutputStream outputStream = null;
        try {
            requestData = body.getBytes("UTF-8");
            http.setRequestProperty("Content-Length", String.valueOf(requestData.length));
            outputStream = new DataOutputStream(http.getOutputStream());
            outputStream.write(requestData);
            outputStream.flush();
        } catch (Exception err) {
            ok = false;
            Log.i(logTag, "Post Data To Server Failed");
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.i(logTag, "Error Closing OutputStream");
                }
            }
        }

        if (!ok) {
            return null;
        } else {
            String msg = readResponse(http);
            if (debug) {
                Log.i(logTag, "Post Reponse: " + msg);
            }
            return msg;
        }
    }

    /**
     * With a callback, the request runs on the shared pool and null returns at once; the callback
     * gets the result later, or never if the task cannot be scheduled. Without one, the request
     * blocks the caller and the parsed object is returned. In both paths a null or unparsable
     * reply advances to the next host.
     */
    public JSONObject get (String apiUrl, Map<String, String> params, JsonCallback callback) {
        HttpURLConnection connection = openConnection(apiUrl, params);

        // Returned before any task is scheduled, so the callback is not called when the URL cannot
        // be built or signed.
        if (connection == null) {
            return null;
        }

        if (callback != null) {
            if (debug) {
                Log.i(logTag, "Get Url Async: " + connection.getURL().toString());
            }

            PendingRequest request = new PendingRequest(callback, connection, null);
            try {
                new RequestTask().executeOnExecutor(executor, request);
            } catch (IllegalStateException err) {
                Log.i(logTag, "Execute HttpWorker On Thread Pool Failed");
            }
            return null;
        }

        if (debug) {
            Log.i(logTag, "Get Url Sync: " + connection.getURL().toString());
        }

        String data = readGetResponse(connection);
        JSONObject json = null;
        if (data != null) {
            try {
                json = new JSONObject(data);
            } catch (JSONException err) {
                Log.i(logTag, "Parse Response To Json Failed: ");
            }
        }

        if (json == null) {
            switchHost();
        }

        return json;
    }

    /**
     * A signed GET of the query params; the result as with get.
     */
    public JSONObject request(String apiUrl, Map<String, String> params, JsonCallback callback) {
        return get(apiUrl, params, callback);
    }

    /**
     * A signed POST of the JSON body (the signature covers query and body); the result as with post.
     */
    public JSONObject requestWithBody(String apiUrl, Map<String, String> params, JSONObject body, JsonCallback callback) {
        return post(apiUrl, params, body, callback);
    }

    /**
     * Signs the query string followed by data's JSON text; data must be non-null. Sync and async
     * behaviour match get.
     */
    public JSONObject post(String apiUrl, Map<String, String> params, JSONObject data, JsonCallback callback) {
        HttpURLConnection connection = openSignedConnection(apiUrl, params, data.toString());
        if (connection == null) {
            return null;
        }

        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException err) {
            Log.i(logTag, "Set Connection Method To DELETE Failed");
        }

        // The body is serialized again here, while the signature used the earlier toString, so
        // both calls must produce the same text.
        String body = data.toString();
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/json");
        // setDoOutput lets postBody write the body; every property is set before the connection
        // opens.
        connection.setDoOutput(true);

        if (callback != null) {
            if (debug) {
                Log.i(logTag, "Post Url Async: " + connection.getURL().toString());
            }

            if (debug) {
                Log.i(logTag, "Post Data Async: " + body);
            }

            PendingRequest request = new PendingRequest(callback, connection, body);
            try {
                new RequestTask().executeOnExecutor(executor, request);
            } catch (IllegalStateException err) {
                Log.i(logTag, "Execute HttpWorker On Thread Pool Failed");
            }
            return null;
        }

        if (debug) {
            Log.i(logTag, "Post Url Sync: " + connection.getURL().toString());
        }

        if (debug) {
            Log.i(logTag, "Post Data Sync: " + body);
        }

        String response = postBody(connection, body);
        JSONObject json = null;
        if (response != null) {
            try {
                json = new JSONObject(response);
            } catch (JSONException err) {
                Log.i(logTag, "Parse Response To Json Failed: ");
            }
        }

        if (json == null) {
            switchHost();
        }

        return json;
    }

    /**
     * Works like post but builds the connection with openConnection, so any signature covers only
     * the query, not the body.
     */
    public JSONObject put(String apiUrl, Map<String, String> params, JSONObject data, JsonCallback callback) {
        HttpURLConnection connection = openConnection(apiUrl, params);
        if (connection == null) {
            return null;
        }

        try {
            connection.setRequestMethod("PUT");
        } catch (ProtocolException err) {
            Log.i(logTag, "Set Connection Method To DELETE Failed");
        }

        String body = data.toString();
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);

        if (callback != null) {
            if (debug) {
                Log.i(logTag, "Put Url Async: " + connection.getURL().toString());
            }

            PendingRequest request = new PendingRequest(callback, connection, body);
            try {
                new RequestTask().executeOnExecutor(executor, request);
            } catch (IllegalStateException err) {
                Log.i(logTag, "Execute HttpWorker On Thread Pool Failed");
            }
            return null;
        }

        if (debug) {
            Log.i(logTag, "Put Url Sync: " + connection.getURL().toString());
        }
        String response = putBody(connection, body);
        JSONObject json = null;
        if (response != null) {
            try {
                json = new JSONObject(response);
            } catch (JSONException err) {
                Log.i(logTag, "Parse Response To Json Failed: ");
            }
        }

        if (json == null) {
            switchHost();
        }

        return json;
    }

    /**
     * Sends no body; sync and async behaviour match get.
     */
    public JSONObject delete(String apiUrl, Map<String, String> params, JsonCallback callback) {
        HttpURLConnection connection = openConnection(apiUrl, params);
        if (connection == null) {
            return null;
        }

        try {
            connection.setRequestMethod("DELETE");
        } catch (ProtocolException err) {
            Log.i(logTag, "Set Connection Method To DELETE Failed");
        }

        PendingRequest request = new PendingRequest(callback, connection, null);
        if (callback != null) {
            if (debug) {
                Log.i(logTag, "Delete Url Async: " + connection.getURL().toString());
            }

            try {
                new RequestTask().executeOnExecutor(executor, request);
            } catch (IllegalStateException err) {
                Log.i(logTag, "Execute HttpWorker On Thread Pool Failed");
            }
            return null;
        }

        if (debug) {
            Log.i(logTag, "Delete Url Sync: " + connection.getURL().toString());
        }
        String msg = readDeleteResponse(connection);
        JSONObject json = null;
        if (msg != null) {
            try {
                json = new JSONObject(msg);
            } catch (JSONException err) {
                Log.i(logTag, "Parse Response To Json Failed: ");
            }
        }

        if (json == null) {
            switchHost();
        }

        return json;
    }
}
