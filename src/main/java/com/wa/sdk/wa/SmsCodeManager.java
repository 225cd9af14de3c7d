package com.wa.sdk.wa;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.Toast;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.core.WASdkProperties;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * Sends verification codes by SMS and keeps the one countdown that blocks asking again. The
 * countdown is run by the caller's Handler: a message (what, arg1 = seconds left, obj = the
 * button), which the Handler shows, counts down and re-posts, calling
 * {@link #setCountingDown(boolean)} with false when it ends.
 */
public class SmsCodeManager {

    private static final String PATH_SEND_SMS_CODE = "/v1/send_sms_code.do";

    private static volatile SmsCodeManager instance;

    private volatile boolean mCountingDown = false;

    public static SmsCodeManager getInstance() {
        if (instance == null) {
            synchronized (SmsCodeManager.class) {
                if (instance == null) {
                    instance = new SmsCodeManager();
                }
            }
        }
        return instance;
    }

    private SmsCodeManager() {
    }

    /**
     * Whether a countdown runs, during which no new code can be asked for.
     */
    public boolean isCountingDown() {
        return mCountingDown;
    }

    public void setCountingDown(boolean countingDown) {
        mCountingDown = countingDown;
    }

    /**
     * Asks the server to send a code to the mobile number. The countdown starts at once, so the
     * button stays locked while the request runs; a failed or cancelled request stops it and
     * gives the button back.
     *
     * @param activity         for the toasts
     * @param handler          runs the countdown
     * @param button           the "get code" button
     * @param verificationType what the code is for, e.g. 8 for a mobile login, 1 for a password
     * @param mobile           the mobile number
     * @param what             the what of the countdown messages
     * @param seconds          the length of the countdown
     * @return the running request, or null when none was sent (a countdown runs, or no number)
     */
    public AsyncTask requestCode(final Activity activity, final Handler handler, final Button button,
                                 int verificationType, String mobile, final int what, int seconds) {
        if (mCountingDown) {
            return null;
        }
        if (StringUtil.isEmpty(mobile)) {
            showToast(activity, getString(activity, R.string.wa_sdk_mobile_is_empty));
            return null;
        }
        mCountingDown = true;
        Message message = handler.obtainMessage(what, seconds, 0);
        message.obj = button;
        handler.sendMessage(message);

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("mobile", mobile);
        params.put("verificationType", verificationType);
        HttpTask task = new HttpTask(PATH_SEND_SMS_CODE, HttpTask.getRequestParams(params), new WACallback<WAResult<JSONObject>>() {
            @Override
            public void onSuccess(int code, String msg, WAResult<JSONObject> result) {
                showToast(activity, getString(activity, R.string.wa_sdk_send_validate_code_success));
            }

            @Override
            public void onError(int code, String msg, WAResult<JSONObject> result, Throwable throwable) {
                LogUtil.e(LogTags.TAG, "SmsCodeManager--send code failed: " + code + ", " + msg);
                stopCountdown(handler, button, what);
                showToast(activity, getString(activity, R.string.wa_sdk_verification_code_send_fail)
                        + "(" + code + ")" + (StringUtil.isEmpty(msg) ? "" : ":" + msg));
            }

            @Override
            public void onCancel() {
                stopCountdown(handler, button, what);
            }
        });
        task.executeOnExecutor(WAExecutor.getInstance().getExecutorService());
        return task;
    }

    private void stopCountdown(Handler handler, Button button, int what) {
        handler.removeMessages(what);
        mCountingDown = false;
        if (button != null) {
            button.setEnabled(true);
            button.setText(R.string.wa_sdk_request_vaild_code);
        }
    }

    private static String getString(Activity activity, int resId) {
        Context context = activity != null ? activity : WASdkProperties.getInstance().getApplicationContext();
        return context == null ? "" : context.getString(resId);
    }

    private static void showToast(Activity activity, String text) {
        Context context = activity != null ? activity : WASdkProperties.getInstance().getApplicationContext();
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
