/*
 * Lets a native ad loader be set up and asked to load before the core is available. Settings given
 * before then are held in fields. The first load runs as a TaskScheduler task: it gets a
 * TorchAdProxy from AdProviderManager, builds JSON from the constructor's ad spaces, creates the
 * core loader, applies the saved settings and loads. Once the loader exists, each setter and load
 * call goes straight to it. Each failure on the task path reaches the listener on the main thread
 * with code 0.
 */
package com.ak.torch.shell.delegate;

import android.content.Context;

import com.ak.threadpool.DefaultExecutorManager;
import com.ak.threadpool.kernel.PriorityRunnable;
import com.ak.torch.common.task.TaskScheduler;
import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.base.TorchUtils;
import com.ak.torch.shell.core.AdProviderManager;
import com.ak.torch.shell.core.TorchAdProxy;
import com.ak.torch.shell.nati.TorchNativeAd;
import com.ak.torch.shell.nati.TorchNativeAdLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class DelayedAdLoader<T extends TorchNativeAdLoader> {

    private Context context;

    private TorchAdSpace[] adSpaces;

    private HashMap<String, String> extras;

    private HashSet<String> keyWords;

    private HashSet<String> recomTagIds;

    private String recomAppId;

    private String recomAppName;

    //loader
    private T loader;

    //是否已销毁
    private boolean destroyed = false;
    private TorchAdLoaderListener<? extends TorchNativeAd> listener;

    public DelayedAdLoader(Context context, TorchAdLoaderListener<? extends TorchNativeAd> listener, TorchAdSpace[] adSpaces) {
        this.context = context;
        this.listener = listener;
        this.adSpaces = adSpaces;
    }

    /**
     * 不设置每次加载广告数量
     */
    public final void loadAds(final TorchAdSpace[] adSpaces) {
        // Integer.MIN_VALUE means no count was given, which selects the loader's loadAds overload
        // without a count; passing MIN_VALUE as a count behaves the same.
        loadAds(Integer.MIN_VALUE, adSpaces);
    }

    public final void loadAds(final int maxAdNum) {
        loadAds(maxAdNum, null);
    }

    /**
     * load 广告
     */
    public final void loadAds(final int maxAdNum, final TorchAdSpace[] adSpaces) {
        // When a loader already exists, loading is forwarded on the caller's thread.
        if (loader != null) {
            //已经获取到内核实体
            if (maxAdNum == Integer.MIN_VALUE) {
                loader.loadAds(adSpaces);
            } else {
                loader.loadAds(maxAdNum, adSpaces);
            }

            return;
        }
        //如果未获取内核实体
        TaskScheduler.getInstance().execute(new PriorityRunnable("load_ads_proxy", 99) {
            @Override
            public void run() {
                try {
                    TorchAdProxy proxy = AdProviderManager.getInstance().getAdProxy(context);
                    if (proxy == null) {
                        DefaultExecutorManager.getInstance().forMain(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdLoadFailed(0, "未与内核建立连接");
                                }
                            }
                        });
                        return;
                    }
                    // The request JSON always comes from the constructor's adSpaces; the adSpaces
                    // argument is only passed on to loader.loadAds below.
                    ArrayList<JSONObject> jsonObjects = TorchUtils.buildAdSpaceJsonList(DelayedAdLoader.this.adSpaces);
                    // Both null (null or empty array) and an empty list (only null elements) end
                    // here with a failure.
                    if (jsonObjects == null || jsonObjects.size() <= 0) {
                        DefaultExecutorManager.getInstance().forMain(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdLoadFailed(0, "AdSpace 数组为空");
                                }
                            }
                        });
                        return;
                    }
                    // Unchecked casts: the returned TorchNativeAdLoader is taken as T, and the
                    // wildcard listener is treated as a TorchNativeAd listener.
                    loader = (T) proxy.loadNativeAds(context, (TorchAdLoaderListener<TorchNativeAd>) listener, jsonObjects);
                    if (loader == null) {
                        DefaultExecutorManager.getInstance().forMain(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdLoadFailed(0, "内核Loader创建失败");
                                }
                            }
                        });
                        return;
                    }
                    //如果已经被销毁
                    if (destroyed) {
                        return;
                    }
                    //初始化
                    loader.setExtras(extras);
                    loader.setKeyWords(keyWords);
                    loader.setRecomTagIds(recomTagIds);
                    loader.setRecomApp(recomAppId, recomAppName);
                    //加载
                    if (maxAdNum == Integer.MIN_VALUE) {
                        loader.loadAds(adSpaces);
                    } else {
                        loader.loadAds(maxAdNum, adSpaces);
                    }
                } catch (Throwable throwable) {
                    DefaultExecutorManager.getInstance().forMain(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onAdLoadFailed(0, "未与内核建立连接");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Before a loader exists the value is stored, replacing any earlier one; after that it is
     * forwarded at once and not stored.
     */
    public final void setExtras(HashMap<String, String> extras) {
        if (loader != null) {
            loader.setExtras(extras);
        } else {
            this.extras = extras;
        }
    }

    public final void setKeyWords(HashSet<String> keyWords) {
        if (loader != null) {
            loader.setKeyWords(keyWords);
        } else {
            this.keyWords = keyWords;
        }
    }

    public final void destroy() {
        // The flag makes repeated calls do nothing. Saved settings are cleared, and an existing
        // loader is destroyed.
        if (!destroyed) {
            destroyed = true;
            extras = null;
            keyWords = null;
            recomTagIds = null;
            recomAppId = null;
            recomAppName = null;
            if(loader!=null){
                loader.destroy();
            }
        }
    }

    public final void setRecomTagIds(HashSet<String> tagIds) {
        if (loader != null) {
            loader.setRecomTagIds(tagIds);
        } else {
            recomTagIds = tagIds;
        }
    }

    public final void setRecomApp(String appId, String appName) {
        if (loader != null) {
            loader.setRecomApp(appId, appName);
        } else {
            this.recomAppId = appId;
            this.recomAppName = appName;
        }
    }
}
