package com.wa.sdk.wa.pay;

import android.app.Activity;

import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.pay.WAIPay;
import com.wa.sdk.pay.model.WAPayOrderResult;
import com.wa.sdk.pay.model.WAPurchaseResult;
import com.wa.sdk.pay.model.WASdkPayChannel;
import com.wa.sdk.pay.model.WASkuResult;
import com.wa.sdk.wa.ChannelGroup;
import com.wa.sdk.wa.ExternalPayHandler;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.PaymentReportManager;
import com.wa.sdk.wa.SandboxPayment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the pay channels of each product, as the SDK's server lists them (queryInventory loads
 * them all), pays a product through its channels and creates pay orders. Server answers come back
 * on the main thread.
 */
public class PayChannelManager {

    private static final String PATH_CHANNEL_LIST = "/v1/pay/channel_list.do";
    private static final String PATH_CREATE_ORDER = "/v1/pay/create_order.do";

    private static PayChannelManager instance;

    /**
     * Product id to its channels, from the last load that succeeded
     */
    private final Map<String, ChannelGroup> channelGroups = new LinkedHashMap<>();
    /**
     * Answered when the running load ends
     */
    private final List<WACallback<WASkuResult>> loadCallbacks = new ArrayList<>();
    private HttpTask loadTask;
    private boolean loading = false;

    public static PayChannelManager getInstance() {
        synchronized (PayChannelManager.class) {
            if (instance == null) {
                instance = new PayChannelManager();
            }
            return instance;
        }
    }

    private PayChannelManager() {
    }

    /**
     * True while the channel list is being loaded.
     */
    public synchronized boolean isLoading() {
        return loading;
    }

    /**
     * The channels of a product, or null when the product has none or they are not loaded yet.
     */
    public synchronized ChannelGroup getChannelGroup(String productId) {
        return channelGroups.get(productId);
    }

    /**
     * Loads the pay channels of every product from the server. The result's data is the map of
     * product id to {@link ChannelGroup}. A call made while a load runs waits for that load.
     */
    public void queryInventory(WACallback<WASkuResult> callback) {
        loadChannels(callback);
    }

