/*
 * Contract for a transport that sends one report body and exposes its numeric id.
 */
package com.norrinix.sdk.report.network;

import android.content.Context;

import java.io.IOException;

/**
 * 上传协议
 */
public interface UploadChannel {
    int getId();

    UploadResult upload(Context context, String postBody) throws IOException;
}
