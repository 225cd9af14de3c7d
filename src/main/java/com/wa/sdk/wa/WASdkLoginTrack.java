package com.wa.sdk.wa;

import android.content.Context;

import com.wa.sdk.track.WAILoginTrack;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.wa.track.WAEventNames;

/**
 * The WA tracker's login steps: each step is tracked as its own event (named in WAEventNames),
 * with the step's values.
 * The platform arguments name a login platform (e.g. "WINGA"); the result arguments are result
 * codes as text ("200", "-100" ...) or counts.
 */
public class WASdkLoginTrack implements WAILoginTrack {

    /**
     * A platform login started.
     */
    @Override
    public void ghwInitiatedPlatformLogin(Context context, String platform) {
        new WAEvent.Builder()
                .setDefaultEventName(WAEventNames.INITIATED_PLATFORM_LOGIN)
                .addDefaultEventValue("loginPlatform", platform)
                .build()
                .track(context);
    }

    /**
     * The login UI was asked for; result is the number of login ways known at that time.
     */
    @Override
    public void ghwCallLoginUI(Context context, int result) {
        new WAEvent.Builder()
                .setDefaultEventName(WAEventNames.CALL_LOGIN_UI)
                .addDefaultEventValue("result", result)
                .build()
                .track(context);
    }

    /**
     * The privacy policy was answered: 1 agreed, 0 declined.
     */
    @Override
    public void ghwPrivacyClick(Context context, int result) {
        new WAEvent.Builder()
                .setDefaultEventName(WAEventNames.PRIVACY_CLICK)
                .addDefaultEventValue("result", result)
                .build()
                .track(context);
    }

    /**
     * The login window was about to show (isSuccess true) or a login started without it.
     */
    @Override
    public void ghwShowLoginWindow(Context context, boolean isSuccess, int loginStep) {
        new WAEvent.Builder()
                .setDefaultEventName(WAEventNames.SHOW_LOGIN_WINDOW)
                .addDefaultEventValue("isSuccess", isSuccess ? 1 : 0)
                .addDefaultEventValue("loginStep", loginStep)
                .build()
                .track(context);
    }

    /**
     * The WA login request ended; result is its code.
     */
    @Override
    public void ghwPostWingLogin(Context context, String result) {
        new WAEvent.Builder()
                .setDefaultEventName(WAEventNames.POST_WING_LOGIN)
                .addDefaultEventValue("result", result)
                .build()
                .track(context);
    }

    /**
     * The query for the login ways started.
     */
    @Override
    public void ghwInitiatedLoginWay(Context context) {
        new WAEvent.Builder()
                .setDefaultEventName(WAEventNames.INITIATED_LOGIN_WAY)
                .build()
                .track(context);
    }

    /**
     * The query for the login ways ended; result is the number of ways, or the error code.
     */
    @Override
    public void ghwPostLoginWay(Context context, String result) {
        new WAEvent.Builder()
                .setDefaultEventName(WAEventNames.POST_LOGIN_WAY)
                .addDefaultEventValue("result", result)
                .build()
                .track(context);
    }

    /**
     * The login window is on screen.
     */
    @Override
    public void ghwShowLoginWindowSuccess(Context context) {
        new WAEvent.Builder()
                .setDefaultEventName(WAEventNames.SHOW_LOGIN_WINDOW_SUCCESS)
                .build()
                .track(context);
    }

    /**
     * A platform login ended. Callers pass the platform, the result code and a message saying
     * why it failed.
     */
    @Override
    public void ghwPostThirdPartyLogin(Context context, String platform, String result, String message) {
        new WAEvent.Builder()
                .setDefaultEventName(WAEventNames.POST_THIRD_PARTY_LOGIN)
                .addDefaultEventValue("loginPlatform", platform)
                .addDefaultEventValue("result", result)
                .addDefaultEventValue("message", message)
                .build()
                .track(context);
    }

    /**
     * A platform login ended. Callers pass the platform and the result code.
     */
    @Override
    public void ghwPostThirdPartyLogin(Context context, String platform, String result) {
        new WAEvent.Builder()
                .setDefaultEventName(WAEventNames.POST_THIRD_PARTY_LOGIN)
                .addDefaultEventValue("loginPlatform", platform)
                .addDefaultEventValue("result", result)
                .build()
                .track(context);
    }
}
