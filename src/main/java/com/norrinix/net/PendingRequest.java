/*
 * Holds a request's callback, its HttpURLConnection and its URL together so they travel as one
 * object.
 */
package com.norrinix.net;

import java.net.HttpURLConnection;

class PendingRequest {
  public JsonCallback callback;
  public HttpURLConnection connection;
  public String url;

  public PendingRequest(JsonCallback callback, HttpURLConnection connection,
      String url) {
    this.callback = callback;
    this.connection = connection;
    this.url = url;
  }
}
