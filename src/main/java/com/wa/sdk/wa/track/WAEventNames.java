package com.wa.sdk.wa.track;

/**
 * Names of the events that the SDK's own login tracking sends. Like the names in
 * {@link com.wa.sdk.track.WAEventType}, they are reserved: TrackManager sends them as they are,
 * without the "ghw_self_" prefix of game-defined events.
 */
public final class WAEventNames {

    /** A platform login was started */
    public static final String INITIATED_PLATFORM_LOGIN = "ghw_initiated_platform_login";
    /** The login UI was called */
    public static final String CALL_LOGIN_UI = "ghw_call_login_ui";
    /** The privacy policy box was clicked */
    public static final String PRIVACY_CLICK = "ghw_privacy_click";
    /** The login window was shown, or failed to show */
    public static final String SHOW_LOGIN_WINDOW = "ghw_show_login_window";
    /** The login window was shown successfully */
    public static final String SHOW_LOGIN_WINDOW_SUCCESS = "ghw_show_login_window_success";
    /** Result of a WA (wing) login */
    public static final String POST_WING_LOGIN = "ghw_post_wing_login";
    /** A login way was chosen */
    public static final String INITIATED_LOGIN_WAY = "ghw_initiated_login_way";
    /** Result of the chosen login way */
    public static final String POST_LOGIN_WAY = "ghw_post_login_way";
    /** Result of a third-party login */
    public static final String POST_THIRD_PARTY_LOGIN = "ghw_post_third_party_login";

    private WAEventNames() {
    }
}
