package com.wa.sdk.wa.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wa.sdk.wa.R;
import com.wa.sdk.wa.common.utils.WAUiUtils;

/**
 * Spinner dialog shown while a request runs, with an optional message under the spinner.
 */
public class LoadingDialog extends Dialog {

    private final TextView mMessageView;

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dlg);
        setContentView(R.layout.wa_sdk_dialog_loading);
        mMessageView = findViewById(R.id.wa_sdk_tv_loading_message);
        setMessage(null);
    }

    /**
     * An empty or null message hides the text, leaving only the spinner.
     */
    public void setMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            mMessageView.setVisibility(View.GONE);
        } else {
            mMessageView.setVisibility(View.VISIBLE);
            mMessageView.setText(message);
        }
    }

    /**
     * Not cancelable by back or an outside touch.
     */
    public static LoadingDialog showLoadingDialog(Context context, String message) {
        return showLoadingDialog(context, message, false, false, null);
    }

    /**
     * Creates and shows a new loading dialog. The listener runs when the user cancels it (back key
     * or, if allowed, an outside touch) and when cancel() is called. The dialog is returned
     * unshown when the context's activity is no longer alive.
     */
    public static LoadingDialog showLoadingDialog(Context context, String message, boolean cancelable,
                                                  boolean canceledOnTouchOutside,
                                                  DialogInterface.OnCancelListener onCancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnCancelListener(onCancelListener);
        if (WAUiUtils.isActivityAlive(context)) {
            dialog.show();
        }
        return dialog;
    }
}
