// Stand-in for the vendored stats SDK's background executor.
package com.norrinix.sdk.report.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadPool {
    public static final Executor executor = Executors.newSingleThreadExecutor();
}
