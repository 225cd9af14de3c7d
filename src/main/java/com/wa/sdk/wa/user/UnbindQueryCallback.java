/*
 * Handles the bound-accounts list read before an unbind and decides whether the unbind may go
 * ahead. The unbind request starts only when at least one other account would remain and no cancel
 * is flagged. Its result goes through UnbindRequestCallback. An empty list gives -209, too few
 * accounts give -210, and query errors pass through.
 */
package com.wa.sdk.wa.user;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.model.WAAccount;
import com.wa.sdk.user.model.WAAccountResult;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class UnbindQueryCallback implements WACallback {

    final AccountManager accountManager;
    final WACallback callback;
    /**
     * Platform and platform user id to unbind, kept for the retry after a token refresh.
     */
    final String platform;
    final String platformUserId;

    UnbindQueryCallback(AccountManager accountManager, WACallback callback, String platform, String platformUserId) {
        this.accountManager = accountManager;
        this.callback = callback;
        this.platform = platform;
        this.platformUserId = platformUserId;
    }

    @Override
    public void onSuccess(int code, String message, Object obj) {
        onUnbindQuerySuccess(code, message, (WAAccountResult)obj);
    }

    @Override
    public void onError(int code, String message, Object obj, Throwable throwable) {
        onUnbindQueryError(code, message, (WAAccountResult)obj, throwable);
    }

    @Override
    public void onCancel() {
        if (null != callback) {
            callback.onCancel();
        }
    }

    void onUnbindQuerySuccess(int code, String message, WAAccountResult result) {
        List<WAAccount> bound = result.getAccounts();
        // A null or empty list gives -209.
        if (null != bound && !bound.isEmpty()) {
            Map<String,WAAccount> boundPlatforms = new TreeMap<String,WAAccount>();
            Set<String> guestIds = new TreeSet<String>();
            for (WAAccount account : bound) {
                // GUEST entries whose platform user id equals this device's client id (through the
                // application context) are counted apart. Every other entry goes into the platform
                // map.
                if ("GUEST".equals(account.getPlatform())
                        && account.getPlatformUserId().equals(WACoreProxy.getClientId(WASdkProperties.getInstance().getApplicationContext()))) {
                    guestIds.add(account.getPlatformUserId());
                } else {
                    // Keyed by platform, so two accounts of one platform count as one.
                    boundPlatforms.put(account.getPlatform(), account);
                }
            }
            //有多余的可回退账号才可以进行绑定回退操作
            if (boundPlatforms.size() > 1 || (boundPlatforms.size() == 1 && guestIds.contains(WASdkProperties.getInstance().getClientId()))) {
                // Checked after the query returns, so a cancel raised while it ran stops the
                // unbind with onCancel.
                if (accountManager.unbindCancelled) {
                    if (null != callback) {
                        callback.onCancel();
                    }
                    return;
                }
                // The request's result goes through UnbindRequestCallback, which may refresh the
                // token and retry.
                accountManager.startUnbindTask(platform, platformUserId, new UnbindRequestCallback(this));
            } else {
                if (null != callback) {
                    callback.onError(-210, "Account not allow to unbind", null, null);
                }
            }
        } else {
            if (null != callback) {
                callback.onError(-209, "No account bound!", null, null);
            }
        }

    }

    void onUnbindQueryError(int code, String message, WAAccountResult result, Throwable throwable) {
        if (null != callback) {
            // Query errors reach the caller unchanged. A 4014 arrives here only after the query's
            // own refresh and retry.
            callback.onError(code, message, result, throwable);
        }
    }

}
