/*
 * Lists the login steps a track module can record, each taking a Context plus that step's outcome;
 * WAITrack.getLoginTrackInstance returns such an object, or null when a module records none.
 */
package com.wa.sdk.track;

import android.content.Context;

/**
 * The steps of a login that a track module records.
 */
public interface WAILoginTrack {

    void ghwInitiatedPlatformLogin(Context context, String userId);

    void ghwCallLoginUI(Context context, int result);

    void ghwPrivacyClick(Context context, int result);

    void ghwShowLoginWindow(Context context, boolean isSuccess, int loginStep);

    void ghwPostWingLogin(Context context, String result);

    void ghwInitiatedLoginWay(Context context);

    void ghwPostLoginWay(Context context, String result);

    void ghwShowLoginWindowSuccess(Context context);

    void ghwPostThirdPartyLogin(Context context, String openId, String loginType, String result);

    /**
     * Overload without a result argument, for the same third-party login step.
     */
    void ghwPostThirdPartyLogin(Context context, String openId, String loginType);
}
