/*
 * Mutable version label that WAAFCore.initialize overwrites and then builds the log tag from.
 */
package com.wa.sdk.af;

public abstract class AppsFlyerVersion {
    public static String version = "APPSFLYER4.6.0";
}
