// Stand-in for the Torch ad engine's bridge proxy: forwards calls by id to the wrapped bridge object.
package com.ak.torch.common.bridge;

public class BridgeObjectProxy {
    private BridgeObject bridgeObject;

    public BridgeObjectProxy(BridgeObject bridgeObject) {
        this.bridgeObject = bridgeObject;
    }

    public BridgeObjectProxy() {
    }

    public Object invoke(int id, Object... args) {
        return bridgeObject == null ? null : bridgeObject.invoke(id, args);
    }

    /** The result when it has the fallback's type, else the fallback. */
    protected Object check(Object result, Object fallback) {
        if (result == null || (fallback != null && !fallback.getClass().isInstance(result))) {
            return fallback;
        }
        return result;
    }
}
