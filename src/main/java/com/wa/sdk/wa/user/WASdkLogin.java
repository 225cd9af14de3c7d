package com.wa.sdk.wa.user;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.user.model.WASdkLoginType;
import com.wa.sdk.wa.user.model.WASdkLoginTypeResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The WA login module: the login session and user observers that every screen shares, and the
 * login ways the SDK's server offers. Its observers hear every WA login (see
 * AbstractUserManager.doAfterLoginSuccess) and logout.
 */
public class WASdkLogin extends AbstractUserManager {

    private static final String PATH_LOGIN_TYPE = "/v1/login_type.do";

    private static volatile WASdkLogin instance;

    /**
     * The login ways of the last successful query; null until one has succeeded.
     */
    private volatile List<WASdkLoginType> mLoginTypes;

    public static WASdkLogin getInstance() {
        if (instance == null) {
            synchronized (WASdkLogin.class) {
                if (instance == null) {
                    instance = new WASdkLogin();
                }
            }
        }
        return instance;
    }

    private WASdkLogin() {
    }

    /**
     * Asks the server for the login ways and keeps them for {@link #getLoginTypeData()}. On
     * success the result's data is the list (possibly empty); on failure the callback gets the
     * request's code and message.
     */
    public void queryLoginType(final WACallback<WASdkLoginTypeResult> callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        HttpTask task = new HttpTask(PATH_LOGIN_TYPE, HttpTask.getRequestParams(params), new WACallback<WAResult<JSONObject>>() {
            @Override
            public void onSuccess(int code, String message, WAResult<JSONObject> result) {
                List<WASdkLoginType> loginTypes = parseLoginTypes(result.getData());
                mLoginTypes = Collections.unmodifiableList(loginTypes);
                LogUtil.d(LogTags.TAG, "WASdkLogin--login types: " + loginTypes);
                if (callback != null) {
                    String msg = StringUtil.isEmpty(message) ? "Get login types success" : message;
                    callback.onSuccess(200, msg, new WASdkLoginTypeResult(200, msg, mLoginTypes));
                }
            }

            @Override
            public void onError(int code, String message, WAResult<JSONObject> result, Throwable throwable) {
                LogUtil.e(LogTags.TAG, "WASdkLogin--query login types failed: " + code + ", " + message);
                if (callback != null) {
                    callback.onError(code, message, new WASdkLoginTypeResult(code, message, null), throwable);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        task.executeOnExecutor(WAExecutor.getInstance().getExecutorService());
    }

    /**
     * Reads the "data" array of the answer: objects with "platform" and "logoUrl". Entries
     * without a platform are left out.
     */
    private static List<WASdkLoginType> parseLoginTypes(JSONObject answer) {
        List<WASdkLoginType> loginTypes = new ArrayList<>();
        JSONArray data = answer == null ? null : answer.optJSONArray("data");
        if (data == null) {
            return loginTypes;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject element = data.optJSONObject(i);
            if (element == null) {
                continue;
            }
            String platform = element.optString("platform");
            if (StringUtil.isEmpty(platform)) {
                continue;
            }
            loginTypes.add(new WASdkLoginType(platform, element.optString("logoUrl")));
        }
        return loginTypes;
    }

    /**
     * The login ways of the last successful query, or null when none has succeeded yet.
     */
    public Collection<WASdkLoginType> getLoginTypeData() {
        return mLoginTypes;
    }

    /**
     * How many login ways the last successful query gave; 0 before one has succeeded.
     */
    public int getLoginTypeSize() {
        List<WASdkLoginType> loginTypes = mLoginTypes;
        return loginTypes == null ? 0 : loginTypes.size();
    }

    /**
     * Whether the platform is among the login ways the server offers. Before the login ways are
     * known no platform counts as switched off, so this is true then.
     */
    public boolean isLoginPlatformOn(String platform) {
        List<WASdkLoginType> loginTypes = mLoginTypes;
        if (loginTypes == null) {
            return true;
        }
        for (WASdkLoginType loginType : loginTypes) {
            if (loginType.getPlatform().equals(platform)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the login way used last, so the next login UI logs in with nothing cached.
     */
    public void clearLoginCache() {
        if (mLoginSession != null) {
            mLoginSession.resetLastLoginPlatform();
        }
    }
}
