/*
 * Wraps the callback of a bound-accounts query. A success or cancel passes straight to the caller.
 * On answer code 4014 it refreshes the token and lets RefreshRetryQueryCallback run the query once
 * more. Any other error reaches the caller unchanged.
 */
package com.wa.sdk.wa.user;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.user.model.WAAccountResult;

class QueryBoundAccountsCallback implements WACallback {

    final AccountManager accountManager;
    final WACallback callback;
    /**
     * Kept so the retried query filters guests the same way.
     */
    final boolean excludeGuest;

    QueryBoundAccountsCallback(AccountManager accountManager, WACallback callback, boolean excludeGuest) {
        this.accountManager = accountManager;
        this.callback = callback;
        this.excludeGuest = excludeGuest;
    }

    @Override
    public void onSuccess(int code, String message, Object obj) {
        onQuerySuccess(code, message, (WAAccountResult)obj);
    }

    @Override
    public void onError(int code, String message, Object obj, Throwable throwable) {
        onQueryError(code, message, (WAAccountResult)obj, throwable);
    }

    @Override
    public void onCancel() {
        if (null != callback) {
            callback.onCancel();
        }
    }

    void onQuerySuccess(int code, String message, WAAccountResult result) {
        if (null != callback) {
            // The result of the success is passed on as it is.
            callback.onSuccess(code, message, result);
        }
    }

    void onQueryError(int code, String message, WAAccountResult result, Throwable throwable) {
        if (4014 == code) {//Token check error
            //refresh token
            accountManager.refreshToken(new RefreshRetryQueryCallback(this, code, message, result, throwable));
        } else {
            if (null != callback) {
                // Codes other than 4014 reach the caller with the original arguments.
                callback.onError(code, message, result, throwable);
            }
        }
    }
}
