/*
 * Runs on the main thread and queues a failed entry for its day's log file.
 */
package com.wa.sdk.wa;

class RetryEnqueueTask implements Runnable {

    final ReportRetryTask reportTask;

    RetryEnqueueTask(ReportRetryTask reportTask) {
        this.reportTask = reportTask;
    }

    @Override
    public void run() {
        reportTask.logger.enqueue(reportTask.payLog);
    }
}
