/*
 * Opens the user center. It first refuses with an error callback when the user center is switched
 * off or no user is logged in. Otherwise it shows a notice dialog in loading state, requests a
 * short URL, and then either fills the dialog or closes it and passes the error on. When the user
 * dismisses the dialog, the caller gets a cancel.
 */
package com.wa.sdk.wa;

import android.app.Activity;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.model.WAShortUrlResult;
import com.wa.sdk.wa.core.WASdkOnlineParameter;

public class UserCenterLauncher {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static UserCenterLauncher instance = new UserCenterLauncher();

    public static UserCenterLauncher getInstance() {
        return instance;
    }

    private UserCenterLauncher() {
    }

    /**
     * 打开用户中心
     * @param activity 当前Activity
     * @param callback 回调
     */
    public void open(final Activity activity, final WACallback callback) {
        int userCenterStatus = WASdkOnlineParameter.getInstance().getClientParameter().getUserCenterStatusV2();
        // A status of 0 means the user center is closed; the caller gets code 4059 and nothing is
        // shown.
        if (userCenterStatus == 0) {
            WAShortUrlResult result = new WAShortUrlResult(4059, "User center close");
            if (callback != null) {
                callback.onError(result.getCode(), result.getMessage(), result, null);
            }
            return;
        }

        if (!WASdkProperties.getInstance().isLogin()) {
            // Code -202 is returned when nobody is logged in.
            WAShortUrlResult result = new WAShortUrlResult(-202, "Not login yet");
            if (callback != null) {
                callback.onError(result.getCode(), result.getMessage(), result, null);
            }
            return;
        }

        final UserNoticeDialog noticeDialog = new UserNoticeDialog(activity);
        // Closing the dialog reports a cancel; onError below removes this listener so an error is
        // not followed by a cancel.
        noticeDialog.setDismissListener(new UserNoticeDialog.DismissListener() {
            @Override
            public void onDismiss() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        noticeDialog.show();
        // The dialog is shown first and then set to loading, so the user sees progress while the
        // short URL request runs.
        noticeDialog.showLoading();

        ExternalPayHandler payHandler = new ExternalPayHandler();
        payHandler.requestShortUrl(activity, new WACallback<WAShortUrlResult>() {

            @Override
            public void onSuccess(int code, String message, WAShortUrlResult result) {
                // Fills the dialog with the returned info, character id and uid before switching
                // it from loading to content.
                noticeDialog.setInfo(result.getInfo(), result.getCharacterId(), result.getUid());
                noticeDialog.showContent();

                // A delayed payment report is scheduled only after a successful request.
                PaymentReportManager.getInstance().scheduleDelayedReport();
            }

            @Override
            public void onError(int code, String message, WAShortUrlResult result, Throwable throwable) {
                // The error is the answer: the notice closes without a cancel after it.
                noticeDialog.setDismissListener(null);
                noticeDialog.dismiss();
                if (callback != null) {
                    callback.onError(code, message, result, throwable);
                }
            }

            // A cancel from the short URL request is ignored; the caller's cancel comes only from
            // closing the dialog.
            @Override
            public void onCancel() {

            }
        });
    }
}
