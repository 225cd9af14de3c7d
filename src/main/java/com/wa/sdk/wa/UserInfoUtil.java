package com.wa.sdk.wa;

import android.app.Activity;
import android.content.Context;

import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.user.WALoginSession;

/**
 * Reads the logged-in user's info from the saved login session.
 */
public class UserInfoUtil {

    private UserInfoUtil() {
    }

    /**
     * The login data of the current user as saved in the session, with its real-name status and
     * age (as updated by the real-name page).
     *
     * @param activity any context of the app; null falls back to the SDK's application context
     * @return null when no user is logged in
     */
    public static WALoginResult getUserInfo(Activity activity) {
        Context context = activity != null ? activity : WASdkProperties.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        return new WALoginSession(context).getLoginData();
    }
}
