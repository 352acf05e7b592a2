package com.dalrira.lib.webdownloader.inter;

import android.os.Bundle;

/**
 * Asked what to do when no dialog can be shown (no network, or wifi-only without wifi). It answers
 * through the callback, which may be null; the answer's boolean "Confirm" defaults to true.
 */
public interface Counselor {
    void post(Callback callback);

    interface Callback {
        void receiveEvent(Bundle bundle);
    }
}
