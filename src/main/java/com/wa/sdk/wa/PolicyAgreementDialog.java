package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Password reset dialog opened from the email login page's "forgot password" link. It hosts the
 * FindPasswordView page (email, emailed code, graph code when asked for) and closes once the
 * reset succeeds; the email login page shows itself again when this dialog is dismissed.
 */
public class PolicyAgreementDialog extends Dialog {

    private final FindPasswordView mFindPasswordView;

    /**
     * rememberLogin is the login page's remember-me choice. Resetting the password does not log
     * in, so this dialog does not use it.
     */
    public PolicyAgreementDialog(Context context, boolean rememberLogin) {
        super(context, R.style.WASdkWaUiDialogTheme);
        setContentView(R.layout.wa_sdk_dialog_find_password);
        setCanceledOnTouchOutside(false);

        // Same width rule as the login dialog: 95% of the shorter screen side.
        Resources resources = context.getResources();
        float width = resources.getDisplayMetrics().widthPixels;
        float height = resources.getDisplayMetrics().heightPixels;
        boolean isPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (int) ((isPortrait ? width : height) * 0.95f);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        mFindPasswordView = new FindPasswordView(this);
        mFindPasswordView.setPageVisible(true);
        mFindPasswordView.setResetListener(this::onResetSuccess);

        findViewById(R.id.wa_sdk_ibtn_close).setOnClickListener(v -> cancel());
    }

    private void onResetSuccess() {
        Toast.makeText(getContext(), R.string.wa_sdk_login_reset_password_success, Toast.LENGTH_LONG).show();
        dismiss();
    }

    /**
     * Stops the page's countdown and requests on every dismissal.
     */
    @Override
    public void dismiss() {
        mFindPasswordView.release();
        super.dismiss();
    }
}
