package com.wa.sdk.pay.observer;

import com.wa.sdk.pay.model.WAPayReportBean;
import com.wa.sdk.pay.model.WAPayReportResult;

/**
 * Observer registered with the pay component to follow purchase reports.
 */
public interface WAPayReportObserver {

    /**
     * Called on the main thread each time a purchase report ends, whether the game or a retry
     * sent it. The result's code is 200 when the server took the report.
     */
    void onReportResult(WAPayReportBean reportBean, WAPayReportResult result);
}
