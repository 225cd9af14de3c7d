/*
 * Login dialog that chooses or resumes a login path, shows privacy-policy consent, and reports the
 * outcome to the caller's callback. launchLoginDialog and startLogin load the login platforms when
 * needed and then run checkAutoLogin. launchLoginDialogQuick and resumeLogin may first retry a
 * cached WINGA token, then fall back to the full LoginDialog. Platform logins go through
 * LoginPlatformList and token logins through AccountManager; their successes reach onLoginSuccess,
 * which notifies the caller and dismisses. The loginSucceeded flag ties the outcome to dismiss: a
 * dismiss without success reports cancel, and dismiss also releases the platform list and cancels
 * any running token task.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.csc.WACscProxy;
import com.wa.sdk.track.LoginTrack;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.common.utils.WAUiUtils;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.user.WALoginSession;
import com.wa.sdk.wa.user.WASdkLogin;
import com.wa.sdk.wa.user.model.WASdkLoginTypeResult;
import com.wa.sdk.wa.widget.LoadingDialog;
import com.wa.sdk.wa.user.AccountManager;

/**
 * 登录弹窗
 */
public class WALoginDialog extends Dialog {
    private View topLayout;

    private View agreeButtonLayout;
    private CheckBox privacyCheckBox;
    private View agreePolicyPage;

    private LoadingDialog loadingDialog;

    private AccountController accountController;

    private WALoginSession loginSession;
    private LoginPlatformList loginPlatformList;
    private TextView moreEntranceButton;

    private WASharedPrefHelper prefHelper;
    /**
     * Policy time saved by show(). checkPolicyState compares it with onlinePolicyTime to decide
     * whether the full consent page must be shown again.
     */
    private String savedPolicyTime;
    private String onlinePolicyTime;
    /**
     * When empty, checkPolicyState hides all consent UI and treats the policy as agreed.
     */
    private String policyUrl = "";

    /**
     * Set by resumeLogin. When true, cancelling the full login dismisses this dialog and a failed
     * token login opens the full login. When false, both paths show this dialog again.
     */
    private boolean dismissOnCancel;
    /**
     * Set on a successful login so that dismiss() does not also send onCancel to the caller.
     */
    private boolean loginSucceeded;
    private String sessionKey;
    private WACallback callback;

    private View supportButton;
    private View aiHelpRedDot;

    /**
     * Token login started by startThirdPartyLogin. It is cancelled by dismiss() or by cancelling
     * the loading dialog.
     */
    private AsyncTask loginTask;

    public WALoginDialog(Context context) {
        this(context, R.style.WASdkWaUiDialogTheme);
    }

    public WALoginDialog(Context context, int theme) {
        super(context, theme);
        // setupWindow inflates the layout and runs initData, then initViews, so all fields and
        // views are ready when the constructor returns.
        setupWindow(context);
    }

    private void initData(Context context) {
        AccountManager.getInstance().initialize(context);
        loginSession = new WALoginSession(context);

        accountController = new AccountController();

        // Policy URL and times come from the shared config preferences, filled elsewhere with the
        // online values.
        prefHelper = WASharedPrefHelper.newInstance(context.getApplicationContext(), "wa_sdk_config");
        savedPolicyTime = prefHelper.getString("privacy_and_cookie_policy_time", "");

        policyUrl = prefHelper.getString("online_privacy_and_cookie_policy", "");
        onlinePolicyTime = prefHelper.getString("online_privacy_and_cookie_policy_time", "");

        // When no choice has been saved yet, agreement defaults to true.
        accountController.policyAgreed = prefHelper.getBoolean("agree_privacy_and_cookie_policy_time", true);
    }

