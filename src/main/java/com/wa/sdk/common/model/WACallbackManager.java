/*
 * Singleton front for activity results: an Activity passes its onActivityResult arguments here,
 * and they go to one callback manager built by the factory on first use, where callbacks are
 * registered by request code.
 */
package com.wa.sdk.common.model;

import android.content.Intent;

/**
 * Dispatches onActivityResult() calls from an Activity to the registered callbacks.
 */
public class WACallbackManager {

    private final WAICallbackManager mCallbackManager;

    private static WACallbackManager mInstance;

    private WACallbackManager() {
        mCallbackManager = WAICallbackManager.Factory.create();
    }

    public static WACallbackManager getInstance() {
        // Because every call locks on the class, concurrent first calls still build only one
        // instance and one inner manager.
        synchronized (WACallbackManager.class) {
            if (mInstance == null) {
                mInstance = new WACallbackManager();
            }
            return mInstance;
        }
    }

    /**
     * 在activity的OnActivityResult()方法中调用
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void registerCallbackImpl(int requestCode, WACallbackManagerImpl.Callback callback) {
        // Registration needs the concrete implementation, so any other kind of manager from the
        // factory makes this throw instead of dropping the callback.
        if (!(mCallbackManager instanceof WACallbackManagerImpl)) {
            throw new IllegalStateException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((WACallbackManagerImpl)mCallbackManager).registerCallback(requestCode, callback);
    }
}
