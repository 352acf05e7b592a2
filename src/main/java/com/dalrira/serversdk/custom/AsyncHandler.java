package com.dalrira.serversdk.custom;

import java.net.HttpURLConnection;

/**
 * One asynchronous request: its callback, its open connection and the request body, which the
 * worker replaces with the response text.
 */
class AsyncHandler {
    public RestClientResponseCallback cb;
    public HttpURLConnection con;
    public String dataOut;

    public AsyncHandler(RestClientResponseCallback cb, HttpURLConnection con, String dataOut) {
        this.cb = cb;
        this.con = con;
        this.dataOut = dataOut;
    }
}
