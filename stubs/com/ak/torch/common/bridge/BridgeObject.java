// Stand-in for the Torch ad engine's bridge interface (the engine is a dex file loaded at run time).
package com.ak.torch.common.bridge;

public interface BridgeObject {
    Object invoke(int id, Object... args);
}
