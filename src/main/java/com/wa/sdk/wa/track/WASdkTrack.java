package com.wa.sdk.wa.track;

import android.content.Context;

import com.wa.sdk.track.WAITrack;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.wa.LoginTrack2;

public class WASdkTrack extends WAITrack {

    /**
     * volatile makes a thread that sees a non-null value also see the fully constructed
     * LoginTrack2.
     */
    private static volatile LoginTrack2 loginTrackInstance;

    @Override
    public LoginTrack2 getLoginTrackInstance() {
        // Double-checked locking: the lock is taken only until the first instance exists.
        if (loginTrackInstance == null) {
            synchronized (LoginTrack2.class) {
                if (loginTrackInstance == null) {
                    loginTrackInstance = new LoginTrack2();
                }
            }
        }
        return loginTrackInstance;
    }

    @Override
    public void trackEvent(Context context, WAEvent event) {
        TrackManager.getInstance().track(context, event);
    }
}
