/*
 * Keeps a list of payment orders that still have to be reported as analytics events, held in an
 * in-memory map and mirrored into a SharedPreferences-backed cache so they survive restarts. A
 * report round starts in reportPendingOrders, called directly or from a delayed main-thread
 * message, and proceeds only when the online parameter enables recharge-center pay or a saved flag
 * is set. The round fetches an order list from the server on a background task, merges it into the
 * map and cache, then submits every known order id as done on a second task. When the server
 * accepts, each order is tracked as a payment event and dropped from map and cache. The reporting
 * flag stops rounds from overlapping, and init must run before any round because the preference
 * helpers are created there.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.http.HttpRequest;
import com.wa.sdk.common.http.HttpResult;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.pay.model.WAPayReportBean;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.wa.core.WASdkOnlineParameter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentReportManager {

    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls still share
     * one manager.
     */
    private static PaymentReportManager instance;

    /**
     * Orders keyed by order id, the same key used in reportCache; putOrder and removeOrder lock on
     * this map.
     */
    private final Map<String, WAPayReportBean> orderMap = new HashMap<>();
    /**
     * Bound to the main looper, so the message 256 it receives runs reportPendingOrders on the
     * main thread.
     */
    private final ReportHandler handler = new ReportHandler();
    /**
     * Held weakly so the singleton does not keep the application context alive; only needed when
     * tracking events.
     */
    private WeakReference<Context> contextRef = null;
    private WASharedPrefHelper reportCache;
    private WASharedPrefHelper configPrefs;
    private boolean initialized = false;
    /**
     * Set when a round starts and cleared when the order-list request fails or the update task
     * finishes; a call arriving while it is set reschedules instead of starting a second round.
     */
    private boolean reporting = false;

    public static PaymentReportManager getInstance() {
        synchronized (PaymentReportManager.class){
            if (instance == null){
                instance = new PaymentReportManager();
            }
        }
        return instance;
    }

    /**
     * Returns early before init, or when a message 256 is already queued, so repeated calls never
     * stack delayed rounds. It also persists the report flag so later rounds run even when
     * recharge-center pay is off.
     */
    public void scheduleDelayedReport(){
        if (!initialized)
            return;
        if (handler.hasMessages(256))
            return;
        configPrefs.saveBoolean("wa_sdk_payment_report_flag",true);
        int delayTimeMin = configPrefs.getInt("wa_sdk_payment_report_time",15);
        LogUtil.d(LogTags.TAG,"non-native pay: start delay report , delay time:"+delayTimeMin + " min & enable report flag");
        // Minutes to milliseconds: the default of 15 gives 15 * 60 * 1000 = 900000 ms.
        handler.sendEmptyMessageDelayed(256,delayTimeMin * 60 * 1000);
    }

    /**
     * The first call creates both preference helpers and restores saved orders; later calls only
     * replace the context if the earlier one was collected.
     */
    public void init(Context context){
        if (initialized){
            if (contextRef == null || contextRef.get() == null){
                contextRef = new WeakReference<>(context.getApplicationContext());
            }

            return;
        }

        Context ctx = context.getApplicationContext();
        contextRef = new WeakReference<>(context.getApplicationContext());
        reportCache = WASharedPrefHelper.newInstance(ctx,"wa_ghgp_report_cache");
        configPrefs = WASharedPrefHelper.newInstance(ctx,"wa_sdk_config");
        // Restores orders from earlier runs before the initialized flag lets any scheduling or
        // reporting through.
        loadSavedOrders();

        initialized = true;
    }

    private void putOrder(WAPayReportBean bean){
        synchronized (orderMap){
            orderMap.put(bean.getOrderId(),bean);
        }
    }

    private void removeOrder(String orderId){
        synchronized (orderMap){
            orderMap.remove(orderId);
        }
    }

    /**
     * configPrefs must already be set by init, since it is read here without an initialized check.
     */
    public void reportPendingOrders(){
        if (reporting){
            scheduleDelayedReport();
            return;
        }

        int isRechargeCenterPay = WASdkOnlineParameter.getInstance().getClientParameter().getIsRechargeCenterPay();
        // Both values 1 and 2 count as enabled; any other value leaves the decision to the saved
        // flag.
        boolean isEnableRechargeCenterPay = isRechargeCenterPay == 1 || isRechargeCenterPay == 2;
        boolean isEnablePaymentReportFlag = configPrefs.getBoolean("wa_sdk_payment_report_flag",false);
        LogUtil.d(LogTags.TAG,"non-native pay: do report action , isEnableRechargeCenterPay->"+isEnableRechargeCenterPay+",isEnablePaymentReportFlag->"+isEnablePaymentReportFlag);
        if (isEnableRechargeCenterPay || isEnablePaymentReportFlag){
            enableReporting();
            LogUtil.d(LogTags.TAG,"non-native pay: query order list.");
            // Query type 1 is sent as a parameter and is also part of the request signature.
            requestOrderList(1);
        }

    }

    private void requestOrderList(int queryType){
        new OrderListTask().execute(new Integer[]{queryType});
    }

    private void updateOrderStatus(Set<String> orderIds){
        // An empty array is passed because the task reads the ids it copied in its constructor,
        // not its execute arguments.
        new OrderUpdateTask(orderIds).execute(new String[0]);
    }

    private void saveOrder(WAPayReportBean payOrderBean){
        // Stored under the order id, so fetching the same order again overwrites its entry and
        // deleteSavedOrder can remove it by that key.
        reportCache.saveString(payOrderBean.getOrderId(),payOrderBean.toJSON());
    }

    private void deleteSavedOrder(String orderId){
        reportCache.remove(orderId);
    }

    private PaymentReportManager() {
    }

    private void loadSavedOrders() {
        orderMap.clear();
        // Every entry in this cache file is read as order JSON; blank or unparseable entries are
        // skipped but left in the cache.
        Map<String,String> savedOrders = (Map<String, String>) reportCache.getAll();
        for (String key : savedOrders.keySet()){
            String orderJSON = savedOrders.get(key);
            if (StringUtil.isEmpty(orderJSON)){
                continue;
            }
            WAPayReportBean bean = WAPayReportBean.fromJSON(orderJSON);
            if (bean == null){
                continue;
            }
            putOrder(bean);
        }
    }

    private void enableReporting() {
        reporting = true;
    }

    private void disableReporting(){
        reporting = false;
    }

    private class ReportHandler extends Handler {
        public ReportHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 256) {
                reportPendingOrders();
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Raw AsyncTask: queryOrderList runs the network call in the background and handleOrderList
     * merges the outcome on the main thread.
     */
    private class OrderListTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return queryOrderList((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleOrderList((PayOrderResult) o);
        }

        /**
         * Reports 400 for missing parameters, HTTP failure or a parse error; otherwise the result
         * carries the server's own code and msg, plus any orders parsed.
         */
        protected PayOrderResult queryOrderList(Integer... params){
            PayOrderResult result = new PayOrderResult();
            if (params == null || params.length < 1) {
                result.setCode(400);
                result.setMessage("Parameter error.");
                return result;
            }
            int queryType = params[0];
            try {
                String sign = null;
                try {
                    // Request signature: MD5 of app id, app key, client id, SDK version, query type and user id
                    StringBuilder builder = new StringBuilder();
                    builder.append(WASdkProperties.getInstance().getSdkAppId());
                    builder.append(WASdkProperties.getInstance().getSdkAppKey());
                    builder.append(WASdkProperties.getInstance().getClientId());
                    builder.append(WASdkVersion.SDK_VER);
                    builder.append(queryType);
                    builder.append(WASdkProperties.getInstance().getUserId());

                    sign = WAUtil.getMD5Hex(builder.toString());
                } catch (NoSuchAlgorithmException e) {
                    LogUtil.e(LogTags.TAG,"non-native pay: order list request sign error:"+ LogUtil.getStackTrace(e));
                    return result;
                }

                Map<String,Object> requestParams = new HashMap<>();
                // The posted parameters repeat the signed values except the app key, which only
                // enters the signature.
                requestParams.put("appId",WASdkProperties.getInstance().getSdkAppId());
                requestParams.put("clientId",WASdkProperties.getInstance().getClientId());
                requestParams.put("sdkVer",WASdkVersion.SDK_VER);
                requestParams.put("userId",WASdkProperties.getInstance().getUserId());
                requestParams.put("queryType",queryType);
                requestParams.put("osign",sign);

                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                        WASdkProperties.getInstance().getSdkRequestBaseUrl()+"/v2/pay/order_list.do",requestParams);
                String responseData = httpResult.getResponseData();
                LogUtil.d(LogTags.TAG,"non-native pay: order list ，response data："+responseData);
                // Orders are read only when both the HTTP status and the body's code field are
                // 200.
                if(200 == httpResult.getResponseCode()){
                    JSONObject rootJson = new JSONObject(responseData);
                    int code = rootJson.optInt("code");
                    String message = rootJson.optString("msg");
                    result.setCode(code);
                    result.setMessage(message);

                    if(200 != code){
                        return result;
                    }

                    JSONArray orderArray = rootJson.optJSONArray("orderIdList");
                    // A missing list still counts as success with no new orders, so saved orders
                    // are still submitted.
                    if (orderArray == null){
                        return result;
                    }
                    for (int i = 0; i < orderArray.length(); i++) {
                        JSONObject orderJson = orderArray.optJSONObject(i);
                        if (orderJson != null) {
                            WAPayReportBean bean = new WAPayReportBean();
                            // Missing fields fall back to the opt defaults, an empty string or 0.
                            bean.setOrderId(orderJson.optString("orderId"));
                            bean.putExtra("productName",orderJson.optString("productName"));
                            bean.setDefaultAmountMicros(orderJson.optLong("defaultAmountMicros"));
                            bean.setDefaultCurrency(orderJson.optString("defaultCurrency"));
                            bean.setPlatform(orderJson.optString("channel"));
                            bean.setVirtualCoinAmount(orderJson.optLong("gameAmount"));
                            bean.setVirtualCurrency(orderJson.optString("gameCurrency"));
                            result.addReport(bean);
                        }
                    }

                }else{
                    result.setCode(400);
                    result.setMessage("Http request error.");
                    return result;
                }
            } catch (IOException e) {
                LogUtil.e(LogTags.TAG,"non-native pay: order list ，IOException："+LogUtil.getStackTrace(e));
                result.setCode(400);
                result.setMessage("Http request error.");
                return result;
            } catch (JSONException e) {
                LogUtil.e(LogTags.TAG,"non-native pay: order list ，IOException："+LogUtil.getStackTrace(e));
                result.setCode(400);
                result.setMessage("Http request error.");
                return result;
            }

            return result;
        }

        /**
         * A failed fetch ends the round by clearing the reporting flag; a successful one merges
         * fetched orders into map and cache, then submits every id in the map, including ones
         * restored from the cache.
         */
        protected void handleOrderList(PayOrderResult result){
            super.onPostExecute(result);
            if (result.getCode() != 200){
                disableReporting();
            } else {
                for (WAPayReportBean bean : result.getReports()) {
                    putOrder(bean);
                    saveOrder(bean);
                }

                LogUtil.d(LogTags.TAG, "non-native pay: request report order list. size-> " + orderMap.keySet().size());
                // keySet is a live view of the map; the update task copies it in its constructor,
                // so later map changes do not alter the ids being submitted.
                updateOrderStatus(orderMap.keySet());
            }
        }
    }

    private class OrderUpdateTask extends AsyncTask {

        /**
         * Private copy of the ids submitted in this round; handleUpdateResult uses the same set to
         * decide which orders to report and remove.
         */
        private final Set<String> pendingOrderIds = new HashSet<>();
        public OrderUpdateTask(Set<String> orderIds){
            pendingOrderIds.addAll(orderIds);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return submitOrderDone((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleUpdateResult((WAResult) o);
        }

        protected WAResult submitOrderDone(String... params){
            WAResult result = new WAResult();
            // With nothing to submit the result is 400, so handleUpdateResult only clears the
            // reporting flag.
            if (pendingOrderIds.isEmpty()){
                result.setCode(400);
                result.setMessage("No order to update");
                return result;
            }

            StringBuilder builder = new StringBuilder();
            for (String orderId : pendingOrderIds){
                builder.append(orderId);
                builder.append(",");
            }
            // Removes the trailing comma, so ids a and b become "a,b"; HashSet order is not fixed,
            // but the same string feeds both the signature and the orderIds parameter.
            builder.deleteCharAt(builder.lastIndexOf(","));

            String orderIds = builder.toString();

            String sign = null;
            try {
                StringBuilder signBuilder = new StringBuilder();
                signBuilder.append(WASdkProperties.getInstance().getSdkAppId());
                signBuilder.append(WASdkProperties.getInstance().getSdkAppKey());
                signBuilder.append(WASdkProperties.getInstance().getClientId());
                signBuilder.append(WASdkVersion.SDK_VER);
                signBuilder.append(orderIds);
                signBuilder.append(WASdkProperties.getInstance().getUserId());

                sign = WAUtil.getMD5Hex(signBuilder.toString());
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(LogTags.TAG,"non-native pay: update order request sign error:"+ LogUtil.getStackTrace(e));
                return result;
            }

            Map<String,Object> requestParams = new HashMap<>();
            requestParams.put("appId",WASdkProperties.getInstance().getSdkAppId());
            requestParams.put("clientId",WASdkProperties.getInstance().getClientId());
            requestParams.put("sdkVer",WASdkVersion.SDK_VER);
            requestParams.put("userId",WASdkProperties.getInstance().getUserId());
            requestParams.put("orderIds",orderIds);
            requestParams.put("osign",sign);

            try {
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                        WASdkProperties.getInstance().getSdkRequestBaseUrl()+"/v2/pay/clt_status_done.do",requestParams);
                String responseData = httpResult.getResponseData();
                LogUtil.d(LogTags.TAG,"non-native pay: update order ，response data："+responseData);
                // The code comes from the body, so a 200 HTTP reply with a non-200 code still
                // leaves the orders pending.
                if(200 == httpResult.getResponseCode()){
                    JSONObject rootJson = new JSONObject(responseData);
                    int code = rootJson.optInt("code");
                    String message = rootJson.optString("msg");
                    result.setCode(code);
                    result.setMessage(message);

                }else{
                    result.setCode(400);
                    result.setMessage("Http request error.");
                }
            } catch (IOException e) {
                LogUtil.e(LogTags.TAG,"non-native pay:update order list ，IOException："+LogUtil.getStackTrace(e));
                result.setCode(400);
                result.setMessage("Http request error.");
            } catch (JSONException e) {
                LogUtil.e(LogTags.TAG,"non-native pay:update order list ，IOException："+LogUtil.getStackTrace(e));
                result.setCode(400);
                result.setMessage("Http request error.");
            }
            return result;
        }

        /**
         * On code 200 every submitted order is tracked as a ghw_payment event, then removed from
         * map and cache. If the context has been collected, the orders stay stored for a later
         * round. The reporting flag is cleared on every path.
         */
        protected void handleUpdateResult(WAResult result){
            super.onPostExecute(result);
            if (result.getCode() == 200){
                Context context = contextRef.get();
                if (context != null){
                    for (String orderId : pendingOrderIds) {
                        WAPayReportBean order = orderMap.get(orderId);
                        // The amount is converted from micros with microsToDollar and used both as
                        // the event value and as currencyAmount; iapAmount is fixed at 1.
                        new WAEvent.Builder().setDefaultEventName("ghw_payment").setDefaultValue(WAUtil.microsToDollar(order.getDefaultAmountMicros()))
                                .addDefaultEventValue("transactionId", orderId).addDefaultEventValue("paymentType", order.getPlatform())
                                .addDefaultEventValue("currencyType", order.getDefaultCurrency())
                                .addDefaultEventValue("currencyAmount", WAUtil.microsToDollar(order.getDefaultAmountMicros()))
                                .addDefaultEventValue("virtualCoinAmount", order.getVirtualCoinAmount())
                                .addDefaultEventValue("virtualCurrency", order.getVirtualCurrency())
                                .addDefaultEventValue("iapName", order.getExtra("productName")).addDefaultEventValue("iapAmount", 1)
                                .addDefaultEventValue("level", WASdkProperties.getInstance().getLevel())
                                .disableChannel("WINGA").build().track(context);

                        // The order is removed only after its event has been built and tracked, so
                        // the cache entry outlives the tracking call.
                        removeOrder(orderId);
                        deleteSavedOrder(orderId);
                        LogUtil.d(LogTags.TAG,"non-native pay: push event order->"+orderId);
                    }

                }

            }
            disableReporting();
        }
    }
}
