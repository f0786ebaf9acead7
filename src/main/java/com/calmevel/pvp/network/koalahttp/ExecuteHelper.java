/*
 * Keeps one shared instance: background work runs on a cached thread pool, which reuses idle
 * threads and adds new ones when all are busy, and main-thread work is posted through the main
 * Looper.
 */
package com.calmevel.pvp.network.koalahttp;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread, and hands results back to it.
 */
public class ExecuteHelper {
    private static final ExecuteHelper logicHelper = new ExecuteHelper();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecuteHelper getLogicHelper() {
        return logicHelper;
    }

    public void executeOnBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    public void executeOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
