/*
 * Receives the result of the platform login made for a bind and carries the arguments bindAccount
 * chose. After a successful login, not cancelled in the meantime, it sends the bind request
 * through a BindingCallbackWrapper with the login's platform token and user id. A failed login
 * becomes error 400 for the caller.
 */
package com.wa.sdk.wa.user;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.user.model.WABindCallback;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.LogTags;

class LoginForBindCallback implements WACallback {

    /**
     * Manager whose cancelled flag is checked and whose bindAccountRequest is called.
     */
    final AccountManager accountManager;
    final WABindCallback callback;
    /**
     * Target platform just logged in to.
     */
    final String platform;
    /**
     * WA user id.
     */
    final String userId;
    /**
     * Previous platform user id and platform, chosen in bindAccount.
     */
    final String preUserId;
    final String prePlatform;
    final String extInfo;

    LoginForBindCallback(AccountManager accountManager, WABindCallback callback, String platform, String userId, String preUserId, String prePlatform, String extInfo) {
        this.accountManager = accountManager;
        this.callback = callback;
        this.platform = platform;
        this.userId = userId;
        this.preUserId = preUserId;
        this.prePlatform = prePlatform;
        this.extInfo = extInfo;
    }

    @Override
    public void onSuccess(int code, String message, Object obj) {
        onLoginSuccess(code, message, (WALoginResult)obj);
    }

    @Override
    public void onError(int code, String message, Object obj, Throwable throwable) {
        onLoginError(code, message, (WALoginResult) obj, throwable);
    }

    @Override
    public void onCancel() {
        if (null != callback) {
            callback.onCancel();
        }
    }

    void onLoginSuccess(int code, String message, WALoginResult result) {
        // A cancelBinding during the login ends the bind here with onCancel.
        if (accountManager.cancelled) {
            if (null != callback) {
                callback.onCancel();
            }
            return;
        }
        // A login that succeeds without a result can't supply a token, so the caller gets 400.
        if (result == null) {
            if (null != callback) {
                callback.onError(400, "Binding account failed, loginAccount to account error", null, null);
            }
        } else {
            LogUtil.i(LogTags.TAG, "WAAccountManager--Binding account/loginAccount platform " + platform + " success.");
            // The login's platform token and user id become the target token and user id of the
            // bind.
            String accessToken = result.getPlatformToken();
            String targetPlatformUserId = result.getPlatformUserId();
            BindingCallbackWrapper bindingCallback = new BindingCallbackWrapper(this, accessToken, targetPlatformUserId);
            accountManager.bindAccountRequest(userId, preUserId, prePlatform, platform, accessToken, targetPlatformUserId, extInfo, bindingCallback);
        }
    }

    void onLoginError(int code, String message, WALoginResult result, Throwable throwable) {
        //Failure of login account information
        if (null != callback) {
            // The login's code is replaced by 400. The text is the throwable's message when there
            // is one, else the login message: code -1, message "x" and no throwable give "Binding
            // account failed, loginAccount to account error:x".
            callback.onError(400, "Binding account failed, loginAccount to account error:" + (null == throwable ? message : throwable.getMessage()), null, null);
        }
    }
}
