package com.ak.torch.common.base;

import android.content.Context;

import com.lucan.ajtools.annotations.AJAdapter;
import com.lucan.ajtools.annotations.AJAdapters;
import com.lucan.ajtools.tag.AJTag;
import com.lucan.ajtools.tag.Indate;

public class Config {
    /**
     * Per-build values for CHANNEL_ID: 9 for GAME, 5 for OUTER. The literal 7 applies where no
     * adapter matches.
     */
    @AJAdapters({
            @AJAdapter(indate = Indate.GAME, tag = AJTag.INT, value = "9"),
            @AJAdapter(indate = Indate.OUTER, tag = AJTag.INT, value = "5")
    })
    public static final int CHANNEL_ID = 7;
    public static final String SDKV = "3.9";
    public static FileProviderAdapter sProviderAuthorities;
    //---------------------------------------------DO NOT MODIFY---------------------------------------------//

    public static final String LOCKER = "locker";

    /**
     * File names of the core jars. DEFAULT_JAR is also the asset name that initSdk probes in debug
     * mode.
     */
    public final static String NEW_JAR = "newcore.jar";
    public final static String FINAL_JAR = "finalcore.jar";
    public final static String DEFAULT_JAR = "tcore.jar";
    public final static String CORE_DIR = "torch/core/";
    public final static String OPT_DIR = "torch/opt/";

    // default core switch status key
    private static final String SDK_PREFIX = "torch";
    /**
     * Key of the default core switch status inside the SDK_SP_NAME preferences
     * ("torch_sdk_config").
     */
    public static final String KEY_DEFAULT_CORE = "default_core_switch";
    public static final String KEY_SDKV = "sdkv";

    // sp name
    public static final String SDK_SP_NAME = SDK_PREFIX + "_sdk_config";

    // 已载入的默认内核的大小
    public static final String KEY_LOADEDDEFAULTCORESIZE = "loadeddefaultcoresize_" + SDKV;

    /**
     * Written by TorchAd.initSdk. Both stay false until then.
     */
    public static boolean DEBUG, ADTEST;
    public static String APPKEY = "";

    public static final String PACKAGE_URI = "com.ak.torch.core.Core";

    //上下文
    public static Context CONTEXT;
}
