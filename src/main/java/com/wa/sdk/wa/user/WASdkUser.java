package com.wa.sdk.wa.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WACallbackManager;
import com.wa.sdk.common.model.WACallbackManagerImpl;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.WAIUser;
import com.wa.sdk.user.model.WAAccount;
import com.wa.sdk.user.model.WAAccountCallback;
import com.wa.sdk.user.model.WAAccountResult;
import com.wa.sdk.user.model.WABindCallback;
import com.wa.sdk.user.model.WADeleteResult;
import com.wa.sdk.user.model.WAGameReviewCallback;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.user.model.WAShortUrlResult;
import com.wa.sdk.user.model.WAUser;
import com.wa.sdk.wa.AccountBindCacheManager;
import com.wa.sdk.wa.AccountDeletionManager;
import com.wa.sdk.wa.AccountLoginManager;
import com.wa.sdk.wa.CNLoginManager;
import com.wa.sdk.wa.ExternalPayHandler;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.UserCenterLauncher;
import com.wa.sdk.wa.WALoginDialog;
import com.wa.sdk.wa.common.utils.CNProtectChecker;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.core.model.WAParameterResult;
import com.wa.sdk.wa.user.deletion.ui.WAAccountDeletionActivity;
import com.wa.sdk.wa.user.ui.activity.GameReviewDialogActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * The WINGA user component: WA login through the login dialog, the session, the account manager
 * (bound accounts, bind, unbind, new account), account deletion, the user centre and the game
 * review. It also serves GHG_INTEGRATION, a platform whose extra data comes wrapped with the
 * platform name ({"platform":"GHG_INTEGRATION","extra":"..."}).
 */
public class WASdkUser extends WAIUser {

    /**
     * Initializes the login module and the account manager, and starts loading the client
     * parameters and the login ways.
     */
    @Override
    public void initialize(Context context) {
        WASdkLogin.getInstance().initialize(context);
        AccountManager.getInstance().initialize(context);
        WASdkOnlineParameter.getInstance().requestParameter(null);
        WASdkLogin.getInstance().queryLoginType(null);
    }

    /**
     * Opens the login dialog. enableCache lets it log in with the login way cached from last
     * time; the caller's own extra data (unwrapped from the platform wrapper) becomes the
     * dialog's session key.
     */
    @Override
    public void login(Activity context, boolean enableCache, WACallback<WALoginResult> wacallback, String extraData) {
        showLoginDialog(context, enableCache, readCallerExtra(extraData), wacallback);
    }

    @Override
    public void loginUI(Activity context, boolean enableCache, WACallback<WALoginResult> callback) {
        showLoginDialog(context, enableCache, "", callback);
    }

    /**
     * The dialog reads the client parameters (the automatic guest login, the privacy policy), so
     * it opens once they are loaded, or with their defaults when they can't be; it queries the
     * login ways itself.
     */
    private void showLoginDialog(final Activity activity, final boolean enableCache, final String sessionKey,
                                 final WACallback<WALoginResult> callback) {
        WASdkLogin.getInstance().initialize(activity);
        AccountManager.getInstance().initialize(activity);
        WASdkOnlineParameter.getInstance().requestParameter(new WACallback<WAParameterResult>() {
            @Override
            public void onSuccess(int code, String message, WAParameterResult result) {
                launchLoginDialog(activity, enableCache, sessionKey, callback);
            }

            @Override
            public void onError(int code, String message, WAParameterResult result, Throwable throwable) {
                LogUtil.w(LogTags.TAG, "WASdkUser--login with default client parameters: " + code + ", " + message);
                launchLoginDialog(activity, enableCache, sessionKey, callback);
            }

            @Override
            public void onCancel() {
                launchLoginDialog(activity, enableCache, sessionKey, callback);
            }
        });
    }

    private static void launchLoginDialog(Activity activity, boolean enableCache, String sessionKey,
                                          WACallback<WALoginResult> callback) {
        if (activity.isFinishing()) {
            if (callback != null) {
                callback.onError(400, "Login activity is finishing", null, null);
            }
            return;
        }
        WALoginDialog.launchLoginDialog(activity, enableCache, sessionKey, callback);
    }

