/*
 * Reports invitation and reward events for the logged-in player to the SDK server, and keeps
 * failed invite creations in a private preferences file so they are sent again later. `init` must
 * run first: it sets up the cache file and queues a resend of every cached invite, and each public
 * request method refuses to start until then. Each request method checks session state and then
 * starts an `AsyncTask` that holds the account ids. The task signs the fields with an MD5 hex
 * digest, POSTs them in the background and reduces the reply to code 200 or 400, which reaches the
 * callback on the main thread. A create-invite attempt that fails without a server refusal is
 * stored as JSON under a cache key, and a delayed handler message reads it back and resends it
 * with a growing delay. A successful install reward writes a flag into the "wa_sdk_config"
 * preferences.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.http.HttpRequest;
import com.wa.sdk.common.http.HttpResult;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Invite friend to install app and reward
 *
 */
public class InviteRewardManager {

    /**
     * Weak reference to the application context, so the singleton does not keep it reachable; it
     * is read only after a successful install reward, to write the rewarded flag.
     */
    private WeakReference<Context> contextRef;
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private volatile static InviteRewardManager instance;
    /**
     * Created once by the first init over a file used only for cached invites, so every entry in
     * it is a cache key mapped to a JSON string; the tasks and the retry handler all share it.
     */
    private WASharedPrefHelper prefHelper;
    /**
     * Built with the no-argument Handler constructor when the singleton is created, so it binds to
     * the looper of the thread that first calls getInstance; that thread must have a looper. Its
     * only messages carry what 1 and a cache key as obj.
     */
    private CacheRetryHandler handler = new CacheRetryHandler();
    /**
     * Set only by init; the three request methods report -200 while it is false.
     */
    private boolean initialized = false;

    private InviteRewardManager(){}

    /**
     * The null check outside the lock skips synchronization once the instance exists; the second
     * check inside stops two threads that both saw null from each building one.
     */
    public static InviteRewardManager getInstance() {
        if (instance == null) {
            synchronized (InviteRewardManager.class) {
                if (instance == null) {
                    instance = new InviteRewardManager();
                }
            }
        }
        return instance;
    }

    /**
     * Used to init
     *
     * @param context
     */
    public void init(Context context) {

        // Later calls do not recreate the cache helper or resend the cache again; they only
        // replace the context reference if the earlier one was cleared.
        if (this.initialized) {
            if (this.contextRef == null || this.contextRef.get() == null) {
                this.contextRef = new WeakReference<>(context.getApplicationContext());
            }
            return;
        }

        // The application context is kept rather than the caller's, so the weak reference does not
        // point at a short-lived component.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.prefHelper = WASharedPrefHelper.newInstance(context, "wa_sdk_invite_reward_cache");
        this.initialized = true;

        // Runs only on the first successful init, after prefHelper is set, because the resend
        // reads every cached entry through it.
        resendCachedInvites();
    }
    /**
     * Certifies that the referral customer completes the event and is rewarded to refer the customer.
     * @param platform Platform of the event.
     * @param event event name.
     * @param callback Callback.
     */
    public void inviteEventReward(final String platform, String event, final WACallback callback) {

        // The checks run in a fixed order and the first failing one wins: -200 uninitialized, -202
        // not logged in, -208 no server entered, -212 empty game user id. No task starts in those
        // cases, and a null callback just means nothing is reported.
        if (!this.initialized) {
            if (callback != null) {
                callback.onError(-200, "Sdk uninitialized", null, null);
            }
            return;
        }

        if (!WASdkProperties.getInstance().isLogin()) {
            if (callback != null) {
                callback.onError(-202, "Not loginAccount yet!", null, null);
            }
            return;
        }

        if (!WASdkProperties.getInstance().isOnServer()) {
            if (callback != null) {
                callback.onError(-208, "Not enter a server yet", null, null);
            }
            return;
        }

        if (StringUtil.isEmpty(WASdkProperties.getInstance().getGameUserId())) {
            if (callback != null) {
                callback.onError(-212, "Game user id not set yet", null, null);
            }
            return;
        }

        // execute() passes no parameters; the task reads everything from the fields its
        // constructor filled.
        InviteEventRewardTask task = new InviteEventRewardTask(platform, event, 0, callback);
        task.execute();
    }

