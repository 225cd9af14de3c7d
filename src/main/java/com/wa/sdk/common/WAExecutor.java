package com.wa.sdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared thread pool for the SDK's background work.
 */
public class WAExecutor {

    private static WAExecutor mInstance;

    /**
     * Threads are made on demand and reused, so tasks never wait for one another.
     */
    private final ExecutorService mExecutorService = Executors.newCachedThreadPool();

    private WAExecutor() {
    }

    public static WAExecutor getInstance() {
        synchronized (WAExecutor.class) {
            if (mInstance == null) {
                mInstance = new WAExecutor();
            }
            return mInstance;
        }
    }

    /**
     * Runs the task on a pool thread.
     */
    public void addExecTask(Runnable task) {
        mExecutorService.execute(task);
    }

    /**
     * The pool itself, e.g. for AsyncTask.executeOnExecutor().
     */
    public ExecutorService getExecutorService() {
        return mExecutorService;
    }
}
