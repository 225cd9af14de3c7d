package com.wa.sdk.pay.model;

import com.wa.sdk.common.model.WAResult;

/**
 * Result of an inventory query.
 */
public class WASkuResult extends WAResult<Object> {
}
