package com.wa.sdk.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A paid order to report: its id, pay platform, paid amount and the game currency it gave, plus
 * named extra values. toJSON and fromJSON convert it to and from the cached JSON form.
 */
public class WAPayReportBean {

    private static final String KEY_ORDER_ID = "orderId";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_DEFAULT_CURRENCY = "defaultCurrency";
    private static final String KEY_DEFAULT_AMOUNT_MICROS = "defaultAmountMicros";
    private static final String KEY_VIRTUAL_CURRENCY = "virtualCurrency";
    private static final String KEY_VIRTUAL_COIN_AMOUNT = "virtualCoinAmount";
    private static final String KEY_EXTRAS = "extras";

    private String orderId;
    private String platform;
    private String defaultCurrency;
    private long defaultAmountMicros;
    private String virtualCurrency;
    private long virtualCoinAmount;
    private final Map<String, String> extras = new HashMap<String, String>();

    /**
     * Order id
     */
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Pay platform (channel) of the order
     */
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Currency of the paid amount
     */
    public String getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency(String defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    /**
     * Paid amount in micros (1/1,000,000 of the currency unit)
     */
    public long getDefaultAmountMicros() {
        return defaultAmountMicros;
    }

    public void setDefaultAmountMicros(long defaultAmountMicros) {
        this.defaultAmountMicros = defaultAmountMicros;
    }

    /**
     * Game currency the order gave
     */
    public String getVirtualCurrency() {
        return virtualCurrency;
    }

    public void setVirtualCurrency(String virtualCurrency) {
        this.virtualCurrency = virtualCurrency;
    }

    /**
     * Amount of game currency the order gave
     */
    public long getVirtualCoinAmount() {
        return virtualCoinAmount;
    }

    public void setVirtualCoinAmount(long virtualCoinAmount) {
        this.virtualCoinAmount = virtualCoinAmount;
    }

    /**
     * Sets an extra value, replacing any earlier value under the same key.
     */
    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    /**
     * Returns the extra value under the key, or null if there is none.
     */
    public String getExtra(String key) {
        return extras.get(key);
    }

    /**
     * Every field as a JSON object string. Null strings are left out.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_ORDER_ID, orderId);
            json.putOpt(KEY_PLATFORM, platform);
            json.putOpt(KEY_DEFAULT_CURRENCY, defaultCurrency);
            json.put(KEY_DEFAULT_AMOUNT_MICROS, defaultAmountMicros);
            json.putOpt(KEY_VIRTUAL_CURRENCY, virtualCurrency);
            json.put(KEY_VIRTUAL_COIN_AMOUNT, virtualCoinAmount);
            JSONObject extrasJson = new JSONObject();
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                if (entry.getKey() != null) {
                    extrasJson.putOpt(entry.getKey(), entry.getValue());
                }
            }
            json.put(KEY_EXTRAS, extrasJson);
        } catch (JSONException e) {
            // Only non-finite numbers make put throw, and every number here is a long.
        }
        return json.toString();
    }

    /**
     * Reads a bean written by toJSON.
     *
     * @return the bean, or null if the text is null or not a JSON object
     */
    public static WAPayReportBean fromJSON(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            WAPayReportBean bean = new WAPayReportBean();
            bean.orderId = json.has(KEY_ORDER_ID) ? json.getString(KEY_ORDER_ID) : null;
            bean.platform = json.has(KEY_PLATFORM) ? json.getString(KEY_PLATFORM) : null;
            bean.defaultCurrency = json.has(KEY_DEFAULT_CURRENCY) ? json.getString(KEY_DEFAULT_CURRENCY) : null;
            bean.defaultAmountMicros = json.optLong(KEY_DEFAULT_AMOUNT_MICROS);
            bean.virtualCurrency = json.has(KEY_VIRTUAL_CURRENCY) ? json.getString(KEY_VIRTUAL_CURRENCY) : null;
            bean.virtualCoinAmount = json.optLong(KEY_VIRTUAL_COIN_AMOUNT);
            JSONObject extrasJson = json.optJSONObject(KEY_EXTRAS);
            if (extrasJson != null) {
                Iterator<String> keys = extrasJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    bean.extras.put(key, extrasJson.getString(key));
                }
            }
            return bean;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "WAPayReportBean{" +
                "orderId='" + orderId + '\'' +
                ", platform='" + platform + '\'' +
                ", defaultCurrency='" + defaultCurrency + '\'' +
                ", defaultAmountMicros=" + defaultAmountMicros +
                ", virtualCurrency='" + virtualCurrency + '\'' +
                ", virtualCoinAmount=" + virtualCoinAmount +
                ", extras=" + extras +
                '}';
    }
}
