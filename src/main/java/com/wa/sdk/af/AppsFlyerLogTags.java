package com.wa.sdk.af;

/**
 * Log tag of the AppsFlyer module; WAAFCore.initialize sets it from the module's version.
 */
public final class AppsFlyerLogTags {

    public static String tag = "WASDK_" + AppsFlyerVersion.version;

    private AppsFlyerLogTags() {
    }
}
