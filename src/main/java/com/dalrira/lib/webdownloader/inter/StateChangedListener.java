package com.dalrira.lib.webdownloader.inter;

import java.util.HashMap;

/**
 * Receives every state change of a download, with the owner of its url.
 */
public interface StateChangedListener {
    void onStateChanged(String url, String pkgName, int code, String eventName, HashMap eventMap);
}
