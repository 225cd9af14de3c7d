/*
 * Drives the bind-success section inside an account dialog: it finds the page view and its
 * go-to-login button in the dialog, shows or hides the page on request, and dismisses the whole
 * dialog when the button is tapped.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

/**
 * 绑定成功页
 */
class BindSuccessPage extends BaseAccountDialog {

    private View successPage;

    public BindSuccessPage(Dialog dialog) {
        // Views are bound right away, so the dialog must already contain the success layout.
        super(dialog, null);
        initViews();
    }

    /**
     * 绑定UI
     */
    private void initViews() {
        successPage = dialog.findViewById(R.id.wa_layout_page_success);
        Button goToLogin = dialog.findViewById(R.id.wa_btn_go_to_login);

        /**
         * 点击后关闭弹窗
         */
        goToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoToLoginClick(v);
            }
        });
    }

    public void refresh() {

    }

    /**
     * Closes the whole dialog rather than switching to another page.
     */
    private void onGoToLoginClick(View v) {
        dialog.dismiss();
    }

    /**
     * 显示或隐藏绑定成功页
     * @param visible
     */
    public void setPageVisible(boolean visible) {
        successPage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
