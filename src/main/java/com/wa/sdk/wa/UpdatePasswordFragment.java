/*
 * Lets a mobile user request an SMS code and then post that code with a new password to the reset
 * endpoint. The "get code" button runs a countdown on the page's own Handler. Each message has
 * what 1 and arg1 set to the seconds last shown, and handleMessage shows the next value and posts
 * itself again one second later. restoreSendCodeButton clears those messages and re-enables the
 * button when the count ends or the send fails or is cancelled. Both requests are kept in fields
 * so onDestroyView can cancel them along with any pending ticks.
 */
package com.wa.sdk.wa;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.wa.user.AccountManager;
import com.wa.sdk.wa.user.WALoginSession;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Sets a new password for a mobile account with an SMS code. The code is sent with the
 * "extra_verification_type" of the arguments (1 when opened from the login page). After the
 * change the page goes back to the one under it.
 */
public class UpdatePasswordFragment extends FormValidationFragment implements Handler.Callback {

    /**
     * Built with this fragment as its Callback, so countdown messages reach handleMessage on the
     * looper of the thread that creates the fragment.
     */
    private final Handler mHandler = new Handler(this);
    private EditText mMobileEdit;
    private EditText mCodeEdit;
    private EditText mPasswordEdit;
    private Button mSendCodeButton;
    /**
     * Format with one string argument for the seconds left. It is read in onCreate so it is ready
     * before any click can start a countdown.
     */
    private String mCountdownFormat;
    /**
     * Kept only so onDestroyView can cancel them.
     */
    private AsyncTask mSendCodeTask;
    private AsyncTask mUpdateTask;

    public static UpdatePasswordFragment newInstance(Bundle args) {
        UpdatePasswordFragment fragment = new UpdatePasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCountdownFormat = getString(R.string.wa_sdk_request_validate_code_need_time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wa_sdk_fragment_cn_update_password, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        ImageButton backButton = view.findViewById(R.id.ibtn_cn_user_titlebar_back);
        backButton.setImageResource(R.drawable.wa_sdk_back);
        backButton.setOnClickListener(this);
        TextView titleView = view.findViewById(R.id.tv_cn_user_titlebar_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.wa_sdk_update_password_title);
        view.findViewById(R.id.iv_cn_user_titlebar_logo).setVisibility(View.GONE);

        mMobileEdit = view.findViewById(R.id.wa_sdk_edt_update_pwd_mobile);
        // The last user name that logged in is usually the mobile number.
        mMobileEdit.setText(new WALoginSession(getActivity()).getWAUserName());
        mCodeEdit = view.findViewById(R.id.wa_sdk_edt_update_pwd_code);
        mPasswordEdit = view.findViewById(R.id.wa_sdk_edt_update_pwd_password);
        disableMultiByteInput(mPasswordEdit);
        mSendCodeButton = view.findViewById(R.id.wa_sdk_btn_update_pwd_send_code);
        mSendCodeButton.setOnClickListener(this);
        view.findViewById(R.id.wa_sdk_btn_update_pwd_confirm).setOnClickListener(this);
    }

    private int getVerificationType() {
        Bundle args = getArguments();
        // With no arguments, or no such key, the type is 1, the same value the login page passes.
        return args == null ? 1 : args.getInt("extra_verification_type", 1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.ibtn_cn_user_titlebar_back == id) {
            refresh();
        } else if (R.id.wa_sdk_btn_update_pwd_send_code == id) {
            requestVerificationCode();
        } else if (R.id.wa_sdk_btn_update_pwd_confirm == id) {
            updatePassword();
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        popBack();
    }

    /**
     * The button counts down from 60 as soon as the request goes out; a failed request restores
     * it at once.
     */
    private void requestVerificationCode() {
        String mobile = mMobileEdit.getText().toString().trim();
        if (!checkPhoneNumber(mobile)) {
            return;
        }
        mSendCodeButton.setEnabled(false);
        // Shows 60 at once. The first tick arrives a second later with arg1 60 and shows 59, and
        // the count runs down to 0. The tick carrying arg1 0 then restores the button, so it stays
        // locked for about 61 seconds.
        mSendCodeButton.setText(String.format(Locale.getDefault(), mCountdownFormat, String.valueOf(60)));
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 60, 0), 1000);
        mSendCodeTask = AccountManager.getInstance().sendMobileCode(mobile, getVerificationType(), new WACallback() {
            @Override
            public void onSuccess(int code, String message, Object data) {
                showShortToastRes(R.string.wa_sdk_verification_code_has_sent_to_phone);
                mCodeEdit.requestFocus();
            }

            @Override
            public void onError(int code, String message, Object data, Throwable throwable) {
                // Pending ticks are removed before the button is enabled. Otherwise a queued tick
                // would disable it again a second later.
                restoreSendCodeButton();
                // A code of -402 gets the network-error text. Other failures show the server
                // message, or a generic text when the message is empty.
                if (-402 == code) {
                    showShortToastRes(R.string.wa_sdk_network_error);
                } else if (StringUtil.isEmpty(message)) {
                    showShortToastRes(R.string.wa_sdk_verification_code_send_fail);
                } else {
                    showShortToast(message);
                }
            }

            @Override
            public void onCancel() {
                restoreSendCodeButton();
            }
        });
    }

