/*
 * Signs in to a WA account and refreshes its token by sending MD5-signed POST requests to the SDK
 * server, then stores the outcome and reports it to callbacks and user observers. A loginWA
 * overload takes the saved userId and token from WALoginSession when the platform is unchanged and
 * starts a LoginTask. LoginTask builds and sends the request on a background thread and turns the
 * JSON reply into a WALoginResult. Back on the main thread it either saves the session, records
 * tracking events and notifies, or reports the failure, with a revoke-deletion retry for code
 * 4084. RefreshTokenTask follows the same path for the token. initialize must run first, because
 * the tasks and the loginWA overloads use mContextWeakRef and mLoginSession.
 */
package com.wa.sdk.wa.user;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.wa.sdk.common.http.HttpRequest;
import com.wa.sdk.common.http.HttpResult;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.track.LoginTrack;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.user.observer.WAUserObservable;
import com.wa.sdk.user.observer.WAUserObserver;
import com.wa.sdk.wa.AccountDeletionManager;
import com.wa.sdk.wa.FloatingWebManager;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.PaymentReportManager;
import com.wa.sdk.wa.RoiEventSender;
import com.wa.sdk.wa.WASdkVersion;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public abstract class AbstractUserManager {

    /**
     * Holds the application context weakly; code that needs a context skips that work when the
     * reference has been cleared.
     */
    protected WeakReference<Context> mContextWeakRef;
    /**
     * Created once in initialize; loginWA and the tasks use it without a null check, so initialize
     * must come first.
     */
    protected WALoginSession mLoginSession;
    /**
     * The most recently started login task, kept so cancelTask can cancel it; a retry started from
     * the account-deletion flow is not stored here.
     */
    protected LoginTask mLoginTask;
    protected boolean mOnlyLoginPlatform = false;

    protected boolean mInitialized = false;
    private final WAUserObservable mUserObservable = new WAUserObservable();

    static final String FIELD_PLATFORM_USER_ID = "puserId";
    static final String FIELD_PLATFORM = "platform";
    static final String FIELD_USER_ID = "userId";
    static final String FIELD_TOKEN = "token";

    /**
     * 登录WA账号
     */
    public void loginWA(String userId, String ghwToken, String platform, String puid, String accessToken, WACallback<WALoginResult> callback, String signInfo) {

        // The caller supplies userId and token directly, so nothing is read from or reset in the
        // session; only six arguments are passed, so requestLogin sends an empty extra.
        mLoginTask = new LoginTask(callback);
        mLoginTask.execute(userId, ghwToken, platform, StringUtil.isEmpty(puid) ? "" : puid, StringUtil.isEmpty(accessToken) ? "" : accessToken , signInfo);
    }

    /**
     * 登录WA账号
     */
    public void loginWA(String platform, String puid, String accessToken, WACallback<WALoginResult> callback, String signInfo) {
        // Delegates with an empty extra, so the request always carries an extra field.
        loginWA(platform, puid, accessToken, callback, signInfo, "");
    }


    /**
     * 登录WA账号
     * <p>
     * 平台与上次登录平台相同时沿用已保存的userId和token，否则重置WA登录数据。
     */
    public void loginWA(String platform, String puid, String accessToken, WACallback<WALoginResult> callback, String signInfo, String extra) {

        // Empty values make requestLogin leave out userId and ghwToken, unless a userFlag is set.
        String userId = "";
        String token = "";
        // Example: last login on platform "A" and now "A" again reuses the stored userId and
        // token; now "B" instead clears the WA login data and sends empty credentials. platform
        // must be non-null here.
        if (platform.equals(mLoginSession.getLoginPlatform())) {
            userId = mLoginSession.getUserId();
            token = mLoginSession.getToken();
        } else {
            mLoginSession.resetWALoginData();
        }

        mLoginTask = new LoginTask(callback);
        // Empty puid or accessToken values are replaced by "" so that every request field has a
        // value.
        mLoginTask.execute(userId, token, platform, StringUtil.isEmpty(puid) ? "" : puid, StringUtil.isEmpty(accessToken) ? "" : accessToken, signInfo, extra);
    }

    /**
     * 取消任务
     */
    protected void cancelTask() {
        // cancelLogin also fires the callback's onCancel and the -100 observer notice, so it is
        // skipped for a task that is already cancelled.
        if (mLoginTask != null && !mLoginTask.isCancelled()) {
            mLoginTask.cancelLogin();
        }
        // Clearing the reference means a later cancelTask call does nothing until a new login
        // starts.
        mLoginTask = null;
    }

    /**
     * WA登录成功后的处理
     */
    protected void doAfterLoginSuccess(String loginPlatform, String platformUserId, String message, WALoginResult waLoginResult) {
        LogUtil.i(LogTags.TAG, "登录成功. platform=" + loginPlatform + ", userId=" + waLoginResult.getUserId() + ", puid=" + waLoginResult.getPlatformUserId());
        // Tracking and payment reporting need a context; observer notice, login-day counting and
        // the ROI check still run when it is gone.
        Context context = mContextWeakRef != null ? mContextWeakRef.get() : null;
        if (context != null) {
            //记录渠道登录事件
            if ("GUEST".equals(loginPlatform)) {
                // Guest logins have no platform user id, so the event records the client id
                // instead; other platforms with no id record "_unknown".
                platformUserId = WASdkProperties.getInstance().getClientId();
            } else if (TextUtils.isEmpty(platformUserId)) {
                platformUserId = "_unknown";
            }
            Map<String, Object> values = new HashMap<>();
            values.put("loginPlatform", loginPlatform);
            values.put("puserId", platformUserId);
            new WAEvent.Builder().setDefaultEventName("ghw_login").setDefaultEventValues(values).build().track(context);

            //WA登录成功后初始化支付上报管理
            PaymentReportManager.getInstance().init(context);
            //重新上报未上报的订单
            PaymentReportManager.getInstance().reportPendingOrders();
        }

        //通知
        WAUserObservable userObservable = WASdkLogin.getInstance().getUserObservable();
        // This notifies the observable held by WASdkLogin's singleton, which need not be this
        // instance's mUserObservable; it happens before LoginTask calls the success callback.
        if (userObservable != null) {
            userObservable.notifyLoginResult(200, message, waLoginResult);
        }

        // 记录用户登陆天数
        mLoginSession.countLoginDays();

        new RoiEventSender().checkAndSendEvent();
    }

    public WALoginSession getLoginSession() {
        return mLoginSession;
    }

    public WAUserObservable getUserObservable() {
        return mUserObservable;
    }

    /**
     * 初始化
     */
    public void initialize(Context context) {
        // A repeated call keeps the existing session and only replaces the context if the weak
        // reference was cleared.
        if (mInitialized) {
            resetContextIfNeeded(context);
            return;
        }
        // The application context is stored, not the passed one, so an Activity is not held by
        // this manager.
        mContextWeakRef = new WeakReference<>(context.getApplicationContext());
        mLoginSession = new WALoginSession(context);
        mInitialized = true;
    }

    /**
     * 登出
     */
    public void logout() {
        // Clears global SDK properties and the session first, so observers see the logged-out
        // state when notified.
        WASdkProperties.getInstance().logout();
        if (mLoginSession != null) {
            mLoginSession.reset();
        }

        mUserObservable.notifyLogout();

        FloatingWebManager.getInstance().hide();
    }

    /**
     * 刷新token
     */
    public void refreshToken(WACallback<WALoginResult> callback) {
        // Before initialize, the error is delivered at once on the calling thread and no request
        // is sent.
        if (mLoginSession == null) {
            if (callback != null) {
                callback.onError(400, "SDK uninitialized error.", null, null);
            }
            return;
        }
        String userId = mLoginSession.getUserId();
        String token = mLoginSession.getToken();

        RefreshTokenTask refreshTokenTask = new RefreshTokenTask(callback);
        // Sends the session's current userId and token; onRefreshResult later checks that the user
        // has not changed.
        refreshTokenTask.execute(userId, token);
    }

    /**
     * 注册用户状态变化观察者
     *
     * @param observer 观察者实例
     */
    public void registerUserObserver(WAUserObserver observer) {
        // Duplicate registration is ignored, so each observer gets each notification at most once.
        if (!mUserObservable.containsObserver(observer)) {
            mUserObservable.registerObserver(observer);
        }
    }

    /**
     * 重置Context
     */
    protected void resetContextIfNeeded(Context context) {
        // Replaced only when missing or cleared, so a live context from the first initialize stays
        // in place.
        if (mContextWeakRef == null || mContextWeakRef.get() == null) {
            mContextWeakRef = new WeakReference<>(context.getApplicationContext());
        }
    }

    /**
     * 卸载所有用户状态观察者
     */
    public void unregisterAllUserObserver() {
        mUserObservable.unregisterAll();
    }

    /**
     * 卸载用户状态观察者
     *
     * @param observer 观察者实例
     */
    void unregisterUserObserver(WAUserObserver observer) {
        // Only observers already registered are removed; others are ignored.
        if (mUserObservable.containsObserver(observer)) {
            mUserObservable.unregisterObserver(observer);
        }
    }

    protected class LoginTask extends AsyncTask<String, Void, WALoginResult> {
        private WACallback callback;
        /**
         * The original argument array, kept so the account-deletion flow can retry the login with
         * the same arguments.
         */
        private  String[] requestArgs;

        public LoginTask(WACallback callback) {
            this.callback = callback;
        }

        @Override
        protected WALoginResult doInBackground(String... params) {
            // Runs on the AsyncTask worker thread; the network call and JSON parsing happen here,
            // off the main thread.
            return requestLogin(params);
        }

        @Override
        protected void onPostExecute(WALoginResult result) {
            // Runs on the main thread, where callbacks, observers and Toast may be used.
            onLoginResult(result);
        }

        /**
         * Arguments by position: userId, token, platform, puid, platform token, signInfo, extra;
         * entries past index 2 are optional and default to "".
         */
        protected WALoginResult requestLogin(String... params) {

            // Saved before validation, so even a failed attempt keeps the arguments that
            // handleAccountDeletion would replay.
            requestArgs = params;
            WALoginResult waLoginResult = new WALoginResult();
            if (params == null || params.length < 2) {
                waLoginResult.setCode(400);
                waLoginResult.setMessage("Parameters error");

                LogUtil.e(LogTags.TAG, "WASdkLogin--Parameters error");
                return waLoginResult;
            }

            String userId = params[0];
            String token = params[1];
            String platform = params[2];
            String channel = WASdkProperties.getInstance().getChannel();
            String puid  = "";
            if (params.length > 3) {
                puid = params[3];
            }
            String platformToken = "";
            if (params.length > 4) {
                platformToken = params[4];
            }

            String signInfo = "";
            // An empty signInfo is treated like a missing one, so extInfo is sent as "".
            if (params.length > 5 && !StringUtil.isEmpty(params[5])) {
                signInfo = params[5];
            }

            String extra = "";
            if (params.length > 6 ) {
                extra= params[6];
            }

            // osign is an MD5 hex digest of values that are also sent as request fields below; the
            // order here and the field choices below must change together or they no longer match.
            StringBuilder signBuilder = new StringBuilder();
            String osign = null;
            signBuilder.append(WASdkProperties.getInstance().getSdkAppId());
            signBuilder.append(WASdkProperties.getInstance().getSdkAppKey());
            signBuilder.append(WASdkProperties.getInstance().getLoginFlowType());
            signBuilder.append(WASdkVersion.SDK_VER);
            signBuilder.append("android");
            signBuilder.append(WASdkProperties.getInstance().getClientId());
            signBuilder.append("android");
            signBuilder.append("android");
            signBuilder.append(platform);
            // Stands for the empty requestFrom value sent below, so it adds nothing to the signed
            // string.
            signBuilder.append("");
            signBuilder.append(platformToken);

            String userFlag = WASdkProperties.getInstance().getUserFlag();
            // A userFlag takes precedence over the stored credentials. Example: with userFlag "7"
            // the string ends in platformToken + "7" + channel; without it, userId "u1" and token
            // "t1" add "t1u1", token first, only when both are non-empty.
            if (userFlag != null && !"".equals(userFlag)) {
                signBuilder.append(userFlag);
            } else if (!StringUtil.isEmpty(userId) && !StringUtil.isEmpty(token)) {
                signBuilder.append(token);
                signBuilder.append(userId);
            }
            if (!StringUtil.isEmpty(channel)) {
                signBuilder.append(channel);
            }
            try {
                // If MD5 is unavailable, osign stays null and the request is still sent with a
                // null osign.
                osign = WAUtil.getMD5Hex(signBuilder.toString());
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(LogTags.TAG, "WASdkLogin--Get sign string failed: " + LogUtil.getStackTrace(e));
            }
            LogUtil.d(LogTags.TAG, "WASdkLogin--sign:" + osign);

            // A TreeMap yields its keys in ascending string order when iterated, whatever order
            // they are put in.
            Map<String, String> paramsMap = new TreeMap<>();

            paramsMap.put("appId", WASdkProperties.getInstance().getSdkAppId());

            paramsMap.put("clientId", WASdkProperties.getInstance().getClientId());
            paramsMap.put("os", WASdkProperties.getInstance().getOS());
            paramsMap.put("sdkVer", WASdkVersion.SDK_VER);
            paramsMap.put("bindType", WASdkProperties.getInstance().getLoginFlowType());
            paramsMap.put("sdkType", "android");
            paramsMap.put("runPlatform", "android");
            paramsMap.put("gamePlatform", "android");
            paramsMap.put("platform", platform);
            paramsMap.put("requestFrom", "");
            paramsMap.put("puserId", puid);
            paramsMap.put("accessToken", platformToken);

            // Uses the same condition as the signing step, so the fields sent are exactly those
            // that were signed.
            if (userFlag != null && !"".equals(userFlag)) {
                paramsMap.put("userFlag", userFlag);
            } else if (!StringUtil.isEmpty(userId) && !StringUtil.isEmpty(token)) {
                paramsMap.put("userId", userId);
                paramsMap.put("ghwToken", token);
            }

            if (!StringUtil.isEmpty(channel)) {
                paramsMap.put("cpsChannel", channel);
            }
            paramsMap.put("extInfo", signInfo);
            paramsMap.put("extra", extra);
            paramsMap.put("osign", osign);

            try {
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                        WASdkProperties.getInstance().getSdkRequestBaseUrl() + "/v23/init.do", paramsMap);
                String responseStr = httpResult.getResponseData();
                if (200 == httpResult.getResponseCode()) {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    int code = jsonObject.optInt("code");
                    // A null default lets a missing msg be told apart from an empty one, so only a
                    // missing msg gets the default text.
                    String message = jsonObject.optString("msg", null);

                    waLoginResult.setCode(code);
                    if (200 == code) {
                        waLoginResult.setMessage(message == null ? "Get data success" : message);
                        waLoginResult.setUserId(jsonObject.optString("userId"));
                        waLoginResult.setToken(jsonObject.optString("token"));
                        // Keeps the caller's puid when one was given; otherwise uses the puserId
                        // from the server, e.g. for guest logins.
                        waLoginResult.setPlatformUserId(StringUtil.isEmpty(puid) ? jsonObject.optString("puserId") : puid);
                        waLoginResult.setPlatformToken(platformToken);
                        waLoginResult.setPlatform(platform);
                        // The server sends 1 for true; a missing key defaults to 0, i.e. false.
                        waLoginResult.setBindMobile(1 == jsonObject.optInt("isBindMobile", 0));
                        waLoginResult.setFirstLogin(1 == jsonObject.optInt("isFirstLogin", 0));
                        if (jsonObject.has("userRealNameStatus")) {
                            //用户实名制状态
                            waLoginResult.setUserRealNameStatus(jsonObject.optInt("userRealNameStatus"));
                        }
                        if (jsonObject.has("age")) {
                            //用户年龄
                            waLoginResult.setAge(jsonObject.optInt("age"));
                        }

                        // 沉迷限制
                        if(jsonObject.has("gameAddiction"))
                            waLoginResult.setGameAddiction(jsonObject.optInt("gameAddiction"));

                        // 是否绑定了账号
                        if(jsonObject.has("isBindAccount"))
                            waLoginResult.setIsBindAccount(jsonObject.optInt("isBindAccount"));

                        // 用户Flag
                        if(jsonObject.has("userFlag")){
                            // The integer flag is stored as text, e.g. 3 becomes "3".
                            waLoginResult.setUserFlag(jsonObject.optInt("userFlag")+"");
                            waLoginResult.setBindUser(jsonObject.optBoolean("isBindUser"));
                        }

                        if("GUEST".equals(platform)){
                            // A guest login counts as a guest account only when the reply does not
                            // mark it as bound to another account.
                            if(waLoginResult.getIsBindAccount() == 0){
                                waLoginResult.setIsGuestAccount(1);
                            }
                        }

                    } else {
                        // Example: code 4081 with no msg gives "http request error: 4081".
                        waLoginResult.setMessage(TextUtils.isEmpty(message) ? "http request error: " + code : message);
                        if(code == 4080){
                            // For a ban (4080) the server's message is kept as it is, because
                            // onLoginResult shows it to the user in a Toast.
                            waLoginResult.setMessage(message);
                        }
                        //账号注销相关
                        else if(code == 4084){
                            // For 4084 the reply's deletion status, deletion date and userId are
                            // kept; handleAccountDeletion uses the date and userId to offer a
                            // revoke.
                            waLoginResult.setApplyDeleteStatus(jsonObject.optInt("apply_delete_status"));
                            waLoginResult.setDeleteDate(jsonObject.optString("delete_date"));
                            waLoginResult.setUserId(jsonObject.optString("userId"));
                        }
                    }
                } else {
                    // Error HTTP statuses are still expected to carry a JSON body; a body that is
                    // not JSON throws and ends up in the catch below.
                    JSONObject jsonObject = new JSONObject(responseStr);
                    int code = jsonObject.optInt("code");
                    // Unlike the success path, optString without a default returns "" for a
                    // missing msg, which is why isEmpty is checked.
                    String message = jsonObject.optString("msg");

                    waLoginResult.setCode(code);
                    if (TextUtils.isEmpty(message)) {
                        message = "http request error: " + code;
                    }
                    waLoginResult.setMessage(message);
                }

            } catch (Exception e) {
                // Any failure, including network errors and bad JSON, becomes code 400 with the
                // exception's text as the message.
                waLoginResult.setCode(400);
                waLoginResult.setMessage(e.toString());

                LogUtil.e(LogTags.TAG, "WASdkLogin--error: " + LogUtil.getStackTrace(e));
            }

            return waLoginResult;
        }

        protected void onLoginResult(WALoginResult waLoginResult) {
            super.onPostExecute(waLoginResult);
            // If the task was cancelled, the caller has already been told through cancelLogin.
            if (isCancelled()) return;
            if (waLoginResult.getCode() != 200) {
                //记录登录失败事件
                Context context = mContextWeakRef != null ? mContextWeakRef.get() : null;
                if (context != null) {
                    // The failure event records the server or error code as a string, e.g. "4084".
                    LoginTrack.getInstance().ghwPostWingLogin(context, waLoginResult.getCode() + "");
                    if(waLoginResult.getCode() == 4080){
                        LogUtil.d(LogTags.TAG, "toast 提示封禁登录");
                        Toast.makeText(context, waLoginResult.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                //账户注销处理
                if (handleAccountDeletion(requestArgs, waLoginResult)) return;

                //通知result
                if (callback != null) {
                    callback.onError(waLoginResult.getCode(), waLoginResult.getMessage(), waLoginResult, null);
                }
                // Observers always get 400 for a failure, while the callback gets the real code.
                mUserObservable.notifyLoginResult(400, waLoginResult.getMessage(), waLoginResult);
            } else {
                // The session and global userId are saved before doAfterLoginSuccess, so tracking
                // and observers already see the new user.
                mLoginSession.saveLoginData(waLoginResult);
                // 设置WASDK登录成功后返回的userId
                WASdkProperties.getInstance().setUserId(waLoginResult.getUserId());
                String platform = waLoginResult.getPlatform();
                String puid = waLoginResult.getPlatformUserId();

                doAfterLoginSuccess(platform, puid, waLoginResult.getMessage(), waLoginResult);

                if (callback != null) {
                    // The callback is told last, after the session is saved and observers are
                    // notified.
                    callback.onSuccess(200, waLoginResult.getMessage(), waLoginResult);
                }
            }
        }

        private boolean handleAccountDeletion(String[] params, final WALoginResult loginResult){
            // Only code 4084 starts the revoke prompt; any other code returns false and takes the
            // normal error path.
            if (loginResult.getCode() != 4084) return false;
            // 撤销注销逻辑
            return AccountDeletionManager.getInstance().confirmRevokeDeletion(loginResult.getDeleteDate(), new WACallback() {
                @Override
                public void onSuccess(int code, String message, Object result) {
                    //确认撤销,发送取消删除请求
                    AccountDeletionManager.getInstance().revokeDeletion(loginResult.getUserId(), new WACallback<WAResult>() {
                        @Override
                        public void onSuccess(int code, String msg, WAResult result) {
                            LogUtil.d("WA_INTERFACE_4.6.0", "取消账号删除成功，再次请求进行登录");
                            //成功,重新请求登录
                            LoginTask task = new LoginTask(callback);
                            // Retries the login with the exact original arguments and the same
                            // callback once the deletion has been revoked.
                            task.execute(params);
                        }

                        @Override
                        public void onError(int code, String msg,  WAResult sdkResult, Throwable throwable) {
                            if (callback != null) {
                                // The callback gets the revoke request's code and message, while
                                // observers get the original login failure message.
                                callback.onError(code, msg, null, null);
                            }
                            mUserObservable.notifyLoginResult(400, loginResult.getMessage(), loginResult);
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling the revoke step cancels this login, so the callback gets
                            // onCancel and observers the -100 notice.
                            cancelLogin();
                        }
                    });
                }

                @Override
                public void onError(int code, String message, Object result, Throwable throwable) {
                }

                @Override
                public void onCancel() {
                    //取消
                    if (callback != null) {
                        // Declining to revoke reports the original 4084 result as a normal login
                        // failure.
                        callback.onError(loginResult.getCode(), loginResult.getMessage(), loginResult, null);
                    }
                    mUserObservable.notifyLoginResult(400, loginResult.getMessage(), loginResult);
                }
            });
        }

        /**
         * Notifies the callback and observers first, then cancels this task.
         */
        public boolean cancelLogin() {
            //通知取消
            if (null != callback) {
                callback.onCancel();
            }
            mUserObservable.notifyLoginResult(-100, "User canceled!", null);
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
            // callback gets no result from this task as well.
            return cancel(true);
        }
    }

    protected class RefreshTokenTask extends AsyncTask<String, Void, WALoginResult> {
        private WACallback callback;

        public RefreshTokenTask(WACallback callback) {
            this.callback = callback;
        }

        @Override
        protected WALoginResult doInBackground(String... params) {
            return requestRefreshToken(params);
        }

        @Override
        protected void onPostExecute(WALoginResult result) {
            onRefreshResult(result);
        }

        /**
         * Expects userId and token at positions 0 and 1; fewer arguments give code 400 without
         * sending a request.
         */
        protected WALoginResult requestRefreshToken(String... params) {
            WALoginResult waLoginResult = new WALoginResult();

            if (params == null || params.length < 2) {
                waLoginResult.setCode(400);
                waLoginResult.setMessage("Parameters error");

                LogUtil.e(LogTags.TAG, "WASdkLogin--Parameters error");
                return waLoginResult;
            }

            String userId = params[0];
            String token = params[1];

            // The refresh signature uses its own field order, unlike the login one: OS, three
            // "android" values, appId, appKey, SDK version, clientId, then token before userId.
            StringBuilder signBuilder = new StringBuilder();
            String osign = null;
            signBuilder.append(WASdkProperties.getInstance().getOS());
            signBuilder.append("android");
            signBuilder.append("android");
            signBuilder.append("android");
            signBuilder.append(WASdkProperties.getInstance().getSdkAppId());
            signBuilder.append(WASdkProperties.getInstance().getSdkAppKey());
            signBuilder.append(WASdkVersion.SDK_VER);
            signBuilder.append(WASdkProperties.getInstance().getClientId());
            signBuilder.append(token);
            signBuilder.append(userId);

            try {
                osign = WAUtil.getMD5Hex(signBuilder.toString());
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(LogTags.TAG, "WASdkLogin--Get sign string failed: " + LogUtil.getStackTrace(e));
            }
            LogUtil.d(LogTags.TAG, "WASdkLogin--sign:" + osign);

            Map<String, String> paramsMap = new TreeMap<>();

            paramsMap.put("appId", WASdkProperties.getInstance().getSdkAppId());
            paramsMap.put("clientId", WASdkProperties.getInstance().getClientId());
            paramsMap.put("os", WASdkProperties.getInstance().getOS());
            paramsMap.put("sdkVer", WASdkVersion.SDK_VER);
            paramsMap.put("userId", userId);
            paramsMap.put("ghwToken", token);
            paramsMap.put("osign", osign);
            paramsMap.put("sdkType", "android");
            paramsMap.put("runPlatform", "android");
            paramsMap.put("gamePlatform", "android");

            try {
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                        WASdkProperties.getInstance().getSdkRequestBaseUrl() + "/v4/refresh_token.do", paramsMap);
                String responseStr = httpResult.getResponseData();
                if (200 == httpResult.getResponseCode()) {
                    JSONObject jsonObject = new JSONObject(responseStr);

                    int code = jsonObject.optInt("code");
                    String message = jsonObject.optString("msg", null);

                    waLoginResult.setCode(code);
                    // The userId sent is copied into the result so onRefreshResult can compare it
                    // with the user logged in when the reply arrives.
                    waLoginResult.setUserId(userId);
                    if (200 == code) {
                        waLoginResult.setMessage(message == null ? "Refresh token success" : message);
                        // The new token comes from the ghwToken key, not token as in the login
                        // reply.
                        waLoginResult.setToken(jsonObject.optString("ghwToken"));
                    } else {
                        // Only a missing msg gets the default text; an empty msg is kept as it is.
                        waLoginResult.setMessage(message == null ? "Refresh token error: " + code : message);
                    }
                } else {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    int code = jsonObject.optInt("code");
                    String message = jsonObject.optString("msg", null);
                    waLoginResult.setCode(code);
                    waLoginResult.setMessage(message == null ? "Refresh token error: " + code : message);
                }

            } catch (Exception e) {
                // Network, parsing and other exceptions become code 400 with the exception text.
                waLoginResult.setCode(400);
                waLoginResult.setMessage(e.toString());

                LogUtil.e(LogTags.TAG, "WASdkLogin--Refresh token error: " + LogUtil.getStackTrace(e));
            }

            return waLoginResult;
        }

        protected void onRefreshResult(WALoginResult waLoginResult) {
            super.onPostExecute(waLoginResult);
            if (isCancelled()) return;
            if (waLoginResult.getCode() != 200) {
                if (callback != null) {
                    callback.onError(waLoginResult.getCode(), waLoginResult.getMessage(), null, null);
                }

            } else {
                // If another user logged in while the request was running, the refreshed token
                // belongs to the old user, so it is dropped and the caller gets a 400 error.
                if (WASdkProperties.getInstance().getUserId().equals(waLoginResult.getUserId())) {
                    // 保存刷新后的token
                    mLoginSession.saveWALoginData(waLoginResult.getUserId(), waLoginResult.getToken());
                    if (callback != null) {
                        callback.onSuccess(200, waLoginResult.getMessage(), waLoginResult);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(400, "Refresh token error: userId changed", null, null);
                    }
                }
            }
        }
    }
}
