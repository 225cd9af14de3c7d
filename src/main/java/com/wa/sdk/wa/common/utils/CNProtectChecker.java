package com.wa.sdk.wa.common.utils;

/**
 * Reads the CN real-name (anti-addiction) states.
 * <p>
 * A user's real-name status: -1 (or any negative value) unknown, the default when the server did
 * not report one; 0 not verified; 1 verified.
 * <p>
 * The login real-name switch ("loginRna" of the online parameters): 0 off, 1 asked after login
 * (the user may skip it), 2 required after login.
 */
public class CNProtectChecker {

    public static final int REAL_NAME_STATUS_UNKNOWN = -1;
    public static final int REAL_NAME_STATUS_NONE = 0;
    public static final int REAL_NAME_STATUS_DONE = 1;

    public static final int LOGIN_RNA_OFF = 0;
    public static final int LOGIN_RNA_OPTIONAL = 1;
    public static final int LOGIN_RNA_REQUIRED = 2;

    private CNProtectChecker() {
    }

    /**
     * @return true when the user has passed real-name verification
     */
    public static boolean isRealName(int userRealNameStatus) {
        return REAL_NAME_STATUS_DONE == userRealNameStatus;
    }

    /**
     * @return true when the user's real-name status is not known
     */
    public static boolean isUnknownRealName(int userRealNameStatus) {
        return userRealNameStatus < 0;
    }

    /**
     * Whether the real-name page must follow a login: the switch is on (optional or required) and
     * the user is known not to be verified. An unknown status never shows the page.
     *
     * @param loginRna           the login real-name switch of the online parameters
     * @param userRealNameStatus the user's real-name status
     */
    public static boolean isShowRealNameLogin(int loginRna, int userRealNameStatus) {
        if (loginRna != LOGIN_RNA_OPTIONAL && loginRna != LOGIN_RNA_REQUIRED) {
            return false;
        }
        return !isUnknownRealName(userRealNameStatus) && !isRealName(userRealNameStatus);
    }
}
