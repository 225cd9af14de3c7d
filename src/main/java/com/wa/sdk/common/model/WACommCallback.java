package com.wa.sdk.common.model;

/**
 * A {@link WACallback} whose methods do nothing, so a caller overrides only the results it needs.
 */
public class WACommCallback<T> implements WACallback<T> {

    @Override
    public void onSuccess(int code, String message, T result) {
    }

    @Override
    public void onError(int code, String message, T result, Throwable throwable) {
    }

    @Override
    public void onCancel() {
    }
}
