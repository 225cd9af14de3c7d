/*
 * Routes customer-service calls to the component registered for platform AIHELP and module CSC,
 * which is looked up through WAComponentFactory on each call and shared per class. When no
 * component can be created, the call logs an error and falls back to returning false, doing
 * nothing, or reporting error 400 to the callback.
 */
package com.wa.sdk.csc;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WAComponentFactory;

/**
 * Static facade of customer service, served by the AIHELP "CSC" component.
 */
public final class WACscProxy {

    private WACscProxy() {
    }

    private static WAICsc getCsc() {
        WAICsc csc = WAComponentFactory.createComponent("AIHELP", "CSC");
        if (csc == null) {
            LogUtil.e(LogUtil.TAG, "WACscProxy--customer service module not supported");
        }
        return csc;
    }

    public static boolean isOpenAiHelp() {
        WAICsc csc = getCsc();
        return csc != null && csc.isOpenAiHelp();
    }

    public static void openAiHelpV2() {
        WAICsc csc = getCsc();
        if (csc != null) {
            csc.openAiHelpV2();
        }
    }

    public static void getUnreadMessageCount(WACallback<Integer> callback) {
        WAICsc csc = getCsc();
        if (csc == null) {
            // With a null callback the failure is only logged, by getCsc.
            if (callback != null) {
                callback.onError(400, "Customer service module not supported", null, null);
            }
            return;
        }
        csc.getUnreadMessageCount(callback);
    }
}
