/*
 * Reports one entry to the server on the executor; if the result is missing or not 200, it hands
 * the entry back, through the main thread, to the file queue.
 */
package com.wa.sdk.wa;

import com.wa.sdk.common.model.WAResult;

class ReportRetryTask implements Runnable {

    final PurchaseLogger logger;
    final PayLog payLog;

    ReportRetryTask(PurchaseLogger logger, PayLog payLog) {
        this.logger = logger;
        this.payLog = payLog;
    }

    @Override
    public void run() {
        WAResult result = logger.reportLog(payLog.getMessage(), "");
        if (result == null || 200 != result.getCode()) {
            logger.mainHandler.post(new RetryEnqueueTask(this));
        }
    }
}
