/*
 * Holds the SDK build version and a "WINGA"-prefixed version string.
 */
package com.wa.sdk.wa;

public class WASdkVersion {
    
    public static final String BUILD = "4.6.0";
    public static String SDK_VER = "WINGA" + BUILD;
}
