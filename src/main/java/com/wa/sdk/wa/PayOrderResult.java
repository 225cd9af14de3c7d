/*
 * WAResult extended with a list of payment report beans. getReports returns the live list itself,
 * so reports added later are visible to anyone holding it.
 */
package com.wa.sdk.wa;

import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.pay.model.WAPayReportBean;

import java.util.ArrayList;
import java.util.List;

public class PayOrderResult extends WAResult {
    private final List<WAPayReportBean> reportList = new ArrayList<>();

    public List<WAPayReportBean> getReports() {
        return reportList;
    }

    public void addReport(WAPayReportBean waPayReportBean) {
        // Appends without any check, so null or duplicate beans are kept.
        reportList.add(waPayReportBean);
    }

    @Override
    public String toString() {
        return "WAPayOrderResult{" +
                "mOrderData=" + reportList +
                "} " + super.toString();
    }
}
