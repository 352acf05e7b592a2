/*
 * Process-wide holder that hands out splash view builders. The context from the first getInstance
 * call is kept, and contexts passed to later calls are ignored.
 */
package com.norrinix.loader.view;

import android.content.Context;

/**
 * 广告创建类
 */
public class AdViewCreator {

    private static AdViewCreator instance;

    private Context mContext;

    private AdViewCreator(Context context) {
        this.mContext = context;
    }

    public static AdViewCreator getInstance(Context context) {
        if (instance == null) {
            instance = new AdViewCreator(context);
        }
        return instance;
    }

    public SplashView.Builder createSplashViewBuilder() {
        return new SplashView.Builder(mContext);
    }

}
