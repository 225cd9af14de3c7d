/*
 * Asks WASdkOnlineParameter for the online parameters and passes only the CPS download URL from
 * them to the caller's callback. Success, error and cancel are each forwarded one to one. A null
 * callback means every outcome is dropped.
 */
package com.wa.sdk.wa;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.core.model.WAParameterResult;

public class CpsDownloadUrlFetcher {

    /**
     * The private constructor makes this factory the only way to get an instance; each call
     * returns a new one.
     */
    public static CpsDownloadUrlFetcher create() {
        return new CpsDownloadUrlFetcher();
    }

    private CpsDownloadUrlFetcher() {
    }

    public void fetchCpsDownloadUrl(final WACallback callback) {
        WASdkOnlineParameter.getInstance().requestParameter(new WACallback<WAParameterResult>() {

            @Override
            public void onSuccess(int resultId, String message, WAParameterResult data) {
                handleSuccess(resultId, message, data);
            }

            @Override
            public void onError(int resultId, String message, WAParameterResult data, Throwable t) {
                handleFailure(resultId, message, data, t);
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }

            private void handleSuccess(int resultId, String message, WAParameterResult result) {
                if (callback != null) {
                    final String url = result.getCpsDownloadUrl();
                    callback.onSuccess(resultId, message, url);
                }
            }

            private void handleFailure(int errorCode, String message, WAParameterResult data, Throwable t) {
                if (callback != null) {
                    // The parameter result is not passed on; the caller gets only the code,
                    // message and throwable.
                    callback.onError(errorCode, message, null, t);
                }
            }
        });
    }

}
