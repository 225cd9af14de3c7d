package com.wa.sdk.wa;

import android.os.AsyncTask;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.http.HttpRequest;
import com.wa.sdk.common.http.HttpResult;
import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.wa.user.AccountManager;
import com.wa.sdk.wa.user.WALoginSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Login with a WA account (email or mobile number) and its password or verification code. The
 * answer is handed on as the server sent it: the result's data is the answer's JSON text, on
 * success (the login data, which the dialogs turn into a WALoginResult) and on error (which may
 * carry a "graphCode" image the user must type next time).
 */
public class UserLoginManager {

    private static final String PATH_ACCOUNT_LOGIN = "/v1/account_login.do";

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
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("account", emptyIfNull(account));
        params.put("password", emptyIfNull(password));
        params.put("validateCode", emptyIfNull(validateCode));
        params.put("graphCode", emptyIfNull(graphCode));
        params.put("sessionKey", emptyIfNull(sessionKey));
        params.put("remember", remember ? 1 : 0);
        LoginTask task = new LoginTask(HttpTask.getRequestParams(params), callback);
        task.executeOnExecutor(WAExecutor.getInstance().getExecutorService());
        return task;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    private static class LoginTask extends AsyncTask<Void, Void, WAResult<String>> {

        private final HashMap<String, Object> params;
        private final WACallback<WAResult> callback;

        LoginTask(HashMap<String, Object> params, WACallback<WAResult> callback) {
            this.params = params;
            this.callback = callback;
        }

        @Override
        protected WAResult<String> doInBackground(Void... voids) {
            Map<String, String> form = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                form.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            WAResult<String> result = new WAResult<>();
            try {
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                        WASdkProperties.getInstance().getSdkRequestBaseUrl() + PATH_ACCOUNT_LOGIN, form);
                String data = httpResult.getResponseData();
                result.setData(data);
                if (httpResult.getResponseCode() != 200) {
                    result.setCode(httpResult.getResponseCode());
                    result.setMessage("Http error: " + httpResult.getResponseMessage());
                    return result;
                }
                JSONObject jsonObject = new JSONObject(data);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                result.setCode(code);
                result.setMessage(StringUtil.isEmpty(msg) ? (200 == code ? "Login success" : "Login failed: " + code) : msg);
            } catch (IOException e) {
                LogUtil.e(LogTags.TAG, "UserLoginManager--login error: " + LogUtil.getStackTrace(e));
                result.setCode(-402);
                result.setMessage("Network error: " + e.getMessage());
            } catch (JSONException e) {
                LogUtil.e(LogTags.TAG, "UserLoginManager--login answer error: " + LogUtil.getStackTrace(e));
                result.setCode(400);
                result.setMessage("Response data error: " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(WAResult<String> result) {
            if (callback == null) {
                return;
            }
            if (200 == result.getCode()) {
                callback.onSuccess(200, result.getMessage(), result);
            } else {
                callback.onError(result.getCode(), result.getMessage(), result, null);
            }
        }

        @Override
        protected void onCancelled(WAResult<String> result) {
            if (callback != null) {
                callback.onCancel();
            }
        }
    }
}
