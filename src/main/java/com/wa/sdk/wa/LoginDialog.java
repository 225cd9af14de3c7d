/*
 * Login dialog with three pages: a mobile tab and an email tab inside the login layout, plus an
 * email signup layout. Construction sizes the window, initializes AccountManager and builds one
 * AccountController, marked as coming from a dialog, which the three page controllers share.
 * showLogin loads the account hint and callbacks, resets the success flag and opens on the mobile
 * tab. A login success on any page calls callback, marks success and dismisses. dismiss releases
 * the page controllers and reports success or cancel to loginCallback, so closing without logging
 * in reads as a cancel.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.user.AccountManager;

public class LoginDialog extends Dialog {

    /**
     * dismiss reads this to choose between success and cancel on loginCallback. Only
     * onLoginSuccess sets it to true.
     */
    private boolean loginSucceeded;
    private String accountHint = "";

    private TextView mobileTab;
    private TextView emailTab;
    private View mobilePage;
    private View emailPage;

    private MobileLoginDialog mobilePageController;
    private EmailLoginDialog emailPageController;
    private EmailSignupView signupPageController;

    private AccountController accountController;


    /**
     * callback receives the login result itself. loginCallback only learns at dismiss whether
     * login finished, getting code 200 and no data on success.
     */
    private WACallback callback;
    private WACallback loginCallback;

    public static void showLoginDialog(Activity activity, boolean isRegister, String accountHint, final WACallback callback, WACallback loginCallback) {
        new LoginDialog(activity).showLogin(isRegister, accountHint, callback, loginCallback);
    }

    private void initWindow(Context context) {
        setContentView(R.layout.wa_sdk_dialog_login_winga);

        Resources resources = getContext().getResources();
        // Portrait uses 95% of the screen width and landscape uses 95% of the height. On a 1080 x
        // 2340 screen both give 1026.
        float width = resources.getDisplayMetrics().widthPixels;
        float height = resources.getDisplayMetrics().heightPixels;
        boolean isPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (isPortrait) {
            layoutParams.width = (int) (width * 0.95F);
        } else {
            layoutParams.width = (int) (height * 0.95F);
        }
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

        // These run from the constructor, before showLogin, so the page controllers first get the
        // empty default accountHint. showLogin later sets the real hint.
        this.initSdk(context);
        this.initViews(context);
    }

    private void initSdk(Context context) {
        AccountManager.getInstance().initialize(context);
        // One controller instance is shared by the mobile, email and signup controllers, and
        // showLogin later sets its register flag.
        accountController = new AccountController();
        accountController.fromDialog = true;
    }

    private void initViews(final Context context) {
        mobilePage = findViewById(R.id.wa_layout_page_login);
        emailPage = findViewById(R.id.wa_layout_page_register_email);

        mobileTab = findViewById(R.id.wa_sdk_tab_login_mobile);
        mobileTab.setOnClickListener(view -> {onMobileTabClick(view);});

        emailTab = findViewById(R.id.wa_sdk_tab_login_email);
        emailTab.setOnClickListener(view -> {onEmailTabClick(view);});

        mobilePageController = new MobileLoginDialog(this, accountController);
        mobilePageController.setAccount(accountHint);
        mobilePageController.setLoginListener((resultCode, extra, data) -> { onLoginSuccess(resultCode, extra, data); });

        emailPageController = new EmailLoginDialog(this, accountController);
        emailPageController.setAccount(accountHint);
        // Register on the email page opens the signup page, index 2. Login success there goes to
        // the same handler as the other pages.
        emailPageController.setCallback(new EmailLoginDialog.RegisterCallback() {
            @Override
            public void onRegister() {
                switchPage(2);
            }

            @Override
            public void onLoginSuccess(int resultCode, String extra, WALoginResult data) {
                LoginDialog.this.onLoginSuccess(resultCode, extra, data);
            }
        });

        signupPageController = new EmailSignupView(this, accountController);
        signupPageController.setAccount(accountHint);
        signupPageController.setListener((resultCode, extra, data) -> { onLoginSuccess(resultCode, extra, data); });

        findViewById(R.id.wa_sdk_btn_close_login).setOnClickListener(view -> { onCloseClick(view); });

        // The register page's close button returns to the email tab rather than closing the
        // dialog.
        findViewById(R.id.wa_sdk_btn_close_register).setOnClickListener(view -> { onBackToLoginClick(view); });
    }

    private void onBackToLoginClick(View view) {
        switchPage(1);
    }

    private void onCloseClick(View view) {
        // cancel goes through dismiss, so closing here without a login ends with
        // loginCallback.onCancel.
        cancel();
    }

    private void onMobileTabClick(View view) {
        switchPage(0);
    }

    private void onEmailTabClick(View view) {
        switchPage(1);
    }

    private void switchPage(int index) {
        // Index 2 swaps the login layout for the signup layout and leaves the tab selection as it
        // was. Indexes 0 and 1 show the login layout and select the mobile or email tab, so
        // switchPage(1) also leaves signup.
        if (index == 2) {
            mobilePage.setVisibility(View.GONE);
            emailPage.setVisibility(View.VISIBLE);
            signupPageController.setLayoutVisible(true);
            return;
        }

        mobilePage.setVisibility(View.VISIBLE);
        emailPage.setVisibility(View.GONE);

        mobileTab.setSelected(index == 0);
        emailTab.setSelected(index == 1);
        mobilePageController.setMobileLayoutVisible(index == 0);
        emailPageController.setEmailLayoutVisible(index == 1);
    }

    public LoginDialog(Context context) {
        this(context, R.style.WASdkWaUiDialogTheme);
    }

    public LoginDialog(Context context, int style) {
        super(context, style);
        this.initWindow(context);
    }

    /**
     * Repeated calls overwrite both callbacks and the register flag, and clear an earlier
     * success. The dialog always opens on the mobile tab.
     */
    public void showLogin(boolean isRegister, String accountHint, WACallback callback, WACallback loginCallback) {
        this.callback = callback;
        this.accountHint = accountHint;
        this.loginCallback = loginCallback;
        this.loginSucceeded = false;

        this.accountController.isRegister = isRegister;
        this.emailPageController.setAccount(accountHint);
        this.mobilePageController.setAccount(accountHint);
        this.signupPageController.setAccount(accountHint);

        // Touches outside the window do not close the dialog.
        this.setCanceledOnTouchOutside(false);
        switchPage(0);
        show();
    }

    private void onLoginSuccess(int resultCode, String extra, WALoginResult data) {
        if (callback != null) {
            callback.onSuccess(resultCode, extra, data);
        }
        // Set before dismiss, because dismiss reads it to report success.
        loginSucceeded = true;
        dismiss();
    }

    @Override
    public void dismiss() {
        // The page controllers are released before loginCallback is told the outcome and before
        // the window is removed.
        mobilePageController.release();
        emailPageController.closeLogin();
        signupPageController.dismissView();
        LogUtil.d("WA_INTERFACE_4.6.0", "WA登录完成，结果:" + loginSucceeded);
        if (loginCallback != null) {
            if (loginSucceeded) {
                loginCallback.onSuccess(200, "", null);
            } else {
                loginCallback.onCancel();
            }
        }
        super.dismiss();
    }
}