    /**
     * Background task for one event reward report: the constructor holds the ids, doInBackground
     * sends the request, and onPostExecute hands the outcome to the callback.
     */
    private class InviteEventRewardTask extends AsyncTask<String, Integer, WAResult> {

        private WACallback callback;
        private String userId;
        private String gameUserId;
        private String serverId;
        private String platform;
        private String eventName;
        private long duration;

        /**
         * The ids are read here on the calling thread, so the request carries the account and
         * server from the moment of the call even if the session changes before the background
         * work runs.
         */
        public InviteEventRewardTask(String platform, String event, long duration, WACallback callback) {
            userId = WASdkProperties.getInstance().getUserId();
            gameUserId = WASdkProperties.getInstance().getGameUserId();
            serverId = WASdkProperties.getInstance().getServerId();
            this.platform = platform;
            this.eventName = event;
            this.duration = duration;
            this.callback = callback;
        }

        @Override
        protected WAResult doInBackground(String... params) {
            return sendInviteEventReward(params);
        }

        protected WAResult sendInviteEventReward(String[] params) {
            WAResult result = new WAResult();
            //sign
            StringBuilder signBuilder = new StringBuilder();
            // The sign input is a plain concatenation with no separators: app id, app key, SDK
            // version, client id, user id, server id, game user id, event name, platform. The app
            // key enters only the digest and is not among the posted parameters. A null field
            // appends as the text "null".
            signBuilder.append(WASdkProperties.getInstance().getSdkAppId());
            signBuilder.append(WASdkProperties.getInstance().getSdkAppKey());
            signBuilder.append(WASdkVersion.SDK_VER);
            signBuilder.append(WASdkProperties.getInstance().getClientId());
            signBuilder.append(this.userId);
            signBuilder.append(this.serverId);
            signBuilder.append(this.gameUserId);
            signBuilder.append(this.eventName);
            signBuilder.append(this.platform);

            // If MD5 is unavailable the sign stays null, and that null is still put under "osign".
            String sign = null;
            try {
                sign = WAUtil.getMD5Hex(signBuilder.toString());
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(LogTags.TAG , "WASdkInviteReward--Get sign string failed: " + LogUtil.getStackTrace(e));
            }
            LogUtil.d(LogTags.TAG , "WASdkInviteReward--sign:" + sign);

            //post parameters
            Map<String, Object> paramsMap = new TreeMap<String, Object>();
            // TreeMap keeps the keys in alphabetical order: appId, clientId, eventName,
            // inviteeGameUserId, inviteeServerId, inviteeUserId, os, osign, platform, sdkVer.
            paramsMap.put("appId", WASdkProperties.getInstance().getSdkAppId());
            paramsMap.put("clientId", WASdkProperties.getInstance().getClientId());
            paramsMap.put("os", WASdkProperties.getInstance().getOS());
            paramsMap.put("sdkVer", WASdkVersion.SDK_VER);
            paramsMap.put("inviteeUserId", this.userId);
            paramsMap.put("inviteeServerId", this.serverId);
            paramsMap.put("inviteeGameUserId", this.gameUserId);
            paramsMap.put("platform", this.platform);
            paramsMap.put("eventName", this.eventName);
            paramsMap.put("osign", sign);

            try {
                // Blocking POST; it runs on the AsyncTask worker thread, never on the main thread.
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG , WASdkProperties.getInstance().getSdkRequestBaseUrl() + "/v2/invite_reward.do", paramsMap);
                String responseJsonResult = httpResult.getResponseData();
                LogUtil.d(LogTags.TAG , "WASdkInviteReward--Invite event reward response:" + responseJsonResult);
                // Success needs both an HTTP 200 and a body "code" of 200. Any other combination
                // becomes code 400, with the server's "msg" when present or a fixed text
                // otherwise.
                if (200 == httpResult.getResponseCode()) {
                    JSONObject jo = new JSONObject(responseJsonResult);
                    // optInt gives 0 when "code" is missing or not a number, so a 200 reply
                    // without a code counts as a failure.
                    int code = jo.optInt("code");
                    String message = jo.optString("msg", null);
                    if (200 == code) {
                        result.setCode(200);
                        if (message == null) {
                            message = "Invite event reward http request success";
                        }
                        result.setMessage(message);
                    } else {
                        result.setCode(400);
                        if (message == null) {
                            message = "Invite event reward http request error";
                        }
                        result.setMessage(message);
                    }
                } else {
                    // The body is parsed as JSON on an HTTP error too; a body that is not JSON
                    // throws JSONException, and the catch below makes the exception text the
                    // message.
                    JSONObject jo = new JSONObject(responseJsonResult);
                    int code = jo.optInt("code");
                    String message = jo.optString("msg", null);
                    result.setCode(400);
                    if (message == null) {
                        message = "Invite event reward http request error: " + code;
                    }
                    result.setMessage(message);
                }
            } catch (IOException e) {
                result.setCode(400);
                result.setMessage(e.toString());
                LogUtil.e(LogTags.TAG , "WASdkInviteReward--Invite event reward error: " + LogUtil.getStackTrace(e));
            } catch (JSONException e) {
                result.setCode(400);
                result.setMessage(e.toString());
                LogUtil.e(LogTags.TAG , "WASdkInviteReward--Invite event reward error: " + LogUtil.getStackTrace(e));
            }

