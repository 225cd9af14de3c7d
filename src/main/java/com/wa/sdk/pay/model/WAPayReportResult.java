package com.wa.sdk.pay.model;

import com.wa.sdk.common.model.WAResult;

/**
 * Result of reporting a purchase.
 */
public class WAPayReportResult extends WAResult<Object> {
}
