/*
 * Receives the unbind request's result for UnbindQueryCallback. Success reloads the bound accounts
 * before the caller hears of it. On answer code 4014 it refreshes the token and hands the retry to
 * UnbindRefreshRetryCallback. Other errors and cancels go to the caller unchanged.
 */
package com.wa.sdk.wa.user;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;

class UnbindRequestCallback implements WACallback {

    /**
     * Holds the manager, the unbind arguments and the caller's callback.
     */
    final UnbindQueryCallback owner;

    UnbindRequestCallback(UnbindQueryCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(int code, String message, Object obj) {
        onUnbindSuccess(code, message, (WAResult) obj);
    }

    @Override
    public void onError(int code, String message, Object obj, Throwable throwable) {
        onUnbindError(code, message, (WAResult) obj, throwable);
    }

    @Override
    public void onCancel() {
        if (null != owner.callback) {
            owner.callback.onCancel();
        }
    }

    /**
     * Success reloads the bound accounts the session keeps and passes the result object on to the
     * caller.
     */
    void onUnbindSuccess(int code, String message, WAResult result) {
        owner.accountManager.refreshBoundAccounts();
        if (null != owner.callback) {
            owner.callback.onSuccess(code, message, result);
        }
    }

    void onUnbindError(int code, String message, WAResult result, Throwable throwable) {
        if (4014 == code) {//Token check failed
            //refresh token
            owner.accountManager.refreshToken(new UnbindRefreshRetryCallback(this, code, message, result, throwable));
        } else {
            if (null != owner.callback) {
                // Codes other than 4014 reach the caller with their own result, e.g. the result
                // object sent with 4049.
                owner.callback.onError(code, message, result, throwable);
            }
        }
    }
}
