/*
 * Reports purchase results to the server and keeps each report with an order id until the server
 * accepts it. reportPurchase caches the report and then sends it. On success the cached report is
 * removed; on error or cancel only its sending mark is cleared, so the next initialize sends it
 * again. The first initialize opens the preferences and merges them with reports made before it.
 * The maps and set are guarded by the instance lock, and requests are started outside it.
 */
package com.wa.sdk.wa.pay;

import android.content.Context;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.pay.model.WAPayReportBean;
import com.wa.sdk.pay.model.WAPayReportResult;
import com.wa.sdk.pay.observer.WAPayReportObserver;
import com.wa.sdk.wa.LogTags;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports purchase results to the SDK's server. A report stays in a memory cache, mirrored in the
 * "wa_pay_report_cache" preferences, until the server takes it, and initialize sends the cached
 * ones again. Observers hear of every finished report.
 */
public class WAPayReporter {

    private static final String PATH_REPORT = "/v1/pay/report_purchase.do";
    private static final String CACHE_NAME = "wa_pay_report_cache";
    /**
     * The same key holds a boolean in the stored JSON and 1 or 0 in the request parameters.
     */
    private static final String KEY_PURCHASE_RESULT = "purchaseResult";
    private static final String KEY_REPORT = "report";

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    private static WAPayReporter instance;

    /**
     * Order id to report not yet taken by the server, in the order they came
     */
    private final Map<String, WAPayReportBean> memoryCache = new LinkedHashMap<>();
    /**
     * Order id to the purchase result of its cached report
     */
    private final Map<String, Boolean> purchaseResults = new HashMap<>();
    /**
     * Order ids whose report is being sent, so initialize does not send them twice
     */
    private final Set<String> sendingOrders = new HashSet<>();
    private final List<WAPayReportObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Null until initialize runs. Until then cacheReport keeps reports in memory only, and
     * loadCachedReports writes them out later.
     */
    private WASharedPrefHelper reportCache;

    public static WAPayReporter getInstance() {
        synchronized (WAPayReporter.class) {
            if (instance == null) {
                instance = new WAPayReporter();
            }
            return instance;
        }
    }

    private WAPayReporter() {
    }

    /**
     * The first call loads the reports cached by an earlier run. Every call sends again the cached
     * reports that are not being sent.
     */
    public void initialize(Context context) {
        List<String> orderIds;
        synchronized (this) {
            if (reportCache == null) {
                reportCache = WASharedPrefHelper.newInstance(context.getApplicationContext(), CACHE_NAME);
                loadCachedReports();
            }
            // A snapshot of the keys is taken because send callbacks and removeReport change
            // memoryCache while this loop runs outside the lock.
            orderIds = new ArrayList<>(memoryCache.keySet());
        }
        for (String orderId : orderIds) {
            WAPayReportBean bean;
            boolean purchaseResult;
            synchronized (this) {
                bean = memoryCache.get(orderId);
                // Each order is checked again under the lock, because it may have been removed or
                // started sending after the snapshot was taken.
                if (bean == null || sendingOrders.contains(orderId)) {
                    continue;
                }
                Boolean result = purchaseResults.get(orderId);
                // A missing stored result counts as a failed purchase.
                purchaseResult = result != null && result;
            }
            LogUtil.d(LogTags.TAG, "WAPayReporter--report cached purchase: " + orderId);
            // With no callback, only the observers hear the outcome of a resent report.
            send(bean, purchaseResult, null);
        }
    }

    /**
     * A copy of the reports not yet taken by the server, keyed by order id.
     */
    public synchronized Map<String, WAPayReportBean> getPayReporterMemoryCache() {
        // Returns a copy, so callers cannot change the cache and their iteration is not affected
        // by concurrent removals.
        return new HashMap<>(memoryCache);
    }

    public void registerReportObserver(WAPayReportObserver observer) {
        // A repeated registration is ignored, so each observer is told once per report.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterReportObserver(WAPayReportObserver observer) {
        observers.remove(observer);
    }

    /**
     * Caches the report (when it has an order id) and sends it. The callback and the observers are
     * answered on the main thread: success when the server's code is 200.
     *
     * @param result whether the purchase succeeded
     */
    public void reportPurchase(WAPayReportBean reportBean, boolean result, WACallback<WAPayReportResult> callback) {
        // Caching first means the report is kept, and resent on a later initialize, if the send
        // never finishes.
        cacheReport(reportBean, result);
        send(reportBean, result, callback);
    }

