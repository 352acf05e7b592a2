/*
 * Pairs a success flag with a message; both fields stay public and mutable after construction.
 */
package com.norrinix.wrapper;

public class StatusResult {
    public boolean success;
    public String message;

    public StatusResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
