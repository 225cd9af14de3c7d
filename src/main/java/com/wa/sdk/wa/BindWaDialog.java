/*
 * Shows a two-tab dialog for binding an account by mobile number or by email, sized from the
 * screen and not closable by touching outside. Each tab button calls selectTab, which sets the
 * tab's selected state and the visibility of the matching page object. Both pages report a
 * finished bind through their callbacks, which notify the BindListener and then dismiss.
 * setBindListener has to be called before the dialog can end, because dismiss and both success
 * paths call the listener directly, and every dismissal releases both pages.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.wa.user.AccountManager;

public class BindWaDialog extends Dialog {

    private Button mobileTab;
    private Button emailTab;
    private MobileBindPage mobilePage;
    private BindEmailDialog emailPage;
    private boolean bindSucceeded;
    private BindListener callback;

    public BindWaDialog(Context context) {
        super(context, R.style.WASdkWaUiDialogTheme);
        init();
    }

    private void init() {
        setContentView(R.layout.wa_sdk_dialog_bind_wa);
        setCanceledOnTouchOutside(false);
        Resources res = getContext().getResources();
        float width = res.getDisplayMetrics().widthPixels;
        float height = res.getDisplayMetrics().heightPixels;
        boolean isPortrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Portrait takes 95% of the width and landscape 95% of the height, so a 1080x1920 screen
        // gives (int)(1080 * 0.95) = 1026 pixels in either orientation.
        if (isPortrait) {
            layoutParams.width = (int) (width * 0.95f);
        } else {
            layoutParams.width = (int) (height * 0.95f);
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

        // Runs before bindListeners, so the account manager is already initialized when the two
        // pages are created.
        AccountManager.getInstance().initialize(getContext());
        bindListeners();
        selectTab(0);
    }

    private void bindListeners() {
        mobileTab = findViewById(R.id.wa_sdk_tab_bind_mobile);
        emailTab = findViewById(R.id.wa_sdk_tab_bind_email);
        mobileTab.setOnClickListener(v -> mobileTabClick(v));
        emailTab.setOnClickListener(v -> emailTabClick(v));

        findViewById(R.id.wa_sdk_ibtn_close).setOnClickListener(v -> closeClick(v));

        mobilePage = new MobileBindPage(this);
        mobilePage.setCallback(result -> onMobileBound(result));

        emailPage = new BindEmailDialog(this);
        emailPage.setBindCallback(result -> onEmailBound(result));

        selectTab(0);
    }

    /**
     * Index 0 shows the mobile page and index 1 the email page; any other index deselects both
     * tabs and hides both pages.
     */
    private void selectTab(int index) {
        mobileTab.setSelected(index == 0);
        emailTab.setSelected(index == 1);
        mobilePage.setPageVisible(index == 0);
        emailPage.setEmailVisible(index == 1);
    }

    private void emailTabClick(View v) {
        selectTab(1);
    }

    private void mobileTabClick(View v) {
        selectTab(0);
    }

    private void closeClick(View v) {
        dismiss();
    }

    private void onMobileBound(WABindResult result) {
        // The flag is set before dismiss, so the overridden dismiss skips onCancel and the
        // listener hears only onSuccess for this bind.
        bindSucceeded = true;
        callback.onSuccess(200, "success", result);
        dismiss();
    }

    private void onEmailBound(WABindResult result) {
        bindSucceeded = true;
        callback.onSuccess(200, "success", result);
        dismiss();
    }

    @Override
    public void dismiss() {
        // onCancel fires for every dismissal that did not follow a bind, including the close
        // button; the pages are released after the listener has run.
        super.dismiss();
        if (!bindSucceeded) {
            callback.onCancel();
        }
        mobilePage.release();
        emailPage.cleanup();
    }

    public void setBindListener(BindListener listener) {
        callback = listener;
    }

    public interface BindListener {
        void onSuccess(int code, String message, WABindResult result);

        void onCancel();
    }
}
