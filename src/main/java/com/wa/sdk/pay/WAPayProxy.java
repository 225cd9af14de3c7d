/*
 * Routes the game's pay calls to the WINGA PAY component, looked up through WAComponentFactory on
 * every call. Each method first resolves the module with getPay, which reports a missing module to
 * the callback with code 400, so the call ends there without reaching the module. Only initialize
 * calls WASdkProperties.initComponents, and it does so before looking up the module.
 */
package com.wa.sdk.pay;

import android.app.Activity;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.pay.model.WAPurchaseResult;
import com.wa.sdk.pay.model.WASkuResult;

/**
 * Static facade of the pay module, served by the WINGA "PAY" component.
 */
public final class WAPayProxy {

    private WAPayProxy() {
    }

    private static WAIPay getPay(WACallback<?> callback) {
        WAIPay pay = WAComponentFactory.createComponent("WINGA", "PAY");
        if (pay == null) {
            LogUtil.e(LogUtil.TAG, "WAPayProxy--pay module not supported");
            if (callback != null) {
                // Null callbacks are allowed; then the missing module is only logged.
                callback.onError(400, "Pay module not supported", null, null);
            }
        }
        return pay;
    }

    public static void initialize(Activity activity, WACallback<WAResult> callback) {
        // Kept ahead of getPay, so the lookup runs only after initComponents has run.
        WASdkProperties.getInstance().initComponents(activity);
        WAIPay pay = getPay(callback);
        if (pay != null) {
            pay.initialize(activity, callback);
        }
    }

    public static void queryInventory(WACallback<WASkuResult> callback) {
        WAIPay pay = getPay(callback);
        if (pay != null) {
            pay.queryInventory(callback);
        }
    }

    /**
     * Opens the pay screen, where the player chooses a pay channel for the product.
     */
    public static void payUI(Activity activity, String productId, String extInfo, WACallback<WAPurchaseResult> callback) {
        WAIPay pay = getPay(callback);
        if (pay != null) {
            pay.payUI(activity, productId, extInfo, callback);
        }
    }
}