    private void initViews(Context context) {
        topLayout = findViewById(R.id.wa_layout_top);

        // The platform list shares accountController, so initData must have created it before this
        // line runs.
        loginPlatformList = new LoginPlatformList(this, accountController);
        // Successful logins picked from the platform list finish through onLoginSuccess.
        loginPlatformList.setOnLoginListener(this::onLoginSuccess);

        moreEntranceButton = findViewById(R.id.wa_btn_more_entrance);
        moreEntranceButton.setOnClickListener(this::onLoginClicked);

        agreePolicyPage = findViewById(R.id.wa_page_agree_policy);
        View disagreePolicy = findViewById(R.id.wa_sdk_tv_privacy_reject);
        View agreePolicy = findViewById(R.id.wa_sdk_tv_privacy_agree);
        View readPolicy = findViewById(R.id.wa_sdk_tv_read_privacy);

        disagreePolicy.setOnClickListener(this::onDisagreeClicked);
        agreePolicy.setOnClickListener(this::onAgreeClicked);
        readPolicy.setOnClickListener(v -> this.onPolicyTextClicked(context, v));

        findViewById(R.id.wa_sdk_ibtn_close).setOnClickListener(this::onCloseClicked);

        supportButton = findViewById(R.id.wa_sdk_ibtn_support);
        supportButton.setVisibility(WACscProxy.isOpenAiHelp()
                ? View.VISIBLE
                : View.GONE
        );
        supportButton.setOnClickListener(this::onSupportClicked);

        aiHelpRedDot = findViewById(R.id.wa_sdk_aihelp_red_dot);
        WACscProxy.getUnreadMessageCount(new WACallback<Integer>() {
            @Override
            public void onSuccess(int code, String message, Integer data) {
                // The unread count arrives asynchronously, so the dot is only updated while the
                // dialog's activity is still alive. Errors and cancel leave the dot as it is.
                if (aiHelpRedDot == null || !WAUiUtils.isActivityAlive(getContext())) {
                    return;
                }

                // Any positive count shows the dot; zero hides it but keeps its space in the
                // layout.
                aiHelpRedDot.setVisibility(data > 0
                        ? View.VISIBLE
                        : (View.INVISIBLE)
                );
            }

            @Override
            public void onError(int code, String message, Integer data, Throwable throwable) {

            }

            @Override
            public void onCancel() {

            }

        });

        agreeButtonLayout = findViewById(R.id.wa_layout_btn_agree_policy);
        privacyCheckBox = findViewById(R.id.cb_privacy);
        privacyCheckBox.setOnCheckedChangeListener(this::onPrivacyCheckChanged);
        // The listener is attached first, so if this call changes the state, onPrivacyCheckChanged
        // also saves the value back to preferences.
        privacyCheckBox.setChecked(accountController.policyAgreed);
        agreeButtonLayout.setOnClickListener(this::onAgreeRowClicked);

        TextView readPrivacy1 = findViewById(R.id.tv_privacy1);
        TextView readPrivacy2 = findViewById(R.id.tv_privacy2);
        readPrivacy1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        readPrivacy1.setOnClickListener(v -> this.onPolicyTextClicked(context, v));
        readPrivacy2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        readPrivacy2.setOnClickListener(v -> this.onPolicyTextClicked(context, v));
        // Runs on every layout pass because the row width is 0 before the first layout;
        // updatePolicyTextLayout skips that case and decides on a later pass.
        readPrivacy1.getViewTreeObserver().addOnGlobalLayoutListener(() -> updatePolicyTextLayout(readPrivacy1, readPrivacy2));
    }

    private void onCloseClicked(View view) {
        cancel();
    }

    private void onSupportClicked(View view) {
        WACscProxy.openAiHelpV2();
        // Opening support clears the red dot locally, without a new unread-count query.
        aiHelpRedDot.setVisibility(View.INVISIBLE);
    }

    private void onAgreeRowClicked(View view) {
        // A click anywhere on the row toggles the checkbox, so agreement is stored through
        // onPrivacyCheckChanged.
        privacyCheckBox.performClick();
    }

    private void showLoading() {
        // Keeps a second loading dialog from stacking on top of the first.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        loadingDialog = LoadingDialog.showLoadingDialog(getContext(), null);
    }

