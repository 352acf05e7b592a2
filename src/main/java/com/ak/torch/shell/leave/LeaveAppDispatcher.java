/*
 * Bridge callback that passes a leave-app event on to a LeaveAppListener. invoke acts only on id
 * 79001, which posts onLeavedApp to the main thread, and every path returns null.
 */
package com.ak.torch.shell.leave;

import com.ak.threadpool.DefaultExecutorManager;
import com.ak.torch.common.bridge.BridgeObject;

public final class LeaveAppDispatcher implements BridgeObject {

    private LeaveAppListener listener;

    public LeaveAppDispatcher(LeaveAppListener listener) {
        this.listener = listener;
    }

    @Override
    public final Object invoke(int id, Object... args) {
        // With no listener, nothing is scheduled and the call returns null.
        if(listener == null) return null;
        switch (id) {
            case 79001:
                // Notify the listener on the main thread
                DefaultExecutorManager.getInstance().forMainNow(new Runnable() {
                    @Override
                    public final void run() {
                        // listener is read when the runnable runs on the main thread, not when it
                        // is posted.
                        listener.onLeavedApp();
                    }
                });
                break;
        }
        return null;
    }
}
