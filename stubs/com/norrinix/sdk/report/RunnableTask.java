// Stand-in for the vendored stats SDK's task base: runs doRun and logs what it throws.
package com.norrinix.sdk.report;

import com.norrinix.sdk.report.common.ReportLog;

public abstract class RunnableTask implements Runnable {
    private final boolean catchErrors;

    public RunnableTask(boolean catchErrors) {
        this.catchErrors = catchErrors;
    }

    public abstract void doRun() throws Throwable;

    @Override
    public final void run() {
        try {
            doRun();
        } catch (Throwable th) {
            ReportLog.logError("RunnableTask", "", th);
            if (!catchErrors) {
                throw new RuntimeException(th);
            }
        }
    }
}
