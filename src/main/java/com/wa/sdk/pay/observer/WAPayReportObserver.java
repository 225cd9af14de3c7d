package com.wa.sdk.pay.observer;

/**
 * Observer registered with the pay component to follow purchase reports.
 */
public interface WAPayReportObserver {
}
