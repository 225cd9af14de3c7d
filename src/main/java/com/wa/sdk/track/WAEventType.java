/*
 * Holds the event names the SDK itself reserves as string constants, and every one of them starts
 * with ghw_.
 */
package com.wa.sdk.track;

/**
 * The SDK's reserved event names.
 */
public final class WAEventType {

    /**
     * A prefix rather than a full event name; the other constants are complete names.
     */
    public static final String SELF_PREFIX = "ghw_self_";
    public static final String STARTUP = "ghw_startup";
    public static final String SESSION = "ghw_session";
    public static final String HEARTBEAT = "ghw_heartbeat";
    public static final String LOGIN = "ghw_login";
    public static final String USER_CREATE = "ghw_user_create";
    public static final String USER_IMPORT = "ghw_user_import";
    public static final String USER_INFO_UPDATE = "ghw_user_info_update";
    public static final String LEVEL_ACHIEVED = "ghw_level_achieved";
    public static final String INITIATED_PURCHASE = "ghw_initiated_purchase";
    public static final String PURCHASE = "ghw_purchase";
    public static final String INITIATED_PAYMENT = "ghw_initiated_payment";
    public static final String PAYMENT = "ghw_payment";

    /**
     * Private so the class only serves its constants.
     */
    private WAEventType() {
    }
}
