package com.wa.sdk.common;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the Activity that was resumed last.
 */
public class WAActivityManager {

    private static WAActivityManager mInstance;

    /**
     * Held weakly, so a finished Activity is not kept alive.
     */
    private WeakReference<Activity> mCurrentActivity;

    private WAActivityManager() {
    }

    public static WAActivityManager getInstance() {
        synchronized (WAActivityManager.class) {
            if (mInstance == null) {
                mInstance = new WAActivityManager();
            }
            return mInstance;
        }
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }
}
