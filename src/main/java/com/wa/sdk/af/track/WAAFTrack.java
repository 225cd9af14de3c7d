/*
 * Track component for the AppsFlyer channel: events go to the AppsFlyerTracker singleton, a
 * refreshed Firebase token is passed to AppsFlyer as the uninstall token after the base handling
 * runs, and setUserId does nothing.
 */
package com.wa.sdk.af.track;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.wa.sdk.track.WAITrack;
import com.wa.sdk.track.model.WAEvent;

public class WAAFTrack extends WAITrack {
    public WAAFTrack() {
    }

    @Override
    public void trackEvent(Context context, WAEvent event) {
        AppsFlyerTracker.getInstance().trackEvent(context, event);
    }

    @Override
    public void setUserId(String userId) {
    }

    @Override
    public void onFirebaseTokenRefresed(Context context, String newToken) {
        super.onFirebaseTokenRefresed(context, newToken);
        AppsFlyerLib.getInstance().updateServerUninstallToken(context.getApplicationContext(), newToken);
    }

}
