package com.wa.sdk.common.model;

import android.content.Intent;

/**
 * Receives the onActivityResult() calls of an Activity and hands them to the registered callbacks.
 */
public interface WAICallbackManager {

    /**
     * @return true if a registered callback handled the result
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Creates the callback managers.
     */
    class Factory {

        private Factory() {
        }

        /**
         * @return a new, empty callback manager
         */
        public static WAICallbackManager create() {
            return new WACallbackManagerImpl();
        }
    }
}
