/*
 * Lazily created singleton that configures the AppsFlyer library from manifest metadata and
 * forwards SDK events to it. init reads the enable flag and dev key once, then on every enabled
 * call sets identifiers and registers a conversion listener; startTracking runs init if needed and
 * starts the library once; trackEvent drops events until init has read the metadata. Event names
 * are renamed through eventNameMap and value keys through eventValueMap, and each event sent to
 * AppsFlyer is also logged through WACommonProxy under the APPSFLYER channel.
 */
package com.wa.sdk.af.track;

import android.content.Context;
import android.os.BaseBundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.wa.sdk.af.AppsFlyerLogTags;
import com.wa.sdk.common.WACommonProxy;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.track.WAEventType;
import com.wa.sdk.track.model.WAEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerTracker {
    private static AppsFlyerTracker instance;
    private String devKey;
    /**
     * Maps SDK default event names to AppsFlyer event names; filled once in the constructor.
     */
    private Map<String, String> eventNameMap = new HashMap();
    /**
     * Maps default value keys to AppsFlyer parameter keys; several keys share a target, e.g.
     * iapName and itemName both become af_content_type, so whichever is copied last wins.
     */
    private Map<String, String> eventValueMap = new HashMap();
    /**
     * Set only after metadata has been read; trackEvent logs and drops events while false.
     */
    private boolean initialized = false;
    /**
     * Read from the manifest flag, which defaults to true when absent.
     */
    private boolean trackingEnabled = true;
    /**
     * Keeps startTracking from starting the library more than once.
     */
    private boolean started = false;

    public static AppsFlyerTracker getInstance() {
        if (instance == null) {
            instance = new AppsFlyerTracker();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // Metadata is read only on the first successful call; later calls skip straight to the
        // configuration below, which runs again each time.
        if (!this.initialized) {
            BaseBundle metaData = WAUtil.getMataDatasFromManifest(context);
            if (metaData == null) {
                // Returns without setting initialized, so a later call reads the metadata again.
                return;
            }
            this.trackingEnabled = metaData.getBoolean("com.wa.sdk.track.ENABLE_APPSFLYER", true);
            this.devKey = metaData.getString("com.wa.sdk.track.APPSFLYER_APP_KEY");
            if (StringUtil.isEmpty(this.devKey)) {
                this.devKey = "YOUR_APPSFLYER_DEV_KEY";
                LogUtil.d(AppsFlyerLogTags.tag, "AppsFlyer DevKey is empty, set default value.");
            }
            this.initialized = true;
        }
        // When disabled, no identifiers are set and the AppsFlyer library is not initialized.
        if (!this.trackingEnabled) {
            return;
        }
        AppsFlyerLib.getInstance().anonymizeUser(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        // The SDK client id becomes the AppsFlyer customer user id; device id and Android id are
        // sent only when non-empty.
        AppsFlyerLib.getInstance().setCustomerUserId(WACoreProxy.getClientId(context));
        String imei = WAUtil.getDeviceId(context);
        if (!StringUtil.isEmpty(imei)) {
            AppsFlyerLib.getInstance().setImeiData(imei);
        }
        String androidId = WAUtil.getAndroidId(context);
        if (!StringUtil.isEmpty(androidId)) {
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);
        }
        // Attribution and conversion payloads are turned into JSON and logged with the dev key
        // appended to the event name; failures are only written to the debug log.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map conversionData) {
                LogUtil.d(AppsFlyerLogTags.tag, "------onAppOpenAttribution------");
                JSONObject data = new JSONObject(conversionData);
                WACommonProxy.logEvent("APPSFLYER", "appsflyer-onAppOpenAttribution" + AppsFlyerTracker.this.devKey, System.currentTimeMillis(), data.toString());
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                LogUtil.d(AppsFlyerLogTags.tag, "------onAttributionFailure------" + errorMessage);
            }

            @Override
            public void onConversionDataSuccess(Map conversionData) {
                LogUtil.d(AppsFlyerLogTags.tag, "------onInstallConversionDataLoaded------");
                JSONObject data = new JSONObject(conversionData);
                WACommonProxy.logEvent("APPSFLYER", "appsflyer-onInstallConversionDataLoaded" + AppsFlyerTracker.this.devKey, System.currentTimeMillis(), data.toString());
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                LogUtil.d(AppsFlyerLogTags.tag, "------onInstallConversionFailure------" + errorMessage);
            }
        };
        AppsFlyerLib.getInstance().init(this.devKey, conversionDataListener, context);
    }

    public synchronized void setDebugMode(boolean enable) {
        AppsFlyerLib.getInstance().setDebugLog(enable);
    }

    /**
     * Checks run in order: metadata read, tracking enabled, then the event's own APPSFLYER switch;
     * the first that fails logs and drops the event.
     */
    public void trackEvent(Context context, WAEvent event) {
        if (!this.initialized) {
            LogUtil.d(AppsFlyerLogTags.tag, "AppsFlyerTrack--AppsFlyer uninitialized or disabled");
        } else if (!this.trackingEnabled) {
            LogUtil.d(AppsFlyerLogTags.tag, "WAAFTrack--AppsFlyer tracking was disabled");
        } else if (!event.isChannelEnabled("APPSFLYER")) {
            LogUtil.d(AppsFlyerLogTags.tag, "AppsFlyerTrack--AppsFlyer tracking was disabled by event");
        } else {
            // A channel-specific name wins; otherwise the default name is used, and an event with
            // neither is rejected.
            String channelEventName = event.getChannelEventName("APPSFLYER");
            if (StringUtil.isEmpty(channelEventName)) {
                channelEventName = event.getDefaultEventName();
            }
            if (StringUtil.isEmpty(channelEventName)) {
                LogUtil.e(AppsFlyerLogTags.tag, "AppsFlyerTrack--AppsFlyer tracking error: eventName was null");
            } else {
                Map<String, Object> eventValue = new HashMap<>();
                // Renaming applies only when the event reports a default name for this channel and
                // that name is in eventNameMap; every other case keeps the name and just copies
                // values.
                if (event.isDefaultEventName("APPSFLYER")) {
                    if (this.eventNameMap.containsKey(channelEventName)) {
                        channelEventName = this.eventNameMap.get(channelEventName);
                        this.putEventValues(event, eventValue);
                        // For a payment, a non-zero channel value wins, otherwise the default
                        // value is used; e.g. channel value 0 and default 9.99 send af_revenue
                        // 9.99. Either way this overwrites any af_revenue mapped from
                        // currencyAmount above.
                        if ("af_purchase".equals(channelEventName)) {
                            if (event.getChannelValue("APPSFLYER") != 0.0F) {
                                eventValue.put("af_revenue", event.getChannelValue("APPSFLYER"));
                            } else {
                                eventValue.put("af_revenue", event.getDefaultValue());
                            }
                        }
                    } else {
                        this.putEventValues(event, eventValue);
                    }
                } else {
                    this.putEventValues(event, eventValue);
                }

                // The same name and value map go to AppsFlyer and, as a string, to the common
                // event log.
                AppsFlyerLib.getInstance().logEvent(context, channelEventName, eventValue);
                WACommonProxy.logEvent("APPSFLYER", channelEventName, System.currentTimeMillis(), eventValue.toString());
            }
        }
    }

    // Channel values are used as they are; default values get their keys mapped to AppsFlyer names.
    private void putEventValues(WAEvent event, Map eventValue) {
        Map<String, Object> values = event.getChannelEventValues("APPSFLYER");
        // Default values are used only when there is no channel value map at all; an empty channel
        // map still takes precedence and adds nothing.
        if (values == null) {
            Map<String, Object> defValues = event.getDefaultEventValues();
            if (defValues != null) {
                for (String key : defValues.keySet()) {
                    if (this.eventValueMap.containsKey(key)) {
                        eventValue.put(this.eventValueMap.get(key), defValues.get(key));
                    } else {
                        eventValue.put(key, defValues.get(key));
                    }
                }
            }
        } else {
            eventValue.putAll(values);
        }
    }

    /**
     * Private so instances come only from getInstance; both lookup maps are ready before any event
     * is tracked.
     */
    private AppsFlyerTracker() {
        this.initEventNameMap();
        this.initEventValueMap();
    }

    private void initEventNameMap() {
        this.eventNameMap.put(WAEventType.LOGIN, "af_login");
        this.eventNameMap.put(WAEventType.INITIATED_PAYMENT, "af_initiated_checkout");
        this.eventNameMap.put(WAEventType.PAYMENT, "af_purchase");
        this.eventNameMap.put(WAEventType.LEVEL_ACHIEVED, "af_level_achieved");
    }

    private void initEventValueMap() {
        this.eventValueMap.put("currencyAmount", "af_revenue");
        this.eventValueMap.put("currencyType", "af_currency");
        this.eventValueMap.put("iapName", "af_content_type");
        this.eventValueMap.put("iapId", "af_content_id");
        this.eventValueMap.put("iapAmount", "af_quantity");
        this.eventValueMap.put("success", "af_success");
        this.eventValueMap.put("level", "af_level");
        this.eventValueMap.put("itemName", "af_content_type");
        this.eventValueMap.put("itemAmount", "af_quantity");
        this.eventValueMap.put("score", "af_score");
        this.eventValueMap.put("price", "af_price");
        this.eventValueMap.put("contentType", "af_content_type");
        this.eventValueMap.put("contentId", "af_content_id");
        this.eventValueMap.put("quantity", "af_quantity");
        this.eventValueMap.put("searchString", "af_search_string");
        this.eventValueMap.put("description", "af_description");
        this.eventValueMap.put("transactionId", "af_receipt_id");
    }

    /**
     * Forwards straight to the library, independent of whether init has run.
     */
    public void enableTcfDataCollection(){
        AppsFlyerLib.getInstance().enableTCFDataCollection(true);
    }

    /**
     * The application context comes from WASdkProperties, so the SDK properties must already hold
     * it. If init returned early for lack of metadata, trackingEnabled is still its default true,
     * so the library starts but trackEvent drops the init event below.
     */
    public void startTracking() {
        if (!this.initialized) {
            LogUtil.w(AppsFlyerLogTags.tag, "Call AppsFlyer initialize in start");
            Context context = WASdkProperties.getInstance().getApplicationContext();
            this.init(context);
        }

        if (this.trackingEnabled && !this.started) {
            Context context = WASdkProperties.getInstance().getApplicationContext();
            AppsFlyerLib.getInstance().start(context);
            WACommonProxy.logEvent("APPSFLYER", "startTracking(Application, String)" + this.devKey, System.currentTimeMillis(), "");
            // The marker event goes through the normal trackEvent path with only a default name.
            this.trackEvent(context, (new WAEvent.Builder()).setDefaultEventName("ghw_af_tracking_init").build());
            // Set after starting, so later calls take the else branch and only log.
            this.started = true;
            LogUtil.v(AppsFlyerLogTags.tag, "AppsFlyer start finish, send track event: ghw_af_tracking_init");
        } else {
            LogUtil.w(AppsFlyerLogTags.tag, "AppsFlyer start fail, mEnabled:" + this.trackingEnabled + ", mIsStart:" + this.started);
        }

    }

}