    /**
     * Pays a product without the pay screen, through the first of its channels this app can
     * serve, the way the pay screen pays a chosen channel. Channels are loaded first when they are
     * not. An external pay page (method 3) gives no result here; the paid order comes back
     * through PaymentReportManager.
     */
    public void pay(final Activity activity, final String productId, final String extInfo, final WACallback<WAPurchaseResult> callback) {
        ChannelGroup group = getChannelGroup(productId);
        if (group != null) {
            payWithChannels(activity, productId, extInfo, group, callback);
            return;
        }
        loadChannels(new WACallback<WASkuResult>() {
            @Override
            public void onSuccess(int code, String message, WASkuResult result) {
                ChannelGroup loaded = getChannelGroup(productId);
                if (loaded == null) {
                    if (callback != null) {
                        callback.onError(400, "No pay channel for product: " + productId, null, null);
                    }
                    return;
                }
                payWithChannels(activity, productId, extInfo, loaded, callback);
            }

            @Override
            public void onError(int code, String message, WASkuResult result, Throwable throwable) {
                if (callback != null) {
                    callback.onError(code, "Query pay channels failed: " + message, null, throwable);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * Creates a pay order on the server. On success the result's data is the order id.
     */
    public void createOrder(String productSn, String productName, long price, String currency, String payload,
                            String callbackUrl, final WACallback<WAPayOrderResult> callback) {
        WASdkProperties properties = WASdkProperties.getInstance();
        // Every value below is signed, in this order
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("userId", properties.getUserId());
        params.put("serverId", properties.getServerId());
        params.put("gameUserId", properties.getGameUserId());
        params.put("productSn", nonNull(productSn));
        params.put("productName", nonNull(productName));
        params.put("price", price);
        params.put("currency", nonNull(currency));
        params.put("payload", nonNull(payload));
        params.put("callbackUrl", nonNull(callbackUrl));
        HashMap<String, Object> requestParams = HttpTask.getRequestParams(params);
        new HttpTask(PATH_CREATE_ORDER, requestParams, new WACallback<WAResult<JSONObject>>() {
            @Override
            public void onSuccess(int code, String message, WAResult<JSONObject> result) {
                WAPayOrderResult orderResult = new WAPayOrderResult();
                orderResult.setCode(code);
                orderResult.setMessage(message);
                orderResult.setData(result.getData().optString("orderId"));
                if (callback != null) {
                    callback.onSuccess(code, message, orderResult);
                }
            }

            @Override
            public void onError(int code, String message, WAResult<JSONObject> result, Throwable throwable) {
                LogUtil.e(LogTags.TAG, "Create order failed: " + code + ", " + message);
                WAPayOrderResult orderResult = new WAPayOrderResult();
                orderResult.setCode(code);
                orderResult.setMessage(message);
                if (callback != null) {
                    callback.onError(code, message, orderResult, throwable);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        }).execute();
    }

    /**
     * Stops a running load, whose waiting callers get onCancel, and forgets the loaded channels.
     */
    public void onDestroy() {
        List<WACallback<WASkuResult>> callbacks;
        synchronized (this) {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loading = false;
            channelGroups.clear();
            callbacks = new ArrayList<>(loadCallbacks);
            loadCallbacks.clear();
        }
        for (WACallback<WASkuResult> callback : callbacks) {
            callback.onCancel();
        }
    }

    private void loadChannels(WACallback<WASkuResult> callback) {
        final HttpTask task;
        synchronized (this) {
            if (callback != null) {
                loadCallbacks.add(callback);
            }
            if (loading) {
                return;
            }
            loading = true;
            WASdkProperties properties = WASdkProperties.getInstance();
            // Every value below is signed, in this order
            LinkedHashMap<String, Object> params = new LinkedHashMap<>();
            params.put("userId", properties.getUserId());
            params.put("serverId", properties.getServerId());
            params.put("gameUserId", properties.getGameUserId());
            HashMap<String, Object> requestParams = HttpTask.getRequestParams(params);
            task = new HttpTask(PATH_CHANNEL_LIST, requestParams, new WACallback<WAResult<JSONObject>>() {
                @Override
                public void onSuccess(int code, String message, WAResult<JSONObject> result) {
                    Map<String, ChannelGroup> groups = parseChannelGroups(result.getData());
                    WASkuResult skuResult = new WASkuResult();
                    skuResult.setCode(code);
                    skuResult.setMessage(message);
                    skuResult.setData(Collections.unmodifiableMap(groups));
                    List<WACallback<WASkuResult>> callbacks;
                    synchronized (PayChannelManager.this) {
                        channelGroups.clear();
                        channelGroups.putAll(groups);
                        callbacks = endLoad();
                    }
                    LogUtil.d(LogTags.TAG, "Pay channels loaded, products: " + groups.keySet());
                    for (WACallback<WASkuResult> waiting : callbacks) {
                        waiting.onSuccess(code, message, skuResult);
                    }
                }

                @Override
                public void onError(int code, String message, WAResult<JSONObject> result, Throwable throwable) {
                    LogUtil.e(LogTags.TAG, "Load pay channels failed: " + code + ", " + message);
                    WASkuResult skuResult = new WASkuResult();
                    skuResult.setCode(code);
                    skuResult.setMessage(message);
                    List<WACallback<WASkuResult>> callbacks;
                    synchronized (PayChannelManager.this) {
                        callbacks = endLoad();
                    }
                    for (WACallback<WASkuResult> waiting : callbacks) {
                        waiting.onError(code, message, skuResult, throwable);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            loadTask = task;
        }
        task.execute();
    }

    /**
     * Ends the running load and hands back its waiting callbacks. Called with the lock held.
     */
    private List<WACallback<WASkuResult>> endLoad() {
        loading = false;
        loadTask = null;
        List<WACallback<WASkuResult>> callbacks = new ArrayList<>(loadCallbacks);
        loadCallbacks.clear();
        return callbacks;
    }

    /**
     * Reads "products": [{"productId", "channels": [{"payMethod", "channelName", "logoUrl",
     * "channelProductId", "gameCurrencyAmount"}]}]. A product without channels is left out.
     */
    private static Map<String, ChannelGroup> parseChannelGroups(JSONObject data) {
        Map<String, ChannelGroup> groups = new LinkedHashMap<>();
        JSONArray products = data == null ? null : data.optJSONArray("products");
        if (products == null) {
            return groups;
        }
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null) {
                continue;
            }
            String productId = product.optString("productId");
            JSONArray channelArray = product.optJSONArray("channels");
            if (StringUtil.isEmpty(productId) || channelArray == null) {
                continue;
            }
            List<WASdkPayChannel> channels = new ArrayList<>();
            for (int j = 0; j < channelArray.length(); j++) {
                JSONObject channelJson = channelArray.optJSONObject(j);
                if (channelJson == null) {
                    continue;
                }
                WASdkPayChannel channel = new WASdkPayChannel();
                channel.setPayMethod(channelJson.optInt("payMethod"));
                channel.setChannelName(channelJson.optString("channelName"));
                channel.setLogoUrl(channelJson.optString("logoUrl"));
                channel.setWaProductId(productId);
                channel.setChannelProductId(channelJson.optString("channelProductId"));
                channel.setGameCurrencyAmount(channelJson.optLong("gameCurrencyAmount"));
                channels.add(channel);
            }
            if (!channels.isEmpty()) {
                groups.put(productId, new ChannelGroup(channels));
            }
        }
        return groups;
    }

    /**
     * Pays through the first channel this app can serve, by pay method: 1 the pay component named
     * by the channel, 2 the GHGP pay UI, 3 the external pay page, 99 the sandbox.
     */
    private void payWithChannels(Activity activity, String productId, String extInfo, ChannelGroup group,
                                 WACallback<WAPurchaseResult> callback) {
        for (WASdkPayChannel channel : group.getChannels()) {
            switch (channel.getPayMethod()) {
                case 1:
                    String channelName = channel.getChannelName();
                    // The WINGA pay component is this manager's own caller, so it would pay again
                    // through the same channels.
                    if ("WINGA".equals(channelName) || !WASdkProperties.getInstance().isComponentSupported(channelName, "PAY")) {
                        break;
                    }
                    WAIPay payComponent = WAComponentFactory.createComponent(channelName, "PAY");
                    if (payComponent == null) {
                        break;
                    }
                    if ("WECHAT".equals(channelName)) {
                        PaymentReportManager.getInstance().scheduleDelayedReport();
                    }
                    payComponent.pay(activity, productId, extInfo, callback);
                    return;
                case 2:
                    if (!WASdkProperties.getInstance().isComponentSupported("GHGP", "PAY")) {
                        break;
                    }
                    WAIPay ghgpPay = WAComponentFactory.createComponent("GHGP", "PAY");
                    if (ghgpPay == null) {
                        break;
                    }
                    channel.setExtInfo(extInfo);
                    ghgpPay.payUI(activity, channel, callback);
                    PaymentReportManager.getInstance().scheduleDelayedReport();
                    return;
                case 3:
                    channel.setExtInfo(extInfo);
                    new ExternalPayHandler().startPayment(activity, channel);
                    PaymentReportManager.getInstance().scheduleDelayedReport();
                    return;
                case 99:
                    SandboxPayment.startSandboxPay(activity, channel, extInfo, callback);
                    return;
                default:
                    break;
            }
        }
        if (callback != null) {
            callback.onError(-102, "No supported pay channel for product: " + productId, null, null);
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
