package com.ak.torch.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ak.torch.common.base.Config;
import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.nati.TorchNativeAd;
import com.ak.torch.shell.nati.TorchNativeAdLoader;
import com.ak.torch.shell.splash.TorchNativeSplashAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Without the dex engine (no tcore.jar asset) every Torch load ends in onAdLoadFailed. */
@RunWith(RobolectricTestRunner.class)
public class TorchAdTest {

    /**
     * Records how a load ended. The fields are volatile because the test thread polls them while
     * the SDK may call back from another thread.
     */
    static class Result<T> implements TorchAdLoaderListener<T> {
        volatile Integer code;
        volatile String message;
        volatile boolean success;
        volatile boolean onMain;

        @Override
        public void onAdLoadSuccess(List<T> ads) {
            success = true;
        }

        @Override
        public void onAdLoadFailed(int errCode, String errMsg) {
            // Taken at delivery time so the test can check which thread reported the failure.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            code = errCode;
            message = errMsg;
        }

        /**
         * Polls at most 500 times, 10 ms apart, so it gives up after about 5 s. Each round idles
         * the main looper so callbacks posted there run. It stops at the first success or failure.
         */
        void await() throws InterruptedException {
            for (int i = 0; i < 500 && code == null && !success; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void initThenNativeLoadFailsWithoutEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // initSdk has to store the key and the context in Config; the next two lines check both.
        TorchAd.initSdk(context, "agKEY", false, false);
        assertEquals("agKEY", Config.APPKEY);
        assertEquals(context, Config.CONTEXT);

        Result<TorchNativeAd> result = new Result<>();
        TorchNativeAdLoader loader = TorchAd.getNativeAdLoader(context, result,
                new TorchAdSpace("space1").setAdNum(1).addAdSize(640, 320));
        assertNotNull(loader);
        loader.loadAds();
        result.await();

        assertFalse(result.success);
        assertEquals(Integer.valueOf(0), result.code);
        assertEquals("未与内核建立连接", result.message);
        assertTrue("failure is delivered on the main thread", result.onMain);

        // CoreLoader prepared its folders and version, found no core jar and kept no proxy.
        File coreDir = new File(context.getFilesDir(), "torch/core/3.9");
        // The versioned core folder must exist even though no core jar was found.
        assertTrue(coreDir.isDirectory());
        assertFalse(new File(coreDir, "finalcore.jar").exists());
        assertEquals("3.9", context.getSharedPreferences("torch_sdk_config", Context.MODE_PRIVATE)
                .getString("sdkv", null));
    }

    @Test
    public void splashLoadFailsWithoutEngineAndEmptyKeySkipsInit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Config.APPKEY = "before";
        // An empty key makes init return early. APPKEY keeps its earlier value and ADTEST stays
        // false, even though true was passed.
        TorchAd.initSdk(context, "", true, true);
        assertEquals("before", Config.APPKEY);
        assertFalse(Config.ADTEST);

        Result<TorchNativeSplashAd> result = new Result<>();
        TorchAd.getNativeSplashAd(context, new TorchAdSpace("splash1"), 0, 2000L, result);
        result.await();

        assertEquals(Integer.valueOf(0), result.code);
        assertEquals("未与内核建立连接", result.message);
    }
}
