package com.wa.sdk;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared executors of the app side of the SDK.
 */
public class WAAppExecutors {

    private static final int NETWORK_THREAD_COUNT = 3;

    private static WAAppExecutors mInstance;

    private final Executor mNetworkIO;

    private WAAppExecutors() {
        mNetworkIO = Executors.newFixedThreadPool(NETWORK_THREAD_COUNT);
    }

    public static WAAppExecutors getInstance() {
        synchronized (WAAppExecutors.class) {
            if (mInstance == null) {
                mInstance = new WAAppExecutors();
            }
            return mInstance;
        }
    }

    /**
     * For network requests: a pool of 3 threads, so further requests queue up.
     */
    public Executor networkIO() {
        return mNetworkIO;
    }
}
