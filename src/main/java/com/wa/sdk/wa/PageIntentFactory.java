package com.wa.sdk.wa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.common.utils.CNAuthFailControl;
import com.wa.sdk.wa.common.utils.CNProtectChecker;
import com.wa.sdk.wa.user.WALoginSession;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * Builds the CN real-name page that follows a login or bind, or that the account center opens.
 * The arguments carry:
 * <ul>
 * <li>"extra_real_name_type_1": where the page was opened from, 1 after a login or bind (the
 * host already holds the login result), 3 from the account center;</li>
 * <li>"extra_real_name_type_2": the login real-name switch (see CNProtectChecker), 2 meaning the
 * page cannot be skipped;</li>
 * <li>"extra_login_result_data": the login result, optional; the stored session stands in for
 * it.</li>
 * </ul>
 */
public class PageIntentFactory {

    public static final String EXTRA_REAL_NAME_TYPE_1 = "extra_real_name_type_1";
    public static final String EXTRA_REAL_NAME_TYPE_2 = "extra_real_name_type_2";
    public static final String EXTRA_LOGIN_RESULT_DATA = "extra_login_result_data";

    /**
     * "extra_real_name_type_1" of a page opened right after a login or bind.
     */
    public static final int FROM_LOGIN = 1;

    private PageIntentFactory() {
    }

    /**
     * The page for the arguments; the real-name page is the only one.
     */
    public static Fragment create(Bundle args) {
        return createRealNamePage(args);
    }

    public static Fragment createRealNamePage(Bundle args) {
        RealNameFragment fragment = new RealNameFragment();
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }

    public static Fragment newInstance(Bundle args) {
        return createRealNamePage(args);
    }

    /**
     * Asks for the real name and the ID card number and sends them to the server. On success the
     * session's real-name status and age are updated, the result becomes RESULT_OK with the
     * arguments (the login result updated) as extras, and the host closes. Three refused tries
     * freeze the page for two hours (CNAuthFailControl).
     */
    public static class RealNameFragment extends BaseFragment {

        private EditText mNameEdit;
        private EditText mIdNumberEdit;
        private AsyncTask mAuthTask;

