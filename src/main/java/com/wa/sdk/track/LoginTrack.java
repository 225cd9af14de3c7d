/*
 * Provides one shared object that forwards login-flow tracking calls to a login tracker, which it
 * gets lazily from WAComponentFactory. Each public method fetches the tracker through
 * getWALoginTrack and passes its arguments on unchanged. When no track component can be created,
 * the call does nothing. After the first successful lookup the tracker is cached in a static
 * field, so later calls skip the factory, while a failed lookup is tried again on the next call.
 */
package com.wa.sdk.track;

import android.content.Context;

import com.wa.sdk.core.WAComponentFactory;

public class LoginTrack {
    /**
     * Published with double-checked locking in getInstance; volatile ensures other threads see a
     * fully constructed instance once the field is non-null.
     */
    private static volatile LoginTrack loginTrack;

    /**
     * Static cache for the tracker, shared by every caller; it stays null until the factory
     * returns a track component.
     */
    private static volatile WAILoginTrack waLoginTrackInstance;

    private LoginTrack() {

    }

    public static LoginTrack getInstance() {
        // The first check skips the lock once the instance exists, and the second check under the
        // lock stops two threads that both saw null from each creating an instance.
        if (loginTrack == null) {
            synchronized (LoginTrack.class) {
                if (loginTrack == null) {
                    loginTrack = new LoginTrack();
                }
            }
        }
        return loginTrack;
    }

    private WAILoginTrack getWALoginTrack() {
        if (waLoginTrackInstance == null) {
            WAITrack waTrack = WAComponentFactory.createComponent("WINGA", "TRA");
            // The method returns null without caching anything, so the next call asks the factory
            // again; every caller treats null as "tracking unavailable" and skips the call.
            if (waTrack == null) {
                return null;
            }
            // The cast requires the returned object to implement WAILoginTrack; any other type
            // throws ClassCastException here.
            waLoginTrackInstance = (WAILoginTrack) waTrack.getLoginTrackInstance();
        }
        return waLoginTrackInstance;
    }

    public void ghwInitiatedPlatformLogin(Context context, String userId) {
        WAILoginTrack waLoginTrack = getWALoginTrack();
        if (waLoginTrack != null) {
            waLoginTrack.ghwInitiatedPlatformLogin(context, userId);
        }
    }

    public void ghwCallLoginUI(Context context, int result) {
        WAILoginTrack waLoginTrack = getWALoginTrack();
        if (waLoginTrack != null) {
            waLoginTrack.ghwCallLoginUI(context, result);
        }
    }

    public void ghwPrivacyClick(Context context, int result) {
        WAILoginTrack waLoginTrack = getWALoginTrack();
        if (waLoginTrack != null) {
            waLoginTrack.ghwPrivacyClick(context, result);
        }
    }

    public void ghwShowLoginWindow(Context context, boolean isSuccess, int loginStep) {
        WAILoginTrack waLoginTrack = getWALoginTrack();
        if (waLoginTrack != null) {
            waLoginTrack.ghwShowLoginWindow(context, isSuccess, loginStep);
        }
    }

    public void ghwPostWingLogin(Context context, String result) {
        WAILoginTrack waLoginTrack = getWALoginTrack();
        if (waLoginTrack != null) {
            waLoginTrack.ghwPostWingLogin(context, result);
        }
    }

    public void ghwInitiatedLoginWay(Context context) {
        WAILoginTrack waLoginTrack = getWALoginTrack();
        if (waLoginTrack != null) {
            waLoginTrack.ghwInitiatedLoginWay(context);
        }
    }

    public void ghwPostLoginWay(Context context, String result) {
        WAILoginTrack waLoginTrack = getWALoginTrack();
        if (waLoginTrack != null) {
            waLoginTrack.ghwPostLoginWay(context, result);
        }
    }

    public void ghwShowLoginWindowSuccess(Context context) {
        WAILoginTrack waLoginTrack = getWALoginTrack();
        if (waLoginTrack != null) {
            waLoginTrack.ghwShowLoginWindowSuccess(context);
        }
    }

    /**
     * Overload carrying an extra result string; both overloads forward to the tracker method with
     * the same parameter list.
     */
    public void ghwPostThirdPartyLogin(Context context, String openId, String loginType, String result) {
        WAILoginTrack waLoginTrack = getWALoginTrack();
        if (waLoginTrack != null) {
            waLoginTrack.ghwPostThirdPartyLogin(context, openId, loginType, result);
        }
    }

    public void ghwPostThirdPartyLogin(Context context, String openId, String loginType) {
        WAILoginTrack waLoginTrack = getWALoginTrack();
        if (waLoginTrack != null) {
            waLoginTrack.ghwPostThirdPartyLogin(context, openId, loginType);
        }
    }

}
