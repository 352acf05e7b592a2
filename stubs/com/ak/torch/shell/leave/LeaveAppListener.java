// Stand-in for the Torch ad SDK's leave-app listener.
package com.ak.torch.shell.leave;

public interface LeaveAppListener {
    void onLeavedApp();
}
