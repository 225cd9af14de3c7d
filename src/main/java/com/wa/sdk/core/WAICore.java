/*
 * Abstract core component of a platform: subclasses must implement initialize, and the optional
 * features default to doing nothing or to reporting error 400.
 */
package com.wa.sdk.core;

import android.app.Activity;

import com.wa.sdk.common.model.WACallback;

/**
 * Core component of a platform, initialized with the start activity by WACoreProxy.initialize.
 */
public abstract class WAICore {

    public abstract void initialize(Activity activity);

    public void setDebugMode(boolean enable) {
    }

    public void getHWAdvertisingId(Activity activity, WACallback callback) {
        if (callback != null) {
            callback.onError(400, "Advertising id not supported", null, null);
        }
    }

    public void openReview(Activity activity, WACallback<Boolean> callback) {
        if (callback != null) {
            // Unlike the advertising-id default, this passes true as the third error argument.
            callback.onError(400, "Review not supported", true, null);
        }
    }
}
