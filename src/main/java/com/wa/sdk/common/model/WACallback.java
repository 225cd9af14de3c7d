package com.wa.sdk.common.model;

/**
 * Result callback of the SDK's calls: one of the three methods is called once per call.
 */
public interface WACallback<T> {

    void onSuccess(int code, String message, T result);

    void onError(int code, String message, T result, Throwable throwable);

    void onCancel();
}
