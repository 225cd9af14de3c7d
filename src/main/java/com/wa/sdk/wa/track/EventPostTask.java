/*
 * Posts one event and turns the outcome into a WAResult, giving each exception kind its own
 * non-200 code. Any non-200 result goes back to TrackManager.scheduleRetry with the next retry
 * count, and every result is logged with its start and end times.
 */
package com.wa.sdk.wa.track;

import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.NetworkException;
import com.wa.sdk.wa.SdkException;
import com.wa.sdk.wa.common.logcat.WALogcat;

class EventPostTask implements Runnable {
    final EventRetryTask retryTask;

    EventPostTask(EventRetryTask retryTask) {
        this.retryTask = retryTask;
    }

    public void run() {
        WAResult result;
        long startTime = System.currentTimeMillis();
        try {
            result = this.retryTask.event.post();
        } catch (NetworkException e) {
            result = new WAResult(404, "Network error!");
        } catch (SdkException e) {
            result = new WAResult(408, "Http request timeout!");
        } catch (Exception e) {
            result = new WAResult(417, "Http request exeption!");
        }

        // Any failed result, including the exception cases above, is retried once here
        if (200 != result.getCode()) {
            // The higher count also lengthens the wait, because scheduleRetry delays by count
            // minutes; for example, a failure at count 1 waits 120000 ms.
            this.retryTask.trackManager.scheduleRetry(this.retryTask.event, this.retryTask.retryCount + 1);
        }

        LogUtil.v(LogTags.TAG, "WASdkTrack--Response Code: " + result.getCode() + " -- EventName:" + this.retryTask.event.getEvent());
        WALogcat.logEventResult(this.retryTask.event, startTime, System.currentTimeMillis(), result);
    }
}
