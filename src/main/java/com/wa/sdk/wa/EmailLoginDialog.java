/*
 * Runs email-and-password login inside a Dialog held by the base class, with an optional
 * graph-code row. The constructor binds the views, pre-fills the last used email, and wires login,
 * register, forget-password and the keyboard done action. doLogin checks in order: policy
 * agreement, email format, the graph code when its row is visible, then a non-empty password. It
 * then installs a dismiss listener that cancels the task and starts UserLoginManager.login,
 * keeping the task in loginTask. On success the email is saved and the result goes to
 * handleLoginResult with the register callback. On error the failure is tracked and shown, and
 * handleGraphCode updates the graph-code row.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.track.LoginTrack;

public class EmailLoginDialog extends BaseAccountDialog {
    private EditText emailEdit;
    private EditText passwordEdit;
    private RegisterCallback callback;
    /**
     * The running login task, so that dismissing the dialog or calling closeLogin can cancel it.
     * It is null until the first login attempt.
     */
    private AsyncTask loginTask;
    private View emailLoginLayout;
    private View graphCodeLayout;
    private ImageView graphCodeImage;
    private EditText graphCodeEdit;

    public EmailLoginDialog(Dialog dialog, AccountController controller) {
        super(dialog, controller);
        this.bindViews();
    }

    private void onLoginDismiss(DialogInterface dialog) {
        this.cancelTask(this.loginTask);
    }

    private void bindViews() {
        this.emailLoginLayout = this.dialog.findViewById(R.id.wa_layout_email_login);
        String lastEmail = UserLoginManager.getInstance().getLoginSession().getLastEmail();
        this.emailEdit = this.dialog.findViewById(R.id.wa_edt_login_email);
        this.emailEdit.setText(lastEmail);
        this.passwordEdit = this.dialog.findViewById(R.id.wa_edt_password_email_login);
        this.graphCodeLayout = this.findViewById(R.id.wa_item_graph_code_email_login);
        this.graphCodeImage = (ImageView)this.findViewById(R.id.wa_iv_graph_code_email_login);
        this.graphCodeEdit = (EditText)this.findViewById(R.id.wa_edt_graph_code_email_login);
        Button loginButton = this.dialog.findViewById(R.id.wa_btn_login_email);
        loginButton.setOnClickListener(new ViewListeners.ClickListener() {
            public void onViewClick(View clickView) {
                doLogin();
            }
        });
        TextView registerButton = this.dialog.findViewById(R.id.wa_btn_register_email);
        registerButton.setPaintFlags(registerButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        registerButton.setOnClickListener(new ViewListeners.ClickListener() {
            public void onViewClick(View clickView) {
                // Tapping register does nothing when no callback has been set.
                if(EmailLoginDialog.this.callback != null) {
                    EmailLoginDialog.this.callback.onRegister();
                }

            }
        });
        TextView forgetPasswordButton = this.dialog.findViewById(R.id.wa_btn_forget_password);
        forgetPasswordButton.setPaintFlags(forgetPasswordButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens a PolicyAgreementDialog in place of this one, and this dialog is restored when
        // that one closes.
        forgetPasswordButton.setOnClickListener((view) -> {
            this.showFindPasswordDialog(view);
        });
        // The editor listener is given the login button to act on.
        this.passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.passwordEdit.setOnEditorActionListener(new ViewListeners.EditorActionListener(loginButton));
    }

    private void doLogin() {
        if (!this.getController().policyAgreed) {
            this.showToastRes(R.string.please_agree_to_the_policy_first);
        } else {
            String email = this.emailEdit.getText().toString().trim();
            String password = this.passwordEdit.getText().toString();
            if (!this.isValidEmail(email)) {
                this.showToastRes(R.string.wa_sdk_please_input_correct_email);
            } else {
                // Stays empty while the graph-code row is hidden. Only a visible row makes the
                // code required.
                String graphCode = "";
                if (this.graphCodeLayout.getVisibility() == View.VISIBLE) {
                    graphCode = this.graphCodeEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(graphCode)) {
                        this.showToastRes(R.string.wa_sdk_please_input_correct_graph_code);
                        return;
                    }
                }

                if (!this.isNotEmpty(password)) {
                    this.showToastRes(R.string.wa_sdk_password_must_not_empty);
                } else {
                    // Set on each attempt, just before the login starts, so dismissing the dialog
                    // mid-login cancels that task.
                    this.setOnDismissListener((dialog) -> {
                        this.onLoginDismiss(dialog);
                    });
                    boolean rememberLogin = this.getController().rememberLogin;
                    LoginTrack.getInstance().ghwInitiatedPlatformLogin(this.getContext(), "WINGA");
                    // The trimmed email is captured for onSuccess, and the returned task is kept
                    // for cancellation.
                    this.loginTask = UserLoginManager.getInstance().login(email, password, null, graphCode, this.account, rememberLogin, new WACallback<WAResult>() {
                        @Override
                        public void onSuccess(int code, String msg, WAResult data) {
                            EmailLoginDialog.this.dismissDialog();
                            // Saved only after a successful login, so the next bindViews pre-fills
                            // an email that worked.
                            UserLoginManager.getInstance().getLoginSession().saveLastEmail(email);
                            EmailLoginDialog.this.handleLoginResult(code, msg, data, EmailLoginDialog.this.callback);
                        }

                        @Override
                        public void onError(int code, String msg, WAResult data, Throwable ex) {
                            EmailLoginDialog.this.dismissDialog();
                            // Tracked as "400" whatever the server code. For example, code 1001
                            // with msg "bad" gives the detail "code:1001, message:bad".
                            LoginTrack.getInstance().ghwPostThirdPartyLogin(EmailLoginDialog.this.getContext(), "WINGA", "400", "code:" + code + ", message:" + msg);
                            EmailLoginDialog.this.showLoginError(code, msg, data, ex);
                            // Runs after the error is shown, so the graph-code row can be revealed
                            // or refreshed from the error code and data for the next attempt.
                            EmailLoginDialog.this.handleGraphCode(code, data, EmailLoginDialog.this.graphCodeLayout, EmailLoginDialog.this.graphCodeEdit, EmailLoginDialog.this.graphCodeImage);
                        }

                        @Override
                        public void onCancel() {
                            // A cancel is tracked as "-100" with no detail text.
                            LoginTrack.getInstance().ghwPostThirdPartyLogin(EmailLoginDialog.this.getContext(), "WINGA", "-100");
                            EmailLoginDialog.this.dismissDialog();
                        }
                    });
                }
            }
        }
    }

    /**
     * Dismisses while the dialog reference still exists, cancels any running login, and then drops
     * the reference.
     */
    public void closeLogin() {
        this.dismissDialog();
        this.cancelTask(this.loginTask);
        this.dialog = null;
    }

    private void showFindPasswordDialog(View v) {
        // hide rather than dismiss, so the entered fields are kept and the dismiss listener that
        // cancels loginTask does not fire.
        this.dialog.hide();
        PolicyAgreementDialog dialog = new PolicyAgreementDialog(this.dialog.getContext(), this.getController().rememberLogin);
        dialog.setOnDismissListener((d) -> {
            this.restoreDialog(d);
        });
        dialog.show();
    }

    private void restoreDialog(DialogInterface d) {
        this.dialog.show();
    }

    public void setCallback(RegisterCallback callback) {
        this.callback = callback;
    }

    /**
     * GONE removes the email section from the layout rather than leaving a blank space.
     */
    public void setEmailLayoutVisible(boolean visibility) {
        this.emailLoginLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds a register hook to the base login callback. The same object also receives login results
     * through handleLoginResult.
     */
    public interface RegisterCallback extends BaseAccountDialog.LoginCallback {
        void onRegister();
    }
}
