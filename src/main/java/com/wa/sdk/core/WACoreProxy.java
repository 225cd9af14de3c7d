package com.wa.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.WAActivityLifecycleUtil;
import com.wa.sdk.user.WAIUser;
import com.wa.sdk.wa.CrashHandler;
import com.wa.sdk.wa.DidomiConsentManager;
import com.wa.sdk.wa.FloatingWebManager;
import com.wa.sdk.wa.InviteRewardManager;
import com.wa.sdk.wa.common.logcat.WALogcat;
import com.wa.sdk.wa.track.TrackManager;
import com.wa.sdk.wa.user.WASdkLogin;

/**
 * Static facade of the SDK's core: start-up and the game's role data.
 */
public final class WACoreProxy {

    private WACoreProxy() {
    }

    /**
     * Loads the settings and components, starts the SDK's managers (crash reports, logcat,
     * tracking, invites, consent, floating page) and initializes every core and user component
     * with the activity. Called once from the game's start activity.
     */
    public static void initialize(Activity activity, WACallback<Void> callback) {
        WASdkProperties.getInstance().initComponents(activity);
        WAActivityLifecycleUtil.getInstance().init(activity);
        CrashHandler.getInstance().init(activity);
        WALogcat.getInstance().initialize(activity);
        TrackManager.getInstance().init(activity);
        InviteRewardManager.getInstance().init(activity);
        DidomiConsentManager.getInstance().init(activity);
        for (WAICore core : WAComponentFactory.<WAICore>createComponents("CORE")) {
            core.initialize(activity);
        }
        for (WAIUser user : WAComponentFactory.<WAIUser>createComponents("USR")) {
            user.initialize(activity);
        }
        FloatingWebManager.getInstance().init(activity);
        LogUtil.i(LogUtil.TAG, "WACoreProxy--initialize success");
        if (callback != null) {
            callback.onSuccess(200, "Initialize success", null);
        }
    }

    public static String getClientId(Context context) {
        WASdkProperties.getInstance().initComponents(context);
        return WASdkProperties.getInstance().getClientId();
    }

    /**
     * Sets the game user id and tells the user observers (the floating page refreshes).
     */
    public static void setGameUserId(String gameUserId) {
        WASdkProperties.getInstance().setGameUserId(gameUserId);
        WASdkLogin.getInstance().getUserObservable().notifyUpdateGameUserId(gameUserId);
    }

    public static void setServerId(String serverId) {
        WASdkProperties.getInstance().setServerId(serverId);
    }

    public static void setNickname(String nickname) {
        WASdkProperties.getInstance().setGameUserNickname(nickname);
    }

    public static void setLevel(int level) {
        WASdkProperties.getInstance().setLevel(level);
    }
}
