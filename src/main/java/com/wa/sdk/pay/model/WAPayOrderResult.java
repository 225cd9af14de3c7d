package com.wa.sdk.pay.model;

import com.wa.sdk.common.model.WAResult;

/**
 * Result of creating a pay order.
 */
public class WAPayOrderResult extends WAResult<Object> {
}