    private void showFullLogin() {
        // Hides rather than dismisses, so this dialog can be shown again if the full login is
        // cancelled. Dismissing would report cancel and release the platform list.
        hide();
        LoginDialog.showLoginDialog(getHostActivity(), accountController.autoLogin, sessionKey, callback, new WACallback<Void>() {
            @Override
            public void onSuccess(int code, String message, Void data) {
                // Set before dismiss so that dismiss does not send onCancel.
                loginSucceeded = true;
                if (accountController.autoLogin) {
                    // With autoLogin on, WINGA is stored so that a later checkAutoLogin or
                    // resumeLogin tries the cached token.
                    loginSession.saveLastLoginPlatform("WINGA");
                }
                WALoginDialog.this.dismiss();
            }

            @Override
            public void onError(int code, String message, Void data, Throwable throwable) {

            }

            @Override
            public void onCancel() {
                LogUtil.d("WA_INTERFACE_4.6.0", "WA登录取消，LoginDialog：" + (dismissOnCancel ? "dismiss" : "show"));
                if (dismissOnCancel) {
                    WALoginDialog.this.dismiss();
                } else {
                    WALoginDialog.this.show();
                }
            }
        });
    }

    private void checkAutoLogin() {
        boolean showProgress = true;
        // Consent visibility is set first, so the dialog shows the right policy UI on any branch
        // that displays it.
        checkPolicyState();
        String lastLoginPlatform = loginSession.getLastLoginPlatform();
        // Branches are checked in order: a cached platform with autoLogin; then a user with no
        // cached platform and auto-guest flag 0; then no previously selected platform, which shows
        // the dialog; otherwise a direct login with the last selected platform.
        if (accountController.autoLogin && !StringUtil.isEmpty(lastLoginPlatform)) {
            LogUtil.i(LogTags.TAG, "登录方式缓存自动登录：" + lastLoginPlatform);
            // If the cached platform is no longer enabled, the login cache is cleared and the
            // dialog is shown instead.
            if (!WASdkLogin.getInstance().isLoginPlatformOn(lastLoginPlatform)) {
                WASdkLogin.getInstance().clearLoginCache();
                postShow();
            } else {
                if ("WINGA".equals(lastLoginPlatform)) {
                    String lastLoginToken = loginSession.getToken();
                    startThirdPartyLogin(loginCallback, lastLoginToken);
                } else {
                    loginPlatformList.loginWithPlatform(lastLoginPlatform, loginCallback);
                }
                showProgress = false;
            }
        } else if (StringUtil.isEmpty(lastLoginPlatform) && WASdkOnlineParameter.getInstance().getClientParameter().getAutoGuestLogin() == 0) {
            LogUtil.i(LogTags.TAG, "新用户游客登录");
            loginPlatformList.loginWithPlatform("GUEST", loginCallback);
            showProgress = false;
        } else if (TextUtils.isEmpty(loginPlatformList.getLastSelectedPlatform())) {
            hideLoading();
            postShow();
        } else {
            String platformName = loginPlatformList.getLastSelectedPlatform();
            LogUtil.i(LogTags.TAG, "直接调用登录：" + platformName);
            loginPlatformList.directLogin(platformName);
            showProgress = false;
        }
        // showProgress stays true only on the branches that show the dialog. It is tracked
        // together with the number of login types.
        LogUtil.d(LogTags.TAG, "show login UI:" + showProgress);
        LoginTrack.getInstance().ghwShowLoginWindow(getAppContext(), showProgress, WASdkLogin.getInstance().getLoginTypeSize());
    }

    private void postShow() {
        // Showing is not done directly; it is handed to DidomiConsentManager as an after-init
        // callback.
        DidomiConsentManager.getInstance().addAfterInitShowingCallback(this::show);
    }

