package com.dalrira.android.server.context;

import android.content.Context;

/**
 * A system-context stub: started with the system, then asked for the interfaces it holds.
 */
public interface IQikuContextStub {
    void start(Context context);

    void systemReady();

    void shutdown();

    /**
     * Looks up the interface cached for the given kind.
     */
    Object queryInterface(EStubType eStubType);
}
