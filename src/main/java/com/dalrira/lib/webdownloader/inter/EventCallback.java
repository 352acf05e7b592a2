package com.dalrira.lib.webdownloader.inter;

import java.util.HashMap;

/**
 * Receives named download events (see common.State for the status codes).
 */
public interface EventCallback {
    void onEvent(int status, String eventName, HashMap eventMap);
}
