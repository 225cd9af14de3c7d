/*
 * Adapts this tracker to the WAITrack interface. trackEvent forwards each event to the
 * TrackManager singleton, and getLoginTrackInstance lazily builds one shared WASdkLoginTrack.
 */
package com.wa.sdk.wa.track;

import android.content.Context;

import com.wa.sdk.track.WAITrack;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.wa.WASdkLoginTrack;

public class WASdkTrack extends WAITrack {

    /**
     * volatile makes a thread that sees a non-null value also see the fully constructed
     * WASdkLoginTrack.
     */
    private static volatile WASdkLoginTrack loginTrackInstance;

    @Override
    public WASdkLoginTrack getLoginTrackInstance() {
        if (loginTrackInstance == null) {
            synchronized (WASdkLoginTrack.class) {
                // The lock-free first check avoids locking once the instance is built. This second
                // check stops two threads that both saw null from each creating one.
                if (loginTrackInstance == null) {
                    loginTrackInstance = new WASdkLoginTrack();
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
