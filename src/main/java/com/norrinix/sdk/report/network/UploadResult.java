/*
 * Mutable result of one upload: success starts false and message starts as an empty string until a
 * channel sets them.
 */
package com.norrinix.sdk.report.network;

/**
 * 上传结果封装类
 */
public class UploadResult {
    private boolean success = false;
    private String message = "";

    public boolean getSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
