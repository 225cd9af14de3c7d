/*
 * A top-centred notice, sized to its content, whose account line is read from WASdkProperties
 * once, when the dialog is built. show() posts a delayed close on a main-looper handler, and
 * dismiss() removes that post. The timer, a tap on the layout and a touch outside all end in
 * dismiss(), so no close stays pending after the dialog is gone.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.wa.common.utils.WAUiUtils;

/**
 * Short notice shown after a CN account login: "Login successful" with the account that logged
 * in. It closes itself after two seconds, or earlier on a tap.
 */
public class CNLoginSuccessDialog extends Dialog {

    private static final long SHOW_MILLIS = 2000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks in dismiss() finds the exact post that
     * show() made.
     */
    private final Runnable mAutoDismiss = this::dismissIfAlive;

    public CNLoginSuccessDialog(Activity activity) {
        super(activity, R.style.WASdkCustomDialogTheme);
        setContentView(R.layout.wa_sdk_dialog_cn_login_success);
        setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(params);

        TextView accountView = findViewById(R.id.wa_sdk_tv_login_success_account);
        // A name or id set after construction is not shown by this instance.
        String account = getAccountText();
        // When neither a name nor an id is known, the line is hidden rather than left blank.
        if (TextUtils.isEmpty(account)) {
            accountView.setVisibility(View.GONE);
        } else {
            accountView.setText(account);
        }
        findViewById(R.id.wa_sdk_layout_login_success).setOnClickListener(v -> dismiss());
    }

    /**
     * The platform user name when there is one, else the WA user id.
     */
    private String getAccountText() {
        WASdkProperties properties = WASdkProperties.getInstance();
        if (!TextUtils.isEmpty(properties.getPlatformUserName())) {
            return properties.getPlatformUserName();
        }
        if (!TextUtils.isEmpty(properties.getUserId())) {
            // Example: user id 12345 with no platform name gives "ID: 12345".
            return "ID: " + properties.getUserId();
        }
        return "";
    }

    /**
     * Shows nothing when the activity is already gone.
     */
    @Override
    public void show() {
        // Returning here also skips the timer, so nothing is posted for a dialog that never
        // appeared.
        if (!WAUiUtils.isActivityAlive(getContext())) {
            return;
        }
        super.show();
        mHandler.postDelayed(mAutoDismiss, SHOW_MILLIS);
    }

    @Override
    public void dismiss() {
        // A tap or outside touch before two seconds have passed leaves no pending close holding
        // this dialog on the main looper.
        mHandler.removeCallbacks(mAutoDismiss);
        super.dismiss();
    }

    private void dismissIfAlive() {
        // Covers a timer that fires after the activity has finished or while the dialog is not
        // showing.
        if (isShowing() && WAUiUtils.isActivityAlive(getContext())) {
            dismiss();
        }
    }
}