            return result;
        }

        @Override
        protected void onPostExecute(WAResult result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the callback is invoked there.
            onInviteEventRewardResult(result);
        }

        protected void onInviteEventRewardResult(WAResult result) {
            // A cancelled task reports nothing, not even an error.
            if (isCancelled()) {
                return;
            }

            // Only 200 reaches onSuccess. Every other code, including a server body code in other
            // tasks, is reported to onError as 400 with the full result attached.
            switch (result.getCode()) {
                case 200:
                    if (callback != null) {
                        callback.onSuccess(200, result.getMessage(), result);
                    }
                    break;
                case 400:
                    if (callback != null) {
                        callback.onError(400, result.getMessage(), result, null);
                    }
                    break;
                default:
                    if (callback != null) {
                        callback.onError(400, result.getMessage(), result, null);
                    }
                    break;
            }
        }
    }

    /**
     * I invite friends to install applications that refer customers to receive rewards.
     * @param platform Platform on which invitation was made
     * @param rewardId Id stored with the platform to mark the reward as received
     * @param accessToken Invite Token
     * @param inviteIds Ids of the invited friends
     * @param callback
     */
    public void inviteInstall(String platform, String rewardId, String accessToken, String inviteIds, final WACallback callback) {

        // Same gates and error codes as inviteEventReward, in the same order, and all are checked
        // before any network work.
        if (!this.initialized) {
            if (callback != null) {
                callback.onError(-200, "Sdk uninitialized", null, null);
            }
            return;
        }

        if (!WASdkProperties.getInstance().isLogin()) {
            if (callback != null) {
                callback.onError(-202, "Not loginAccount yet!", null, null);
            }
            return;
        }

        if (!WASdkProperties.getInstance().isOnServer()) {
            if (callback != null) {
                callback.onError(-208, "Not enter a server yet", null, null);
            }
            return;
        }

        if (StringUtil.isEmpty(WASdkProperties.getInstance().getGameUserId())) {
            if (callback != null) {
                callback.onError(-212, "Game user id not set yet", null, null);
            }
            return;
        }

        // rewardId travels with the task only so that a success can mark this platform and reward
        // as received.
        InviteInstallTask task = new InviteInstallTask(platform, rewardId, accessToken, inviteIds, 0, callback);
        task.execute();
    }

    /**
     * Reward management invitation installation reward asynctask
     */
    private class InviteInstallTask extends AsyncTask<String, Integer, WAResult> {

        private WACallback callback;
        private String userId;
        private String gameUserId;
        private String serverId;
        private String platform;
        private String rewardId;
        private String accessToken;
        private String inviteIds;
        private long duration;

        /**
         * As in the event task, the account ids come from WASdkProperties at construction time,
         * not from the caller.
         */
        public InviteInstallTask(String platform, String rewardId, String accessToken, String inviteIds, long duration, WACallback callback) {
            userId = WASdkProperties.getInstance().getUserId();
            gameUserId = WASdkProperties.getInstance().getGameUserId();
            serverId = WASdkProperties.getInstance().getServerId();
            this.platform = platform;
            this.rewardId = rewardId;
            this.accessToken = accessToken;
            this.inviteIds = inviteIds;
            this.duration = duration;
            this.callback = callback;
        }

        @Override
        protected WAResult doInBackground(String... params) {
            return sendInviteInstall(params);
        }

        protected WAResult sendInviteInstall(String[] params) {
            WAResult result = new WAResult();
            //sign
            StringBuilder signBuilder = new StringBuilder();
            // Sign order here: app id, app key, SDK version, client id, user id, server id, game
            // user id, access token, invite ids, platform. rewardId is neither signed nor posted.
            signBuilder.append(WASdkProperties.getInstance().getSdkAppId());
            signBuilder.append(WASdkProperties.getInstance().getSdkAppKey());
            signBuilder.append(WASdkVersion.SDK_VER);
            signBuilder.append(WASdkProperties.getInstance().getClientId());
            signBuilder.append(this.userId);
            signBuilder.append(this.serverId);
            signBuilder.append(this.gameUserId);
            signBuilder.append(this.accessToken);
            signBuilder.append(this.inviteIds);
            signBuilder.append(this.platform);

            String sign = null;
            try {
                sign = WAUtil.getMD5Hex(signBuilder.toString());
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(LogTags.TAG , "WASdkInviteReward--Get sign string failed: " + LogUtil.getStackTrace(e));
            }
            LogUtil.d(LogTags.TAG , "WASdkInviteReward--sign:" + sign);

            //post parameters
            Map<String, Object> paramsMap = new TreeMap<String, Object>();
            // The access token is posted as a plain parameter as well as going into the sign.
            paramsMap.put("appId", WASdkProperties.getInstance().getSdkAppId());
            paramsMap.put("clientId", WASdkProperties.getInstance().getClientId());
            paramsMap.put("os", WASdkProperties.getInstance().getOS());
            paramsMap.put("sdkVer", WASdkVersion.SDK_VER);
            paramsMap.put("inviteeUserId", this.userId);
            paramsMap.put("inviteeGameUserId", this.gameUserId);
            paramsMap.put("inviteeServerId", this.serverId);
            paramsMap.put("platform", this.platform);
            paramsMap.put("accessToken", this.accessToken);
            paramsMap.put("inviteIds", this.inviteIds);
            paramsMap.put("osign", sign);

            try {
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG , WASdkProperties.getInstance().getSdkRequestBaseUrl() + "/v2/invite_install.do", paramsMap);
                String responseJsonResult = httpResult.getResponseData();
                LogUtil.d(LogTags.TAG , "WASdkInviteReward--Invite reward response:" + responseJsonResult);
                if (200 == httpResult.getResponseCode()) {
                    JSONObject jo = new JSONObject(responseJsonResult);
                    int code = jo.optInt("code");
                    String message = jo.optString("msg", null);
                    if (200 == code) {
                        result.setCode(200);
                        if (message == null) {
                            message = "Invite reward http request success";
                        }
                        result.setMessage(message);
                    } else {
                        // Unlike the other two tasks, this keeps the server's body code. For
                        // example, a body code of 0 or 500 falls to the default branch of
                        // onInviteInstallResult, which still reports 400 to the callback.
                        result.setCode(code);
                        if (message == null) {
                            message = "Invite reward http request error";
                        }
                        result.setMessage(message);
                    }
                } else {
                    JSONObject jo = new JSONObject(responseJsonResult);
                    int code = jo.optInt("code");
                    String message = jo.optString("msg", null);
                    result.setCode(400);
                    if (message == null) {
                        message = "Invite reward http request error: " + code;
                    }
                    result.setMessage(message);
                }
            } catch (IOException e) {
                result.setCode(400);
                result.setMessage(e.toString());
                LogUtil.e(LogTags.TAG , "WASdkInviteReward--Invite reward error: " + LogUtil.getStackTrace(e));
            } catch (JSONException e) {
                result.setCode(400);
                result.setMessage(e.toString());
                LogUtil.e(LogTags.TAG , "WASdkInviteReward--Invite reward error: " + LogUtil.getStackTrace(e));
            }

            return result;
        }

        @Override
        protected void onPostExecute(WAResult result) {
            super.onPostExecute(result);
            onInviteInstallResult(result);
        }

        protected void onInviteInstallResult(WAResult result) {
            if (isCancelled()) {
                return;
            }

            switch (result.getCode()) {
                case 200:
                    if (callback != null) {
                        callback.onSuccess(200, result.getMessage(), result);
                    }
                    // The callback has already had its success when this runs; if the context was
                    // cleared, the rewarded flag is not saved.
                    Context context = contextRef.get();
                    if (context != null) {
                        WASharedPrefHelper configSPHelper = WASharedPrefHelper.newInstance(context, "wa_sdk_config");
                        // For platform "p1" and rewardId "42" this stores true under
                        // "wa_invite_reward_already_p1_42" in the "wa_sdk_config" file, not in the
                        // invite cache file.
                        configSPHelper.saveBoolean(getAlreadyRewardedKey(platform, rewardId), true);
                    }
                    break;
                case 400:
                    if (callback != null) {
                        callback.onError(400, result.getMessage(), result, null);
                    }
                    break;
                default:
                    if (callback != null) {
                        callback.onError(400, result.getMessage(), result, null);
                    }
                    break;
            }
        }
    }

    /**
     * Invite friends to reward
     * @param platform Platform on which invitation was made
     * @param requestId Invitation request id
     * @param recipientId Ids of the invited users
     * @param callback Callback.
     */
    public void createInvite(String platform, String requestId, String recipientId, WACallback callback) {

        // Same four gates as the other request methods; a refused call is never cached, so it is
        // not retried.
        if (!this.initialized) {
            if (callback != null) {
                callback.onError(-200, "Sdk uninitialized", null, null);
            }
            return;
        }

        if (!WASdkProperties.getInstance().isLogin()) {
            if (callback != null) {
                callback.onError(-202, "Not loginAccount yet!", null, null);
            }
            return;
        }

        if (!WASdkProperties.getInstance().isOnServer()) {
            if (callback != null) {
                callback.onError(-208, "Not enter a server yet", null, null);
            }
            return;
        }

        if (StringUtil.isEmpty(WASdkProperties.getInstance().getGameUserId())) {
            if (callback != null) {
                callback.onError(-212, "Game user id not set yet", null, null);
            }
            return;
        }

        // A first attempt passes cacheKey null and duration 0. A failure that is not a refusal
        // therefore gets a new cache entry and a first retry after one minute.
        CreateInviteTask task = new CreateInviteTask(platform, requestId, recipientId, WASdkProperties.getInstance().getUserId(), WASdkProperties.getInstance().getGameUserId(), WASdkProperties.getInstance().getServerId(), 0, null, callback);
        task.execute();
    }

    /**
     * Reward management invitation reward asynctask
     */
    private class CreateInviteTask extends AsyncTask<String, Integer, WAResult> {

        /**
         * Null for attempts resent from the cache, so those report to no one.
         */
        private WACallback callback;
        private String userId;
        private String gameUserId;
        private String serverId;
        private String requestId;
        private String platform;
        private String inviteeIds;
        /**
         * The delay that came before this attempt (0 for a first attempt); on failure clampDelay
         * turns it into the next delay.
         */
        private long duration;
        /**
         * Preference key of the cached entry this attempt came from; null for a first attempt from
         * createInvite.
         */
        private String cacheKey;
        // set when the server answers with an error code, which a resend would get again
        private boolean rejected;

        /**
         * The ids are passed in rather than read from WASdkProperties, so a resend uses the
         * account stored with the cached entry even if another account is now logged in.
         */
        public CreateInviteTask(String platform, String requestId, String inviteeIds, String userId, String gameUserId, String serverId, long duration, String cacheKey, WACallback callback) {
            this.userId = userId;
            this.gameUserId = gameUserId;
            this.serverId = serverId;
            this.platform = platform;
            this.requestId = requestId;
            this.inviteeIds = inviteeIds;
            this.duration = duration;
            this.cacheKey = cacheKey;
            this.callback = callback;
        }

        @Override
        protected WAResult doInBackground(String... params) {
            return sendCreateInvite(params);
        }

        protected WAResult sendCreateInvite(String[] params) {
            WAResult result = new WAResult();
            //sign
            StringBuilder signBuilder = new StringBuilder();
            // Sign order: app id, app key, SDK version, client id, user id, server id, game user
            // id, request id, invitee ids, platform. The posted keys here are userId, serverId and
            // gameUserId, without the invitee prefix.
            signBuilder.append(WASdkProperties.getInstance().getSdkAppId());
            signBuilder.append(WASdkProperties.getInstance().getSdkAppKey());
            signBuilder.append(WASdkVersion.SDK_VER);
            signBuilder.append(WASdkProperties.getInstance().getClientId());
            signBuilder.append(this.userId);
            signBuilder.append(this.serverId);
            signBuilder.append(this.gameUserId);
            signBuilder.append(this.requestId);
            signBuilder.append(this.inviteeIds);
            signBuilder.append(this.platform);

            String sign = null;
            try {
                sign = WAUtil.getMD5Hex(signBuilder.toString());
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(LogTags.TAG , "WASdkInviteReward----Get sign string failed: " + LogUtil.getStackTrace(e));
            }
            LogUtil.d(LogTags.TAG , "WASdkInviteReward----sign:" + sign);

            //post parameters
            Map<String, Object> paramsMap = new TreeMap<String, Object>();
            paramsMap.put("appId", WASdkProperties.getInstance().getSdkAppId());
            paramsMap.put("clientId", WASdkProperties.getInstance().getClientId());
            paramsMap.put("os", WASdkProperties.getInstance().getOS());
            paramsMap.put("sdkVer", WASdkVersion.SDK_VER);
            paramsMap.put("userId", this.userId);
            paramsMap.put("serverId", this.serverId);
            paramsMap.put("gameUserId", this.gameUserId);
            paramsMap.put("requestId", this.requestId);
            paramsMap.put("inviteeIds", this.inviteeIds);
            paramsMap.put("platform", this.platform);
            paramsMap.put("osign", sign);

            try {
                // Posts to /v2/create_invite.do; the outcome mapping matches the event task except
                // that a server refusal also sets rejected.
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG , WASdkProperties.getInstance().getSdkRequestBaseUrl() + "/v2/create_invite.do", paramsMap);
                String responseJsonResult = httpResult.getResponseData();
                LogUtil.d(LogTags.TAG , "WASdkInviteReward--Invite reward response:" + responseJsonResult);
                if (200 == httpResult.getResponseCode()) {
                    JSONObject jo = new JSONObject(responseJsonResult);
                    int code = jo.optInt("code");
                    String message = jo.optString("msg", null);
                    if (200 == code) {
                        result.setCode(200);
                        if (message == null) {
                            message = "Invite reward http request success";
                        }
                        result.setMessage(message);
                    } else {
                        result.setCode(400);
                        // Set only when the server answered HTTP 200 with a body code other than
                        // 200. HTTP errors, I/O errors and JSON errors leave it false, and
                        // onCreateInviteResult retries those.
                        rejected = true;
                        if (message == null) {
                            message = "Invite reward http request error";
                        }
                        result.setMessage(message);
                    }
                } else {
                    JSONObject jo = new JSONObject(responseJsonResult);
                    int code = jo.optInt("code");
                    String message = jo.optString("msg", null);
                    result.setCode(400);
                    if (message == null) {
                        message = "Invite reward http request error: " + code;
                    }
                    result.setMessage(message);
                }
            } catch (IOException e) {
                result.setCode(400);
                result.setMessage(e.toString());
                LogUtil.e(LogTags.TAG , "WASdkInviteReward--Invite reward error: " + LogUtil.getStackTrace(e));
            } catch (JSONException e) {
                result.setCode(400);
                result.setMessage(e.toString());
                LogUtil.e(LogTags.TAG , "WASdkInviteReward--Invite reward error: " + LogUtil.getStackTrace(e));
            }

            return result;
        }

        @Override
        protected void onPostExecute(WAResult result) {
            super.onPostExecute(result);
            onCreateInviteResult(result);
        }

        protected void onCreateInviteResult(WAResult result) {
            if (isCancelled()) {
                return;
            }

            // Worked cases: a network failure on the first attempt caches the invite and retries
            // in one minute; a refusal on that retry deletes the entry and ends retrying; a
            // refusal on a first attempt caches nothing.
            switch (result.getCode()) {
                case 200:
                    // a retried invite is cached under its cache key
                    if (this.cacheKey != null && prefHelper.contains(this.cacheKey)) {
                        prefHelper.remove(this.cacheKey);
                    }
                    LogUtil.i(LogTags.TAG , "WASdkInviteReward--Create invite request success(/v2/create_invite.do): " + result.getCode());
                    if (callback != null) {
                        callback.onSuccess(200, result.getMessage(), result);
                    }
                    break;
                case 400:
                    if (!this.rejected) {
                        // The entry's key is kept (cacheKey non-null on a retry), so a failing
                        // retry overwrites its own entry with the next delay instead of adding a
                        // new one.
                        cacheAndScheduleRetry(this.platform, this.userId, this.gameUserId, this.serverId, this.requestId, this.inviteeIds, this.duration, this.cacheKey);
                    } else if (this.cacheKey != null) {
                        // a retried invite that the server refuses leaves the cache
                        prefHelper.remove(this.cacheKey);
                    }
                    // Logged for every 400, whether a retry was scheduled, the entry was dropped,
                    // or neither.
                    LogUtil.i(LogTags.TAG , "WASdkInviteReward--Create invite request error(/v2/create_invite.do): " + result.getCode());
                    if (callback != null) {
                        callback.onError(400, result.getMessage(), result, null);
                    }
                    break;
                default:
                    // Any code other than 200 or 400 is cached and retried without looking at
                    // rejected.
                    cacheAndScheduleRetry(this.platform, this.userId, this.gameUserId, this.serverId, this.requestId, this.inviteeIds, this.duration, this.cacheKey);
                    LogUtil.i(LogTags.TAG , "WASdkInviteReward--Create invite request error(/v2/create_invite.do): " + result.getCode());
                    if (callback != null) {
                        callback.onError(400, result.getMessage(), result, null);
                    }
                    break;
            }
        }

        private void cacheAndScheduleRetry(String platform, String userId, String gameUserId, String serverId, String requestId, String inviteIds, long duration, String cacheKey) {
            // Worked example: duration 0 gives a 60000 ms delay and a new key
            // "cache_<platform>_<millis>". The JSON stores 60000, so the next failure from that
            // entry gets 300000.
            long newDuration = clampDelay(duration);
            String key = cacheKey == null ? buildCacheKey(platform) : cacheKey;
            String json = buildInviteJson(platform, userId, gameUserId, serverId, requestId, inviteIds, newDuration, key);
            // If the JSON could not be built, nothing is saved but the message is still queued;
            // the handler then finds no entry, reads "", and sendCachedInvite does nothing.
            if (!StringUtil.isEmpty(json)) {
                prefHelper.saveString(key, json);
            }
            // what 1 with the key as obj is the only message CacheRetryHandler acts on;
            // resendCachedInvites checks for the same pair before resending a key.
            handler.sendMessageDelayed(handler.obtainMessage(1, key), newDuration);
        }
    }

    /**
     * Builds the key that marks a received invite install reward
     * @param platform
     * @param rewardId
     * @return
     */
    public String getAlreadyRewardedKey(String platform, String rewardId) {
        // Format is "wa_invite_reward_already_<platform>_<rewardId>"; a null part appends as
        // "null". onInviteInstallResult writes a flag under this key in the "wa_sdk_config" file.
        StringBuilder builder = new StringBuilder();
        builder.append("wa_invite_reward_already");
        builder.append("_");
        builder.append(platform);
        builder.append("_");
        builder.append(rewardId);
        return builder.toString();
    }

    /**
     * putOpt leaves out null values, so a null field is absent from the stored JSON and reads back
     * as "" through optString. The duration stored is the delay just scheduled, which is the input
     * to the next clampDelay.
     */
    private String buildInviteJson(String platform, String userId, String gameUserId, String serverId, String requestId, String inviteeIds, long duration, String cacheKey) {
        JSONObject jo = new JSONObject();
        try {
            jo.putOpt("platform", platform);
            jo.putOpt("userId", userId);
            jo.putOpt("gameUserId", gameUserId);
            jo.putOpt("serverId", serverId);
            jo.putOpt("requestId", requestId);
            jo.putOpt("inviteeIds", inviteeIds);
            jo.putOpt("duration", duration);
            jo.putOpt("cacheKey", cacheKey);
        } catch (JSONException e) {
            LogUtil.e(LogTags.TAG, "WASdkInviteReward--" + LogUtil.getStackTrace(e));
            return null;
        }
        return jo.toString();
    }

    /**
     * Key is "cache_<platform>_<current millis>"; it is made once per cached invite and then
     * reused on its retries.
     */
    private String buildCacheKey(String platform) {
        StringBuilder builder = new StringBuilder();
        builder.append("cache");
        builder.append("_");
        builder.append(platform);
        builder.append("_");
        builder.append(System.currentTimeMillis());
        return builder.toString();
    }

    /**
     * Gives the delay sequence in ms. Starting at 0: 0 to 60000 (1 min), 60000 to 300000 (5 min),
     * then plus 300000 per step (10, 15, 20, 25 min), and 1500000 to 1800000. From there every
     * later retry waits 30 min.
     */
    private long clampDelay(long duration) {
        if (duration < 60 * 1000) {
            return 60 * 1000;
        }

        if (duration < 5 * 60 * 1000) {
            return 5 * 60 * 1000;
        }

        if (duration < 30 * 60 * 1000) {
            return duration + 5 * 60 * 1000;
        }

        return 30 * 60 * 1000;//default half an hour
    }

    private void resendCachedInvites() {
        // Posted to the handler's looper thread rather than run inside init, so reading and
        // resending the cache happens outside the init call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The cache file holds only invite entries, so every key is a cache key and every
                // value is the JSON written by cacheAndScheduleRetry.
                Map<String, ?> caches = prefHelper.getAll();
                if (caches.isEmpty()) {
                    return;
                }
                Iterator<String> iterator = caches.keySet().iterator();
                String cacheKey;
                String cacheValue;
                while(iterator.hasNext()) {
                    cacheKey = iterator.next();
                    //a retry is already scheduled for this key, so do not run it again
                    boolean pendingTask = handler.hasMessages(1, cacheKey);
                    if (!pendingTask) {
                        cacheValue = (String) caches.get(cacheKey);
                        sendCachedInvite(cacheKey, cacheValue);
                    }
                }
            }
        });
    }

    /**
     * Send cache event
     *
     * @param json
     */
    private void sendCachedInvite(String cacheKey, String json) {
        // The handler passes "" when the key is gone, for example after a success removed the
        // entry before the delayed message fired; nothing is sent then.
        if (StringUtil.isEmpty(json)) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(json);
            String platform = jo.optString("platform");
            String userId = jo.optString("userId");
            String gameUserId = jo.optString("gameUserId");
            String serverId = jo.optString("serverId");
            String requestId = jo.optString("requestId");
            String inviteeIds = jo.optString("inviteeIds");
            // optLong gives 0 when "duration" is missing, so such an entry restarts its backoff at
            // one minute on its next failure.
            long duration = jo.optLong("duration");

            //resend
            CreateInviteTask task = new CreateInviteTask(platform, requestId, inviteeIds, userId, gameUserId, serverId, duration, cacheKey, null);
            // Resent with a null callback and this preference key, so the task's outcome deletes
            // this entry or overwrites it with the next delay.
            task.execute();

        } catch (JSONException e) {
            LogUtil.e(LogTags.TAG, "WASdkInviteReward--" + LogUtil.getStackTrace(e));

            // An entry that cannot be parsed is removed, so it is not tried again on each retry or
            // init.
            prefHelper.remove(cacheKey);
        }
    }

    /**
     * Runs on the looper of the thread that created the singleton; each what 1 message resends the
     * cached invite named by its obj key.
     */
    private class CacheRetryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                String cacheKey = (String) msg.obj;
                // Reads the entry again at fire time rather than using a copy held in the message,
                // so an entry removed in the meantime comes back as "" and is not sent.
                String json = prefHelper.getString(cacheKey, "");
                sendCachedInvite(cacheKey, json);
            }
        }
    }

}
