/*
 * Shared constants: an intent extra key for app details and a request code.
 */
package com.norrinix.activities.details.intent;

public class IntentKeys {
    public static final String EXTRA_APP_DETAILS = "intent_app_details";

    public static final int REQUEST_CODE = 6;
}