    private void restoreSendCodeButton() {
        mHandler.removeMessages(1);
        // The button exists only after bindViews, so a callback arriving before that only clears
        // the ticks.
        if (mSendCodeButton != null) {
            mSendCodeButton.setEnabled(true);
            mSendCodeButton.setText(R.string.wa_sdk_request_vaild_code);
        }
    }

    /**
     * Checks the mobile, the code and the password strength in this order, then sends the change.
     */
    private void updatePassword() {
        String mobile = mMobileEdit.getText().toString().trim();
        if (!checkPhoneNumber(mobile)) {
            return;
        }
        String code = mCodeEdit.getText().toString().trim();
        if (StringUtil.isEmpty(code)) {
            showShortToastRes(R.string.wa_sdk_validate_code_is_empty);
            return;
        }
        String password = mPasswordEdit.getText().toString().trim();
        // Only a result of 0 is accepted, and every other value gets the same hint. The input is
        // trimmed first, so leading or trailing spaces never become part of the password.
        if (checkPasswordStrength(password) != 0) {
            showShortToastRes(R.string.wa_sdk_please_enter_right_psw);
            return;
        }

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("mobile", mobile);
        params.put("verifyCode", code);
        params.put("password", password);
        // The reset carries the same type the code was requested with.
        params.put("type", getVerificationType());
        showLoadingDialog(null, false, false, null);
        mUpdateTask = new HttpTask("/v1/reset_password.do", HttpTask.getRequestParams(params), new WACallback() {
            @Override
            public void onSuccess(int resultCode, String message, Object data) {
                dismissLoading();
                showShortToastRes(R.string.wa_sdk_update_password_success);
                popBack();
            }

            @Override
            public void onError(int resultCode, String message, Object data, Throwable throwable) {
                dismissLoading();
                // An error without a WAResult, or with one that holds no data, is treated as no
                // answer.
                WAResult result = (WAResult) data;
                // No answer from the server is a network error; otherwise its message is shown.
                if (result == null || result.getData() == null) {
                    showShortToastRes(R.string.wa_sdk_network_error);
                } else if (StringUtil.isEmpty(message)) {
                    showShortToastRes(R.string.wa_sdk_update_password_failed);
                } else {
                    showShortToast(message);
                }
            }

            @Override
            public void onCancel() {
                dismissLoading();
            }
        }).execute();
    }

    /**
     * One countdown tick; arg1 is the last second shown.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Returning false hands any other message to the Handler's own handleMessage.
        if (msg.what != 1) {
            return false;
        }
        // Example: arg1 2 gives sec 1, which is shown and posted. Then arg1 1 gives 0, which is
        // shown and posted. Then arg1 0 gives -1, which restores the button.
        int sec = msg.arg1 - 1;
        if (sec < 0) {
            restoreSendCodeButton();
        } else {
            // Disabled again on each tick, so a tick that is still queued keeps the button locked.
            mSendCodeButton.setEnabled(false);
            mSendCodeButton.setText(String.format(Locale.getDefault(), mCountdownFormat, String.valueOf(sec)));
            mHandler.sendMessageDelayed(mHandler.obtainMessage(1, sec, 0), 1000);
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes queued ticks so none touches the button after the views are gone. The requests
        // are cancelled so their callbacks do not reach a dead view.
        mHandler.removeMessages(1);
        cancelTask(mSendCodeTask);
        cancelTask(mUpdateTask);
    }
}
