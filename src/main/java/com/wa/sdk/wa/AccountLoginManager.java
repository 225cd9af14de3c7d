/*
 * Process-wide singleton that opens the account activity on its account centre page and relays
 * account events to the caller's callback. startLogin stores the callback and registers a result
 * handler under the CNUILogin request code. It then starts the activity for a result, so the
 * handler is in place before any result arrives. The notify methods use the callback stored by the
 * most recent startLogin and do nothing before the first call.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.content.Intent;

import com.wa.sdk.common.model.WACallbackManager;
import com.wa.sdk.common.model.WACallbackManagerImpl;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.user.model.WAAccountCallback;
import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.user.AbstractUserManager;
import com.wa.sdk.wa.user.cn.activity.CNAccountActivity;

public class AccountLoginManager extends AbstractUserManager {

    /**
     * volatile lets the double-checked lazy creation in getInstance publish a fully built instance
     * to other threads.
     */
    private static volatile AccountLoginManager instance;

    private WAAccountCallback accountCallback;

    public static AccountLoginManager getInstance() {
        if (instance == null) {
            synchronized (AccountLoginManager.class) {
                if (instance == null) {
                    instance = new AccountLoginManager();
                }
            }
        }
        return instance;
    }

    public void startLogin(Activity activity, final WAAccountCallback callback) {
        // Kept in a field so notifyBoundAccountChanged and notifyRealNameAuthChanged can reach it
        // later. Each new startLogin replaces it.
        accountCallback = callback;
        Intent intent = new Intent(activity, CNAccountActivity.class);
        // Opens the account activity on its account centre page.
        intent.putExtra(CNAccountActivity.EXTRA_PAGE_TYPE, CNAccountActivity.PAGE_TYPE_ACCOUNT_CENTER);
        final int requestCode = WACallbackManagerImpl.RequestCodeOffset.CNUILogin.toRequestCode();
        WACallbackManager.getInstance().registerCallbackImpl(requestCode, new WACallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                // Result codes RESULT_OK and 2 both deliver a WALoginResult under
                // extra_login_result_data and show the success dialog. A cancel only logs, and any
                // other code is ignored. Every path returns true.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                    case 2: // 结果码 2 同样携带登录结果
                        if (callback != null) {
                            if (data != null && data.hasExtra("extra_login_result_data")) {
                                WALoginResult loginResult = data.getParcelableExtra("extra_login_result_data");
                                callback.onLoginAccountChanged(loginResult);
                                new CNLoginSuccessDialog(activity).show();
                            } else {
                                LogUtil.e(LogTags.TAG, "Login result data is null");
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        if (callback != null) {
                            LogUtil.d(LogTags.TAG, "cancel switch");
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // The request code is the one registered above, so the callback manager routes this
        // activity's result to that handler.
        activity.startActivityForResult(intent, requestCode);
    }

    public void notifyBoundAccountChanged(boolean success, WABindResult result) {
        if (accountCallback != null) {
            accountCallback.onBoundAccountChanged(success, result);
        }
    }

    public void notifyRealNameAuthChanged(WAResult result) {
        if (accountCallback != null) {
            accountCallback.onRealNameAuthChanged(result);
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private AccountLoginManager() {
    }
}