        public RealNameFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.wa_sdk_fragment_cn_real_name, container, false);
            bindViews(root);
            return root;
        }

        private void bindViews(View view) {
            ImageButton backButton = view.findViewById(R.id.ibtn_cn_user_titlebar_back);
            backButton.setImageResource(R.drawable.wa_sdk_back);
            backButton.setOnClickListener(this);
            TextView titleView = view.findViewById(R.id.tv_cn_user_titlebar_title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.wa_sdk_real_name_auth_title);
            view.findViewById(R.id.iv_cn_user_titlebar_logo).setVisibility(View.GONE);

            mNameEdit = view.findViewById(R.id.wa_sdk_edt_real_name_name);
            mIdNumberEdit = view.findViewById(R.id.wa_sdk_edt_real_name_idnum);
            Button submitButton = view.findViewById(R.id.wa_sdk_btn_real_name_submit);
            submitButton.setOnClickListener(this);
            Button skipButton = view.findViewById(R.id.wa_sdk_btn_real_name_skip);
            skipButton.setOnClickListener(this);
            // Only an optional check after a login can be skipped.
            skipButton.setVisibility(isFromLogin() && !isRequired() ? View.VISIBLE : View.GONE);
        }

        private boolean isFromLogin() {
            return FROM_LOGIN == getArguments().getInt(EXTRA_REAL_NAME_TYPE_1, 0);
        }

        private boolean isRequired() {
            return CNProtectChecker.LOGIN_RNA_REQUIRED == getArguments().getInt(EXTRA_REAL_NAME_TYPE_2, 0);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.ibtn_cn_user_titlebar_back == id) {
                refresh();
            } else if (R.id.wa_sdk_btn_real_name_submit == id) {
                submit();
            } else if (R.id.wa_sdk_btn_real_name_skip == id) {
                // The login result the host already holds stays as it is.
                exitApp();
            }
        }

        /**
         * Leaving the page: after a login a required check cancels the login result and an
         * optional one keeps it; from the account center it goes back a page.
         */
        @Override
        public void refresh() {
            super.refresh();
            if (isFromLogin()) {
                if (isRequired()) {
                    setResultCode(Activity.RESULT_CANCELED);
                }
                exitApp();
            } else {
                popBack();
            }
        }

        private WALoginResult getLoginResult() {
            WALoginResult loginResult = getArguments().getParcelable(EXTRA_LOGIN_RESULT_DATA);
            if (loginResult == null) {
                loginResult = new WALoginSession(getActivity()).getLoginData();
            }
            return loginResult;
        }

        /**
         * Checks, in order: the freeze, the login, the name, then the ID number; the first failure
         * shows its hint and nothing is sent.
         */
        private void submit() {
            final Context context = getActivity();
            if (context == null) {
                return;
            }
            final WALoginResult loginResult = getLoginResult();
            if (loginResult == null) {
                showShortToastRes(R.string.wa_sdk_need_login);
                return;
            }
            final CNAuthFailControl failControl = CNAuthFailControl.getInstance(context, loginResult.getUserId());
            if (failControl.isFrozen()) {
                showLongToast(failControl.formatFrozenTips(getString(R.string.wa_sdk_real_name_auth_frozen_tips)));
                return;
            }

            String name = mNameEdit.getText().toString().trim();
            // "•" is typed for the middle dot of a name on many keyboards.
            name = name.replace("•", "·");
            if (!IdCardValidator.isValidName(name)) {
                showShortToastRes(R.string.wa_sdk_id_card_name_hint);
                return;
            }
            String idNumber = mIdNumberEdit.getText().toString().trim();
            if (StringUtil.isEmpty(idNumber)) {
                showShortToastRes(R.string.wa_sdk_id_card_number_hint);
                return;
            }
            if (!IdCardValidator.isValidIdNumber(idNumber)) {
                showShortToastRes(R.string.wa_sdk_id_card_number_invalid);
                return;
            }

            LinkedHashMap<String, Object> params = new LinkedHashMap<>();
            params.put("userId", loginResult.getUserId());
            params.put("token", loginResult.getToken());
            params.put("realName", name);
            params.put("idCard", idNumber.toUpperCase());
            showLoadingDialog(null, false, false, null);
            mAuthTask = new HttpTask("/v1/real_name_auth.do", HttpTask.getRequestParams(params), new WACallback() {
                @Override
                public void onSuccess(int code, String message, Object data) {
                    dismissLoading();
                    JSONObject json = (JSONObject) ((WAResult) data).getData();
                    onAuthSuccess(loginResult, json);
                }

                @Override
                public void onError(int code, String message, Object data, Throwable throwable) {
                    dismissLoading();
                    onAuthFailure(failControl, code, message, (WAResult) data);
                }

                @Override
                public void onCancel() {
                    dismissLoading();
                }
            }).execute();
        }

        private void onAuthSuccess(WALoginResult loginResult, JSONObject json) {
            int status = json.optInt("userRealNameStatus", CNProtectChecker.REAL_NAME_STATUS_DONE);
            int age = json.optInt("age", -1);
            WALoginSession session = new WALoginSession(getActivity());
            session.saveRealNameStatus(status);
            session.saveAge(age);
            loginResult.setUserRealNameStatus(status);
            loginResult.setAge(age);

            Bundle args = getArguments();
            args.putParcelable(EXTRA_LOGIN_RESULT_DATA, loginResult);
            Intent data = new Intent();
            data.putExtras(args);
            finishWithResult(Activity.RESULT_OK, data);
            showShortToastRes(R.string.wa_sdk_real_name_auth_success);
            exitApp();
        }

        /**
         * An answer from the server counts as a refused try; no answer is a network error and
         * does not count.
         */
        private void onAuthFailure(CNAuthFailControl failControl, int code, String message, WAResult result) {
            LogUtil.e(LogTags.TAG, "RealNameFragment--real-name auth failed: " + code + ", " + message);
            if (result == null || result.getData() == null) {
                showShortToastRes(R.string.wa_sdk_network_error);
                return;
            }
            failControl.optPlusFailureTimes();
            if (failControl.isOverMaxFailureTimes()) {
                failControl.optFreezeAuth();
                showLongToast(failControl.formatFrozenTips(getString(R.string.wa_sdk_real_name_auth_frozen_tips)));
            } else {
                String tips = failControl.formatFailureTips(getString(R.string.wa_sdk_real_name_auth_failure_tips));
                showLongToast(StringUtil.isEmpty(message) ? tips : message + "\n" + tips);
            }
            failControl.save(getActivity());
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            cancelTask(mAuthTask);
        }
    }
}
