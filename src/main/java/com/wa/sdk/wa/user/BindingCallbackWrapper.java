/*
 * Wraps the caller's bind callback for the bind request made after a platform login. It keeps the
 * platform token and user id from that login, so a token refresh on answer code 4014 can retry the
 * bind with the same values. Success reloads the bound accounts first, and the progress, cancel
 * and other error events pass straight through.
 */
package com.wa.sdk.wa.user;

import com.wa.sdk.user.model.WABindCallback;
import com.wa.sdk.user.model.WABindResult;

class BindingCallbackWrapper implements WABindCallback {

    final LoginForBindCallback owner;
    /**
     * Target platform token from the platform login, sent again by the retry.
     */
    final String platformToken;
    /**
     * Target platform user id from the platform login, sent again by the retry.
     */
    final String platformUserId;

    BindingCallbackWrapper(LoginForBindCallback owner, String platformToken, String targetPlatformUserId) {
        this.owner = owner;
        this.platformToken = platformToken;
        this.platformUserId = targetPlatformUserId;
    }

    @Override
    public void onSuccess(int code, String message, WABindResult result) {
        // The bound accounts are reloaded before the caller is told, so the caller sees the new
        // list.
        owner.accountManager.refreshBoundAccounts();
        if (null != owner.callback) {
            owner.callback.onSuccess(code, message, result);
        }
    }

    @Override
    public void onError(int code, String message, WABindResult result, Throwable throwable) {
        if (4014 == code) {//Token check failed
            //refresh token
            owner.accountManager.refreshToken(new BindRefreshRetryCallback(this));
        } else {
            if (null != owner.callback) {
                // Codes other than 4014 reach the caller unchanged, result included.
                owner.callback.onError(code, message, result, throwable);
            }
        }
    }

    @Override
    public void onCancel() {
        if (null != owner.callback) {
            // Cancels and progress events are passed on only when the caller gave a callback.
            owner.callback.onCancel();
        }
    }

    @Override
    public void onBindingAccount(String accessToken, String platform) {
        if (null != owner.callback) {
            owner.callback.onBindingAccount(accessToken, platform);
        }
    }

    @Override
    public void onLoginAccount(String platform) {
        if (null != owner.callback) {
            owner.callback.onLoginAccount(platform);
        }
    }
}
