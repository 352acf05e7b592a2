package com.norrinix.wrapper;

/**
 * Receives a wrapper's asynchronous answer.
 */
public interface AdResponseListener {
    /**
     * Called once for each request, with either ads or a failure.
     */
    void onResponse(AdResponse response);
}
