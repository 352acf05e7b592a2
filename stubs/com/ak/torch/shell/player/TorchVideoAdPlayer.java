// Stand-in for the Torch ad SDK's video ad player.
package com.ak.torch.shell.player;

import com.ak.torch.common.bridge.BridgeObject;
import com.ak.torch.common.bridge.BridgeObjectProxy;

public class TorchVideoAdPlayer extends BridgeObjectProxy {
    public TorchVideoAdPlayer(BridgeObject bridgeObject) {
        super(bridgeObject);
    }
}
