/*
 * Callback receiving progress messages for an APK download identified by its URL.
 */
package com.norrinix.loader;

public interface AdApkListener {
    public void onApkDownloadProgress(String url, String message);
}
