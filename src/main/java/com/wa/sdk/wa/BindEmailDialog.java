/*
 * Drives an email-binding form inside a dialog supplied by the caller. initViews wires a send-code
 * button and a bind button. sendVerificationCode asks AccountManager to mail a code while a
 * countdown runs on the send button, and submitBind validates the form and asks AccountManager to
 * bind the address. Both requests are held as AsyncTask handles so that cancelling the dialog or
 * calling cleanup can stop them. A successful bind is reported only through the BindCallback set
 * with setBindCallback, and failures go to the base class's error helpers.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.wa.user.AccountManager;

public class BindEmailDialog extends BaseAccountDialog {

    /**
     * Handles of the in-flight requests, kept so that onBindCancel and cleanup can pass them to
     * cancelTask.
     */
    private AsyncTask bindTask;
    private AsyncTask sendCodeTask;
    private EditText emailField;
    private EditText verificationCodeField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    /**
     * Created in initViews around the send-code button; it is started before each send request and
     * reset when that request fails or is cancelled.
     */
    private CountDownTimer countDownTimer;
    private View emailLayout;
    /**
     * Stays null unless setBindCallback is called, in which case a successful bind is not reported
     * to anyone.
     */
    private BindCallback bindCallback;

    public BindEmailDialog(Dialog dialog) {
        // Views are looked up right after the base constructor, so the view fields the click
        // handlers use are set before the user can interact.
        super(dialog, null);
        initViews();
    }

    /**
     * Installed as the cancel listener only once validation passes, so cancelling the dialog from
     * then on stops the pending bind request.
     */
    private void onBindCancel(DialogInterface dialog) {
        cancelTask(bindTask);
    }

    private void submitBind() {
        final String email = emailField.getText().toString().trim();
        String code = verificationCodeField.getText().toString();
        String password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        // Checks run in a fixed order: email, six-digit code, matching confirmation, then password
        // rule. The first failure shows its message and stops, so a bad email together with
        // mismatched passwords reports only the email.
        if (!isValidEmail(email)) {
            showMessage(R.string.wa_sdk_please_input_correct_email);
            return;
        }
        if (!isSixDigitCode(code)) {
            showMessage(R.string.wa_sdk_Please_input_correct_verification_code);
            return;
        }
        if (!password.equals(confirmPassword)) {
            showMessage(R.string.wa_sdk_twice_password_not_match);
            return;
        }
        if (!isValidPassword(password)) {
            showMessage(R.string.wa_sdk_password_rule_tips);
            return;
        }
        setCancelListener(BindEmailDialog.this::onBindCancel);

        // The task returned by AccountManager is stored in bindTask. On success the result is
        // built locally with code 200 and the trimmed email rather than read from data.
        bindTask = AccountManager.getInstance().bindEmail(null, null, email, password, code, 5, false, new WACallback() {
            public void handleSuccess(int code, String msg, WAResult data) {
                dismissLoading();
                if (bindCallback != null) {
                    WABindResult bindResult = new WABindResult();
                    bindResult.setCode(200);
                    bindResult.setMessage("success");
                    bindResult.setPlatform("WINGA");
                    bindResult.setEmail(email);
                    bindCallback.onBindSuccess(bindResult);
                }
            }

            public void handleFailure(int code, String msg, WAResult data, Throwable throwable) {
                dismissLoading();
                showBindError(code, msg, data, throwable);
            }

            @Override
            public void onCancel() {
                dismissLoading();
            }

            @Override
            public void onError(int code, String msg, Object data, Throwable throwable) {
                handleFailure(code, msg, (WAResult)data, throwable);
            }

            // Both the error and success paths cast the untyped payload to WAResult before
            // forwarding to the handle methods.
            @Override
            public void onSuccess(int code, String msg, Object data) {
                handleSuccess(code, msg, (WAResult)data);
            }
        });
    }

    private void initViews() {
        emailLayout = findViewById(R.id.wa_layout_page_email);
        emailField = (EditText)findViewById(R.id.wa_edt_email);
        verificationCodeField = (EditText)findViewById(R.id.wa_edt_email_code);

        passwordField = (EditText)findViewById(R.id.wa_edt_password_1);
        confirmPasswordField = (EditText)findViewById(R.id.wa_edt_password_2);
        Button sendCodeBtn = (Button)findViewById(R.id.wa_btn_send_email_code);
        sendCodeBtn.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View v) {
                sendVerificationCode();
            }
        });

        Button bindBtn = (Button)findViewById(R.id.wa_btn_bind_email);
        bindBtn.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View v) {
                submitBind();
            }
        });

        // The Send key on the email field and the Done key on the confirmation field are tied to
        // the send-code and bind buttons through ViewListeners.EditorActionListener.
        emailField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        emailField.setOnEditorActionListener(new ViewListeners.EditorActionListener(sendCodeBtn));

        confirmPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmPasswordField.setOnEditorActionListener(new ViewListeners.EditorActionListener(bindBtn));

        countDownTimer = new ViewListeners.CodeCountdownTimer(sendCodeBtn);
    }

    private void sendVerificationCode() {
        final String email = emailField.getText().toString().trim();
        if (!isValidEmail(email)) {
            showMessage(R.string.wa_sdk_please_input_correct_email);
            return;
        }

        // The countdown starts before the request is made, so the button enters its countdown even
        // if the request later fails.
        countDownTimer.start();
        sendCodeTask = AccountManager.getInstance().sendEmailCode(email, 5, new WACallback() {
            public void handleSuccess(int code, String msg, WAResult data) {
                showMessage(R.string.wa_sdk_verification_code_has_sent_to_email);
                verificationCodeField.setFocusable(true);
                verificationCodeField.requestFocus();
            }

            public void handleFailure(int code, String msg, WAResult data, Throwable throwable) {
                // CountDownTimer.cancel does not invoke onFinish, so onFinish is called directly
                // to put the button back in its finished state at once.
                countDownTimer.cancel();
                countDownTimer.onFinish();
                showSendCodeError(code, msg, data, throwable);
            }

            @Override
            public void onCancel() {
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }

            @Override
            public void onError(int code, String msg, Object data, Throwable throwable) {
                handleFailure(code, msg, (WAResult)data, throwable);
            }

            @Override
            public void onSuccess(int code, String msg, Object data) {
                handleSuccess(code, msg, (WAResult)data);
            }
        });
    }

    /**
     * Cancels the countdown and both requests, then clears the base class's dialog reference;
     * anything that needs dialog afterwards will find null.
     */
    public void cleanup() {
        countDownTimer.cancel();
        dismissLoading();
        cancelTask(sendCodeTask);
        cancelTask(bindTask);
        dialog = null;
    }

    public void setBindCallback(BindCallback callback) {
        bindCallback = callback;
    }

    /**
     * Toggles only the email section; GONE removes it from the layout instead of leaving an empty
     * gap.
     */
    public void setEmailVisible(boolean visible) {
        emailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public interface BindCallback {
        void onBindSuccess(WABindResult bindResult);
    }
}
