/*
 * Retries a bind once after BindingCallbackWrapper has refreshed the token on answer code 4014.
 * The arguments come from the LoginForBindCallback behind the wrapper, and the token and platform
 * user id from the wrapper itself. A refresh error or cancel goes to the caller's bind callback.
 */
package com.wa.sdk.wa.user;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.user.model.WALoginResult;

class BindRefreshRetryCallback implements WACallback {

    /**
     * Wrapper that asked for the refresh. Its owner holds the original bind arguments and
     * callback.
     */
    final BindingCallbackWrapper owner;

    BindRefreshRetryCallback(BindingCallbackWrapper owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(int code, String message, Object obj) {
        onBindRefreshSuccess(code, message, (WALoginResult) obj);
    }

    @Override
    public void onError(int code, String message, Object obj, Throwable throwable) {
        onBindRefreshError(code, message, (WALoginResult) obj, throwable);
    }

    @Override
    public void onCancel() {
        if (null != owner.owner.callback) {
            owner.owner.callback.onCancel();
        }
    }

    void onBindRefreshSuccess(int code, String message, WALoginResult obj) {
        LoginForBindCallback callback = owner.owner;
        // The retry sends the caller's own callback, not a new wrapper, so a second failure is not
        // retried again. bindAccountRequest still stops with onCancel if the bind has been
        // cancelled.
        callback.accountManager.bindAccountRequest(callback.userId, callback.preUserId, callback.prePlatform, callback.platform, owner.platformToken, owner.platformUserId, callback.extInfo, callback.callback);
    }

    void onBindRefreshError(int code, String message, WALoginResult obj, Throwable throwable) {
        if (null != owner.owner.callback) {
            // The refresh's code and message are reported, not the original 4014.
            owner.owner.callback.onError(code, message, null, null);
        }
    }
}
