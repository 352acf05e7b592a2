/*
 * Receives callbacks from the loaded core through invoke and passes them to a
 * TorchAdLoaderListener on the main thread. For id 73051, args[0] is cast to a list of bridge
 * objects. Each one is wrapped by the subclass's createAd, and the list goes to onAdLoadSuccess.
 * For id 73052, args[0] and args[1] become the code and message for onAdLoadFailed. Any other id,
 * or a null listener, does nothing, and invoke always returns null.
 */
package com.ak.torch.shell.base;

import com.ak.threadpool.DefaultExecutorManager;
import com.ak.torch.common.bridge.BridgeObject;

import java.util.ArrayList;
import java.util.List;

/**
 * des:核心和壳回调桥梁
 */
public abstract class TorchAdListenerBridge<T> implements BridgeObject {

    private TorchAdLoaderListener<T> listener;

    public TorchAdListenerBridge(TorchAdLoaderListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public Object invoke(int id, final Object... args) {
        if (listener == null)
            return null;
        switch (id) {
            case 73051: {
                // args is final so the Runnable can still read the core's arguments after invoke
                // has returned.
                DefaultExecutorManager.getInstance().forMainNow(new Runnable() {
                    @Override
                    public void run() {
                        List<BridgeObject> bridgeObjects = (List<BridgeObject>) args[0];
                        ArrayList<T> adList = new ArrayList<>();
                        for (BridgeObject bridgeObject : bridgeObjects) {
                            adList.add(createAd(bridgeObject));
                        }
                        listener.onAdLoadSuccess(adList);
                    }
                });
                break;
            }
            case 73052: {
                DefaultExecutorManager.getInstance().forMainNow(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdLoadFailed((Integer) args[0], (String) args[1]);
                    }
                });
                break;
            }
        }
        return null;
    }

    /**
     * 广告体工厂
     */
    protected abstract T createAd(BridgeObject bridgeObj);
}
