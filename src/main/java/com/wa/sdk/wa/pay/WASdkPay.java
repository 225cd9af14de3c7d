/*
 * Routes the SDK's pay interface to shared singletons. PayChannelManager handles orders,
 * purchases, inventory and teardown, WAPayReporter holds report observers, its report cache and
 * purchase reporting, and PurchaseLogger records purchase log lines. The class keeps no fields, so
 * every piece of state lives in those singletons and outlives any one instance. initialize must
 * run before the reporting and logging calls rely on their singletons.
 */
package com.wa.sdk.wa.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.pay.WAIPay;
import com.wa.sdk.pay.model.WAPayOrderResult;
import com.wa.sdk.pay.model.WAPayReportBean;
import com.wa.sdk.pay.model.WAPayReportResult;
import com.wa.sdk.pay.model.WAPurchaseResult;
import com.wa.sdk.pay.model.WASkuResult;
import com.wa.sdk.pay.observer.WAPayReportObserver;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.PayDialog;
import com.wa.sdk.wa.PaymentReportManager;
import com.wa.sdk.wa.PurchaseLogger;

import java.util.Map;

public class WASdkPay extends WAIPay {

    @Override
    public void createOrder(String productSn, String productName, long price, String currency, String payload, String callbackUrl, final WACallback<WAPayOrderResult> callback) {
        PayChannelManager.getInstance().createOrder(productSn, productName, price, currency, payload, callbackUrl, callback);
    }

    @Override
    public Map<String, WAPayReportBean> getPayReporterMemoryCache() {
        return WAPayReporter.getInstance().getPayReporterMemoryCache();
    }

    @Override
    public void initialize(Context context, WACallback<WAResult> callback) {
        // Sets up the logger, reporter and report manager in turn, then reports success with code
        // 200; a null callback is allowed and simply skipped.
        PurchaseLogger.getInstance().initialize(context);
        WAPayReporter.getInstance().initialize(context);
        PaymentReportManager.getInstance().init(context);
        if (callback != null) {
            callback.onSuccess(200, "WASdkPay initialize success!", new WAResult<>(200, "WASdkPay initialize success!"));
        }
    }

    @Override
    public void initializePayReporter(Context context) {
        // Sets up only the reporter and does not touch PurchaseLogger or PaymentReportManager.
        WAPayReporter.getInstance().initialize(context);
    }

    @Override
    public boolean isPayServiceAvailable(Context context) {
        // Available when a WINGA pay component can be created
        WAIPay waipay = WAComponentFactory.createComponent(
                "WINGA",
                "PAY");
        // A new component is built on every call only to test for null, then discarded.
        return waipay != null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false: this class consumes no activity results itself.
        return false;
    }

    @Override
    public void onDestroy() {
        // Only the channel manager is torn down; reporter observers and cached report data remain.
        PayChannelManager.getInstance().onDestroy();
    }

    @Override
    public void pay(Activity activity, String skuId, String payload, WACallback<WAPurchaseResult> callback) {
        // The SKU and payload are logged before delegating, so the attempt is recorded even if the
        // channel call fails.
        LogUtil.d(LogTags.TAG, "Call pay product: " + skuId + ", ext:" + payload);
        PayChannelManager.getInstance().pay(activity, skuId, payload, callback);
    }

    @Override
    public void payUI(Activity activity, String productId, String extInfo, WACallback<WAPurchaseResult> callback) {
        // Unlike pay, this goes through a dialog rather than calling the channel manager directly.
        PayDialog.showPayDialog(activity, productId, extInfo, callback);
    }

    @Override
    public void payLog(String tag, String message, String productSn) {
        PurchaseLogger.getInstance().logPurchase(tag, message, productSn);
    }

    @Override
    public void queryInventory(WACallback<WASkuResult> callback) {
        PayChannelManager.getInstance().queryInventory(callback);
    }

    @Override
    public void registerReportPurchaseObserver(WAPayReportObserver observer) {
        // Observers are held by the shared reporter, so they stay registered until
        // unregisterReportPurchaseObserver is called.
        WAPayReporter.getInstance().registerReportObserver(observer);
    }

    @Override
    public void reportPurchaseResult(WAPayReportBean reportBean, boolean result, WACallback<WAPayReportResult> callback) {
        WAPayReporter.getInstance().reportPurchase(reportBean, result, callback);
    }

    @Override
    public void unregisterReportPurchaseObserver(WAPayReportObserver observer) {
        WAPayReporter.getInstance().unregisterReportObserver(observer);
    }
}
