package com.norrinix.wrapper;

/**
 *
 * Definition of click handler complete
 */

public interface TrackUrlCallback {
    /**
     * Called when scan url is ready to open.
     *
     * @param scanUrl The url that is suppose to redirector to.
     */
    void openScanUrl(String scanUrl);

    /**
     * Called when download url is ready to open
     *
     * @param downloadUrl The the target download url.
     */
    void openDownloadUrl(String downloadUrl);

    /**
     * Called when click handler complete
     */
    void onComplete();

    /**
     * Called with the click url the network resolved.
     */
    void onResult(String url);

    /**
     * Called when the click url could not be resolved.
     */
    void onError(String message);

}