    private void send(final WAPayReportBean bean, boolean purchaseResult, final WACallback<WAPayReportResult> callback) {
        // A report with an empty order id is neither marked, cached nor removed, so it is sent
        // once and never retried.
        final String orderId = bean.getOrderId();
        synchronized (this) {
            if (!StringUtil.isEmpty(orderId)) {
                sendingOrders.add(orderId);
            }
        }
        // "{}" is used when the bean's JSON has no "extras" object or cannot be parsed.
        String extras = "{}";
        try {
            JSONObject extrasJson = new JSONObject(bean.toJSON()).optJSONObject("extras");
            if (extrasJson != null) {
                extras = extrasJson.toString();
            }
        } catch (JSONException e) {
            LogUtil.e(LogTags.TAG, "WAPayReporter--read report extras error: " + LogUtil.getStackTrace(e));
        }

        // Every value below is signed, in this order
        WASdkProperties properties = WASdkProperties.getInstance();
        // A LinkedHashMap keeps the put order. Moving or adding a put changes what is signed.
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("userId", properties.getUserId());
        params.put("serverId", properties.getServerId());
        params.put("gameUserId", properties.getGameUserId());
        params.put("orderId", nonNull(orderId));
        params.put("platform", nonNull(bean.getPlatform()));
        // For example, a failed purchase is sent as purchaseResult=0 and a successful one as 1.
        params.put(KEY_PURCHASE_RESULT, purchaseResult ? 1 : 0);
        params.put("defaultCurrency", nonNull(bean.getDefaultCurrency()));
        params.put("defaultAmountMicros", bean.getDefaultAmountMicros());
        params.put("virtualCurrency", nonNull(bean.getVirtualCurrency()));
        params.put("virtualCoinAmount", bean.getVirtualCoinAmount());
        params.put("extras", extras);
        HashMap<String, Object> requestParams = HttpTask.getRequestParams(params);

        new HttpTask(PATH_REPORT, requestParams, new WACallback<WAResult<JSONObject>>() {
            @Override
            public void onSuccess(int code, String message, WAResult<JSONObject> result) {
                // The report leaves memory and preferences as soon as onSuccess arrives, whatever
                // code finish then checks.
                removeReport(orderId);
                finish(bean, code, message, callback);
            }

            @Override
            public void onError(int code, String message, WAResult<JSONObject> result, Throwable throwable) {
                LogUtil.e(LogTags.TAG, "WAPayReporter--report purchase failed: " + orderId + ", " + code + ", " + message);
                synchronized (WAPayReporter.this) {
                    // Only the sending mark is cleared. The cached report stays for the next
                    // initialize to resend.
                    sendingOrders.remove(orderId);
                }
                finish(bean, code, message, callback);
            }

            @Override
            public void onCancel() {
                // The observers are not told of a cancel. Only the caller's callback hears it.
                synchronized (WAPayReporter.this) {
                    sendingOrders.remove(orderId);
                }
                if (callback != null) {
                    callback.onCancel();
                }
            }
        }).execute();
    }

    /**
     * A code of 200 gives onSuccess and any other code gives onError with no throwable. The
     * observers then get the same result object either way.
     */
    private void finish(WAPayReportBean bean, int code, String message, WACallback<WAPayReportResult> callback) {
        WAPayReportResult result = new WAPayReportResult();
        result.setCode(code);
        result.setMessage(message);
        if (callback != null) {
            if (code == 200) {
                callback.onSuccess(code, message, result);
            } else {
                callback.onError(code, message, result, null);
            }
        }
        // The copy-on-write list lets an observer unregister during this loop without breaking it.
        for (WAPayReportObserver observer : observers) {
            observer.onReportResult(bean, result);
        }
    }

    /**
     * Reporting the same order again replaces its bean and result. The LinkedHashMap keeps the
     * order's first position.
     */
    private synchronized void cacheReport(WAPayReportBean bean, boolean purchaseResult) {
        String orderId = bean.getOrderId();
        if (StringUtil.isEmpty(orderId)) {
            return;
        }
        memoryCache.put(orderId, bean);
        purchaseResults.put(orderId, purchaseResult);
        if (reportCache != null) {
            JSONObject json = new JSONObject();
            try {
                json.put(KEY_PURCHASE_RESULT, purchaseResult);
                json.put(KEY_REPORT, bean.toJSON());
            } catch (JSONException e) {
                // Only non-finite numbers make put throw
            }
            // Stored under the order id as {"purchaseResult":bool,"report":"<bean JSON>"}, which
            // is the form loadCachedReports reads back.
            reportCache.saveString(orderId, json.toString());
        }
    }

    private synchronized void removeReport(String orderId) {
        if (StringUtil.isEmpty(orderId)) {
            return;
        }
        // The sending mark goes too, so a later report of the same order can be sent again.
        sendingOrders.remove(orderId);
        memoryCache.remove(orderId);
        purchaseResults.remove(orderId);
        if (reportCache != null) {
            reportCache.remove(orderId);
        }
    }

    /**
     * Entries that can't be read are dropped from the preferences. Called with the lock held.
     */
    private void loadCachedReports() {
        Map<String, ?> saved = reportCache.getAll();
        for (Map.Entry<String, ?> entry : saved.entrySet()) {
            String orderId = entry.getKey();
            WAPayReportBean bean = null;
            boolean purchaseResult = false;
            // Values that are not strings are not parsed and are dropped below.
            if (entry.getValue() instanceof String) {
                try {
                    JSONObject json = new JSONObject((String) entry.getValue());
                    purchaseResult = json.optBoolean(KEY_PURCHASE_RESULT);
                    // When no bean can be made from the stored report, bean stays null and the
                    // entry is removed from the preferences.
                    bean = WAPayReportBean.fromJSON(json.optString(KEY_REPORT, null));
                } catch (JSONException e) {
                    LogUtil.e(LogTags.TAG, "WAPayReporter--read cached report error: " + LogUtil.getStackTrace(e));
                }
            }
            if (bean == null) {
                reportCache.remove(orderId);
                continue;
            }
            // A report made in memory before initialize wins over a stored one with the same order
            // id.
            if (!memoryCache.containsKey(orderId)) {
                memoryCache.put(orderId, bean);
                purchaseResults.put(orderId, purchaseResult);
            }
        }
        // Reports made before initialize were kept in memory only
        for (Map.Entry<String, WAPayReportBean> entry : new ArrayList<>(memoryCache.entrySet())) {
            // Reports missing from the preferences are written through cacheReport. Its lock is
            // re-entered, because the caller already holds it.
            if (!saved.containsKey(entry.getKey())) {
                Boolean result = purchaseResults.get(entry.getKey());
                cacheReport(entry.getValue(), result != null && result);
            }
        }
    }

    private static String nonNull(String value) {
        // Null strings become "", so the signed parameters hold no nulls.
        return value == null ? "" : value;
    }
}
