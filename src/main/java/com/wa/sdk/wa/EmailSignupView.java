/*
 * Drives the email sign-up part of an account dialog: sending an email verification code, showing
 * an optional graphic code, and submitting the registration. The views are bound in the
 * constructor, so the dialog must already hold this layout. sendEmailCode and submitSignup each
 * start an AccountManager task, and dismissView cancels both. A successful sign-up is passed to
 * processLoginResult with the listener set through setListener, which should be set before
 * submitting.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.track.LoginTrack;
import com.wa.sdk.wa.user.AccountManager;

public class EmailSignupView extends BaseAccountDialog {

    private EditText emailInput;
    private EditText verificationCodeInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private View emailSignupLayout;
    private CountDownTimer countDownTimer;
    private EmailSignupListener listener;
    private AsyncTask sendCodeTask, signupTask;

    private View graphCodeLayout;
    private EditText graphCodeInput;
    private ImageView graphCodeImage;

    private void bindViews() {
        emailSignupLayout = dialog.findViewById(R.id.wa_layout_email_signup);
        emailInput = dialog.findViewById(R.id.wa_edt_signup_email);
        verificationCodeInput = dialog.findViewById(R.id.wa_edt_code_email_signup);
        passwordInput = dialog.findViewById(R.id.wa_edt_password_1);
        confirmPasswordInput = dialog.findViewById(R.id.wa_edt_password_2);
        Button btnSendCode = dialog.findViewById(R.id.wa_btn_send_code_email_signup);
        btnSendCode.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View view) {
                sendEmailCode();
            }
        });

        // These three views are looked up through the base class rather than the dialog field; the
        // layout stays hidden until handleGraphCode shows it after a failed sign-up.
        graphCodeLayout = findViewById(R.id.wa_item_graph_code_email_signup);
        graphCodeImage = (ImageView) findViewById(R.id.wa_iv_graph_code_email_signup);
        graphCodeInput = (EditText) findViewById(R.id.wa_edt_graph_code_email_signup);

        final Button btnSubmit = dialog.findViewById(R.id.wa_btn_email_signup);
        btnSubmit.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View view) {
                submitSignup();
            }
        });

        // Sets the keyboard actions so that Send on the email field triggers the send-code button
        // and Done on the confirm field triggers submit, through
        // ViewListeners.EditorActionListener.
        emailInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        emailInput.setOnEditorActionListener(new ViewListeners.EditorActionListener(btnSendCode));

        confirmPasswordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmPasswordInput.setOnEditorActionListener(new ViewListeners.EditorActionListener(btnSubmit));

        // The timer is tied to the send-code button and locks it while the countdown runs.
        countDownTimer = new ViewListeners.CodeCountdownTimer(btnSendCode);
    }

    private void sendEmailCode() {
        final String email = emailInput.getText().toString().trim();
        if (!isValidEmail(email)) {
            showMessageRes(R.string.wa_sdk_please_input_correct_email);
            return;
        }
        // The countdown starts before the request, so the button is locked while it is in flight.
        // On error or cancel, cancel plus onFinish restores the button at once instead of waiting
        // out the timer.
        countDownTimer.start();
        sendCodeTask = AccountManager.getInstance().sendEmailVerificationCode(email, 2, new WACallback() {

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
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }

            private void handleSuccess(int resultId, String message, WAResult result) {
                showMessageRes(R.string.wa_sdk_verification_code_has_sent_to_email);
                verificationCodeInput.setFocusable(true);
                verificationCodeInput.requestFocus();
            }

            private void handleFailure(int errorCode, String message, WAResult data, Throwable t) {
                countDownTimer.cancel();
                countDownTimer.onFinish();
                showSendCodeError(errorCode, message, data, t);
            }
        });
    }

    /**
     * Stops the countdown, hides loading and cancels both tasks, then drops the dialog reference,
     * so this view should not be used after this call.
     */
    public void dismissView() {
        countDownTimer.cancel();
        hideLoading();
        cancelTask(sendCodeTask);
        cancelTask(signupTask);
        dialog = null;
    }

    /**
     * Checks in a fixed order, each failure showing its own message and stopping. The order is:
     * policy agreed, email, six-digit code, graphic code (only when its row is visible), matching
     * passwords, then password rules. The email is trimmed, but the code and passwords are taken
     * as typed.
     */
    private void submitSignup() {
        if (!getController().policyAgreed) {
            showMessageRes(R.string.please_agree_to_the_policy_first);
            return;
        }
        final String email = emailInput.getText().toString().trim();
        String verificationCode = verificationCodeInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        if (!isValidEmail(email)) {
            showMessageRes(R.string.wa_sdk_please_input_correct_email);
            return;
        }
        if (!isSixDigitCode(verificationCode)) {
            showMessageRes(R.string.wa_sdk_Please_input_correct_verification_code);
            return;
        }
        String graphCode = "";
        if (graphCodeLayout.getVisibility() == View.VISIBLE) {
            graphCode = graphCodeInput.getText().toString().trim();
            if (TextUtils.isEmpty(graphCode)) {
                showMessageRes(R.string.wa_sdk_please_input_correct_graph_code);
                return;
            }
        }
        if (!password.equals(confirmPassword)) {
            showMessageRes(R.string.wa_sdk_twice_password_not_match);
            return;
        }
        if (!isValidPassword(password)) {
            showMessageRes(R.string.wa_sdk_password_rule_tips);
            return;
        }
        // Dismissing the dialog while the request runs cancels the sign-up task, which leads to
        // onCancel below.
        setOnDismissListener(this::cancelSignupTask);
        LoginTrack.getInstance().ghwInitiatedPlatformLogin(getContext(), "WINGA");
        signupTask = AccountManager.getInstance().signupByEmail(email, password, verificationCode, graphCode, account, getController().channel, new WACallback() {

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
                // A cancelled sign-up is reported to tracking with the fixed "-100" code.
                LoginTrack.getInstance().ghwPostThirdPartyLogin(getContext(), "WINGA", "-100");
                hideLoading();
            }

            private void handleSuccess(int resultId, String message, WAResult result) {
                hideLoading();
                AccountManager.getInstance().getLoginSession().saveLastEmail(email);
                processLoginResult(resultId, message, result, listener, R.string.wa_sdk_register_failed);
            }

            private void handleFailure(int errorCode, String message, WAResult data, Throwable t) {
                // Every failure is tracked with the error code and message before the user sees a
                // message.
                LoginTrack.getInstance().ghwPostThirdPartyLogin(getContext(), "WINGA", "400", "code:" + errorCode + " , message:" + message);
                hideLoading();
                switch (errorCode) {
                    case -402:
                        showMessageRes(R.string.wa_sdk_network_error);
                        break;
                    case 500:
                        showMessageRes(R.string.wa_sdk_server_error);
                        break;
                    case 4033:
                        showErrorRes(R.string.wa_sdk_incorrect_verification_code);
                        break;
                    case 4054:
                        showErrorRes(R.string.wa_sdk_email_already_exist);
                        break;
                    default:
                        showErrorMessage(buildErrorMessage(R.string.wa_sdk_register_failed, errorCode, message));
                        break;
                }
                // Runs after the message for every error code, so a failure can also reveal or
                // refresh the graphic-code row for the next attempt.
                handleGraphCode(errorCode, data, graphCodeLayout, graphCodeInput, graphCodeImage);
            }

        });
    }

    private void cancelSignupTask(DialogInterface dialog) {
        cancelTask(signupTask);
    }

    public void setListener(EmailSignupListener listener) {
        this.listener = listener;
    }

    public void setLayoutVisible(boolean isVisible) {
        emailSignupLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Binding happens right after the base constructor, so the fields are ready before any other
     * call.
     */
    public EmailSignupView(Dialog dialog, AccountController controller) {
        super(dialog, controller);
        bindViews();
    }

    public static interface EmailSignupListener extends LoginCallback {
    }
}
