/*
 * Callback that receives a request's parsed JSON reply, or null on failure.
 */
package com.norrinix.net;

import org.json.JSONObject;

public interface JsonCallback {
    void onResponse(JSONObject result);
}
