/*
 * Manages the logged-in user's linked accounts and the WA account requests. Bound accounts are
 * queried, bound and unbound through AsyncTasks. Each task builds an MD5 "osign" from concatenated
 * fields, posts to the SDK base URL off the main thread and reports through a callback in
 * onPostExecute. A bind first reads the bound accounts, then logs in to the target platform, then
 * sends the bind request. An unbind reads the bound accounts and goes ahead only when another
 * account would remain. The package's callback classes form these chains, and on answer code 4014
 * some of them refresh the token and retry once. The login, code, sign-up, password, bind and
 * report requests go through AnswerTask or HttpTask on the SDK executor. Bind progress depends on
 * the shared fields cancelled, unbindCancelled, bindTask, unbindTask and accountCallback.
 */
package com.wa.sdk.wa.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.http.HttpRequest;
import com.wa.sdk.common.http.HttpResult;
import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WACallbackManager;
import com.wa.sdk.common.model.WACallbackManagerImpl;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.WAIUser;
import com.wa.sdk.user.model.WAAccount;
import com.wa.sdk.user.model.WAAccountCallback;
import com.wa.sdk.user.model.WAAccountResult;
import com.wa.sdk.user.model.WABindCallback;
import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.user.model.WAUser;
import com.wa.sdk.wa.AccountBindCacheManager;
import com.wa.sdk.wa.WASdkVersion;
import com.wa.sdk.wa.BindWaDialog;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.user.cn.activity.CNAccountActivity;
import com.wa.sdk.wa.user.ui.activity.WAAccountActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager extends AbstractUserManager {
    /**
     * Created on the first getInstance call. Creating it also registers the activity-result
     * handler in the constructor.
     */
    static private AccountManager instance = null;
    /**
     * Request code for both account activities, so the handler registered in the constructor
     * catches results from either page.
     */
    private final static int accountRequestCode = WACallbackManagerImpl.RequestCodeOffset.AccountManager.toRequestCode();
    /**
     * The bind request in flight. bindAccountRequest sets it, and it is cleared when the task
     * finishes or is cancelled. cancelBinding uses it to stop a running request.
     */
    private BindAccountTask bindTask;
    /**
     * Set by startUnbindTask and cleared when the unbind task finishes normally.
     */
    private UnbindAccountTask unbindTask;
    /**
     * Listener from the latest showAccountActivity or showCnAccountActivity call. Each call
     * replaces the earlier one. It receives login changes from the activity result and bind
     * changes from notifyBoundAccountChanged.
     */
    private WAAccountCallback accountCallback = null;
    /**
     * Set by cancelBinding and reset when a bind starts. It is checked after the bound-accounts
     * query, after the platform login in LoginForBindCallback and before the bind request, so a
     * cancel stops the chain at the next of these steps. It is package-private because
     * LoginForBindCallback reads it.
     */
    boolean cancelled = false;
    /**
     * Reset by unbindAccount. UnbindQueryCallback reads it before it starts the unbind request.
     */
    boolean unbindCancelled = false;

    /**
     * The whole check-and-create runs under the class lock on every call, so two threads can't
     * each build an instance and register the activity handler twice.
     */
    static public AccountManager getInstance() {
        synchronized (AccountManager.class) {
            if (null == instance) {
                instance = new AccountManager();
            }
        }
        return instance;
    }

    /*
     * return true: That  mean we don't need bind account.
     */
    public boolean hasBoundAccount() {
        //Determine whether to enable Bind account function.
        if (0 == WASdkOnlineParameter.getInstance().getClientParameter().getEnableBindAccount()) {
            // Each early true means no bind is asked for: binding switched off online (value 0),
            // no login, or no session.
            return true;
        }
        //Determine whether loginAccount.
        if (!WASdkProperties.getInstance().isLogin()) {
            return true;
        }
        //Determine whether it is a formal loginAccount user, if the formal user does not judge whether the account object is empty
        WALoginSession session = WASdkLogin.getInstance().getLoginSession();
        if (null == session) {
            return true;
        }
        String loginPlatform = session.getLoginPlatform();
        // Only a GUEST login goes on to the bound-account check. Any other login platform counts
        // as already bound.
        if (!loginPlatform.equals("GUEST")) {
            return true;
        }
        List<WAAccount> accounts = session.getBoundAccount();
        // A guest needs a bind (false) when the session's bound list is null or empty. One or more
        // bound accounts gives true.
        return (null != accounts) && (!accounts.isEmpty());
    }

    public void showAccountActivity(Activity activity, WAAccountCallback listener) {
        if (null == activity) {
            // With a null activity nothing happens: the listener isn't stored and no page opens.
            return;
        }
        resetContextIfNeeded(activity);
        // The listener is stored before the page starts, so the result handler from the
        // constructor can reach it.
        this.accountCallback = listener;
        Intent intent = new Intent(activity, WAAccountActivity.class);
        activity.startActivityForResult(intent, accountRequestCode);
    }

    /**
     * Shows the CN account page in bind mode.
     */
    public void showCnAccountActivity(Activity activity, WAAccountCallback listener) {
        if (null == activity) {
            return;
        }
        resetContextIfNeeded(activity);
        this.accountCallback = listener;
        Intent intent = new Intent(activity, CNAccountActivity.class);
        // Opens the CN account page on its bind page rather than its default page.
        intent.putExtra(CNAccountActivity.EXTRA_PAGE_TYPE, CNAccountActivity.PAGE_TYPE_ACCOUNT_BIND);
        activity.startActivityForResult(intent, accountRequestCode);
    }

    public void notifyBoundAccountChanged(boolean isBind, WABindResult result) {
        // Does nothing when no account page listener has been stored.
        if (accountCallback != null) {
            accountCallback.onBoundAccountChanged(isBind, result);
        }
    }

    /**
     * A bind or unbind changed the bound accounts: the ones the session keeps are loaded again.
     */
    final void refreshBoundAccounts() {
        // Called after a successful bind (dialog or BindingCallbackWrapper) and a successful
        // unbind (UnbindRequestCallback). The session list is reset before the cache manager loads
        // the accounts again.
        mLoginSession.resetBoundAccount();
        new AccountBindCacheManager().loadBoundAccounts();
    }

    public void cancelBinding() {
        // The flag is set first, so stages of the chain that have not run yet report onCancel
        // instead of going on.
        cancelled = true;
        // A running bind task is stopped through cancelBindTask, which calls onCancel itself. An
        // already-cancelled task is left alone.
        if (null != bindTask && !bindTask.isCancelled()) {
            bindTask.cancelBindTask();
        }
        this.bindTask = null;
    }

    /**
     * bind account
     *
     * @param platform     account platform
     * @param extInfo      reserved
     * @param bindCallback bind callback listener
     */
    public void bindAccount(final Activity activity, final String platform, final String extInfo, final WABindCallback bindCallback) {
        // Without initialization the caller gets error 400 and no request is made.
        if (!mInitialized) {
            LogUtil.e(LogTags.TAG, "Sdk uninitialized!");
            if (null != bindCallback) {
                bindCallback.onError(400, "Sdk uninitialized", null, null);
            }
            return;
        }
        resetContextIfNeeded(activity);
        // A WINGA target is bound through BindWaDialog and not through a platform login. The
        // dialog's success refreshes the bound accounts before the callback hears of it.
        if ("WINGA".equals(platform)) {
            showBindDialog(activity, platform, extInfo, bindCallback);
            return;
        }
        final String userId = WASdkProperties.getInstance().getUserId();
        final String loginPlatform = mLoginSession.getLoginPlatform();
        // An empty user id means nobody is logged in: -202, no request.
        if (StringUtil.isEmpty(userId)) {
            if (null != bindCallback) {
                bindCallback.onError(-202, "Not loginAccount yet", null, null);
            }
            return;
        }
        // Clears a cancel left by an earlier bind so it can't stop this one.
        cancelled = false;
        // When the current login is WINGA, the WA user id is used both as the user id and as the
        // previous platform user id, with WINGA as the previous platform, and no bound-accounts
        // query is made.
        if ("WINGA".equals(loginPlatform)) {
            loginThenBind(activity, platform, userId, userId, loginPlatform, extInfo, bindCallback);
        } else {
            // For other logins the bound accounts, guests included, are read first to choose the
            // previous platform and previous id sent with the bind.
            queryBoundAccounts(false, new WACallback() {
                @Override
                public void onSuccess(int code, String message, Object obj) {
                    onAccountsSuccess(code, message, (WAAccountResult) obj);
                }

                @Override
                public void onError(int code, String message, Object obj, Throwable throwable) {
                    onAccountsError(code, message, (WAAccountResult) obj, throwable);
                }

                void onAccountsSuccess(int code, String message, WAAccountResult result) {
                    // Defaults: previous id is the WA user id and previous platform is the login
                    // platform. The branches below may replace both.
                    String rawId = userId;
                    String rawPlatform = loginPlatform;
                    final List<WAAccount> rawBound = new ArrayList<WAAccount>();
                    final Set<String> guestIds = new TreeSet<String>();
                    // GUEST entries whose platform user id equals this device's client id (from
                    // WACoreProxy) go to guestIds. Every other entry, including guests of other
                    // devices, goes to rawBound.
                    for (WAAccount account : result.getAccounts()) {
                        if ("GUEST".equals(account.getPlatform())
                                && account.getPlatformUserId().equals(WACoreProxy.getClientId(activity))) {
                            guestIds.add(account.getPlatformUserId());
                        } else {
                            rawBound.add(account);
                        }
                    }
                    // This device's guest is bound. The login platform is kept only if it is among
                    // the other bound platforms. Example: login FACEBOOK with bound GUEST(this
                    // device) and FACEBOOK keeps FACEBOOK. Bound GUEST and GOOGLE gives GUEST, and
                    // the guest alone also gives GUEST. The previous id stays the WA user id in
                    // every case.
                    if (guestIds.contains(WASdkProperties.getInstance().getClientId())) {
                        if (rawBound.size() > 0) {
                            List<String> boundPlatforms = new ArrayList<String>();
                            for (WAAccount bindPlatform : rawBound) {
                                boundPlatforms.add(bindPlatform.getPlatform());
                            }
                            if (!boundPlatforms.contains(rawPlatform)) {
                                rawPlatform = "GUEST";
                            }
                        } else {
                            rawPlatform = "GUEST";
                        }
                    } else if (rawBound.size() > 0) {
                        WAAccount rawBoundAtZero = rawBound.get(0);
                        rawPlatform = rawBoundAtZero.getPlatform();
                        rawId = rawBoundAtZero.getPlatformUserId();
                    }
                    // A cancel that arrived while the query ran ends the bind here with onCancel,
                    // before any platform login.
                    if (cancelled) {
                        if (null != bindCallback) {
                            bindCallback.onCancel();
                        }
                        return;
                    }
                    loginThenBind(activity, platform, userId, rawId, rawPlatform, extInfo, bindCallback);
                }

                void onAccountsError(int code, String message, WAAccountResult result, Throwable throwable) {
                    if (null != bindCallback) {
                        // Only code, message and throwable go on. The query result is dropped. A
                        // 4014 reaches here only after QueryBoundAccountsCallback's refresh and
                        // retry have failed.
                        bindCallback.onError(code, message, null, throwable);
                    }
                }

                @Override
                public void onCancel() {
                    if (null != bindCallback) {
                        bindCallback.onCancel();
                    }
                }
            });
        }
    }

    /**
     * query all bound accounts
     *
     * @param excludeGuest exclude guest account
     * @param queryCallback query ccallback listener
     */
    public void queryBoundAccounts(boolean excludeGuest, WACallback queryCallback) {
        if (!mInitialized) {
            LogUtil.e(LogTags.TAG, "Sdk uninitialized!");
            if (null != queryCallback) {
                // Without initialization the caller gets error 400 and no task runs.
                queryCallback.onError(400, "Login sdk uninitialized", null, null);
            }
            return;
        }
        // excludeGuest goes to the task, which skips GUEST entries while parsing, and to
        // QueryBoundAccountsCallback, which keeps it for the retry after a 4014 token refresh.
        new QueryBoundAccountsTask(new QueryBoundAccountsCallback(this, queryCallback, excludeGuest)).execute(excludeGuest);
    }

    /**
     * Unbind account
     *
     * @param platform       account platform that is need unbind
     * @param platformUserId platform user id that is need unbind
     * @param unbindCallback unbind callback listener
     */
    public void unbindAccount(final String platform, final String platformUserId, WACallback unbindCallback) {
        if (!mInitialized) {
            LogUtil.e(LogTags.TAG, "Sdk uninitialized!");
            // Without initialization the caller gets error 400 and no request is made.
            if (null != unbindCallback) {
                unbindCallback.onError(400, "Sdk uninitialized", null, null);
            }
            return;
        }
        // WINGA and GUEST accounts are both refused with 400 before any request. The message names
        // WINGA in both cases.
        if ("WINGA".equals(platform) || "GUEST".equals(platform)) {
            if (null != unbindCallback) {
                unbindCallback.onError(400, "The account platform WINGA is not allowed", null, null);
            }
            return;
        }
        // Clears the flag so an earlier value can't stop this unbind at UnbindQueryCallback.
        unbindCancelled = false;
        // The query keeps guests (false) because UnbindQueryCallback counts this device's guest as
        // an account that would remain.
        queryBoundAccounts(false, new UnbindQueryCallback(this, unbindCallback, platform, platformUserId));
    }

    /**
     * Start the unbind request
     */
    final void startUnbindTask(String platform, String platformUserId, WACallback callback) {
        // Replaces the unbindTask field each time. UnbindQueryCallback calls it first, and
        // UnbindRefreshRetryCallback calls it again after a token refresh. The two arguments are
        // read as params[0] and params[1] by the task.
        unbindTask = new UnbindAccountTask(callback);
        unbindTask.execute(platform, platformUserId);
    }

    /**
     * @param platform bound platform
     * @param userList user list
     */
    private List<WAUser> fetchUserIdsFromServer(String platform, List<WAUser> userList) throws IOException, JSONException {
        // queryUserInfo only calls this with a non-empty list, so the null return is not reached
        // from there.
        if (null == userList || userList.isEmpty()) {
            return null;
        }
        List<WAUser> users = new ArrayList<WAUser>();
        StringBuilder puserIds = new StringBuilder();
        // Users are keyed by id, so duplicate ids collapse to one entry. The returned list can
        // then be shorter than the input, and its order follows the HashMap, not the input.
        Map<String, WAUser> usersById = new HashMap<String, WAUser>();

        for (WAUser user : userList) {
            usersById.put(user.getId(), user);
            puserIds.append(user.getId()).append(",");
        }
        // Drops the trailing comma: ids a and b give "a,b". The list is known to be non-empty
        // here, so a comma exists.
        puserIds.deleteCharAt(puserIds.lastIndexOf(","));
        String joinedPuserIds = puserIds.toString();
        // The osign is the MD5 hex of appId, appKey, userId, clientId, SDK_VER, platform and the
        // joined ids, run together without separators. Reordering these appends changes the value
        // sent.
        StringBuilder osignTemp = new StringBuilder();
        osignTemp.append(WASdkProperties.getInstance().getSdkAppId());
        osignTemp.append(WASdkProperties.getInstance().getSdkAppKey());
        osignTemp.append(WASdkProperties.getInstance().getUserId());
        osignTemp.append(WASdkProperties.getInstance().getClientId());
        osignTemp.append(WASdkVersion.SDK_VER);
        osignTemp.append(platform);
        osignTemp.append(joinedPuserIds);
        String osign = null;
        try {
            // If MD5 is unavailable the trace is printed and osign stays null. The request is
            // still sent.
            osign = WAUtil.getMD5Hex(osignTemp.toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        LogUtil.d(LogTags.TAG, "WAAccountManager--Query WA user id/sign:" + osign);
        // TreeMap sends the parameters sorted by key.
        Map<String, Object> urlParams = new TreeMap<String, Object>();
        urlParams.put("appId", WASdkProperties.getInstance().getSdkAppId());
        urlParams.put("clientId", WASdkProperties.getInstance().getClientId());
        urlParams.put("os", WASdkProperties.getInstance().getOS());
        urlParams.put("sdkVer", WASdkVersion.SDK_VER);
        urlParams.put("userId", WASdkProperties.getInstance().getUserId());
        urlParams.put("platform", platform);
        urlParams.put("puserIds", joinedPuserIds);
        urlParams.put("osign", osign);
        // The request blocks the calling thread until the answer is read. An IOException or
        // JSONException goes up to queryUserInfo.
        HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                WASdkProperties.getInstance().getSdkRequestBaseUrl() + "/v2/user_list.do", urlParams);
        String data = httpResult.getResponseData();
        LogUtil.d(LogTags.TAG, "WAAccountManager--Query WA user id/response data:" + data);
        int httpCode = httpResult.getResponseCode();
        // Ids are filled only for HTTP 200 with answer code 200. Any other answer still returns
        // the users, without ids set.
        if (HttpURLConnection.HTTP_OK == httpCode) {
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.optInt("code");
            if (200 == code) {
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                if (null != jsonArray) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject element = jsonArray.getJSONObject(i);
                        if (null != element) {
                            // Each answer element pairs a platform user id ("puserId") with a WA
                            // user id ("userId"), and the WA id is set on the input user with that
                            // id.
                            String puId = element.optString("puserId");
                            String ghwUserId = element.optString("userId");
                            WAUser user = usersById.get(puId);
                            user.setGhwUserId(ghwUserId);
                        }
                    }
                }
            }
        }
        // Every distinct input user is returned, whether or not the answer carried its WA id.
        users.addAll(usersById.values());
        return users;
    }

    /**
     * Create account
     *
     * @param callback create account callback listener
     */
    public void createAccount(WACallback callback) {
        // On answer code 200 the task saves the new GUEST login in the session and sets the user
        // id before the callback runs.
        new CreateAccountTask(callback).execute();
    }

    /**
     * Query user info of users by platform, at most 100 users per request.
     *
     * @param platform account platform that WAUser belongs
     * @param waUserList list of which need to query user id
     */
    public List<WAUser> queryUserInfo(String platform, List<WAUser> waUserList) {
        // Null or empty input gives an empty list, never null.
        List<WAUser> users = new ArrayList<WAUser>();
        if (null != waUserList && !waUserList.isEmpty()) {
            // Lists longer than 100 are split. The tail is queried first by recursion, then the
            // first 100. Example with 250 users: users 200-249 are added first, then 100-199, then
            // 0-99. Each chunk is one blocking request on the calling thread.
            if (waUserList.size() > 100) {
                List<WAUser> firstPart = waUserList.subList(0, 100);
                users.addAll(queryUserInfo(platform, waUserList.subList(100, waUserList.size())));
                waUserList = firstPart;
            }
            try {
                users.addAll(fetchUserIdsFromServer(platform, waUserList));
            } catch (Exception e) {
                // A failed chunk adds its own users unchanged, so one failure doesn't drop the
                // other chunks.
                users.addAll(waUserList);
            }
        }
        return users;
    }

    /**
     * login account
     *
     * @param activity activity
     * @param platform account platform need to login
     * @param callback login callback listener
     */
    private void loginPlatformAccount(Activity activity, String platform, WACallback callback) {
        // Looks up the platform's user module by platform name and "USR". A null result means the
        // platform can't log in here: -102.
        WAIUser user = WAComponentFactory.createComponent(platform, "USR");
        String extData = null;
        if (null == user) {
            if (null != callback) {
                callback.onError(-102, "Login api not supported for " + platform + " platform : load api failed", null, null);
            }
            return;
        }
        // Only platforms the properties mark as multi-platform modules get the wrapped extra data.
        // The others get null.
        if (WASdkProperties.getInstance().isMultiPlatformModule(platform)) {
            extData = WAUtil.extraWrapper(platform);
        }
        user.login(activity, true, callback, extData);
    }

    /**
     * show loginAccount dialog
     *
     * @param activity activity
     * @param extInfo extra info
     * @param bindCallback bind account callback listener
     */
    public void showBindDialog(final Activity activity, final String platform, final String extInfo, final WABindCallback bindCallback) {
        // The dialog carries out the WINGA bind itself. Here only its success and cancel are
        // mapped onto the caller's callback.
        BindWaDialog dialog = new BindWaDialog(activity);
        dialog.setBindListener(new BindWaDialog.BindListener() {
            @Override
            public void onSuccess(int code, String message, WABindResult result) {
                // Bound accounts are reloaded before the caller hears of the success, so the
                // caller sees the new list.
                refreshBoundAccounts();
                if (null != bindCallback) {
                    bindCallback.onSuccess(code, message, result);
                }
            }

            @Override
            public void onCancel() {
                if (null != bindCallback) {
                    bindCallback.onCancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * loginAccount then bind
     *
     * @param activity activity
     * @param targetPlatform account platform that user to bind
     * @param ghwUserId GHW userId
     * @param prePlatformUserId bound platform user id
     * @param extInfo extra info
     * @param prePlatform bound platform
     * @param bindCallback bindCallback callback listener
     */
    private void loginThenBind(final Activity activity, final String targetPlatform,
                               final String ghwUserId, final String prePlatformUserId,
                               final String prePlatform, final String extInfo,
                               final WABindCallback bindCallback) {
        // Reset again here because the WINGA login path arrives here directly from bindAccount.
        cancelled = false;
        if (null != bindCallback) {
            // The caller is told which platform is being logged in to before the platform login
            // starts.
            bindCallback.onLoginAccount(targetPlatform);
        }
        resetContextIfNeeded(activity);
        // LoginForBindCallback holds the bind arguments until the login ends. On success it passes
        // the platform token and platform user id to bindAccountRequest.
        loginPlatformAccount(activity, targetPlatform, new LoginForBindCallback(this, bindCallback,
                targetPlatform, ghwUserId, prePlatformUserId, prePlatform, extInfo));
    }

    /**
     * bind account
     *
     * @param ghwUserId      GHW user id
     * @param prePlatformUserId    bound platform user id
     * @param prePlatform        bound platform
     * @param targetPlatform        loginAccount before binding account platform, this platform will be used bind with bound platform
     * @param targetAccessToken        loginAccount before binding account access token
     * @param targetPlatformUserId loginAccount before binding account platform user id, this platform user id will be used bind with bound platform user id.
     * @param srcExtInfo extra info
     * @param bindCallback callback listener
     */
    final void bindAccountRequest(final String ghwUserId, final String prePlatformUserId, final String prePlatform,
                                  final String targetPlatform, final String targetAccessToken,
                                  final String targetPlatformUserId, final String srcExtInfo,
                                  WABindCallback bindCallback) {
        // Last cancel check before the network. A cancel here reports onCancel and starts no task.
        if (cancelled) {
            if (null != bindCallback) {
                bindCallback.onCancel();
            }
            return;
        }
        if (null != bindCallback) {
            // The caller is told the token and platform about to be bound before the request
            // starts.
            bindCallback.onBindingAccount(targetAccessToken, targetPlatform);
        }
        String extra = "";
        // Only GOOGLE targets send the extra {"googleNewAuth":"Y"}. Every other platform sends an
        // empty extra.
        if ("GOOGLE".equals(targetPlatform)) {
            try {
                JSONObject extInfoJson = new JSONObject();
                extInfoJson.putOpt("googleNewAuth", "Y");
                extra = extInfoJson.toString();
            } catch (JSONException e) {
                LogUtil.e(LogTags.TAG, LogUtil.getStackTrace(e));
            }
        }
        // Nulls are turned into "" because StringBuilder appends a null String as the text "null",
        // which would enter the osign. The task reads these eight values by position.
        bindTask = new BindAccountTask(bindCallback);
        bindTask.execute(ghwUserId, prePlatformUserId, prePlatform, targetPlatform,
                (null == targetAccessToken) ? "" : targetAccessToken,
                (null == targetPlatformUserId) ? "" : targetPlatformUserId,
                (null == srcExtInfo) ? "" : srcExtInfo,
                (null == extra) ? "" : extra);
    }

    /**
     * Package-private and non-static, so RefreshRetryQueryCallback can start a new one through
     * accountManager.new for its retry.
     */
    class QueryBoundAccountsTask extends AsyncTask<Boolean, Integer, WAAccountResult> {

        private WACallback callback;

        public QueryBoundAccountsTask(WACallback callback) {
            this.callback = callback;
        }

        @Override
        protected WAAccountResult doInBackground(Boolean... params) {
            WAAccountResult accountResult = new WAAccountResult();
            String ghwUserId = WASdkProperties.getInstance().getUserId();
            String ghwToken = mLoginSession.getToken();
            // Both the WA user id and the session token are needed. Without either the task
            // returns -202 and makes no request.
            if (StringUtil.isEmpty(ghwUserId) || StringUtil.isEmpty(ghwToken)) {
                accountResult.setCode(-202);
                accountResult.setMessage("Not loginAccount yet");
                return accountResult;
            }
            boolean excludeGuest = false;
            if (null != params && params.length > 0) {
                excludeGuest = params[0];
            }
            // The osign is the MD5 hex of appId, appKey, token, clientId, SDK_VER and userId, in
            // that order.
            StringBuilder osignTemp = new StringBuilder();
            osignTemp.append(WASdkProperties.getInstance().getSdkAppId());
            osignTemp.append(WASdkProperties.getInstance().getSdkAppKey());
            osignTemp.append(ghwToken);
            osignTemp.append(WASdkProperties.getInstance().getClientId());
            osignTemp.append(WASdkVersion.SDK_VER);
            osignTemp.append(ghwUserId);
            String osign = null;
            try {
                osign = WAUtil.getMD5Hex(osignTemp.toString());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            LogUtil.d(LogTags.TAG, "WAAccountManager--Query bound accounts/sign:" + osign);
            Map<String, Object> urlParams = new TreeMap<String, Object>();
            urlParams.put("appId", WASdkProperties.getInstance().getSdkAppId());
            urlParams.put("clientId", WASdkProperties.getInstance().getClientId());
            urlParams.put("os", WASdkProperties.getInstance().getOS());
            urlParams.put("sdkVer", WASdkVersion.SDK_VER);
            urlParams.put("userId", ghwUserId);
            urlParams.put("ghwToken", ghwToken);
            urlParams.put("osign", osign);
            try {
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                        WASdkProperties.getInstance().getSdkRequestBaseUrl() + "/v4/bind_list.do", urlParams);
                String data = httpResult.getResponseData();
                LogUtil.d(LogTags.TAG, "WAAccountManager--Query bound accounts/response data:" + data);
                int httpCode = httpResult.getResponseCode();
                // HTTP 200: the answer code is copied, and only code 200 fills the account list.
                if (HttpURLConnection.HTTP_OK == httpCode) {
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code");
                    String msg = jsonObject.optString("msg");
                    accountResult.setCode(code);
                    switch (code) {
                        case 200:
                            accountResult.setMessage(StringUtil.isEmpty(msg)
                                    ? "Get data success" : msg);
                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                            if (null != jsonArray) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    WAAccount account = new WAAccount();
                                    JSONObject element = jsonArray.getJSONObject(i);
                                    String platform = element.optString("platform");
                                    // With excludeGuest set, GUEST entries are skipped here, so
                                    // the caller never sees them.
                                    if (excludeGuest && !StringUtil.isEmpty(platform)
                                            && "GUEST".equals(platform)) {
                                        continue;
                                    }
                                    account.setPlatform(platform);
                                    account.setPlatformUserId(element.optString("puserId"));
                                    account.setMobile(element.optString("mobile"));
                                    account.setEmail(element.optString("email"));
                                    accountResult.add(account);
                                }
                            }
                            break;
                        default:
                            accountResult.setMessage(StringUtil.isEmpty(msg)
                                    ? "Get data failed" : msg);
                    }
                } else {
                    // For another HTTP status the answer text is still parsed, to build "Query
                    // bound account error: <code>---<msg>". The "---" part is left out when msg is
                    // empty.
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code");
                    String msg = jsonObject.optString("msg");
                    accountResult.setMessage("Query bound account error: " + code
                            + (StringUtil.isEmpty(msg) ? "" : "---" + msg));
                }
            } catch (IOException e) {
                // Network and answer-parsing failures both become code 400 with the exception
                // text.
                accountResult.setCode(400);
                accountResult.setMessage(e.toString());
                e.printStackTrace();
            } catch (JSONException e) {
                accountResult.setCode(400);
                accountResult.setMessage(e.toString());
                e.printStackTrace();
            }
            return accountResult;
        }

        @Override
        protected void onPostExecute(WAAccountResult queryResult) {
            super.onPostExecute(queryResult);
            // A cancelled task reports nothing to its callback.
            if (isCancelled()) {
                return;
            }
            // Any code but 200 goes to onError without the result object. Only success passes the
            // result on.
            if (queryResult.getCode() != 200) {
                if (null != callback) {
                    callback.onError(queryResult.getCode(), queryResult.getMessage(), null, null);
                }
            } else {
                if (null != callback) {
                    callback.onSuccess(200, queryResult.getMessage(), queryResult);
                }
            }
        }
    }

    /**
     * Run only by bindAccountRequest. Its instance is kept in bindTask so cancelBinding can reach
     * it.
     */
    private class BindAccountTask extends AsyncTask<String, Integer, WABindResult> {
        private WABindCallback callback;

        public BindAccountTask(WABindCallback callback) {
            this.callback = callback;
        }

        @Override
        protected WABindResult doInBackground(String... params) {
            WABindResult bindResult = new WABindResult();
            // Fewer than five values gives 400 and no request.
            if (null == params || params.length < 5) {
                bindResult.setCode(400);
                bindResult.setMessage("Parameters error");
                return bindResult;
            }
            String ghwUserId = params[0];
            String prePlatformUserId = params[1];
            String prePlatform = params[2];
            String targetPlatform = params[3];
            // Read on the worker thread from the shared session, as it stands when the task runs.
            int loginFlowType = mLoginSession.getLoginFlowType();
            // Rebinding within the same platform in login flow type 2 uses the GHW user id as the previous user id
            if (!StringUtil.isEmpty(prePlatform) && prePlatform.equals(targetPlatform)
                    && loginFlowType == 2) {
                prePlatformUserId = ghwUserId;
            }
            // Values 4 and 5 are the target token and platform user id. The optional values 6 and
            // 7 are the ext info and the extra, each "" when absent.
            String targetAccessToken = params[4];
            String targetPlatformUserId = params[5];
            String targetExtInfo = "";
            if (params.length > 6) {
                targetExtInfo = params[6];
            }
            String targetExtra = "";
            if (params.length > 7) {
                targetExtra = params[7];
            }
            // Token and platform are set before the request, so every result carries them, failed
            // ones too.
            bindResult.setAccessToken(targetAccessToken);
            bindResult.setPlatform(targetPlatform);
            // The osign is the MD5 hex of appId, appKey, accessToken, clientId, extInfo,
            // timestamp, target platform, previous platform, previous platform user id (after the
            // flow-type swap), SDK_VER, userId and extra.
            StringBuilder osignTemp = new StringBuilder();
            // One timestamp is used both in the osign and as "ots", so both carry the same value.
            long nowTime = WAUtil.getCurrentTimestamp();
            osignTemp.append(WASdkProperties.getInstance().getSdkAppId());
            osignTemp.append(WASdkProperties.getInstance().getSdkAppKey());
            osignTemp.append(targetAccessToken);
            osignTemp.append(WASdkProperties.getInstance().getClientId());
            osignTemp.append(targetExtInfo);
            osignTemp.append(nowTime);
            osignTemp.append(targetPlatform);
            osignTemp.append(prePlatform);
            osignTemp.append(prePlatformUserId);
            osignTemp.append(WASdkVersion.SDK_VER);
            osignTemp.append(ghwUserId);
            osignTemp.append(targetExtra);
            String osign = null;
            try {
                osign = WAUtil.getMD5Hex(osignTemp.toString());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            LogUtil.d(LogTags.TAG, "WAAccountManager--Bind account/sign:" + osign);
            Map<String, Object> urlParams = new TreeMap<String, Object>();
            urlParams.put("appId", WASdkProperties.getInstance().getSdkAppId());
            urlParams.put("clientId", WASdkProperties.getInstance().getClientId());
            urlParams.put("os", WASdkProperties.getInstance().getOS());
            urlParams.put("sdkVer", WASdkVersion.SDK_VER);
            urlParams.put("ots", nowTime);
            urlParams.put("userId", ghwUserId);
            urlParams.put("preUserId", prePlatformUserId);
            urlParams.put("prePlatform", prePlatform);
            urlParams.put("platform", targetPlatform);
            urlParams.put("accessToken", targetAccessToken);
            urlParams.put("puserId", targetPlatformUserId);
            urlParams.put("extInfo", targetExtInfo);
            urlParams.put("extra", targetExtra);
            urlParams.put("osign", osign);
            try {
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                        WASdkProperties.getInstance().getSdkRequestBaseUrl() + LogTags.BINDING_ACCOUNT, urlParams);
                String data = httpResult.getResponseData();
                LogUtil.d(LogTags.TAG, "WAAccountManager--Bind account/response data:" + data);
                int httpCode = httpResult.getResponseCode();
                if (HttpURLConnection.HTTP_OK == httpCode) {
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code");
                    String msg = jsonObject.optString("msg");
                    bindResult.setCode(code);
                    // Only code 200 reads the bound platform user id from the answer.
                    switch (code) {
                        case 200:
                            bindResult.setMessage(StringUtil.isEmpty(msg) ? "Binding account success" : msg);
                            bindResult.setPlatformUserId(jsonObject.optString("puserId"));
                            break;
                        default:
                            bindResult.setMessage(StringUtil.isEmpty(msg) ? "Binding account failed" : msg);
                    }
                } else {
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code");
                    String msg = jsonObject.optString("msg");
                    // For a non-200 HTTP status the result code is 400. The message is the
                    // answer's msg, or "Bidding account error: <code>--" when msg is empty.
                    bindResult.setCode(400);
                    bindResult.setMessage(StringUtil.isEmpty(msg) ? "Bidding account error: " + code + "--" + msg : msg);
                }
            } catch (IOException e) {
                bindResult.setCode(400);
                bindResult.setMessage(e.toString());
                e.printStackTrace();
            } catch (JSONException e) {
                bindResult.setCode(400);
                bindResult.setMessage(e.toString());
                e.printStackTrace();
            }
            return bindResult;
        }

        @Override
        protected void onPostExecute(WABindResult result) {
            super.onPostExecute(result);
            // A cancelled task only clears the field. cancelBindTask has already sent onCancel.
            if (isCancelled()) {
                bindTask = null;
                return;
            }
            // 200 is success. 400, 4015, 4048, 4017 and 4018 reach onError with their own code.
            // Any other code is reported as 400 with the server message, e.g. answer code 5000
            // gives onError(400, msg).
            switch (result.getCode()) {
                case 200:
                    if (null != callback) {
                        callback.onSuccess(200, result.getMessage(), result);
                    }
                    break;
                case 400:
                case 4015:
                case 4048:
                case 4017:
                case 4018:
                    if (null != callback) {
                        callback.onError(result.getCode(), result.getMessage(), null, null);
                    }
                    break;
                default:
                    if (null != callback) {
                        callback.onError(400, result.getMessage(), null, null);
                    }
                    break;
            }
            bindTask = null;
        }

        public boolean cancelBindTask() {
            // onCancel is sent here at once, because a cancelled AsyncTask never reaches
            // onPostExecute and this class doesn't override onCancelled.
            if (null != callback) {
                callback.onCancel();
            }
            bindTask = null;
            // cancel(true) may interrupt the worker thread during its request. It returns false
            // when the task has already finished.
            return cancel(true);
        }
    }

    /**
     * Started only through startUnbindTask.
     */
    private class UnbindAccountTask extends AsyncTask<String, Integer, WAResult> {

        private WACallback callback;

        public UnbindAccountTask(WACallback callback) {
            this.callback = callback;
        }

        @Override
        protected WAResult doInBackground(String... params) {
            WAResult unbindResult = new WAResult();
            // Fewer than two values gives 400 and no request.
            if (null == params || params.length < 2) {
                unbindResult.setCode(400);
                unbindResult.setMessage("Parameters error");
                return unbindResult;
            }
            String platform = params[0];
            String platformUserId = params[1];
            String ghwUserId = WASdkProperties.getInstance().getUserId();
            String ghwToken = mLoginSession.getToken();
            // No user id or token gives -202 without a request.
            if (StringUtil.isEmpty(ghwUserId) || StringUtil.isEmpty(ghwToken)) {
                unbindResult.setCode(-202);
                unbindResult.setMessage("Not loginAccount yet");
                return unbindResult;
            }
            // The osign is the MD5 hex of appId, appKey, clientId, token, platform, platform user
            // id, SDK_VER and userId. Here clientId comes before the token, unlike the query's
            // order.
            StringBuilder osignTemp = new StringBuilder();
            osignTemp.append(WASdkProperties.getInstance().getSdkAppId());
            osignTemp.append(WASdkProperties.getInstance().getSdkAppKey());
            osignTemp.append(WASdkProperties.getInstance().getClientId());
            osignTemp.append(ghwToken);
            osignTemp.append(platform);
            osignTemp.append(platformUserId);
            osignTemp.append(WASdkVersion.SDK_VER);
            osignTemp.append(ghwUserId);
            String osign = null;
            try {
                osign = WAUtil.getMD5Hex(osignTemp.toString());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            LogUtil.d(LogTags.TAG, "WAAccountManager--Unbind account/sign:" + osign);
            Map<String, Object> urlParams = new TreeMap<String, Object>();
            urlParams.put("appId", WASdkProperties.getInstance().getSdkAppId());
            urlParams.put("clientId", WASdkProperties.getInstance().getClientId());
            urlParams.put("os", WASdkProperties.getInstance().getOS());
            urlParams.put("sdkVer", WASdkVersion.SDK_VER);
            urlParams.put("userId", ghwUserId);
            urlParams.put("ghwToken", ghwToken);
            urlParams.put("platform", platform);
            urlParams.put("pUserId", platformUserId);
            urlParams.put("osign", osign);
            try {
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                        WASdkProperties.getInstance().getSdkRequestBaseUrl() + "/v3/disbind.do", urlParams);
                String data = httpResult.getResponseData();
                LogUtil.d(LogTags.TAG, "WAAccountManager--Unbind account/response data:" + data);
                int httpCode = httpResult.getResponseCode();
                if (HttpURLConnection.HTTP_OK == httpCode) {
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code");
                    String msg = jsonObject.optString("msg");
                    unbindResult.setCode(code);
                    switch (code) {
                        case 200:
                            unbindResult.setMessage(StringUtil.isEmpty(msg)
                                    ? "Unbind account success" : msg);
                            break;
                        default:
                            unbindResult.setMessage(StringUtil.isEmpty(msg)
                                    ? "Unbind account failed" : msg);
                    }
                } else {
                    // For a non-200 HTTP status the answer is parsed only to build the message
                    // "Unbind account error: <code>---<msg>".
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code");
                    String msg = jsonObject.optString("msg");
                    unbindResult.setMessage("Unbind account error: " + code
                            + (StringUtil.isEmpty(msg) ? "" : "---" + msg));
                }
            } catch (IOException e) {
                // Network and parsing failures both become 400 with the exception text.
                unbindResult.setCode(400);
                unbindResult.setMessage(e.toString());
                e.printStackTrace();
            } catch (JSONException e) {
                unbindResult.setCode(400);
                unbindResult.setMessage(e.toString());
                e.printStackTrace();
            }
            return unbindResult;
        }

        @Override
        protected void onPostExecute(WAResult result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }
            // 200 succeeds with the result. 4049 is an error that still carries the result object.
            // Every other code reaches onError with a null result.
            switch (result.getCode()) {
                case 200:
                    if (null != callback) {
                        callback.onSuccess(200, result.getMessage(), result);
                    }
                    break;
                case 4049:
                    if (null != callback) {
                        callback.onError(result.getCode(), result.getMessage(), result, null);
                    }
                    break;
                default:
                    if (null != callback) {
                        callback.onError(result.getCode(), result.getMessage(), null, null);
                    }
                    break;
            }
            // Cleared only on this path. A cancelled task returns above and leaves the field set.
            unbindTask = null;
        }
    }

    /**
     * Run by createAccount. Its success saves the new login itself, before the callback.
     */
    private class CreateAccountTask extends AsyncTask<String, Integer, WALoginResult> {

        private WACallback callback;

        public CreateAccountTask(WACallback callback) {
            this.callback = callback;
        }

        @Override
        protected WALoginResult doInBackground(String... params) {
            WALoginResult wSdkLoginData = new WALoginResult();
            StringBuilder osignTemp = new StringBuilder();
            String ghwUserId = WASdkProperties.getInstance().getUserId();
            String ghwToken = mLoginSession.getToken();
            osignTemp.append(WASdkProperties.getInstance().getSdkAppId());
            osignTemp.append(WASdkProperties.getInstance().getSdkAppKey());
            osignTemp.append(WASdkVersion.SDK_VER);
            osignTemp.append(WASdkProperties.getInstance().getClientId());
            // The user id and token join the osign and the parameters only when both are present.
            // Without a login the osign covers appId, appKey, SDK_VER and clientId only.
            if (!StringUtil.isEmpty(ghwUserId) && !StringUtil.isEmpty(ghwToken)) {
                osignTemp.append(ghwToken);
                osignTemp.append(ghwUserId);
            }
            String osign = null;
            try {
                osign = WAUtil.getMD5Hex(osignTemp.toString());
            } catch (NoSuchAlgorithmException e) {
                // If MD5 is unavailable the error is logged and osign stays null. The request is
                // still sent.
                LogUtil.e(LogTags.TAG, "WAAccountManager--Create account/Get sign string failed: "
                        + LogUtil.getStackTrace(e));
            }
            LogUtil.d(LogTags.TAG, "WAAccountManager--Create account/sign:" + osign);
            Map<String, Object> urlParams = new TreeMap<String, Object>();
            urlParams.put("appId", WASdkProperties.getInstance().getSdkAppId());
            urlParams.put("clientId", WASdkProperties.getInstance().getClientId());
            urlParams.put("os", WASdkProperties.getInstance().getOS());
            urlParams.put("sdkVer", WASdkVersion.SDK_VER);
            if (!StringUtil.isEmpty(ghwUserId) && !StringUtil.isEmpty(ghwToken)) {
                urlParams.put("userId", ghwUserId);
                urlParams.put("ghwToken", ghwToken);
            }
            urlParams.put("osign", osign);
            try {
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                        WASdkProperties.getInstance().getSdkRequestBaseUrl() + "/v2/new_account.do", urlParams);
                String data = httpResult.getResponseData();
                LogUtil.d(LogTags.TAG, "WAAccountManager--Create account/response data:" + data);
                int httpCode = httpResult.getResponseCode();
                if (HttpURLConnection.HTTP_OK == httpCode) {
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code");
                    wSdkLoginData.setCode(code);
                    // The default of null lets a missing msg be told from an empty one, so a
                    // missing msg falls back to the default text.
                    String msg = jsonObject.optString("msg", null);
                    switch (code) {
                        // The new account is a guest: its user id and token are also used as the
                        // platform user id and platform token, with platform GUEST.
                        case 200:
                            wSdkLoginData.setMessage(msg == null ? "Get data success" : msg);
                            String userId = jsonObject.optString("userId");
                            String token = jsonObject.optString("token");
                            wSdkLoginData.setUserId(userId);
                            wSdkLoginData.setToken(token);
                            wSdkLoginData.setPlatformUserId(userId);
                            wSdkLoginData.setPlatformToken(token);
                            wSdkLoginData.setPlatform("GUEST");
                            break;
                        default:
                            // Any answer code other than 200 is reported as 400 with the answer's
                            // msg.
                            wSdkLoginData.setCode(400);
                            wSdkLoginData.setMessage(msg == null ? "Http request error" : msg);
                            break;
                    }

                } else {
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code");
                    String msg = jsonObject.optString("msg", null);
                    wSdkLoginData.setCode(400);
                    wSdkLoginData.setMessage(msg == null ? "http request error: " + code + "--" + msg : msg);
                }
            } catch (Exception e) {
                wSdkLoginData.setCode(400);
                wSdkLoginData.setMessage(e.toString());
                LogUtil.e(LogTags.TAG, "WAAccountManager--Create account/error: "
                        + LogUtil.getStackTrace(e));
            }
            return wSdkLoginData;
        }

        @Override
        protected void onPostExecute(WALoginResult result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }
            switch (result.getCode()) {
                case 200:
                    // The session and the user id are updated before the callback, so the callback
                    // already sees the new login.
                    mLoginSession.saveLoginData(result);
                    WASdkProperties.getInstance().setUserId(result.getUserId());
                    if (null != callback) {
                        callback.onSuccess(200, result.getMessage(), result);
                    }
                    break;
                // 400 and every other code end the same way: onError(400) without a result.
                case 400:
                    if (null != callback) {
                        callback.onError(400, result.getMessage(), null, null);
                    }
                    break;
                default:
                    if (null != callback) {
                        callback.onError(400, result.getMessage(), null, null);
                    }
                    break;
            }
        }
    }

    /**
     * Private: instances come only from getInstance, so the handler is registered once per
     * instance.
     */
    private AccountManager() {
        registerActivityCallback(accountRequestCode, new WACallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                // Only a resultCode of 2 with non-null data is handled. Returning false leaves
                // every other result to other handlers.
                if (2 == resultCode && data != null) {
                    // The login result is read from the "wa_sdk_extra_data" extra. It is null when
                    // the extra is missing, and is passed on as it is.
                    WALoginResult loginAccount = data.getParcelableExtra("wa_sdk_extra_data");
                    if (null != accountCallback) {
                        accountCallback.onLoginAccountChanged(loginAccount);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void registerActivityCallback(int requestCode, WACallbackManagerImpl.Callback callback) {
        WACallbackManager.getInstance().registerCallbackImpl(requestCode, callback);
    }

    @Override
    public void initialize(Context context) {
        // Adds nothing to the superclass's initialization.
        super.initialize(context);
    }

    /**
     * Paths under the SDK base URL. AnswerTask prefixes the base URL to them. PATH_REPORT_DOWNLOAD
     * goes to HttpTask as it stands.
     */
    private static final String PATH_ACCOUNT_LOGIN = "/v1/account_login.do";
    private static final String PATH_TOKEN_LOGIN = "/v1/token_login.do";
    /** The path SmsCodeManager sends SMS codes with. */
    private static final String PATH_SEND_SMS_CODE = "/v1/send_sms_code.do";
    private static final String PATH_SEND_EMAIL_CODE = "/v1/send_email_code.do";
    private static final String PATH_EMAIL_SIGNUP = "/v1/email_signup.do";
    private static final String PATH_FIND_PASSWORD = "/v1/find_password.do";
    private static final String PATH_BIND_MOBILE = "/v1/bind_mobile.do";
    private static final String PATH_BIND_EMAIL = "/v1/bind_email.do";
    private static final String PATH_REPORT_DOWNLOAD = "/v1/report_download.do";

    /**
     * Logs in with a WA account (email or mobile number) and its password or verification code.
     * The result's data is the server's answer text, which {@link #createLoginResult} turns into
     * the login result; an error answer may carry a "graphCode" image to type next time.
     *
     * @return the running task; cancelling it calls onCancel
     */
    public AsyncTask login(String account, String password, String validateCode, String graphCode,
                           String sessionKey, boolean remember, WACallback<WAResult> callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // Null arguments are sent as "". The LinkedHashMap keeps the order in which the keys are
        // put.
        params.put("account", emptyIfNull(account));
        params.put("password", emptyIfNull(password));
        params.put("validateCode", emptyIfNull(validateCode));
        params.put("graphCode", emptyIfNull(graphCode));
        params.put("sessionKey", emptyIfNull(sessionKey));
        // The boolean is sent as 1 or 0.
        params.put("remember", remember ? 1 : 0);
        return startAnswerTask(PATH_ACCOUNT_LOGIN, params, callback);
    }

    /**
     * Logs in with a mobile number (dialling code and number joined) and the code sent to it. The
     * same request as {@link #login}.
     */
    public AsyncTask loginByMobile(String mobile, String password, String validateCode, String graphCode,
                                   String sessionKey, boolean remember, WACallback<WAResult> callback) {
        // The mobile goes in the "account" field. Nothing else differs from an account login.
        return login(mobile, password, validateCode, graphCode, sessionKey, remember, callback);
    }

    /**
     * Logs in again with the WA token saved by the last WINGA login. On success the result's data
     * is the server's answer text, for {@link #loginByPlatform}.
     *
     * @param token    the saved WA token
     * @param callback error -402 when the server can't be reached, otherwise the answer's code
     */
    public AsyncTask loginWithToken(String token, WACallback<WAResult> callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // The user id comes from the session, or "" when there is none.
        params.put("userId", null == mLoginSession ? "" : mLoginSession.getUserId());
        params.put("token", emptyIfNull(token));
        return startAnswerTask(PATH_TOKEN_LOGIN, params, callback);
    }

    /**
     * Turns the answer of a WA account login into the login result and records the login as a
     * successful /v23/init.do login does: session, user id, login event and observers.
     *
     * @param platform login platform, "WINGA" for a WA account
     * @param data     the server's answer text
     * @return null if the answer is not a successful login
     */
    public WALoginResult loginByPlatform(String platform, String data) {
        // All three parse methods share parseLoginAnswer. Each returns null when the answer is
        // empty, not a success, lacks an id or token, or the SDK is uninitialized.
        return parseLoginAnswer(platform, data);
    }

    /**
     * Same as {@link #loginByPlatform}.
     */
    public WALoginResult createLoginResult(String platform, String data) {
        return parseLoginAnswer(platform, data);
    }

    /**
     * Same as {@link #loginByPlatform}.
     */
    public WALoginResult parseThirdPartyLogin(String platform, String data) {
        return parseLoginAnswer(platform, data);
    }

    /**
     * Asks the server to send a verification code by SMS, the request SmsCodeManager makes.
     *
     * @param mobile           dialling code and number, or the number alone
     * @param verificationType what the code is for, e.g. 1 password, 3/7 bind, 8 login
     * @return the running task; cancelling it calls onCancel
     */
    public AsyncTask sendMobileCode(String mobile, int verificationType, WACallback callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("mobile", emptyIfNull(mobile));
        // The verification type is sent as a number.
        params.put("verificationType", verificationType);
        return startAnswerTask(PATH_SEND_SMS_CODE, params, callback);
    }

    /**
     * Same as {@link #sendMobileCode}.
     */
    public AsyncTask sendVerifyCode(String mobile, int verificationType, WACallback callback) {
        return sendMobileCode(mobile, verificationType, callback);
    }

    /**
     * Asks the server to send a verification code to the email address.
     *
     * @param verificationType what the code is for, e.g. 1 reset password, 2 sign up, 5 bind
     * @return the running task; cancelling it calls onCancel
     */
    public AsyncTask sendEmailCode(String email, int verificationType, WACallback callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("email", emptyIfNull(email));
        // The verification type is sent as a number.
        params.put("verificationType", verificationType);
        return startAnswerTask(PATH_SEND_EMAIL_CODE, params, callback);
    }

    /**
     * Same as {@link #sendEmailCode}.
     */
    public AsyncTask sendEmailVerificationCode(String email, int verificationType, WACallback callback) {
        return sendEmailCode(email, verificationType, callback);
    }

    /**
     * Signs up a WA account with an email address and logs in with it. As with a login, the
     * result's data is the server's answer text: the login data on success, and on error it may
     * carry a "graphCode" image.
     *
     * @param sessionKey the session key the login UI was opened with
     * @param channel    channel the account is signed up through, null for none
     */
    public AsyncTask signupByEmail(String email, String password, String validateCode, String graphCode,
                                   String sessionKey, String channel, WACallback callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("email", emptyIfNull(email));
        params.put("password", emptyIfNull(password));
        params.put("validateCode", emptyIfNull(validateCode));
        params.put("graphCode", emptyIfNull(graphCode));
        params.put("sessionKey", emptyIfNull(sessionKey));
        // The channel is sent as "cpsChannel", and "" stands for none.
        params.put("cpsChannel", emptyIfNull(channel));
        return startAnswerTask(PATH_EMAIL_SIGNUP, params, callback);
    }

    /**
     * Resets the password of the account of the mobile number or email address, proved by the
     * code sent to it. The result's data is the answer text, which may carry a "graphCode" image.
     *
     * @param type the verification type the code was sent with
     */
    public AsyncTask resetPassword(String mobile, String email, String validateCode, String graphCode,
                                   int type, WACallback callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("mobile", emptyIfNull(mobile));
        params.put("email", emptyIfNull(email));
        params.put("validateCode", emptyIfNull(validateCode));
        params.put("graphCode", emptyIfNull(graphCode));
        // The verification type is sent under the key "type".
        params.put("type", type);
        return startAnswerTask(PATH_FIND_PASSWORD, params, callback);
    }

    /**
     * Binds a mobile number (with a password to log in with, or none) to the logged-in user,
     * proved by the code sent to it. On success the session records the bound mobile.
     *
     * @param account  login name of the WA account, null for the mobile itself
     * @param type     the verification type the code was sent with
     * @param remember whether the WA account is to be remembered, as in a login
     */
    public AsyncTask bind(String account, String mobile, String email, String password, String validateCode,
                          int type, boolean remember, final WACallback callback) {
        // Decided from the mobile argument before the request. Only then does a success mark the
        // session as mobile-bound.
        final boolean mobileBind = !StringUtil.isEmpty(mobile);
        // Both mobile and email binds of this method use the mobile bind path.
        return startBindTask(PATH_BIND_MOBILE, account, mobile, email, password, validateCode, type, remember,
                new WACallback<WAResult>() {
                    @Override
                    public void onSuccess(int code, String message, WAResult result) {
                        // Skipped when there is no session. Errors and cancels are passed on
                        // unchanged.
                        if (mobileBind && null != mLoginSession) {
                            mLoginSession.saveIsBindMobile(true);
                        }
                        if (null != callback) {
                            callback.onSuccess(code, message, result);
                        }
                    }

                    @Override
                    public void onError(int code, String message, WAResult result, Throwable throwable) {
                        if (null != callback) {
                            callback.onError(code, message, result, throwable);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (null != callback) {
                            callback.onCancel();
                        }
                    }
                });
    }

    /**
     * Binds an email address with a password to the logged-in user, proved by the code sent to it.
     * Arguments as in {@link #bind}.
     */
    public AsyncTask bindEmail(String account, String mobile, String email, String password, String validateCode,
                               int type, boolean remember, WACallback callback) {
        // The callback is not wrapped, so an email bind leaves the session's mobile flag
        // unchanged.
        return startBindTask(PATH_BIND_EMAIL, account, mobile, email, password, validateCode, type, remember,
                callback);
    }

    /**
     * Reports that the user went to download an app from a floating page ad. The callback gets a
     * WAResult whose data is the answer's JSONObject.
     */
    public void reportDownload(String channelId, String campaignId, String adsetId, String siteId,
                               String targetAppId, String adId, String extra, WACallback<WAResult> callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("userId", WASdkProperties.getInstance().getUserId());
        params.put("channelId", emptyIfNull(channelId));
        params.put("campaignId", emptyIfNull(campaignId));
        params.put("adsetId", emptyIfNull(adsetId));
        params.put("siteId", emptyIfNull(siteId));
        params.put("targetAppId", emptyIfNull(targetAppId));
        params.put("adId", emptyIfNull(adId));
        params.put("extra", emptyIfNull(extra));
        // Runs on the SDK's executor service and is not returned, so this report can't be
        // cancelled by the caller.
        new HttpTask(PATH_REPORT_DOWNLOAD, HttpTask.getRequestParams(params), callback)
                .executeOnExecutor(WAExecutor.getInstance().getExecutorService());
    }

    /**
     * The logged-in user's id and token go first, then the arguments; all of them are signed.
     */
    private AsyncTask startBindTask(String path, String account, String mobile, String email, String password,
                                    String validateCode, int type, boolean remember, WACallback callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // The user id comes from the properties. The token is "" when there is no session.
        params.put("userId", WASdkProperties.getInstance().getUserId());
        params.put("token", null == mLoginSession ? "" : mLoginSession.getToken());
        params.put("account", emptyIfNull(account));
        params.put("mobile", emptyIfNull(mobile));
        params.put("email", emptyIfNull(email));
        params.put("password", emptyIfNull(password));
        params.put("validateCode", emptyIfNull(validateCode));
        // The verification type is sent as a number, and remember as 1 or 0.
        params.put("type", type);
        params.put("remember", remember ? 1 : 0);
        return startAnswerTask(path, params, callback);
    }

    private AsyncTask startAnswerTask(String path, LinkedHashMap<String, Object> params, WACallback callback) {
        // The parameters go through HttpTask.getRequestParams, the same step reportDownload uses,
        // before the task sends them.
        AnswerTask task = new AnswerTask(path, HttpTask.getRequestParams(params), callback);
        // Runs on the SDK's executor service rather than AsyncTask's default executor. The task is
        // returned so callers can cancel it.
        task.executeOnExecutor(WAExecutor.getInstance().getExecutorService());
        return task;
    }

    private static String emptyIfNull(String value) {
        return null == value ? "" : value;
    }

    /**
     * Reads a login answer the way LoginTask reads the /v23/init.do answer and, for code 200,
     * records the login as LoginTask does.
     */
    private WALoginResult parseLoginAnswer(String platform, String data) {
        // An empty answer is refused before the initialization check, and nothing is saved.
        if (StringUtil.isEmpty(data)) {
            LogUtil.e(LogTags.TAG, "WAAccountManager--Login answer is empty");
            return null;
        }
        if (!mInitialized) {
            LogUtil.e(LogTags.TAG, "Sdk uninitialized!");
            return null;
        }
        WALoginResult loginResult = new WALoginResult();
        try {
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.optInt("code");
            // Any code but 200 gives null, and the session is not touched.
            if (200 != code) {
                LogUtil.e(LogTags.TAG, "WAAccountManager--Login answer is not a success: " + data);
                return null;
            }
            String message = jsonObject.optString("msg");
            String userId = jsonObject.optString("userId");
            String token = jsonObject.optString("token");
            // Without both there is no session to record.
            if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(token)) {
                LogUtil.e(LogTags.TAG, "WAAccountManager--Login answer without user id or token: " + data);
                return null;
            }
            loginResult.setCode(200);
            loginResult.setMessage(StringUtil.isEmpty(message) ? "Login success" : message);
            loginResult.setUserId(userId);
            loginResult.setToken(token);
            // For a WA account the account itself is the platform account.
            String puid = jsonObject.optString("puserId");
            // A missing puserId falls back to the WA user id.
            loginResult.setPlatformUserId(StringUtil.isEmpty(puid) ? userId : puid);
            loginResult.setPlatformToken(token);
            loginResult.setPlatform(platform);
            // Flags are 1 for true. A missing field reads as 0, i.e. false.
            loginResult.setBindMobile(1 == jsonObject.optInt("isBindMobile", 0));
            loginResult.setFirstLogin(1 == jsonObject.optInt("isFirstLogin", 0));
            // The optional fields are set only when present. When absent the result keeps its own
            // defaults.
            if (jsonObject.has("userRealNameStatus")) {
                loginResult.setUserRealNameStatus(jsonObject.optInt("userRealNameStatus"));
            }
            if (jsonObject.has("age")) {
                loginResult.setAge(jsonObject.optInt("age"));
            }
            if (jsonObject.has("gameAddiction")) {
                loginResult.setGameAddiction(jsonObject.optInt("gameAddiction"));
            }
            if (jsonObject.has("isBindAccount")) {
                loginResult.setIsBindAccount(jsonObject.optInt("isBindAccount"));
            }
            // isBindUser is read only when userFlag is present.
            if (jsonObject.has("userFlag")) {
                loginResult.setUserFlag(jsonObject.optInt("userFlag") + "");
                loginResult.setBindUser(jsonObject.optBoolean("isBindUser"));
            }
            // A GUEST login counts as a guest account when isBindAccount reads 0.
            if ("GUEST".equals(platform) && loginResult.getIsBindAccount() == 0) {
                loginResult.setIsGuestAccount(1);
            }
        } catch (JSONException e) {
            // A malformed answer gives null, and nothing is saved.
            LogUtil.e(LogTags.TAG, "WAAccountManager--Login answer error: " + LogUtil.getStackTrace(e));
            return null;
        }
        // The same steps as LoginTask after a successful login.
        mLoginSession.saveLoginData(loginResult);
        // The user id is set in the properties after the session saves, then doAfterLoginSuccess
        // runs with platform, platform user id and message.
        WASdkProperties.getInstance().setUserId(loginResult.getUserId());
        doAfterLoginSuccess(loginResult.getPlatform(), loginResult.getPlatformUserId(),
                loginResult.getMessage(), loginResult);
        return loginResult;
    }

    /**
     * Posts to the SDK server and hands on the answer text as the result's data, on success
     * (answer code 200) and on error, where the answer may carry fields such as "graphCode". No
     * answer gives -402; cancelling the task calls onCancel.
     */
    private static class AnswerTask extends AsyncTask<Void, Void, WAResult<String>> {

        /**
         * Path under the SDK base URL.
         */
        private final String path;
        /**
         * The parameters as made by HttpTask.getRequestParams.
         */
        private final Map<String, Object> params;
        /**
         * May be null. The task then runs but reports nothing.
         */
        private final WACallback callback;

        AnswerTask(String path, Map<String, Object> params, WACallback callback) {
            this.path = path;
            this.params = params;
            this.callback = callback;
        }

        @Override
        protected WAResult<String> doInBackground(Void... voids) {
            // Every value becomes text through String.valueOf: Integer 1 becomes "1", and a null
            // value would become the text "null".
            Map<String, String> form = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                form.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            WAResult<String> result = new WAResult<>();
            try {
                HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG,
                        WASdkProperties.getInstance().getSdkRequestBaseUrl() + path, form);
                String data = httpResult.getResponseData();
                LogUtil.d(LogTags.TAG, "WAAccountManager--" + path + "/response data:" + data);
                // The answer text is stored before any check, so error results carry it too, e.g.
                // a "graphCode".
                result.setData(data);
                if (HttpURLConnection.HTTP_OK != httpResult.getResponseCode()) {
                    // For a non-200 status the HTTP status is the code, e.g. 500 gives
                    // onError(500, "Http error: ..."), and the body is not parsed.
                    result.setCode(httpResult.getResponseCode());
                    result.setMessage("Http error: " + httpResult.getResponseMessage());
                    return result;
                }
                JSONObject jsonObject = new JSONObject(data);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                result.setCode(code);
                // An empty msg is filled in: code 200 gives "Success", and code 4001 gives
                // "Request failed: 4001".
                result.setMessage(StringUtil.isEmpty(msg) ? (200 == code ? "Success" : "Request failed: " + code) : msg);
            } catch (IOException e) {
                LogUtil.e(LogTags.TAG, "WAAccountManager--" + path + "/error: " + LogUtil.getStackTrace(e));
                // -402 marks a network failure, so callers can tell it from server answers.
                result.setCode(-402);
                result.setMessage("Network error: " + e.getMessage());
            } catch (JSONException e) {
                LogUtil.e(LogTags.TAG, "WAAccountManager--" + path + "/answer error: " + LogUtil.getStackTrace(e));
                // An answer that is not JSON gives 400, with the text still in the result's data.
                result.setCode(400);
                result.setMessage("Response data error: " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(WAResult<String> result) {
            if (null == callback) {
                return;
            }
            if (200 == result.getCode()) {
                // Success and error both pass the result, so its data is available either way.
                callback.onSuccess(200, result.getMessage(), result);
            } else {
                callback.onError(result.getCode(), result.getMessage(), result, null);
            }
        }

        @Override
        protected void onCancelled(WAResult<String> result) {
            // AsyncTask calls this instead of onPostExecute after a cancel, so the caller gets
            // onCancel and no result.
            if (null != callback) {
                callback.onCancel();
            }
        }
    }

}