    /**
     * Result handler shared by the cached-platform, guest and token logins. On error it logs out
     * and clears the login cache before telling the caller, so the next attempt does not reuse the
     * failing cache.
     */
    private final WACallback loginCallback = new WACallback<WALoginResult>() {
        @Override
        public void onSuccess(int code, String message, WALoginResult data) {
            onLoginSuccess(code, message, data);
        }

        @Override
        public void onError(int code, String message, WALoginResult data, Throwable throwable) {
            LogUtil.w(LogTags.TAG, "cache login failed : " + message + " -- " + code);
            WAUserProxy.logout();
            WAUserProxy.clearLoginCache();
            if (callback != null) {
                callback.onError(code, message, data, throwable);
            }
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel();
            }
        }
    };

    private void setupWindow(Context context) {
        setContentView(R.layout.wa_sdk_dialog_login);

        Resources resources = getContext().getResources();
        float screenWidth = resources.getDisplayMetrics().widthPixels;
        float screenHeight = resources.getDisplayMetrics().heightPixels;
        boolean isVertical = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is 90% of the screen width in portrait and of the height in landscape. A
        // 1080x1920 portrait screen gives 972 px, and a 1920x1080 landscape screen also gives 972
        // px.
        if (isVertical) {
            params.width = (int) (screenWidth * 0.9f);
        } else {
            params.width = (int) (screenHeight * 0.9f);
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        // initData must run before initViews, because views read accountController and its
        // policyAgreed value.
        initData(context);
        initViews(context);
    }

    /**
     * policyUnchanged is true when the online policy time equals the saved one. New time plus a
     * URL shows the full consent page. Same time shows only the checkbox row. No URL hides both
     * and counts as agreed.
     */
    private void checkPolicyState() {
        boolean policyUrlEmpty = TextUtils.isEmpty(policyUrl);
        // TextUtils.equals treats two nulls as equal. An empty saved time against a nonempty
        // online time counts as changed, so on a first run with a URL the full page is shown.
        boolean policyUnchanged = TextUtils.equals(onlinePolicyTime, savedPolicyTime);
        if (!policyUrlEmpty && !policyUnchanged) {
            updateViewVisibility(true, true);
        } else if (!policyUrlEmpty && policyUnchanged) {
            updateViewVisibility(false, true);
        } else {
            updateViewVisibility(false, false);
            accountController.policyAgreed = true;
        }
    }

    private void onDisagreeClicked(View view) {
        // Disagreeing returns to the checkbox row with the box unchecked, so the more-entrance
        // login stays blocked until the user agrees.
        privacyCheckBox.setChecked(false);
        updateViewVisibility(false, true);

        // Tracking sends 0 for disagree here and 1 for agree in onAgreeClicked.
        LoginTrack.getInstance().ghwPrivacyClick(getAppContext(), 0);
    }

    public void resumeLogin(boolean dismissOnCancel, String sessionKey, WACallback callback) {
        this.dismissOnCancel = dismissOnCancel;
        this.sessionKey = sessionKey;
        this.callback = callback;
        loginPlatformList.setSessionKey(sessionKey);
        // A dismissing resume forces autoLogin, so a successful full login saves WINGA as the last
        // platform.
        if (dismissOnCancel) {
            accountController.autoLogin = true;
        }
        setCanceledOnTouchOutside(false);
        if (this.dismissOnCancel) {
            String lastPlatform = loginSession.getLastLoginPlatform();
            String token = loginSession.getToken();
            // Only with dismissOnCancel and a cached WINGA token is the token retried first; in
            // all other cases the full login opens directly.
            if ("WINGA".equals(lastPlatform) && !StringUtil.isEmpty(token)) {
                startThirdPartyLogin(loginCallback, token);
                // Returns here so that the full login opens only through the token-login failure
                // path.
                return;
            }
        }
        showFullLogin();
    }

    private void onLoginClicked(View view) {
        if (accountController.policyAgreed) {
            // Reuses the current session key and callback. dismissOnCancel is false, so cancelling
            // the full login brings this dialog back.
            resumeLogin(false, sessionKey, callback);
        } else {
            // Without agreement no login starts; only a short toast is shown.
            Toast.makeText(getContext(), R.string.please_agree_to_the_policy_first, Toast.LENGTH_SHORT).show();
        }
    }

    private void onPolicyTextClicked(Context context, View view) {
        // The policy opens in a web dialog using the URL read in initData.
        WebDialog.show(context,
                context.getString(R.string.i_have_read_and_agree_to_the_policy_2),
                policyUrl
        );
    }

    private void onPrivacyCheckChanged(CompoundButton view, boolean isChecked) {
        accountController.policyAgreed = isChecked;
        // Saved right away so that the next dialog's initData restores the same checkbox state.
        prefHelper.saveBoolean("agree_privacy_and_cookie_policy_time", isChecked);
    }

    /**
     * Measures the one-line policy text at singleLineView's size. If it is wider than the row,
     * multiLineView is shown instead.
     */
    private void updatePolicyTextLayout(TextView singleLineView, TextView multiLineView) {
        Paint paint = singleLineView.getPaint();
        paint.setTextSize(singleLineView.getTextSize());
        int textWidth = (int) paint.measureText(getContext().getResources().getText(R.string.i_have_read_and_agree_to_the_policy_2).toString());
        int rowWidth = singleLineView.getWidth();

        // A width of 0 means the view is not laid out yet, so visibility is left as it is. For
        // example, a 600 px text in a 500 px row switches to the multi-line view.
        if (rowWidth != 0) {
            if (textWidth > rowWidth) {
                singleLineView.setVisibility(View.GONE);
                multiLineView.setVisibility(View.VISIBLE);
            } else {
                singleLineView.setVisibility(View.VISIBLE);
                multiLineView.setVisibility(View.GONE);
            }
        }
    }

    private void onLoginDialogCancel(DialogInterface dialog) {
        // Cancelling the loading spinner during a token login cancels the task. Clearing the
        // reference stops dismiss() from cancelling it a second time.
        if (loginTask != null && !loginTask.isCancelled()) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    public Activity getHostActivity() {
        return WAUiUtils.getActivityByContext(getContext());
    }

    private void updateViewVisibility(boolean showPage, boolean showAgreement) {
        agreePolicyPage.setVisibility(showPage ? View.VISIBLE : View.GONE);
        // The consent page and the top or platform area are never visible together.
        topLayout.setVisibility(showPage ? View.GONE : View.VISIBLE);
        loginPlatformList.setVisible(!showPage);
        // The more-entrance button is hidden on the consent page and when no login platforms are
        // loaded.
        moreEntranceButton.setVisibility(showPage || !loginPlatformList.hasLoginPlatforms() ? View.GONE : View.VISIBLE);
        agreeButtonLayout.setVisibility(showPage || !showAgreement ? View.GONE : View.VISIBLE);
    }

    private void onAgreeClicked(View view) {
        privacyCheckBox.setChecked(true);
        updateViewVisibility(false, true);

        LoginTrack.getInstance().ghwPrivacyClick(getAppContext(), 1);
    }

    public static void launchLoginDialog(final Activity activity, boolean resume, String sessionKey, WACallback callback) {
        LoginTrack.getInstance().ghwCallLoginUI(WASdkProperties.getInstance().getApplicationContext(), WASdkLogin.getInstance().getLoginTypeSize());
        WALoginDialog dialog = new WALoginDialog(activity);
        // The show listener sends tracking only when the window actually appears, which may be
        // never if login finishes without UI.
        dialog.setOnShowListener(WALoginDialog::onLoginDialogShown);
        // The resume flag is passed on as autoLogin.
        dialog.startLogin(resume, sessionKey, callback);
    }

    public static void launchLoginDialogQuick(final Activity activity, String sessionKey, WACallback callback) {
        WALoginDialog dialog = new WALoginDialog(activity);
        // Skips the platform query, the show listener and the launch tracking, and goes straight
        // to the token retry or the full login.
        dialog.resumeLogin(true, sessionKey, callback);
    }

    private Context getAppContext() {
        return WASdkProperties.getInstance().getApplicationContext();
    }

    /**
     * 登录弹窗显示了
     */
    private static void onLoginDialogShown(DialogInterface dialog) {
        LoginTrack.getInstance().ghwShowLoginWindowSuccess(
                WASdkProperties.getInstance().getApplicationContext()
        );
    }

    public void startLogin(boolean autoLogin, String key, WACallback<WALoginResult> callback) {
        this.sessionKey = key;
        this.callback = callback;
        accountController.autoLogin = autoLogin;

        loginPlatformList.setSessionKey(key);
        setCanceledOnTouchOutside(false);

        // If the list already has platforms, no query is made.
        if (loginPlatformList.isLoginPlatformsLoaded()) {
            checkAutoLogin();
        } else {
            // 先查询登录方式，再检查自动登录
            showLoading();

            LoginTrack.getInstance().ghwInitiatedLoginWay(getHostActivity());

            WASdkLogin.getInstance().queryLoginType(new WACallback<WASdkLoginTypeResult>() {
                @Override
                public void onSuccess(int code, String message, WASdkLoginTypeResult data) {
                    hideLoading();
                    // The number of platforms is tracked as a string. Errors track the code
                    // instead, and cancel tracks "-100".
                    LoginTrack.getInstance().ghwPostLoginWay(getHostActivity(), data.getData().size() + "");
                    loginPlatformList.setPlatforms(data.getData());
                    checkAutoLogin();
                }

                @Override
                public void onError(int code, String message, WASdkLoginTypeResult data, Throwable throwable) {
                    LoginTrack.getInstance().ghwPostLoginWay(getHostActivity(), code + "");
                    hideLoading();
                    // On a query failure the dialog is never shown; only the caller is told.
                    if (callback != null) {
                        callback.onError(code, message, null, null);
                    }
                }

                @Override
                public void onCancel() {
                    LoginTrack.getInstance().ghwPostLoginWay(getHostActivity(), "-100");
                    hideLoading();
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
        }
    }

    private void startThirdPartyLogin(final WACallback thirdPartyCallback, String token) {
        // The loading dialog can be cancelled; doing so cancels loginTask through
        // onLoginDialogCancel.
        showLoadingWithCancel(this::onLoginDialogCancel);

        LoginTrack.getInstance().ghwInitiatedPlatformLogin(getContext(), "WINGA");

        loginTask = AccountManager.getInstance().loginWithToken(token, new WACallback<WAResult>() {
            @Override
            public void onSuccess(int code, String message, WAResult data) {
                hideLoading();

                // A null result counts as failure even though the request succeeded. The caller
                // gets 400, then either the full login opens (dismissOnCancel) or this dialog is
                // shown.
                if (data == null) {
                    LogUtil.e(LogTags.TAG, "Login failed, result is null: " + message);
                    Toast.makeText(getContext(), R.string.wa_sdk_login_faild, Toast.LENGTH_SHORT).show();
                    LoginTrack.getInstance().ghwPostThirdPartyLogin(getContext(), "WINGA", "-1", "Login failed, result is null. code:" + code + ", message:" + message);
                    thirdPartyCallback.onError(400, "result is null", null, null);
                    if (dismissOnCancel) {
                        showFullLogin();
                    } else {
                        postShow();
                    }
                    return;
                }

                // The returned data is a token that is exchanged for a WALoginResult. If that
                // exchange gives null, the same failure path as above is taken.
                String winToken = (String) data.getData();
                WALoginResult winLoginResult = AccountManager.getInstance().loginByPlatform("WINGA", winToken);
                if (winLoginResult == null) {
                    LogUtil.e(LogTags.TAG, "Login failed, loginResult is null: " + message);
                    Toast.makeText(getContext(), R.string.wa_sdk_login_faild, Toast.LENGTH_SHORT).show();
                    LoginTrack.getInstance().ghwPostThirdPartyLogin(getContext(), "WINGA", "-1", "Login failed, loginResult is null. code: " + code + ", message:" + message);
                    thirdPartyCallback.onError(400, "loginResult is null", null, null);
                    if (dismissOnCancel) {
                        showFullLogin();
                    } else {
                        postShow();
                    }
                } else {
                    LoginTrack.getInstance().ghwPostThirdPartyLogin(getContext(), "WINGA", "200");
                    // Success goes to the passed callback. When that is loginCallback, it reaches
                    // onLoginSuccess, which dismisses.
                    thirdPartyCallback.onSuccess(code, message, winLoginResult);
                }
            }

            @Override
            public void onError(int code, String message, WAResult data, Throwable throwable) {
                hideLoading();
                // Listed codes get specific toasts. Any other code shows the generic text with the
                // code and any message, for example code 500 with message "x" gives "…(500):x".
                switch (code) {
                    case -402:
                        Toast.makeText(getContext(), R.string.wa_sdk_network_error, Toast.LENGTH_LONG).show();
                        break;
                    case 4057:
                    case 4058:
                    case 4036:
                        Toast.makeText(getContext(), getContext().getString(R.string.wa_sdk_incorrect_account_or_password) + " (" + code + ")", Toast.LENGTH_LONG).show();
                        break;
                    case 4033:
                        Toast.makeText(getContext(), R.string.wa_sdk_incorrect_verification_code, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getContext(), getContext().getString(R.string.wa_sdk_login_failed) + "(" + code + ")" + (TextUtils.isEmpty(message) ? "" : (":" + message)), Toast.LENGTH_LONG).show();
                }
                LoginTrack.getInstance().ghwPostThirdPartyLogin(getContext(), "WINGA", "400", "code:" + code + " , message:" + message);
                thirdPartyCallback.onError(code, message, null, throwable);
                if (dismissOnCancel) {
                    showFullLogin();
                } else {
                    postShow();
                }
            }

            @Override
            public void onCancel() {
                // Cancel neither shows this dialog again nor opens the full login; only the
                // callback is told.
                hideLoading();
                LoginTrack.getInstance().ghwPostThirdPartyLogin(getContext(), "WINGA", "-100");
                thirdPartyCallback.onCancel();
            }
        });
    }

    private void showLoadingWithCancel(DialogInterface.OnCancelListener onCancelListener) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        loadingDialog = LoadingDialog.showLoadingDialog(getContext(), null, true, false, onCancelListener);
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            // Clearing the reference makes the next showLoading create a fresh dialog.
            loadingDialog = null;
        }
    }

    private void onLoginSuccess(int code, String message, WALoginResult data) {
        // Set before dismiss so that dismiss sends no onCancel.
        loginSucceeded = true;
        if (callback != null) {
            callback.onSuccess(code, message, data);
        }
        if (accountController.autoLogin) {
            // The platform is saved only when autoLogin is set, so that a later checkAutoLogin can
            // reuse it.
            loginSession.saveLastLoginPlatform(data.getPlatform());
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Any dismiss without a prior success, including the close button, reports cancel to the
        // caller.
        if (!loginSucceeded && callback != null) {
            callback.onCancel();
        }
        // Releases the platform list and cancels any running token task, so nothing keeps working
        // after the dialog closes.
        loginPlatformList.release();

        if (loginTask != null && !loginTask.isCancelled()) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    @Override
    public void show() {
        super.show();
        // Saving the online time on show marks the current policy as seen. The next dialog then
        // shows only the checkbox row instead of the full consent page.
        prefHelper.saveString("privacy_and_cookie_policy", policyUrl);
        prefHelper.saveString("privacy_and_cookie_policy_time", onlinePolicyTime);
    }
}
