package com.wa.sdk.wa;

import android.os.AsyncTask;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.wa.user.AccountManager;
import com.wa.sdk.wa.user.WALoginSession;


/**
 * Login with a WA account (email or mobile number) and its password or verification code, as
 * AccountManager does it.
 */
public class UserLoginManager {

    private static volatile UserLoginManager instance;

    public static UserLoginManager getInstance() {
        if (instance == null) {
            synchronized (UserLoginManager.class) {
                if (instance == null) {
                    instance = new UserLoginManager();
                }
            }
        }
        return instance;
    }

    private UserLoginManager() {
    }

    /**
     * The login session, the one of AccountManager; null until AccountManager is initialized.
     */
    public WALoginSession getLoginSession() {
        return AccountManager.getInstance().getLoginSession();
    }

    /**
     * Starts the login request.
     *
     * @param account      email, or mobile number with its dialling code
     * @param password     the password, or null when logging in with a code
     * @param validateCode the verification code sent to the account, or null with a password
     * @param graphCode    the text of the image code, or null/"" when none was asked for
     * @param sessionKey   the session key the login UI was opened with ("" for none)
     * @param remember     whether the user wants this login remembered
     * @param callback     success when the answer's code is 200; error -402 when the server
     *                     can't be reached, otherwise the answer's code and message. Cancelling
     *                     the returned task calls onCancel.
     * @return the running task
     */
    public AsyncTask login(String account, String password, String validateCode, String graphCode,
                           String sessionKey, boolean remember, WACallback<WAResult> callback) {
        return AccountManager.getInstance().login(account, password, validateCode, graphCode,
                sessionKey, remember, callback);
    }
}
