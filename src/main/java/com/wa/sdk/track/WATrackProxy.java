package com.wa.sdk.track;

import android.content.Context;

import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.track.model.WAEvent;

/**
 * Static facade of event tracking.
 */
public final class WATrackProxy {

    private WATrackProxy() {
    }

    /**
     * Hands the event to every registered track module; each decides from the event whether its
     * channel takes it.
     */
    public static void trackEvent(Context context, WAEvent event) {
        for (WAITrack track : WAComponentFactory.<WAITrack>createComponents("TRA")) {
            track.trackEvent(context, event);
        }
    }
}
