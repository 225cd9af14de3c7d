/*
 * Runs a phone-binding form. The user enters a mobile number, requests a verification code for it,
 * types the code and a password, and submits a bind request through AccountManager. Requesting a
 * code disables the send button and starts a once-per-second countdown driven by Handler messages
 * whose what is 1 and whose arg1 is the remaining seconds. codeSent and the button's enabled state
 * together decide whether another request may start. After a successful bind, or when the back
 * button triggers refresh, the page either exits or pushes a real-name page, depending on the
 * login result and the online real-name parameter.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.common.utils.CNProtectChecker;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.user.WALoginSession;
import com.wa.sdk.wa.user.AccountManager;

import java.util.Locale;

public class BindMobileFragment extends FormValidationFragment implements Handler.Callback {
    /**
     * The Handler calls back into this fragment's handleMessage; here it only carries the
     * countdown messages.
     */
    private Handler handler = new Handler(this);
    private EditText mobileEditText;
    private Button sendCodeButton;
    private EditText codeEditText;
    private EditText passwordEditText;
    /**
     * Loaded in onCreate and formatted with the remaining seconds passed as a string.
     */
    private String countdownTextFormat;
    /**
     * Kept so onDestroyView can hand the pending request to cancelTask.
     */
    private AsyncTask sendCodeTask = null;
    private AsyncTask bindTask = null;
    /**
     * Set true by a successful code request and cleared only when the countdown runs out; the
     * editor "next" shortcut requests a code only while this is false.
     */
    private boolean codeSent = false;

    /**
     * Wires the title bar, inputs and buttons from the inflated layout; back, send-code and
     * confirm all share this fragment's onClick, which dispatches on view id.
     */
    private void bindViews(View view) {
        ImageButton backButton = view.findViewById(R.id.ibtn_cn_user_titlebar_back);
        backButton.setImageResource(R.drawable.wa_sdk_back);
        backButton.setOnClickListener(this);
        TextView titleView = view.findViewById(R.id.tv_cn_user_titlebar_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.wa_sdk_mobile_bind);
        view.findViewById(R.id.iv_cn_user_titlebar_logo).setVisibility(View.GONE);
        mobileEditText = view.findViewById(R.id.et_bind_mobile_user_name);
        sendCodeButton = view.findViewById(R.id.btn_bind_mobile_get_verification_code);
        sendCodeButton.setOnClickListener(this);
        codeEditText = view.findViewById(R.id.et_bind_mobile_verification_code);
        passwordEditText = view.findViewById(R.id.et_bind_mobile_pwd);
        // Only the password field gets the inherited multi-byte restriction; the mobile and code
        // fields keep their layout input types.
        disableMultiByteInput(passwordEditText);
        View okButton = view.findViewById(R.id.btn_bind_mobile_confirm);
        okButton.setOnClickListener(this);
        ToggleButton pwdVisibilityButton = view.findViewById(R.id.tbtn_bind_mobile_pwd_visibility);
        // The toggle switches the password field between a visible and a masked password
        // variation, keeping TYPE_CLASS_TEXT in both.
        pwdVisibilityButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int inputType;
                if (isChecked) {
                    // 显示密码
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                } else {
                    // 隐藏密码
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                passwordEditText.setInputType(inputType);
            }
        });

        // Pressing "next" on the mobile field requests a code only while none has been sent or is
        // on its way (the button is disabled from the request on). Otherwise, returning false
        // keeps the default behaviour.
        mobileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (!codeSent && sendCodeButton.isEnabled()) {
                        requestVerificationCode();
                        return true;
                    }
                    return false;
                }

                return false;
            }
        });
    }

    /**
     * Validates in order (phone number, non-empty code, password strength) and stops at the first
     * failure with a toast. Only then does it start the bind request, keeping its task for
     * cancelling.
     */
    private void bindMobile() {
        String mobile = mobileEditText.getText().toString().trim();
        if (!checkPhoneNumber(mobile)) {
            return;
        }

        String code = codeEditText.getText().toString().trim();
        if (StringUtil.isEmpty(code)) {
            showShortToastRes(R.string.wa_sdk_validate_code_is_empty);
            return;
        }

        String password = passwordEditText.getText().toString().trim();

        // Only a result of 0 passes; every other value is rejected with the same message.
        int checkPwdResult = checkPasswordStrength(password);
        if (checkPwdResult != 0) {
            showShortToastRes(R.string.wa_sdk_please_enter_right_psw);
            return;
        }

        final Bundle args = getArguments();
        // Missing keys fall back to verification type 3 and to not enabling the cached account.
        int resetType = args.getInt("extra_verification_type", 3);
        boolean enableLastAccount = args.getBoolean("extra_enable_cache", false);

        // The mobile number fills both of the first two arguments and the third is null; the
        // password, code, type and cache flag follow.
        bindTask = AccountManager.getInstance()
                .bind(mobile,
                        mobile,
                        null,
                        password,
                        code,
                        resetType,
                        enableLastAccount,
                        new WACallback() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onSuccess(int statusCode, String message, Object data) {
                                handleSuccess(statusCode, message, (WAResult) data);
                            }

                            // A null result counts as failure. Otherwise the page finishes with
                            // RESULT_OK and its arguments as extras before deciding what comes
                            // next, so that result is delivered even when a real-name page is
                            // pushed afterwards.
                            public void handleSuccess(int statusCode, String message, WAResult result) {
                                if (result == null) {
                                    showShortToastRes(R.string.wa_sdk_bind_faild);
                                    return;
                                }
                                Intent intent = new Intent();
                                intent.putExtras(getArguments());
                                finishWithResult(Activity.RESULT_OK, intent);

                                WALoginResult loginResult;
                                loginResult = args.getParcelable("extra_login_result_data");

                                if (loginResult == null) {
                                    WALoginSession session = new WALoginSession(getActivity());
                                    // 尝试使用本地 session 中保存的登陆结果数据
                                    loginResult = session.getLoginData();
                                }

                                // With no login result in the arguments or the local session,
                                // result code 1 is set and the page exits.
                                if (loginResult == null) {
                                    setResultCode(1);
                                    exitApp();
                                    return;
                                }

                                // The online real-name parameter and the user's real-name status
                                // together decide, through CNProtectChecker, whether the real-name
                                // page is needed.
                                int rnaType = WASdkOnlineParameter.getInstance().getClientParameter().getLoginRna();

                                boolean needShowRealName = CNProtectChecker.isShowRealNameLogin(rnaType
                                        , loginResult.getUserRealNameStatus());
                                if (!needShowRealName) {
                                    exitApp();
                                    return;
                                }
                                // Both keys are written into the same arguments bundle that
                                // PageIntentFactory turns into the next page.
                                args.putInt("extra_real_name_type_2", rnaType);
                                args.putInt("extra_real_name_type_1", 1);

                                pushFragment(PageIntentFactory.create(args));
                            }

                            @Override
                            public void onError(int statusCode, String message, Object data, Throwable throwable) {
                                handleError(statusCode, message, (WAResult) data, throwable);
                            }

                            public void handleError(int statusCode, String message, WAResult result, Throwable throwable) {
                                // -402 maps to the network message and 500 to the server message.
                                // 4033 shows the server's own message text, and any other status
                                // shows the generic bind failure.
                                switch (statusCode) {
                                    case -402:
                                        showShortToastRes(R.string.wa_sdk_network_error);
                                        break;
                                    case 500:
                                        showShortToastRes(R.string.wa_sdk_server_error);
                                        break;
                                    case 4033:
                                        showShortToast(message);
                                        break;
                                    default:
                                        showShortToastRes(R.string.wa_sdk_bind_faild);
                                        break;
                                }
                            }
                        });
    }

    /**
     * Validates the number, then disables the button and shows 60 before the request starts, so a
     * second tap cannot start another request while this one runs.
     */
    private void requestVerificationCode() {
        String mobile = mobileEditText.getText().toString().trim();
        if (!checkPhoneNumber(mobile)) {
            return;
        }

        Bundle args = getArguments();
        // The arguments may be null here (see newInstance), in which case type 3 is used.
        int verificationType = args == null ?
                3 : args.getInt("extra_verification_type", 3);
        
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText(String.format(Locale.getDefault(), countdownTextFormat, String.valueOf(60)));
        // Countdown trace: the first message arrives after one second with arg1 60 and shows 59.
        // The message with arg1 1 shows 0 at about sixty seconds. The next one, with arg1 0,
        // re-enables the button about 61 seconds after the request.
        handler.sendMessageDelayed(handler.obtainMessage(1, 60, 0), 1000);
        sendCodeTask = AccountManager.getInstance()
                .sendMobileCode(mobile, verificationType, new WACallback() {
                            @Override
                            public void onCancel() {
                                // Cancelling stops the countdown chain and restores the button at
                                // once so a new request can be made.
                                handler.removeMessages(1);
                                if (sendCodeButton != null) {
                                    sendCodeButton.setEnabled(true);
                                    sendCodeButton.setText(R.string.wa_sdk_request_vaild_code);
                                }
                            }

                            @Override
                            public void onSuccess(int statusCode, String message, Object data) {
                                handleSuccess(statusCode, message, (WAResult) data);
                            }

                            // The button stays disabled by the running countdown, and codeSent
                            // keeps the editor shortcut from firing again until the countdown
                            // ends.
                            public void handleSuccess(int statusCode, String message, WAResult result) {
                                showShortToastRes(R.string.wa_sdk_send_validate_code_success);
                                codeEditText.setFocusable(true);
                                codeEditText.requestFocus();
                                codeSent = true;
                            }

                            @Override
                            public void onError(int statusCode, String message, Object data, Throwable throwable) {
                                handleError(statusCode, message, (WAResult) data, throwable);
                            }

                            public void handleError(int statusCode, String message, WAResult result, Throwable throwable) {
                                // On failure the countdown is stopped and the button restored
                                // before the toast; codeSent is left as it was.
                                handler.removeMessages(1);
                                if (sendCodeButton != null) {
                                    sendCodeButton.setEnabled(true);
                                    sendCodeButton.setText(R.string.wa_sdk_request_vaild_code);
                                }

                                switch (statusCode) {
                                    case -402:
                                        showShortToastRes(R.string.wa_sdk_network_error);
                                        break;
                                    case 500:
                                        showShortToastRes(R.string.wa_sdk_server_error);
                                        break;
                                    default:
                                        // An empty server message is replaced by fixed fallback
                                        // text before it is shown.
                                        if (StringUtil.isEmpty(message)) {
                                            message = "未知错误";
                                        }
                                        showShortToast(message);
                                        break;
                                }
                            }
                        }
                );
    }

    @Override
    public void refresh() {
        super.refresh();

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("extra_login_result_data")) {
            WALoginResult loginResult = bundle.getParcelable("extra_login_result_data");

            int rnaType = WASdkOnlineParameter.getInstance().getClientParameter().getLoginRna();

            if (loginResult == null) {
                setResultCode(0);
            } else {
                boolean needShowRealName = CNProtectChecker.isShowRealNameLogin(rnaType
                        , loginResult.getUserRealNameStatus());
                if (needShowRealName) {
                    bundle.putInt("extra_real_name_type_2", rnaType);
                    bundle.putInt("extra_real_name_type_1", 1);

                    pushFragment(PageIntentFactory.create(bundle));
                    return;
                }
            }
        } else {
            setResultCode(0);
        }

        exitApp();
    }

    /**
     * With a null bundle no arguments are set, so getArguments returns null;
     * requestVerificationCode and refresh check for that.
     */
    public static BindMobileFragment newInstance(Bundle bundle) {
        BindMobileFragment fragment = new BindMobileFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any view exists so requestVerificationCode and handleMessage can format
        // the countdown text.
        countdownTextFormat = getString(R.string.wa_sdk_request_validate_code_need_time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wa_sdk_fragment_cn_bind_mobile, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onClick(View view) {
        // Clicks from views other than the three wired buttons are ignored.
        int id = view.getId();
        if (R.id.ibtn_cn_user_titlebar_back == id) {
            refresh();
        } else if (R.id.btn_bind_mobile_get_verification_code == id) {
            requestVerificationCode();
        } else if (R.id.btn_bind_mobile_confirm == id) {
            bindMobile();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Any message other than the countdown pops the page and reports it as unhandled.
        if (message.what != 1) {
            popBack();
            return false;
        }

        // arg1 is the value shown last time; the decremented value is shown and passed on in the
        // next message.
        int sec = message.arg1;
        sec--;
        // Once sec drops below zero no further message is posted, so the chain stops here. The
        // button is re-enabled and codeSent cleared, which allows the editor shortcut again.
        if (sec < 0) {
            // 倒数计时结束
            if (sendCodeButton != null) {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(R.string.wa_sdk_request_vaild_code);
                codeSent = false;
            }
        } else {
            // 更新倒数计时状态
            if (sendCodeButton != null) {
                sendCodeButton.setEnabled(false);
                sendCodeButton.setText(String.format(Locale.getDefault(), countdownTextFormat, String.valueOf(sec)));
            }
            handler.sendMessageDelayed(handler.obtainMessage(1, sec, 0), 1000);
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing pending messages stops the countdown chain before it can touch released views;
        // both tasks are then handed to cancelTask.
        handler.removeMessages(1);
        cancelTask(sendCodeTask);
        cancelTask(bindTask);
    }
}
