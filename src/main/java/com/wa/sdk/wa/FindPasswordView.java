/*
 * Drives the find-password page inside an account dialog. The user enters an email, requests a
 * verification code sent to it, then submits that code, plus a graph code when its row is visible,
 * to reset the password through AccountManager. A countdown timer on the send button starts with
 * each code request and is cancelled and finished early when the request fails or is cancelled. A
 * successful reset stores the email and code in savedCredentials and notifies the listener given
 * to setResetListener. release stops the timer, cancels both tasks and drops the dialog reference.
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
import com.wa.sdk.wa.user.AccountManager;

class FindPasswordView extends BaseAccountDialog {
    private View pageLayout;
    private EditText emailEditText;
    private EditText emailCodeEditText;
    private View graphCodeItem;
    private ImageView graphCodeImage;
    private EditText graphCodeEditText;
    private CountDownTimer countDownTimer;
    private AsyncTask sendCodeTask;
    private AsyncTask resetTask;

    /**
     * After a successful reset, slot 0 holds the email and slot 1 the code; slot 2 is not written
     * in this class.
     */
    private final String[] savedCredentials = new String[3];
    private OnResetSuccessListener resetListener;

    /**
     * Looks views up in the dialog, with the graph-code row found through the inherited
     * findViewById. The email and code fields get send and done keyboard actions, with listeners
     * built around the send and reset buttons.
     */
    private void bindViews() {
        pageLayout = dialog.findViewById(R.id.wa_layout_page_find_password);
        emailEditText = dialog.findViewById(R.id.wa_edt_email);
        emailCodeEditText = dialog.findViewById(R.id.wa_edt_email_code);
        Button sendCodeButton = dialog.findViewById(R.id.wa_btn_send_email_code);
        sendCodeButton.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View v) {
                requestEmailCode();
            }
        });
        graphCodeItem = findViewById(R.id.wa_item_graph_code);
        graphCodeImage = (ImageView) findViewById(R.id.wa_iv_graph_code);
        graphCodeEditText = (EditText) findViewById(R.id.wa_edt_graph_code);

        Button changePwdButton = dialog.findViewById(R.id.wa_btn_find_password);
        changePwdButton.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View v) {
                submitReset();
            }
        });

        emailEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        emailEditText.setOnEditorActionListener(new ViewListeners.EditorActionListener(sendCodeButton));
        emailCodeEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailCodeEditText.setOnEditorActionListener(new ViewListeners.EditorActionListener(changePwdButton));
        // Built around the send button here so that requestEmailCode, the request callbacks and
        // release can all drive it.
        countDownTimer = new ViewListeners.CodeCountdownTimer(sendCodeButton);
    }

    private void requestEmailCode() {
        final String email = emailEditText.getText().toString().trim();
        if (!isValidEmail(email)) {
            showMessageRes(R.string.wa_sdk_please_input_correct_email);
            return;
        }

        // The timer starts only after the email passes the check and before the request is sent.
        countDownTimer.start();

        sendCodeTask = AccountManager.getInstance()
                .sendEmailCode(email, 1, new WACallback() {
                    public void handleSuccess(int statusCode, String message, WAResult result) {
                        showMessageRes(R.string.wa_sdk_verification_code_has_sent_to_email);
                        emailCodeEditText.setFocusable(true);
                        emailCodeEditText.requestFocus();
                    }

                    @Override
                    public void onSuccess(int statusCode, String message, Object data) {
                        handleSuccess(statusCode, message, (WAResult) data);
                    }

                    @Override
                    public void onError(int statusCode, String message, Object data, Throwable throwable) {
                        handleError(statusCode, message, (WAResult) data, throwable);
                    }

                    public void handleError(int statusCode, String message, WAResult result, Throwable throwable) {
                        // cancel stops further ticks, and calling onFinish directly runs the
                        // timer's finish step right away instead of waiting it out.
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                        showSendCodeError(statusCode, message, result, throwable);
                    }

                    @Override
                    public void onCancel() {
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                    }
                });
    }

    /**
     * Validates the email, then the six-digit code, then the graph code only when its row is
     * visible. The code is read untrimmed, unlike the email.
     */
    private void submitReset() {
        final String email = emailEditText.getText().toString().trim();
        final String code = emailCodeEditText.getText().toString();

        if (!isValidEmail(email)) {
            showMessageRes(R.string.wa_sdk_please_input_correct_email);
            return;
        }

        if (!isSixDigitCode(code)) {
            showMessageRes(R.string.wa_sdk_Please_input_correct_verification_code);
            return;
        }

        // When the graph-code row is hidden, an empty string is sent as the graph code.
        String graphCode = "";
        if (graphCodeItem.getVisibility() == View.VISIBLE) {
            graphCode = graphCodeEditText.getText().toString().trim();
            if (TextUtils.isEmpty(graphCode)) {
                showMessageRes(R.string.wa_sdk_please_input_correct_graph_code);
                return;
            }
        }
        // From now on, cancelling the dialog cancels the reset task through onDialogDismissed;
        // each submit sets the listener again, replacing the earlier one.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDialogDismissed(dialog);
            }
        });

        resetTask = AccountManager.getInstance()
                .resetPassword(null, email, code, graphCode, 1,
                        new WACallback() {
                            @Override
                            public void onSuccess(int statusCode, String message, Object data) {
                                handleSuccess(statusCode, message, (WAResult) data);
                            }

                            // Credentials are stored before the listener runs, so the listener can
                            // already read them through getSavedCredentials.
                            public void handleSuccess(int statusCode, String message, WAResult result) {
                                dismissLoading();
                                savedCredentials[0] = email;
                                savedCredentials[1] = code;

                                if (resetListener != null) {
                                    resetListener.onResetSuccess();
                                }
                            }

                            @Override
                            public void onError(int statusCode, String message, Object data, Throwable throwable) {
                                handleError(statusCode, message, (WAResult) data, throwable);
                            }

                            public void handleError(int statusCode, String message, WAResult result, Throwable throwable) {
                                dismissLoading();
                                switch (statusCode) {
                                    case -402:
                                        showMessageRes(R.string.wa_sdk_network_error);
                                        break;

                                    case 500:
                                        showMessageRes(R.string.wa_sdk_server_error);
                                        break;

                                    // 4033 is shown as a wrong verification code. The default case
                                    // builds its text from the update-failed message, the status
                                    // code and the server message.
                                    case 4033:
                                        showErrorRes(R.string.wa_sdk_incorrect_verification_code);
                                        break;

                                    default:
                                        String msg = buildErrorMessage(R.string.wa_sdk_update_password_failed, statusCode, message);
                                        showError(msg);
                                        break;
                                }

                                // Runs after the message for every error status, passing the
                                // status, result and the graph-code row, input and image to
                                // handleGraphCode.
                                handleGraphCode(statusCode, result, graphCodeItem, graphCodeEditText, graphCodeImage);
                            }

                            @Override
                            public void onCancel() {
                                // Cancellation only closes the loading indicator; no message is
                                // shown.
                                dismissLoading();
                            }
                        });
    }

    /**
     * Returns the array itself, so the caller sees later writes and its own changes affect this
     * field.
     */
    public String[] getSavedCredentials() {
        return savedCredentials;
    }

    /**
     * Cancelling the timer keeps further ticks away from the button; the loading indicator is
     * closed, both tasks are handed to cancelTask, and the dialog reference is dropped.
     */
    public void release() {
        countDownTimer.cancel();
        dismissLoading();
        cancelTask(sendCodeTask);
        cancelTask(resetTask);
        dialog = null;
    }


    private void onDialogDismissed(DialogInterface dialog) {
        cancelTask(resetTask);
    }

    public void setResetListener(OnResetSuccessListener resetListener) {
        this.resetListener = resetListener;
    }

    /**
     * GONE is used rather than INVISIBLE, so the hidden page takes no space in the layout.
     */
    public void setPageVisible(boolean visible) {
        pageLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public interface OnResetSuccessListener {
        void onResetSuccess();
    }

    /**
     * The second argument to the base dialog is null. Views are bound at once, so the dialog must
     * already hold this page's layout.
     */
    public FindPasswordView(Dialog dialog) {
        super(dialog, null);
        bindViews();
    }
}
