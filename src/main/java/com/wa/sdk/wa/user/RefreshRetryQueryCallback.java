/*
 * Handles the token refresh made after a bound-accounts query failed with 4014. On success it runs
 * the query again. On failure the caller receives the first query's error rather than the refresh
 * error.
 */
package com.wa.sdk.wa.user;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.user.model.WAAccountResult;
import com.wa.sdk.user.model.WALoginResult;

class RefreshRetryQueryCallback implements WACallback {

    /**
     * Code, message, result and throwable of the failed query, replayed if the refresh fails.
     */
    final int code;
    final String message;
    final WAAccountResult result;
    final Throwable error;
    final QueryBoundAccountsCallback owner;

    RefreshRetryQueryCallback(QueryBoundAccountsCallback owner, int code, String message, WAAccountResult result, Throwable error) {
        this.owner = owner;
        this.code = code;
        this.message = message;
        this.result = result;
        this.error = error;
    }

    @Override
    public void onSuccess(int code, String message, Object obj) {
        onRefreshSuccess(code, message, (WALoginResult) obj);
    }

    @Override
    public void onError(int code, String message, Object obj, Throwable throwable) {
        onRefreshError(code, message, (WALoginResult) obj, throwable);
    }

    @Override
    public void onCancel() {
        if (null != owner.callback) {
            owner.callback.onCancel();
        }
    }

    void onRefreshSuccess(int code, String message, WALoginResult result) {
        // The retried task reports straight to the caller's callback, not to a
        // QueryBoundAccountsCallback, so a second 4014 is not retried again. The inner-class task
        // is created through the manager instance.
        owner.accountManager.new QueryBoundAccountsTask(owner.callback).execute(owner.excludeGuest);
    }

    void onRefreshError(int code, String message, WALoginResult result, Throwable throwable) {
        if (null != owner.callback) {
            // The first query's error is reported, not the refresh's.
            owner.callback.onError(this.code, this.message, this.result, this.error);
        }
    }
}
