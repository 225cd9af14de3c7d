package com.wa.sdk.common.http;

import android.os.AsyncTask;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.wa.WASdkVersion;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts to a path of the SDK's server in the background and answers the callback on the main
 * thread: success when the answer's "code" is 200, with the whole answer (a JSONObject) as the
 * result's data.
 */
public class HttpTask extends AsyncTask<Void, Void, WAResult<JSONObject>> {

    private final String path;
    private final Map<String, Object> params;
    private final WACallback callback;

    /**
     * @param path     resolved against the base URL setting, e.g. "/v1/floating_page_switch.do"
     * @param params   from {@link #getRequestParams}
     * @param callback gets a WAResult whose data is the answer's JSONObject
     */
    public HttpTask(String path, Map<String, Object> params, WACallback callback) {
        this.path = path;
        this.params = params;
        this.callback = callback;
    }

    /**
     * The parameters with the common ones, all of them signed.
     */
    public static HashMap<String, Object> getRequestParams(LinkedHashMap<String, Object> params) {
        return getRequestParams(params, params.size());
    }

    /**
     * The parameters with the common ones (appId, clientId, sdkVer, os) and "osign": the MD5 of
     * app id, app key and the values of the first signCount parameters, in their order.
     */
    public static HashMap<String, Object> getRequestParams(LinkedHashMap<String, Object> params, int signCount) {
        WASdkProperties properties = WASdkProperties.getInstance();
        StringBuilder sign = new StringBuilder(properties.getSdkAppId()).append(properties.getSdkAppKey());
        int signed = 0;
        for (Object value : params.values()) {
            if (signed++ >= signCount) {
                break;
            }
            sign.append(value);
        }
        HashMap<String, Object> requestParams = new LinkedHashMap<>(params);
        requestParams.put("appId", properties.getSdkAppId());
        requestParams.put("clientId", properties.getClientId());
        requestParams.put("sdkVer", WASdkVersion.SDK_VER);
        requestParams.put("os", properties.getOS());
        try {
            requestParams.put("osign", WAUtil.getMD5Hex(sign.toString()));
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(LogUtil.TAG, "HttpTask--sign failed: " + LogUtil.getStackTrace(e));
        }
        return requestParams;
    }

    @Override
    protected WAResult<JSONObject> doInBackground(Void... voids) {
        WAResult<JSONObject> result = new WAResult<>();
        try {
            HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogUtil.TAG,
                    WASdkProperties.getInstance().getSdkRequestBaseUrl() + path, params);
            if (httpResult.getResponseCode() != 200) {
                result.setCode(httpResult.getResponseCode());
                result.setMessage("Http error: " + httpResult.getResponseMessage());
                return result;
            }
            JSONObject json = new JSONObject(httpResult.getResponseData());
            result.setCode(json.optInt("code"));
            result.setMessage(json.optString("msg"));
            result.setData(json);
        } catch (IOException e) {
            result.setCode(404);
            result.setMessage("Network error!");
        } catch (JSONException e) {
            result.setCode(417);
            result.setMessage("Response data error!");
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(WAResult<JSONObject> result) {
        if (callback == null) {
            return;
        }
        if (result.getCode() == 200) {
            callback.onSuccess(result.getCode(), result.getMessage(), result);
        } else {
            callback.onError(result.getCode(), result.getMessage(), result, null);
        }
    }
}
