package com.dalrira.serversdk.custom;

import org.json.JSONObject;

/**
 * Receives the parsed response of an asynchronous request, or null when it failed.
 */
public interface RestClientResponseCallback {
    void resHandler(JSONObject result);
}
