package com.wa.sdk.firebase;

import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WAComponentFactory;

/**
 * Static facade of push, served by the FIREBASE "PUSH" component.
 */
public final class WAPushProxy {

    private WAPushProxy() {
    }

    /**
     * @return the device's push token, or "" when no push module is registered
     */
    public static String getFireabseDeviceToken() {
        WAIPush push = WAComponentFactory.createComponent("FIREBASE", "PUSH");
        if (push == null) {
            LogUtil.e(LogUtil.TAG, "WAPushProxy--push module not supported");
            return "";
        }
        return push.getFireabseDeviceToken();
    }
}
