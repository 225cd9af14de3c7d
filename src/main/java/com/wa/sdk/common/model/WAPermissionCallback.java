package com.wa.sdk.common.model;

/**
 * Result of a runtime permission request: one of the two methods is called once per request.
 */
public interface WAPermissionCallback {

    /**
     * The request was dropped without a result for each permission, e.g. the user went to the
     * system settings page.
     */
    void onCancel();

    /**
     * @param permissions the requested permissions
     * @param grantResults whether each permission, at the same index, was granted
     */
    void onRequestPermissionResult(String[] permissions, boolean[] grantResults);
}
