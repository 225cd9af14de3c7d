package com.wa.sdk.wa;

import android.app.Activity;
import android.content.DialogInterface;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAActivityLifecycleUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.model.WADeleteResult;
import com.wa.sdk.wa.user.WALoginSession;
import com.wa.sdk.wa.user.WASdkLogin;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * Account deletion against the SDK's server: the request (the account is deleted after the buffer
 * days of the online parameters), the identity check that comes before it for real-name users,
 * and the revocation of a pending deletion, which a login of that account offers.
 */
public class AccountDeletionManager {

    private static final String PATH_APPLY_DELETE = "/v1/apply_delete_account.do";
    private static final String PATH_CHECK_IDENTITY = "/v1/check_identity.do";
    private static final String PATH_CANCEL_DELETE = "/v1/cancel_delete_account.do";

    private static volatile AccountDeletionManager instance;

    public static AccountDeletionManager getInstance() {
        if (instance == null) {
            synchronized (AccountDeletionManager.class) {
                if (instance == null) {
                    instance = new AccountDeletionManager();
                }
            }
        }
        return instance;
    }

    private AccountDeletionManager() {
    }

    /**
     * Applies for the deletion of the logged-in account. On success the result carries the date
     * of the application and the date of the deletion. -202 when nobody is logged in.
     */
    public void requestDeletion(final WACallback<WADeleteResult> callback) {
        String userId = WASdkProperties.getInstance().getUserId();
        String token = getToken();
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(token)) {
            if (callback != null) {
                callback.onError(-202, "Not login yet", null, null);
            }
            return;
        }
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("userId", userId);
        params.put("ghwToken", token);
        post(PATH_APPLY_DELETE, params, new WACallback<WAResult<JSONObject>>() {
            @Override
            public void onSuccess(int code, String message, WAResult<JSONObject> result) {
                JSONObject answer = result.getData();
                WADeleteResult deleteResult = new WADeleteResult();
                deleteResult.setCode(200);
                deleteResult.setMessage(StringUtil.isEmpty(message) ? "Apply delete account success" : message);
                deleteResult.setApplyDate(answer.optString("apply_date"));
                deleteResult.setDeleteDate(answer.optString("delete_date"));
                if (callback != null) {
                    callback.onSuccess(200, deleteResult.getMessage(), deleteResult);
                }
            }

            @Override
            public void onError(int code, String message, WAResult<JSONObject> result, Throwable throwable) {
                LogUtil.e(LogTags.TAG, "AccountDeletionManager--apply delete failed: " + code + ", " + message);
                if (callback != null) {
                    callback.onError(code, message, null, throwable);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * Checks the real name and ID card number against the logged-in account. The callback gets a
     * WAResult (the request's code and message). -202 when nobody is logged in.
     */
    public void checkIdentity(String name, String idNumber, final WACallback callback) {
        String userId = WASdkProperties.getInstance().getUserId();
        String token = getToken();
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(token)) {
            if (callback != null) {
                callback.onError(-202, "Not login yet", new WAResult<>(-202, "Not login yet"), null);
            }
            return;
        }
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("userId", userId);
        params.put("ghwToken", token);
        params.put("realName", name);
        params.put("idCard", idNumber);
        post(PATH_CHECK_IDENTITY, params, callback);
    }

    /**
     * Cancels the pending deletion of the account. The callback gets a WAResult (the request's
     * code and message).
     */
    public void revokeDeletion(String userId, WACallback<WAResult> callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("userId", userId == null ? "" : userId);
        post(PATH_CANCEL_DELETE, params, callback);
    }

    /**
     * Asks the user, over the top activity, whether to cancel the account's pending deletion and
     * log in: yes calls onSuccess, no calls onCancel.
     *
     * @param deleteDate the date the account is due to be deleted on
     * @return false when there is no activity to ask over (the callback is not called then)
     */
    public boolean confirmRevokeDeletion(String deleteDate, final WACallback callback) {
        Activity activity = WAActivityLifecycleUtil.getInstance().getTopActivity();
        if (activity == null || activity.isFinishing()) {
            LogUtil.w(LogTags.TAG, "AccountDeletionManager--no activity to confirm revoking the deletion");
            return false;
        }
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setCancelable(false);
        dialog.setTitleText(activity.getString(R.string.wa_sdk_account_deletion_pending, deleteDate));
        dialog.setMessageRes(R.string.wa_sdk_account_deletion_revoke);
        dialog.setPositiveButton(R.string.wa_sdk_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                if (callback != null) {
                    callback.onSuccess(200, "Revoke deletion confirmed", null);
                }
            }
        });
        dialog.setNegativeButton(R.string.wa_sdk_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        dialog.show();
        return true;
    }

    private static String getToken() {
        WALoginSession session = WASdkLogin.getInstance().getLoginSession();
        return session == null ? "" : session.getToken();
    }

    private static void post(String path, LinkedHashMap<String, Object> params, WACallback callback) {
        HttpTask task = new HttpTask(path, HttpTask.getRequestParams(params), callback);
        task.executeOnExecutor(WAExecutor.getInstance().getExecutorService());
    }
}
