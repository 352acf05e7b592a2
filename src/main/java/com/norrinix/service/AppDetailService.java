/*
 * Bound service that gives every client the same process-wide AppDetailInterfaceRegister binder;
 * starting it only logs.
 */
package com.norrinix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norrinix.aidl.AppDetailInterfaceRegister;
import com.norrinix.common.utils.Logger;

public class AppDetailService extends Service {

    private static final String TAG = "AppDetailService";

    /**
     * Shared singleton, so every binding reaches one stub object.
     */
    AppDetailInterfaceRegister mStub = AppDetailInterfaceRegister.getInstance();

    @Override
    public void onCreate() {
        Logger.info(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand, flags: " + flags + " startId: " + startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The stub is initialised with the application context on each bind, so repeated binds run
        // init again on the same instance.
        mStub.init(getApplicationContext());
        return mStub;
    }
}
