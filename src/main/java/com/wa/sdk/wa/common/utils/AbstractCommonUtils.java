/*
 * Empty abstract base with no members or behavior.
 */
package com.wa.sdk.wa.common.utils;

public abstract class AbstractCommonUtils {
}
