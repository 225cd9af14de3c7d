/*
 * Launches the CN account activity on its account-switch page and turns that activity's result
 * into calls on the caller's login callback. startCnLogin registers a result handler with the
 * shared callback manager under a fixed request code, then starts the activity for a result with
 * that same code, so the result can be routed back to the handler. A lazily built singleton holds
 * this together with a check of the online change-account flag.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.content.Intent;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WACallbackManager;
import com.wa.sdk.common.model.WACallbackManagerImpl;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.user.AbstractUserManager;
import com.wa.sdk.wa.user.cn.activity.CNAccountActivity;

public class CNLoginManager extends AbstractUserManager {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile CNLoginManager instance;

    public void startCnLogin(final Activity activity, final WACallback<WALoginResult> loginCallback) {
        Intent intent = new Intent(activity, CNAccountActivity.class);
        intent.putExtra(CNAccountActivity.EXTRA_PAGE_TYPE, CNAccountActivity.PAGE_TYPE_ACCOUNT_SWITCH);
        // The same request code keys both the registered handler and startActivityForResult below;
        // if the two differ, the result cannot reach this handler.
        int requestCode = WACallbackManagerImpl.RequestCodeOffset.CNUILogin.toRequestCode();
        WACallbackManager.getInstance().registerCallbackImpl(requestCode, new WACallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (loginCallback != null) {
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                        // Result code 2 takes the same path as RESULT_OK. Success needs the
                        // parcelled WALoginResult under the result-data extra; without it the
                        // caller gets error 400.
                        case 2: {
                            if (data != null && data.hasExtra("extra_login_result_data")) {
                                WALoginResult result = data.getParcelableExtra("extra_login_result_data");
                                loginCallback.onSuccess(200, "Login success", result);
                                // The success dialog is shown only after the caller's onSuccess
                                // has returned.
                                new CNLoginSuccessDialog(activity).show();
                            } else {
                                loginCallback.onError(400, "Login result data is null", null, null);
                            }
                        }
                        break;
                        case Activity.RESULT_CANCELED:
                            loginCallback.onCancel();
                            break;
                        // Any other result code is an error. If result data is present, its own
                        // code and message are passed on; otherwise a generic 400 is sent.
                        default:
                            if (data != null && data.hasExtra("extra_login_result_data")) {
                                WALoginResult result = data.getParcelableExtra("extra_login_result_data");
                                loginCallback.onError(result.getCode(), result.getMessage(), null, null);
                            } else {
                                loginCallback.onError(400, "Login failed", null, null);
                            }
                            break;
                    }
                }
                // Returns true in every case, including when loginCallback is null and nothing is
                // reported.
                return true;
            }
        });

        activity.startActivityForResult(intent, requestCode);
    }

    public boolean isChangeAccountEnabled() {
        // Any nonzero value enables account change, for example 1 or -1; only 0 disables it.
        return WASdkOnlineParameter.getInstance().getClientParameter().getEnableChangeAccount()!=0;
    }

    private CNLoginManager() {

    }

    public static CNLoginManager getInstance() {
        if (instance == null) {
            synchronized (CNLoginManager.class) {
                if (instance == null) {
                    instance = new CNLoginManager();
                }
            }
        }

        return instance;
    }
}
