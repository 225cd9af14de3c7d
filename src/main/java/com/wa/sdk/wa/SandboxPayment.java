/*
 * Runs a purchase through the sandbox payment channel. startSandboxPay gathers user, game and
 * product fields from the SDK properties, signs them, and prepares a purchase result. It then
 * hands the HTTP call to the network executor and tracks an initiated-payment event. doSandboxPay
 * posts the fields as a query string and classifies the reply by HTTP code and by marker strings
 * in the body. It calls the callback's onSuccess for a recognised success and onError in every
 * other case, provided a callback was given.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.text.TextUtils;

import com.wa.sdk.WAAppExecutors;
import com.wa.sdk.common.http.HttpRequest;
import com.wa.sdk.common.http.HttpResult;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.pay.model.WAPurchaseResult;
import com.wa.sdk.pay.model.WASdkPayChannel;
import com.wa.sdk.track.model.WAEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class SandboxPayment {
    public static void startSandboxPay(final Context cxt, final WASdkPayChannel payChannel, String extParam, final WACallback callback) {
        final String extInfo = extParam;
        LogUtil.d(LogTags.TAG, "start call sandbox pay ...");

        final WASdkProperties sdkProperties = WASdkProperties.getInstance();

        final HashMap<String, String> params = new HashMap<>();
        params.put("sdkVer", WASdkVersion.SDK_VER);
        params.put("sdkType", "android");
        params.put("runPlatform", "android");
        params.put("gamePlatform", "android");
        params.put("appId", sdkProperties.getSdkAppId());
        params.put("channel", "WA_SANDBOX");
        params.put("productId", payChannel.getWaProductId());
        params.put("userId", sdkProperties.getUserId());
        params.put("serverId", sdkProperties.getServerId());
        params.put("gameUserId", sdkProperties.getGameUserId());
        params.put("nickName", sdkProperties.getGameUserNickname());
        params.put("puserName", sdkProperties.getPlatformUserName());
        params.put("os", sdkProperties.getOS());
        // A null or empty extInfo is sent as an empty string, which matches what goes into the
        // signature and into the result.
        params.put("extInfo", StringUtil.isEmpty(extInfo) ? "" : extInfo);
        params.put("clientId", sdkProperties.getClientId());

        String cpsChannel = sdkProperties.getChannel();
        // cpsChannel is added only when it is set, and the signature appends it under the same
        // condition, so the parameters and the signature stay consistent.
        if (!StringUtil.isEmpty(cpsChannel)) {
            params.put("cpsChannel", cpsChannel);
        }

        String collectInfo = null;
        try {
            collectInfo = URLEncoder.encode(sdkProperties.getCollectionInfo(), "utf-8");
        } catch (UnsupportedEncodingException e1) {
            LogUtil.e(LogTags.TAG, "Error happen when encode collectionInfo");
        }
        params.put("collectionInfo", collectInfo);

        new JSONObject();
        String gameEventParams = null;
        if (!StringUtil.isEmpty(gameEventParams)) {
            params.put("extra", gameEventParams);
        }

        // The signature is the MD5 hex of this fixed concatenation order: app id, app key,
        // "WA_SANDBOX", client id, extInfo, product id, SDK version, "android", OS, "android",
        // "android", server id, game user id, platform user name, user id, then the optional cps
        // channel and the collection info. Reordering any part changes osign.
        StringBuilder signString = new StringBuilder();
        signString.append(sdkProperties.getSdkAppId()).append(sdkProperties.getSdkAppKey()).append("WA_SANDBOX");
        signString.append(sdkProperties.getClientId());
        signString.append(StringUtil.isEmpty(extInfo) ? "" : extInfo);
        signString.append(payChannel.getWaProductId());
        signString.append(WASdkVersion.SDK_VER);
        signString.append("android").append(sdkProperties.getOS());
        signString.append("android").append("android");
        signString.append(sdkProperties.getServerId()).append(sdkProperties.getGameUserId()).append(sdkProperties.getPlatformUserName());
        signString.append(sdkProperties.getUserId());
        if (!StringUtil.isEmpty(cpsChannel)) {
            signString.append(cpsChannel);
        }
        // The signature appends the raw collection info, while the collectionInfo parameter
        // carries the URL-encoded form.
        signString.append(sdkProperties.getCollectionInfo());

        if (!StringUtil.isEmpty(gameEventParams)) {
            signString.append(gameEventParams);
        }
        try {
            String sign = WAUtil.getMD5Hex(signString.toString());
            params.put("osign", sign);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(LogTags.TAG, "sign error when do payment:" + LogUtil.getStackTrace(e));
            return;
        }
        // The result is prefilled here with the product, extInfo, platform, coin amount and SKU;
        // doSandboxPay only adds the code and message.
        final WAPurchaseResult purchaseResult = new WAPurchaseResult();
        purchaseResult.setWAProductId(payChannel.getWaProductId());
        purchaseResult.setExtInfo(StringUtil.isEmpty(extInfo) ? "" : extInfo);
        purchaseResult.setPlatform("WA_SANDBOX");
        purchaseResult.setVirtualCoinAmount(payChannel.getGameCurrencyAmount());
        purchaseResult.setSku(payChannel.getChannelProductId());

        // The request runs on the network executor, so the callback fires on that executor's
        // thread. The event below is tracked without waiting for the payment outcome.
        WAAppExecutors.getInstance().networkIO().execute(() -> {
            doSandboxPay(params, purchaseResult, callback);
        });
        // sandbox pay event
        WAEvent waEvent = new WAEvent.Builder()
                .setDefaultEventName("ghw_initiated_payment")
                .addDefaultEventValue("paymentType", "WA_SANDBOX")
                .build();
        waEvent.track(cxt);
    }

    private static void doSandboxPay(HashMap<String, String> params, WAPurchaseResult result, WACallback callback) {
        final String action = "/v9/pay/do_pay.do";
        final String queryUrl = WASdkProperties.getInstance().getSdkRequestBaseUrl() + action;
        int httpCode;
        String httpMsg;
        String responseData;
        try {
            String paramsStr = HttpRequest.getParamsString(params, false, false);
            // All fields travel in the query string, and the POST body is null.
            String urlStr = queryUrl + "?" + paramsStr;
            HttpResult<String> http = HttpRequest.httpPostRequest(LogTags.TAG, urlStr, null);
            responseData = http.getResponseData();
            httpCode = http.getResponseCode();
            httpMsg = http.getResponseMessage();

            // Only 200 and 302 count as a usable reply; any other status ends as code 400, with
            // the HTTP code and message in the text.
            if (HttpURLConnection.HTTP_OK != httpCode && HttpURLConnection.HTTP_MOVED_TEMP != httpCode) {
                result.setCode(400);
                result.setMessage("Payment Failure. Http error (" + httpCode + ") :" + httpMsg);
            } else if (!TextUtils.isEmpty(responseData)) {
                // Success markers are checked first, so a body that also contains a failure marker
                // still counts as success; for example, a 302 whose body contains "success.do"
                // yields code 200.
                if (responseData.contains("continue_to_game") || responseData.contains("success.do")) {
                    result.setCode(200);
                    result.setMessage("Payment Successful.");
                    if (callback != null) {
                        callback.onSuccess(result.getCode(), result.getMessage(), result);
                    }
                    return;
                } else if (responseData.contains("payment_failed") || responseData.contains("failure.do")) {
                    result.setCode(400);
                    result.setMessage("Payment Failed.");
                } else {
                    // A body with neither a success marker nor a failure marker gets code -1.
                    result.setCode(-1);
                    result.setMessage("Payment Failed: Unknown Error");
                }
            } else {
                result.setCode(400);
                result.setMessage("Payment Failure. Response data is empty." + responseData);
            }
        } catch (IOException e) {
            // Network failures are reported as -402, distinct from the 400 used for HTTP errors,
            // empty bodies and other exceptions.
            result.setCode(-402);
            result.setMessage("Payment Failure. Network error:" + e.getMessage());
            LogUtil.e(LogTags.TAG, queryUrl + " IOException:" + LogUtil.getStackTrace(e));
        } catch (Exception e) {
            result.setCode(400);
            result.setMessage("Payment Failure. Exception:" + e);
            LogUtil.e(LogTags.TAG, queryUrl + " http exception:" + LogUtil.getStackTrace(e));
        }
        // Every path that did not return after onSuccess reaches this point, passing the failure
        // code and message with a null throwable.
        if (callback != null) {
            callback.onError(result.getCode(), result.getMessage(), result, null);
        }
    }
}
