/*
 * Runs on TrackManager's main-thread handler after a delay and picks an event's next step. With a
 * count below 4 and a network, it queues an EventPostTask; offline, it reschedules with the next
 * count; at 4 or more, the event is dropped.
 */
package com.wa.sdk.wa.track;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.WANetworkManager;
import com.wa.sdk.wa.track.model.Event;

class EventRetryTask implements Runnable {
    final TrackManager trackManager;
    final int retryCount;
    final Event event;

    EventRetryTask(TrackManager trackManager, int retryCount, Event event) {
        this.trackManager = trackManager;
        this.retryCount = retryCount;
        this.event = event;
    }

    public void run() {
        // Starting from reportSession's count 0, this allows at most four attempts, spaced 1, 2
        // and 3 minutes apart.
        if (this.retryCount < 4) {
            if (WANetworkManager.getInstance().isNetworkConnected()) {
                WAExecutor.getInstance().addExecTask(new EventPostTask(this));
            } else {
                this.trackManager.scheduleRetry(this.event, this.retryCount + 1);
            }
        }

    }
}
