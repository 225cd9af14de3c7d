package com.wa.sdk.firebase;

/**
 * Push module (Firebase messaging).
 */
public abstract class WAIPush {

    public abstract String getFireabseDeviceToken();
}
