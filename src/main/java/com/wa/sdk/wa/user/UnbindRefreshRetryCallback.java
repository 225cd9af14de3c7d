/*
 * Handles the token refresh made after an unbind request failed with 4014. On success it sends the
 * unbind once more with the platform and id kept by UnbindQueryCallback. A refresh error or cancel
 * goes to the caller, the error being the first request's one.
 */
package com.wa.sdk.wa.user;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.user.model.WALoginResult;

class UnbindRefreshRetryCallback implements WACallback {

    /**
     * Code, message, result and throwable of the failed unbind, replayed if the refresh fails.
     */
    final int code;
    final String message;
    final WAResult result;
    final Throwable error;
    /**
     * The request callback that asked for the refresh. Its owner holds the unbind arguments and
     * the caller's callback.
     */
    final UnbindRequestCallback owner;

    UnbindRefreshRetryCallback(UnbindRequestCallback owner, int code, String message, WAResult result, Throwable error) {
        this.owner = owner;
        this.code = code;
        this.message = message;
        this.result = result;
        this.error = error;
    }

    @Override
    public void onSuccess(int code, String message, Object obj) {
        onRefreshRetrySuccess(code, message, (WALoginResult) obj);
    }

    @Override
    public void onError(int code, String message, Object obj, Throwable throwable) {
        onRefreshRetryError(code, message, (WALoginResult) obj, throwable);
    }

    @Override
    public void onCancel() {
        if (null != owner.owner.callback) {
            owner.owner.callback.onCancel();
        }
    }

    void onRefreshRetrySuccess(int code, String message, WALoginResult result) {
        UnbindQueryCallback queryCallback = owner.owner;
        AccountManager accountManager = queryCallback.accountManager;
        // The retry reports straight to the caller's callback, not to an UnbindRequestCallback, so
        // a second failure passes to the caller without another refresh.
        accountManager.startUnbindTask(queryCallback.platform, queryCallback.platformUserId, queryCallback.callback);
    }

    void onRefreshRetryError(int code, String message, WALoginResult result, Throwable throwable) {
        if (null != owner.owner.callback) {
            // The first unbind error is reported, not the refresh's.
            owner.owner.callback.onError(this.code, this.message, this.result, this.error);
        }
    }
}
