// Stand-in for the app store's billing (not rebuilt here): the pay component of the store channel,
// registered as com.wa.sdk.component.GOOGLE.PAY, which the pay screen hands a channel of pay
// method 1 named GOOGLE. The store answers unpaid (the user cancelled) unless a test has called
// setPaid; only then is a purchase paid: an order is made on the SDK's server and the purchase
// reported to it, through the WINGA pay component. Each purchase goes into the purchase log.
package com.wa.sdk.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.pay.WAIPay;
import com.wa.sdk.pay.model.WAPayOrderResult;
import com.wa.sdk.pay.model.WAPayReportBean;
import com.wa.sdk.pay.model.WAPayReportResult;
import com.wa.sdk.pay.model.WAPurchaseResult;
import com.wa.sdk.pay.model.WASkuResult;
import com.wa.sdk.pay.observer.WAPayReportObserver;

import java.util.Map;

public class StorePayStub extends WAIPay {

    private static final String PLATFORM = "GOOGLE";

    /** The store's price of a purchase while it answers paid; null while it answers unpaid */
    private static String paidCurrency;
    private static long paidMicros;

    /** For a test only: the store's purchases are paid, at this price, until setUnpaid. */
    public static synchronized void setPaid(long priceMicros, String currency) {
        paidMicros = priceMicros;
        paidCurrency = currency;
    }

    public static synchronized void setUnpaid() {
        paidCurrency = null;
    }

    private static WAIPay sdkPay() {
        return WAComponentFactory.createComponent("WINGA", "PAY");
    }

    @Override
    public void initialize(Context context, WACallback<WAResult> callback) {
        if (callback != null) {
            callback.onSuccess(200, "Store ready", new WAResult<>(200, "Store ready"));
        }
    }

    @Override
    public void queryInventory(WACallback<WASkuResult> callback) {
        if (callback != null) {
            callback.onError(400, "The store stand-in lists no products", null, null);
        }
    }

    @Override
    public void pay(Activity activity, final String skuId, final String payload, final WACallback<WAPurchaseResult> callback) {
        final String currency;
        final long micros;
        synchronized (StorePayStub.class) {
            currency = paidCurrency;
            micros = paidMicros;
        }
        if (currency == null) {
            sdkPay().payLog(PLATFORM, "Purchase cancelled", skuId);
            callback.onCancel();
            return;
        }
        sdkPay().createOrder(skuId, skuId, micros, currency, payload, "", new WACallback<WAPayOrderResult>() {
            @Override
            public void onSuccess(int code, String message, WAPayOrderResult order) {
                String orderId = String.valueOf(order.getData());
                sdkPay().payLog(PLATFORM, "Purchase paid, order " + orderId, skuId);
                WAPayReportBean report = new WAPayReportBean();
                report.setOrderId(orderId);
                report.setPlatform(PLATFORM);
                report.setDefaultCurrency(currency);
                report.setDefaultAmountMicros(micros);
                sdkPay().reportPurchaseResult(report, true, null);
                WAPurchaseResult result = new WAPurchaseResult();
                result.setCode(200);
                result.setMessage("Purchase paid");
                result.setWAProductId(skuId);
                result.setSku(skuId);
                result.setPlatform(PLATFORM);
                result.setExtInfo(payload);
                callback.onSuccess(200, "Purchase paid", result);
            }

            @Override
            public void onError(int code, String message, WAPayOrderResult order, Throwable throwable) {
                callback.onError(code, message, null, throwable);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    @Override
    public void createOrder(String productSn, String productName, long price, String currency, String payload, String callbackUrl, WACallback<WAPayOrderResult> callback) {
        sdkPay().createOrder(productSn, productName, price, currency, payload, callbackUrl, callback);
    }

    @Override
    public Map<String, WAPayReportBean> getPayReporterMemoryCache() {
        return sdkPay().getPayReporterMemoryCache();
    }

    @Override
    public void initializePayReporter(Context context) {
        sdkPay().initializePayReporter(context);
    }

    @Override
    public boolean isPayServiceAvailable(Context context) {
        return true;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void payLog(String tag, String message, String productSn) {
        sdkPay().payLog(tag, message, productSn);
    }

    @Override
    public void registerReportPurchaseObserver(WAPayReportObserver observer) {
        sdkPay().registerReportPurchaseObserver(observer);
    }

    @Override
    public void unregisterReportPurchaseObserver(WAPayReportObserver observer) {
        sdkPay().unregisterReportPurchaseObserver(observer);
    }

    @Override
    public void reportPurchaseResult(WAPayReportBean reportBean, boolean result, WACallback<WAPayReportResult> callback) {
        sdkPay().reportPurchaseResult(reportBean, result, callback);
    }
}