    /**
     * The caller's part of the extra data: the "extra" of a platform wrapper, or the text itself
     * when it is not one; "" for none.
     */
    private static String readCallerExtra(String extraData) {
        if (StringUtil.isEmpty(extraData)) {
            return "";
        }
        try {
            JSONObject wrapper = new JSONObject(extraData);
            if (wrapper.has("platform")) {
                return wrapper.optString("extra", "");
            }
        } catch (JSONException e) {
            // not a wrapper
        }
        return extraData;
    }

    /**
     * Ends the WA session: clears the user, the saved login and tells the user observers.
     */
    @Override
    public void logout() {
        WASdkLogin.getInstance().logout();
    }

    @Override
    public void logout(Activity context) {
        logout();
    }

    /**
     * True when nothing needs binding: binding is off, nobody is logged in, the login is not a
     * guest, or the guest has a bound account.
     */
    @Override
    public boolean isBoundPlatformAccount() {
        return AccountManager.getInstance().hasBoundAccount();
    }

    /**
     * The logged-in account on its login platform: its platform user id, which the session keeps,
     * and the WA user id the server gives that account. A WA account (WINGA) is its own platform
     * account: both are its user id.
     */
    @Override
    public void getAccountInfo(Activity context, final WACallback<WAUser> wauserWACallback) {
        final WALoginSession session = WASdkLogin.getInstance().getLoginSession();
        if (!WASdkProperties.getInstance().isLogin() || session == null) {
            if (wauserWACallback != null) {
                wauserWACallback.onError(-202, "Not login yet", null, null);
            }
            return;
        }
        final String platform = session.getLoginPlatform();
        final WAUser user = new WAUser();
        user.setId("WINGA".equals(platform) ? session.getUserId() : session.getPlatformUserId());
        new AsyncTask<Void, Void, WAUser>() {
            @Override
            protected WAUser doInBackground(Void... voids) {
                if ("WINGA".equals(platform)) {
                    user.setGhwUserId(user.getId());
                } else {
                    AccountManager.getInstance().queryUserInfo(platform, Collections.singletonList(user));
                }
                return user;
            }

            @Override
            protected void onPostExecute(WAUser result) {
                if (wauserWACallback != null) {
                    wauserWACallback.onSuccess(200, "Get account info success", result);
                }
            }
        }.executeOnExecutor(WAExecutor.getInstance().getExecutorService());
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return WACallbackManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds an account of the platform to the logged-in user; extInfo goes with the bind request.
     */
    @Override
    public void bindingAccount(Activity context, String platform, String extInfo, WABindCallback bindCallback) {
        AccountManager.getInstance().bindAccount(context, platform, extInfo, bindCallback);
    }

    @Override
    public void clearLoginCache() {
        WASdkLogin.getInstance().clearLoginCache();
    }

    /**
     * The real-name status of the logged-in user: -1 unknown, 0 not verified, 1 verified.
     */
    @Override
    public void queryLoginUserAuthenticateState(Activity context, WACallback<Integer> wacallback) {
        WALoginSession session = WASdkLogin.getInstance().getLoginSession();
        if (!WASdkProperties.getInstance().isLogin() || session == null) {
            if (wacallback != null) {
                wacallback.onError(-202, "Not login yet", null, null);
            }
            return;
        }
        if (wacallback != null) {
            wacallback.onSuccess(200, "Get real name status success", session.getUserRealNameStatus());
        }
    }

    /**
     * With enableCache the bound accounts saved in the session answer when there are any;
     * otherwise they are asked from the server and saved there. The session keeps them without
     * the guest way (AccountManager.hasBoundAccount reads them as a guest's bound ways), so the
     * server is asked without it too.
     */
    @Override
    public void queryBoundAccount(boolean enableCache, final WACallback<WAAccountResult> wacallback) {
        if (enableCache) {
            WALoginSession session = WASdkLogin.getInstance().getLoginSession();
            List<WAAccount> accounts = session == null ? null : session.getBoundAccount();
            if (accounts != null) {
                WAAccountResult result = new WAAccountResult();
                result.setCode(200);
                result.setMessage("Get data success");
                for (WAAccount account : accounts) {
                    result.add(account);
                }
                if (wacallback != null) {
                    wacallback.onSuccess(200, result.getMessage(), result);
                }
                return;
            }
        }
        AccountManager.getInstance().queryBoundAccounts(true, new WACallback<WAAccountResult>() {
            @Override
            public void onSuccess(int code, String message, WAAccountResult result) {
                new AccountBindCacheManager().saveBoundAccounts(result.getAccounts());
                if (wacallback != null) {
                    wacallback.onSuccess(code, message, result);
                }
            }

            @Override
            public void onError(int code, String message, WAAccountResult result, Throwable throwable) {
                if (wacallback != null) {
                    wacallback.onError(code, message, result, throwable);
                }
            }

            @Override
            public void onCancel() {
                if (wacallback != null) {
                    wacallback.onCancel();
                }
            }
        });
    }

    @Override
    public boolean canOpenAccountManager() {
        return true;
    }

    /**
     * Opens the account manager screen; switching or creating an account there reaches
     * wacallback.onLoginAccountChanged.
     */
    @Override
    public void openAccountManager(Activity context, WAAccountCallback wacallback) {
        AccountManager.getInstance().initialize(context);
        AccountManager.getInstance().showAccountActivity(context, wacallback);
    }

    /**
     * Unbinds the platform's account with that platform user id from the logged-in user.
     */
    @Override
    public void unBindAccount(String platform, String platformUserId, WACallback<WAResult> wacallback) {
        AccountManager.getInstance().unbindAccount(platform, platformUserId, wacallback);
    }

    @Override
    public void createNewAccount(WACallback<WALoginResult> wacallback) {
        AccountManager.getInstance().createAccount(wacallback);
    }

    /**
     * Opens the CN account centre (bound ways, bind, change account, real name); its changes
     * reach wacallback.
     */
    @Override
    public void openAccountCenter(Activity context, WAAccountCallback wacallback) {
        AccountLoginManager.getInstance().startLogin(context, wacallback);
    }

    @Override
    public boolean canOpenAccountSwitch() {
        return CNLoginManager.getInstance().isChangeAccountEnabled();
    }

    /**
     * Opens the CN login page (mobile, guest, WeChat, QQ); the login result reaches wacallback.
     */
    @Override
    public void openAccountSwitchManager(Activity context, WACallback<WALoginResult> wacallback) {
        CNLoginManager.getInstance().startCnLogin(context, wacallback);
    }

    @Override
    public void openGameReview(Activity context, WAGameReviewCallback callback) {
        GameReviewDialogActivity.open(context, callback);
    }

    /**
     * A deletion asks for the real name and ID card first when the logged-in user has passed
     * real-name verification.
     */
    @Override
    public boolean canCheckIdentity() {
        WALoginSession session = WASdkLogin.getInstance().getLoginSession();
        return session != null && CNProtectChecker.isRealName(session.getUserRealNameStatus());
    }

    @Override
    public void requestDeleteAccount(WACallback<WADeleteResult> wacallback) {
        AccountDeletionManager.getInstance().requestDeletion(wacallback);
    }

    /**
     * Opens the deletion screens. onSuccess comes when the deletion was applied for and the user
     * finished the last screen; leaving them otherwise gives onCancel.
     */
    @Override
    public void requestDeleteAccountUI(Activity context, final WACallback<WAResult> wacallback) {
        int requestCode = WACallbackManagerImpl.RequestCodeOffset.AccountDeletion.toRequestCode();
        WACallbackManager.getInstance().registerCallbackImpl(requestCode, new WACallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (wacallback != null) {
                    if (Activity.RESULT_OK == resultCode) {
                        WAResult result = new WAResult(200, "Apply delete account success");
                        wacallback.onSuccess(200, result.getMessage(), result);
                    } else {
                        wacallback.onCancel();
                    }
                }
                return true;
            }
        });
        context.startActivityForResult(new Intent(context, WAAccountDeletionActivity.class), requestCode);
    }

    /**
     * userId is the account whose pending deletion is cancelled.
     */
    @Override
    public void cancelRequestDeleteAccount(String userId, WACallback<WAResult> wacallback) {
        AccountDeletionManager.getInstance().revokeDeletion(userId, wacallback);
    }

    @Override
    public void showUserCenterNoticeUI(Activity context, WACallback<WAShortUrlResult> wacallback) {
        UserCenterLauncher.getInstance().open(context, wacallback);
    }

    /**
     * The user centre's data (uid, character id, notice) without its window.
     */
    @Override
    public void getUserCenterNoticeData(Activity context, WACallback<WAShortUrlResult> wacallback) {
        new ExternalPayHandler().requestShortUrl(context, wacallback);
    }
}
