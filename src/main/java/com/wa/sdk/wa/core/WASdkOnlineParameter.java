package com.wa.sdk.wa.core;

import android.content.Context;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.core.model.WAParameterResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The client parameters of the SDK's server. They are fetched once (the WINGA user component asks
 * for them when it initializes) and then read by many screens through
 * {@link #getClientParameter()}. Until they are loaded that gives the defaults of
 * {@link WAParameterResult}, in which every switch is off. A failed fetch is tried again on the
 * next {@link #requestParameter(WACallback)}.
 */
public class WASdkOnlineParameter {

    private static final String PATH_CLIENT_PARAMETER = "/v1/client_parameter.do";

    private static volatile WASdkOnlineParameter instance;

    private WAParameterResult mParameter = new WAParameterResult();
    private boolean mLoaded = false;
    private boolean mLoading = false;
    private final List<WACallback<WAParameterResult>> mPendingCallbacks = new ArrayList<>();

    public static WASdkOnlineParameter getInstance() {
        if (instance == null) {
            synchronized (WASdkOnlineParameter.class) {
                if (instance == null) {
                    instance = new WASdkOnlineParameter();
                }
            }
        }
        return instance;
    }

    private WASdkOnlineParameter() {
    }

    /**
     * The loaded parameters, or the defaults while they are not loaded. Never null; the same
     * object is returned each time, so a change made to it is seen by every reader.
     */
    public synchronized WAParameterResult getClientParameter() {
        return mParameter;
    }

    /**
     * Answers with the parameters: at once when they are loaded, otherwise once the server has
     * answered. Calls made while a fetch runs wait for that fetch. On failure the callback gets
     * onError with the code and message of the request and null data.
     *
     * @param callback may be null, to only load them
     */
    public void requestParameter(WACallback<WAParameterResult> callback) {
        WAParameterResult loaded = null;
        boolean startFetch = false;
        synchronized (this) {
            if (mLoaded) {
                loaded = mParameter;
            } else {
                if (callback != null) {
                    mPendingCallbacks.add(callback);
                }
                if (!mLoading) {
                    mLoading = true;
                    startFetch = true;
                }
            }
        }
        if (loaded != null) {
            if (callback != null) {
                callback.onSuccess(200, "Get client parameter success", loaded);
            }
            return;
        }
        if (startFetch) {
            fetch();
        }
    }

    private void fetch() {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        HttpTask task = new HttpTask(PATH_CLIENT_PARAMETER, HttpTask.getRequestParams(params), new WACallback<WAResult<JSONObject>>() {
            @Override
            public void onSuccess(int code, String message, WAResult<JSONObject> result) {
                JSONObject answer = result.getData();
                JSONObject data = answer == null ? null : answer.optJSONObject("data");
                if (data == null) {
                    onFetchFailed(417, "Client parameter data is empty");
                    return;
                }
                onFetched(data);
            }

            @Override
            public void onError(int code, String message, WAResult<JSONObject> result, Throwable throwable) {
                onFetchFailed(code, message);
            }

            @Override
            public void onCancel() {
                onFetchFailed(-100, "Client parameter request cancelled");
            }
        });
        task.executeOnExecutor(WAExecutor.getInstance().getExecutorService());
    }

    private void onFetched(JSONObject data) {
        WAParameterResult parameter = new WAParameterResult(data);
        parameter.setCode(200);
        parameter.setMessage("Get client parameter success");
        savePolicy(data);
        List<WACallback<WAParameterResult>> callbacks;
        synchronized (this) {
            mParameter = parameter;
            mLoaded = true;
            mLoading = false;
            callbacks = new ArrayList<>(mPendingCallbacks);
            mPendingCallbacks.clear();
        }
        LogUtil.d(LogTags.TAG, "WASdkOnlineParameter--loaded: " + parameter);
        for (WACallback<WAParameterResult> callback : callbacks) {
            callback.onSuccess(200, parameter.getMessage(), parameter);
        }
    }

    private void onFetchFailed(int code, String message) {
        LogUtil.e(LogTags.TAG, "WASdkOnlineParameter--load failed: " + code + ", " + message);
        List<WACallback<WAParameterResult>> callbacks;
        synchronized (this) {
            mLoading = false;
            callbacks = new ArrayList<>(mPendingCallbacks);
            mPendingCallbacks.clear();
        }
        for (WACallback<WAParameterResult> callback : callbacks) {
            callback.onError(code, message, null, null);
        }
    }

    /**
     * The privacy and cookie policy of the answer is kept where the login dialog reads it: its
     * url and the time it was last changed.
     */
    private void savePolicy(JSONObject data) {
        Context context = WASdkProperties.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        WASharedPrefHelper prefHelper = WASharedPrefHelper.newInstance(context, "wa_sdk_config");
        prefHelper.saveString("online_privacy_and_cookie_policy", data.optString("privacyAndCookiePolicy", ""));
        prefHelper.saveString("online_privacy_and_cookie_policy_time", data.optString("privacyAndCookiePolicyTime", ""));
    }
}
