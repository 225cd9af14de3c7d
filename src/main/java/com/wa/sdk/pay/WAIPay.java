/*
 * Defines what a platform's pay module must provide: setup, inventory query, purchase, order
 * creation, purchase reporting with observers, and activity-result and teardown hooks. WAPayProxy
 * obtains the implementation as the WINGA PAY component and forwards its initialize,
 * queryInventory and payUI calls to it. The two payUI overloads are the only concrete members, and
 * a subclass that does not override them fails each request through the callback with code 400.
 */
package com.wa.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.pay.model.WAPayOrderResult;
import com.wa.sdk.pay.model.WAPayReportBean;
import com.wa.sdk.pay.model.WAPayReportResult;
import com.wa.sdk.pay.model.WAPurchaseResult;
import com.wa.sdk.pay.model.WASdkPayChannel;
import com.wa.sdk.pay.model.WASkuResult;
import com.wa.sdk.pay.observer.WAPayReportObserver;

import java.util.Map;

/**
 * Pay module of a platform.
 */
public abstract class WAIPay {

    public abstract void initialize(Context context, WACallback<WAResult> callback);

    public abstract void queryInventory(WACallback<WASkuResult> callback);

    public abstract void pay(Activity activity, String skuId, String payload, WACallback<WAPurchaseResult> callback);

    /**
     * Opens the module's pay screen for a product. A module without a pay screen can't.
     */
    public void payUI(Activity activity, String productId, String extInfo, WACallback<WAPurchaseResult> callback) {
        // The callback is optional; with null the unsupported request is dropped and nothing is
        // reported.
        if (callback != null) {
            callback.onError(400, "Pay UI not supported", null, null);
        }
    }

    /**
     * Pays through a channel chosen on the pay screen. A module without its own pay screen can't.
     */
    public void payUI(Activity activity, WASdkPayChannel channel, WACallback<WAPurchaseResult> callback) {
        if (callback != null) {
            callback.onError(400, "Pay UI not supported", null, null);
        }
    }

    public abstract void createOrder(String productSn, String productName, long price, String currency, String payload, String callbackUrl, WACallback<WAPayOrderResult> callback);

    public abstract Map<String, WAPayReportBean> getPayReporterMemoryCache();

    public abstract void initializePayReporter(Context context);

    public abstract boolean isPayServiceAvailable(Context context);

    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onDestroy();

    public abstract void payLog(String tag, String message, String productSn);

    /**
     * Registered observers are told on the main thread each time a report ends, including retries,
     * as WAPayReportObserver states.
     */
    public abstract void registerReportPurchaseObserver(WAPayReportObserver observer);

    public abstract void unregisterReportPurchaseObserver(WAPayReportObserver observer);

    public abstract void reportPurchaseResult(WAPayReportBean reportBean, boolean result, WACallback<WAPayReportResult> callback);
}
