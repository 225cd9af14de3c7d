package com.wa.sdk.track;

import android.content.Context;

import com.wa.sdk.track.model.WAEvent;

/**
 * Track module of a platform: WATrackProxy hands each event to every registered one.
 */
public abstract class WAITrack {

    public abstract void trackEvent(Context context, WAEvent event);

    public void setUserId(String userId) {
    }

    public void onFirebaseTokenRefresed(Context context, String newToken) {
    }

    /**
     * @return the module's WAILoginTrack, or null when it tracks no login steps
     */
    public Object getLoginTrackInstance() {
        return null;
    }
}
