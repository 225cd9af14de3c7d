/*
 * Runs the phone-login screen, where the user signs in either with an SMS verification code
 * (loginType 1) or with a password (loginType 2). bindViews wires the widgets once per inflated
 * view. Code requests go through SmsCodeManager, which drives the button countdown by posting
 * messages back to this fragment's handler. login validates the form, calls AccountManager.login,
 * and hands the login result to the host through finishWithResult. It then opens the real-name
 * page or calls exitApp, depending on CNProtectChecker. onDestroyView cancels both async tasks and
 * resets the countdown state shared through the SmsCodeManager singleton.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.common.utils.CNProtectChecker;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.user.WALoginSession;
import com.wa.sdk.wa.user.AccountManager;

import java.util.Locale;

public class AccountLoginFragment extends BaseFragment implements Handler.Callback {

    // 登录方式：1 验证码登录，2 密码登录
    private int loginType = 1;
    private TableRow validateCodeRow;
    private TableRow passwordRow;
    private EditText userNameInput;
    private EditText verificationCodeInput;
    private EditText passwordInput;
    private Button changeLoginTypeButton;
    private Button updatePasswordButton;

    /**
     * Uses this fragment as the callback, so countdown ticks posted to this handler arrive in
     * handleMessage on the thread that created the fragment.
     */
    private Handler handler = new Handler(this);
    private Button getVerificationCodeButton;

    private View rootView;
    /**
     * Set at the end of bindViews; onCreateView then returns the cached rootView instead of
     * inflating and binding a second copy.
     */
    private boolean viewCreated = false;

    // 异步任务
    private AsyncTask verificationCodeTask;
    /**
     * Kept so onDestroyView can cancel a request that is still running when the view goes away.
     */
    private AsyncTask loginTask;

    public static AccountLoginFragment newInstance(Bundle arguments) {
        AccountLoginFragment fragment = new AccountLoginFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    private void bindViews(View view) {
        ImageButton backButton = view.findViewById(R.id.ibtn_cn_user_titlebar_back);
        backButton.setImageResource(R.drawable.wa_sdk_back);
        backButton.setOnClickListener(this);

        TextView titleTv = view.findViewById(R.id.tv_cn_user_titlebar_title);
        titleTv.setVisibility(View.VISIBLE);
        titleTv.setText(R.string.wa_sdk_mobile_login);

        view.findViewById(R.id.iv_cn_user_titlebar_logo).setVisibility(View.GONE);

        userNameInput = view.findViewById(R.id.et_login_user_name);
        passwordInput = view.findViewById(R.id.et_login_pwd);
        disableMultiByteInput(passwordInput);

        changeLoginTypeButton = view.findViewById(R.id.btn_account_login_change_phone_type);
        changeLoginTypeButton.setOnClickListener(this);

        updatePasswordButton = view.findViewById(R.id.btn_login_update_pwd);
        updatePasswordButton.setOnClickListener(this);
        updatePasswordButton.setVisibility(View.GONE);

        Button submitButton = view.findViewById(R.id.btn_login_submit);
        submitButton.setOnClickListener(this);

        validateCodeRow = view.findViewById(R.id.tr_account_login_validate);
        passwordRow = view.findViewById(R.id.tr_account_login_userpwd);

        verificationCodeInput = view.findViewById(R.id.edt_account_login_verification_code);
        getVerificationCodeButton = view.findViewById(R.id.btn_account_login_get_verification_code);
        getVerificationCodeButton.setOnClickListener(this);

        // Pre-fills the user name with the last name saved by a successful login (see
        // handleSuccess).
        WALoginSession session = new WALoginSession(getActivity());
        String loginName = session.getWAUserName();
        userNameInput.setText(loginName);

        userNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // In code mode, pressing Next on the user-name field requests a code. If a
                // countdown is still running it returns false, so the keyboard's default Next
                // handling still moves focus.
                if (EditorInfo.IME_ACTION_NEXT == actionId && 1 == loginType) {
                    if (SmsCodeManager.getInstance().isCountingDown()) {
                        return false;
                    }
                    requestVerificationCode();
                    return true;
                }
                return false;
            }
        });

        viewCreated = true;
    }

    /**
     * 请求验证码
     */
    private void requestVerificationCode() {

        String userName = userNameInput.getText().toString().trim();

        // The returned task is stored for cancellation; the handler and button are passed so
        // SmsCodeManager can start the countdown ticks that handleMessage consumes.
        verificationCodeTask = SmsCodeManager.getInstance().requestCode(getActivity(), handler, getVerificationCodeButton, 8, userName, 1, 60);
    }

    /**
     * 切换登录方式
     */
    private void switchLoginType() {
        // Both inputs are cleared on every switch, so returning to a mode always shows an empty
        // field.
        passwordInput.setText("");
        verificationCodeInput.setText("");
        if (1 == loginType) {
            loginType = 2;
            changeLoginTypeButton.setText(R.string.wa_sdk_mobile_switch_verificatecode);
            validateCodeRow.setVisibility(View.GONE);
            passwordRow.setVisibility(View.VISIBLE);
            updatePasswordButton.setVisibility(View.VISIBLE);
        } else {
            loginType = 1;
            changeLoginTypeButton.setText(R.string.wa_sdk_mobile_switch_accountpwd);
            validateCodeRow.setVisibility(View.VISIBLE);
            passwordRow.setVisibility(View.GONE);
            updatePasswordButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each tick of what 1 carries the seconds left in arg1 and the button in obj. The tick
     * decrements the count, shows it, and reposts itself one second later. For arg1 = 3, the
     * button shows 2, then 1, then 0. The next tick drops to -1, re-enables the button and clears
     * the countdown flag. Any other message id is left to other handlers.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (msg.what != 1) {
            return false;
        }
        int requestDuration = msg.arg1;
        requestDuration -= 1;
        Button requestButton = (Button) msg.obj;
        if (requestDuration < 0) {
            if (requestButton != null) {
                requestButton.setEnabled(true);
                requestButton.setText(R.string.wa_sdk_request_vaild_code);
                SmsCodeManager.getInstance().setCountingDown(false);
            }
        } else {
            if (requestButton != null) {
                requestButton.setEnabled(false);
                requestButton.setText(String.format(Locale.getDefault(), getString(R.string.wa_sdk_request_validate_code_need_time), String.valueOf(requestDuration)));
            }
            Message message = handler.obtainMessage(1, requestDuration, 0);
            message.obj = requestButton;
            handler.sendMessageDelayed(message, 1000);
        }
        return true;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (R.id.ibtn_cn_user_titlebar_back == id) {
            refresh();
        } else if (R.id.btn_account_login_change_phone_type == id) {
            switchLoginType();
        } else if (R.id.btn_login_update_pwd == id) {
            // When arguments exist, the fragment's own arguments bundle is changed in place and
            // also passed to the password-reset page.
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putInt("extra_verification_type", 1);
            pushFragment(UpdatePasswordFragment.newInstance(args));
        } else if (R.id.btn_login_submit == id) {
            login();
        } else if (R.id.btn_account_login_get_verification_code == id) {
            requestVerificationCode();
        }
    }

    /**
     * Checks fields in order: the user name, then only the field of the current mode. The other
     * credential stays null, so the request carries either a code or a password. A loading dialog
     * is shown before the request, and each callback path dismisses it.
     */
    private void login() {

        String userName = userNameInput.getText().toString().trim();
        if (StringUtil.isEmpty(userName)) {
            showShortToastRes(R.string.wa_sdk_user_name_is_empty);
            return;
        }

        String password = null;
        String validateCode = null;
        if (1 == loginType) {
            validateCode = verificationCodeInput.getText().toString().trim();
            if (StringUtil.isEmpty(validateCode)) {
                showShortToastRes(R.string.wa_sdk_validate_code_is_empty);
                return;
            }
        } else {
            password = passwordInput.getText().toString().trim();
            if (StringUtil.isEmpty(password)) {
                showShortToastRes(R.string.wa_sdk_password_is_empty);
                return;
            }
        }

        Bundle extras = getArguments();
        boolean checkRelevance = false;
        if (extras != null) {
            // A missing arguments bundle or key means false, and the value is passed through as
            // the login call's checkRelevance flag.
            checkRelevance = extras.getBoolean("extra_enable_cache", false);
        }
        showLoadingDialog(getString(R.string.wa_sdk_logining), false, false, null);

        loginTask = AccountManager.getInstance().login(userName, password, validateCode, null, "", checkRelevance, new WACallback() {

            @Override
            public void onSuccess(int resultId, String message, Object data) {
                handleSuccess(resultId, message, (WAResult) data);
            }

            @Override
            public void onError(int resultId, String message, Object data, Throwable t) {
                handleFailure(resultId, message, (WAResult) data, t);
            }

            @Override
            public void onCancel() {
                dismissLoading();
                setResultCode(Activity.RESULT_CANCELED);
            }

            private void handleSuccess(int resultId, String message, WAResult result) {
                dismissLoading();
                // A success with no result data, or data that createLoginResult cannot turn into a
                // login result, is treated as a failed login.
                if (result == null) {
                    LogUtil.e(LogTags.TAG, "CNAccountLoginFragment--Login failed: " + message);
                    showShortToastRes(R.string.wa_sdk_login_faild);
                    return;
                }
                String data = (String) result.getData();
                WALoginResult loginResult = AccountManager.getInstance().createLoginResult("WINGA", data);
                if (loginResult == null) {
                    LogUtil.e(LogTags.TAG, "CNAccountLoginFragment--Login failed: " + message);
                    showShortToastRes(R.string.wa_sdk_login_faild);
                    return;
                }
                // 保存登录用户名
                AccountManager.getInstance().getLoginSession().saveWAUserName(userName);
                //返回登录结果
                Intent resultData = new Intent();
                // The same bundle carries the login result to the host and then the real-name
                // extras to the next page.
                Bundle args = getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putParcelable("extra_login_result_data", loginResult);
                resultData.putExtras(args);
                finishWithResult(Activity.RESULT_OK, resultData);
                //处理防沉迷页面
                WASdkOnlineParameter sdkOnlineParameter = WASdkOnlineParameter.getInstance();
                int loginRna = sdkOnlineParameter.getClientParameter().getLoginRna();
                int userStatus = loginResult.getUserRealNameStatus();
                // The decision combines the server-side login setting from the online parameters
                // with the user's real-name status; when it says no, the flow ends with exitApp.
                boolean isShowRealNameLogin = CNProtectChecker.isShowRealNameLogin(loginRna, userStatus);
                if(isShowRealNameLogin){
                    //跳转到防沉迷页面
                    args.putInt("extra_real_name_type_2",loginRna);
                    args.putInt("extra_real_name_type_1", 1);
                    pushFragment(PageIntentFactory.createRealNamePage(args));
                }else {
                    exitApp();
                }
            }

            private void handleFailure(int errorCode, String message, WAResult data, Throwable t) {
                dismissLoading();
                LogUtil.e(LogTags.TAG, "CNAccountLoginFragment--Login failed: " + message);
                // Only -402 and 4036 map to fixed texts. The listed codes from 4057 to 4080 show
                // the server's message as is, and every other code gets the generic login-failed
                // text.
                switch (errorCode) {
                    case -402:
                        showLongToastRes(R.string.wa_sdk_network_error);
                        break;
                    case 4036:
                        showLongToastRes(R.string.wa_sdk_login_username_password_error);
                        break;
                    case 4080:
                    case 4057:
                    case 4058:
                    case 4068:
                    case 4069:
                        showLongToast(message);
                        break;
                    default:
                        showLongToastRes(R.string.wa_sdk_login_faild);
                        break;
                }

            }
        });
    }

    @Override
    public void refresh() {
        super.refresh();
        setResultCode(Activity.RESULT_CANCELED);
        popBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewCreated) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.wa_sdk_fragment_cn_account_login, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancels both tasks and pending ticks, frees the get-code button of the reused view, then
        // clears the shared countdown flag, so a later screen is not blocked from requesting a code.
        super.onDestroyView();
        cancelTask(loginTask);
        cancelTask(verificationCodeTask);
        handler.removeMessages(1);
        getVerificationCodeButton.setEnabled(true);
        getVerificationCodeButton.setText(R.string.wa_sdk_request_vaild_code);
        SmsCodeManager.getInstance().setCountingDown(false);
    }

}
