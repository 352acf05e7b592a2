// Stand-in for the Torch ad engine's click-action callback.
package com.ak.torch.common.base;

import org.json.JSONObject;

public interface ActionCallBack {
    void onAction(int actType, JSONObject actInfo);
}
