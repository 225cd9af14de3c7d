/*
 * Starts a browser payment and fetches the recharge notice from the SDK server. startPayment
 * gathers user and game data from the WASdkProperties singleton and signs it with an MD5 over the
 * app key and the same values. It then opens the page URL with an ACTION_VIEW intent, and only
 * after that tracks ghw_initiated_payment. requestShortUrl runs on its own: it sends the user,
 * server and game-user ids through HttpTask and maps the JSON answer to a WAShortUrlResult. Both
 * methods send whatever user, server and role are set when they are called.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.wa.sdk.common.http.HttpRequest;
import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.pay.model.WASdkPayChannel;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.user.model.WAShortUrlResult;

import org.json.JSONObject;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Payment outside the app: the SDK server's pay page for a channel opens in the browser, and the
 * user's recharge notice (with the short link to that page) is asked from the server.
 */
public class ExternalPayHandler {

    /**
     * Appended to getSdkRequestBaseUrl to form the page URL that startPayment opens.
     */
    private static final String PATH_PAY_PAGE = "/v9/pay/do_pay.do";
    /**
     * Path handed to HttpTask for the notice request.
     */
    private static final String PATH_SHORT_URL = "/v1/pay/short_url.do";

    /**
     * Asks the server for the current user's recharge notice: its text, the character id and the
     * uid. The callback is answered on the main thread.
     */
    public void requestShortUrl(Activity activity, final WACallback<WAShortUrlResult> callback) {
        WASdkProperties properties = WASdkProperties.getInstance();
        // A LinkedHashMap keeps the order userId, serverId, gameUserId when the map is read.
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("userId", properties.getUserId());
        params.put("serverId", properties.getServerId());
        params.put("gameUserId", properties.getGameUserId());
        HashMap<String, Object> requestParams = HttpTask.getRequestParams(params);
        new HttpTask(PATH_SHORT_URL, requestParams, new WACallback<WAResult<JSONObject>>() {
            @Override
            public void onSuccess(int code, String message, WAResult<JSONObject> result) {
                // With org.json's optString, a missing key becomes "" instead of an exception, so
                // absent fields reach the caller as empty strings.
                JSONObject data = result.getData();
                WAShortUrlResult shortUrlResult = new WAShortUrlResult(code, message);
                shortUrlResult.setInfo(data.optString("info"));
                shortUrlResult.setCharacterId(data.optString("characterId"));
                shortUrlResult.setUid(data.optString("uid"));
                // A null callback is allowed: the request still runs, and on error only the log
                // remains.
                if (callback != null) {
                    callback.onSuccess(code, message, shortUrlResult);
                }
            }

            @Override
            public void onError(int code, String message, WAResult<JSONObject> result, Throwable throwable) {
                LogUtil.e(LogTags.TAG, "Request short url failed: " + code + ", " + message);
                if (callback != null) {
                    // On error the caller gets a result that carries only the code and message,
                    // with no info, characterId or uid.
                    callback.onError(code, message, new WAShortUrlResult(code, message), throwable);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        }).execute();
    }

    /**
     * Opens the pay page of the channel in the browser, signed like the sandbox payment, and
     * tracks an initiated-payment event. The outcome is not known here: the server lists the paid
     * order later for PaymentReportManager.
     */
    public void startPayment(Activity activity, WASdkPayChannel channel) {
        WASdkProperties properties = WASdkProperties.getInstance();
        String channelName = channel.getChannelName();
        // A null or empty extInfo is both sent and signed as "", so the query and the sign agree.
        String extInfo = StringUtil.isEmpty(channel.getExtInfo()) ? "" : channel.getExtInfo();

        HashMap<String, String> params = new HashMap<>();
        params.put("sdkVer", WASdkVersion.SDK_VER);
        params.put("sdkType", "android");
        params.put("runPlatform", "android");
        params.put("gamePlatform", "android");
        params.put("appId", properties.getSdkAppId());
        params.put("channel", channelName);
        params.put("productId", channel.getWaProductId());
        params.put("userId", properties.getUserId());
        params.put("serverId", properties.getServerId());
        params.put("gameUserId", properties.getGameUserId());
        params.put("nickName", properties.getGameUserNickname());
        params.put("puserName", properties.getPlatformUserName());
        params.put("os", properties.getOS());
        params.put("extInfo", extInfo);
        params.put("clientId", properties.getClientId());
        params.put("collectionInfo", properties.getCollectionInfo());
        // cpsChannel is added to the query, and to the sign below, only when it is set, so the two
        // stay in step.
        String cpsChannel = properties.getChannel();
        if (!StringUtil.isEmpty(cpsChannel)) {
            params.put("cpsChannel", cpsChannel);
        }

        // Same fields and order as the sandbox payment's sign
        StringBuilder signString = new StringBuilder();
        // The order of the appended values is part of the sign: changing the order or the fields
        // gives another MD5, so any change must match wherever the sign is checked. The app key is
        // signed but never put in the query.
        signString.append(properties.getSdkAppId()).append(properties.getSdkAppKey()).append(channelName);
        signString.append(properties.getClientId());
        signString.append(extInfo);
        signString.append(channel.getWaProductId());
        signString.append(WASdkVersion.SDK_VER);
        signString.append("android").append(properties.getOS());
        signString.append("android").append("android");
        signString.append(properties.getServerId()).append(properties.getGameUserId()).append(properties.getPlatformUserName());
        signString.append(properties.getUserId());
        if (!StringUtil.isEmpty(cpsChannel)) {
            signString.append(cpsChannel);
        }
        // collectionInfo ends the string whether or not cpsChannel was appended.
        signString.append(properties.getCollectionInfo());
        try {
            params.put("osign", WAUtil.getMD5Hex(signString.toString()));
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(LogTags.TAG, "sign error when open pay page:" + LogUtil.getStackTrace(e));
            // Without an MD5 digest, no page opens and no event is tracked.
            return;
        }

        // osign is already in params, so it travels in the query with the other fields. HashMap
        // order does not matter here because the sign string was built separately in a fixed
        // order.
        String url = properties.getSdkRequestBaseUrl() + PATH_PAY_PAGE + "?" + HttpRequest.getParamsString(params, true, false);
        LogUtil.d(LogTags.TAG, "Open external pay page: " + channelName);
        try {
            // The URL goes to whichever app handles ACTION_VIEW, usually a browser, and no result
            // comes back to the SDK.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(LogTags.TAG, "No browser to open the pay page: " + LogUtil.getStackTrace(e));
            // Ending here means ghw_initiated_payment is tracked only for a page that was actually
            // opened.
            return;
        }

        // Reached only after startActivity returned; paymentType carries the channel name, so
        // channel "X" gives paymentType "X".
        new WAEvent.Builder()
                .setDefaultEventName("ghw_initiated_payment")
                .addDefaultEventValue("paymentType", channelName)
                .build()
                .track(activity);
    }
}
