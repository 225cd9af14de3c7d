package com.wa.sdk.wa.core.sdkadid;

import android.content.Context;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.core.WASdkProperties;

import java.util.UUID;

/**
 * Keeps the SDK ad id: a random id made once per install, sent with download tracking so the
 * server can tie a download click to this device. It lives in the "wa_sdk_ad_id" preferences next
 * to the SDK app id it was issued under.
 */
public class WASdkAdIdHelper {

    private static final String PREF_FILE = "wa_sdk_ad_id";
    private static final String KEY_AD_ID = "sdk_ad_id";
    private static final String KEY_APP_ID = "sdk_app_id";

    private WASdkAdIdHelper() {
    }

    /**
     * Records the current SDK app id and makes the ad id the first time. Call it before
     * readSdkAdId.
     */
    public static synchronized void writeSdkAppId(Context context) {
        if (context == null) {
            return;
        }
        WASharedPrefHelper prefs = WASharedPrefHelper.newInstance(context.getApplicationContext(), PREF_FILE);
        String appId = WASdkProperties.getInstance().getSdkAppId();
        prefs.saveString(KEY_APP_ID, appId == null ? "" : appId);
        String adId = prefs.getString(KEY_AD_ID, "");
        if (adId == null || adId.isEmpty()) {
            // 32 hex digits, the dashes of the UUID removed.
            prefs.saveString(KEY_AD_ID, UUID.randomUUID().toString().replace("-", ""));
        }
    }

    /**
     * Returns the stored ad id, or "" when writeSdkAppId has never run on this install.
     */
    public static synchronized String readSdkAdId(Context context) {
        if (context == null) {
            return "";
        }
        WASharedPrefHelper prefs = WASharedPrefHelper.newInstance(context.getApplicationContext(), PREF_FILE);
        String adId = prefs.getString(KEY_AD_ID, "");
        return adId == null ? "" : adId;
    }
}
