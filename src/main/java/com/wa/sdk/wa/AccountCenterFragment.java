/*
 * Shows the account-center page: a title bar, the bind, change-account and real-name buttons, and
 * the accounts bound to the current user. onCreateView inflates the layout, and initViews wires
 * the clicks. It then sets each button's state from the online client parameters and the login
 * session, and starts an asynchronous bound-account query behind a loading dialog. A successful
 * query fills bindedAccounts and saves the list through AccountBindCacheManager.
 * openChangeAccountPage later reads that list to choose between a warning page and the switch
 * page. For real-name verification, a result callback is registered under a request code before
 * the dialog activity is started.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WACallbackManager;
import com.wa.sdk.common.model.WACallbackManagerImpl;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.user.model.WAAccount;
import com.wa.sdk.user.model.WAAccountResult;
import com.wa.sdk.wa.common.utils.CNProtectChecker;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.core.model.WAParameterResult;
import com.wa.sdk.wa.user.WALoginSession;
import com.wa.sdk.wa.user.AccountManager;
import com.wa.sdk.wa.user.cn.CNUserDialogActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccountCenterFragment extends BaseFragment {

    private Button btnBindAccount;
    private Button btnChangeAccount;
    private Button btnRealNameAuth;
    private TextView tvBindedList;
    private LinearLayout llBindedList;

    /**
     * Raw list of WAAccount items copied from the last non-empty query result. It stays empty
     * until such a result arrives, and openChangeAccountPage reads empty as "no bound accounts".
     */
    private List bindedAccounts = new ArrayList();

    /**
     * The label becomes visible on both paths. A non-empty list replaces the cached accounts and
     * adds one view per recognised account, at 16sp and vertically centred. A null or empty list
     * shows the "not bound" text centred at 12sp and leaves bindedAccounts unchanged.
     */
    private void showAccounts(List list) {
        tvBindedList.setVisibility(View.VISIBLE);
        if (list != null && !list.isEmpty()) {
            tvBindedList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            llBindedList.setGravity(Gravity.CENTER_VERTICAL);
            bindedAccounts.clear();
            bindedAccounts.addAll(list);
            addAccountViews(list);
        } else {
            tvBindedList.setText(getString(R.string.wa_sdk_not_bind_any_account));
            tvBindedList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            llBindedList.setGravity(Gravity.CENTER);
        }
    }

    /**
     * The bundle is set as the fragment arguments, so the framework keeps it if it re-creates the
     * fragment.
     */
    public static AccountCenterFragment newInstance(Bundle bundle) {
        AccountCenterFragment f = new AccountCenterFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * The three buttons must be assigned before updateButtonStates, and the list views before
     * loadAccounts, because the query callback writes to them.
     */
    private void initViews(View view) {
        ImageButton ibTitleBack = view.findViewById(R.id.ibtn_cn_user_titlebar_back);
        ibTitleBack.setImageResource(R.drawable.wa_sdk_back);
        ibTitleBack.setOnClickListener(this);

        TextView tvTitle = view.findViewById(R.id.tv_cn_user_titlebar_title);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.wa_sdk_account_center_title);
        View ivLogo = view.findViewById(R.id.iv_cn_user_titlebar_logo);
        ivLogo.setVisibility(View.GONE);

        btnBindAccount = view.findViewById(R.id.btn_account_center_account_bind);
        btnBindAccount.setOnClickListener(this);
        btnChangeAccount = view.findViewById(R.id.btn_account_center_account_change);
        btnChangeAccount.setOnClickListener(this);
        btnRealNameAuth = view.findViewById(R.id.btn_account_center_real_name_auth);
        btnRealNameAuth.setOnClickListener(this);
        tvBindedList = view.findViewById(R.id.tv_account_center_binded_list);
        // Hidden until showAccounts runs, so no list text appears while the query is pending.
        tvBindedList.setVisibility(View.GONE);
        llBindedList = view.findViewById(R.id.ll_account_center_binded_list);
        updateButtonStates();
        loadAccounts();
    }

    /**
     * Each item is cast to WAAccount, and only three platform cases produce a row. For example, a
     * WINGA account with a mobile, a WINGA account without one and a QQ account give two labels:
     * the masked mobile from WAUtil.encryptMobile and "QQ".
     */
    private void addAccountViews(List list) {
        if (list != null && !list.isEmpty()) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                WAAccount item = (WAAccount) iterator.next();
                TextView tv = new TextView(getActivity());
                if ("WINGA".equals(item.getPlatform()) && !StringUtil.isEmpty(item.getMobile())) {
                    tv.setText(WAUtil.encryptMobile(item.getMobile()));
                } else if ("QQ".equals(item.getPlatform())) {
                    tv.setText("QQ");
                } else {
                    // A WINGA account with an empty mobile also ends up here. Any platform other
                    // than WECHAT skips the styling and addView below, so it adds nothing.
                    if (!"WECHAT".equals(item.getPlatform())) {
                        continue;
                    }
                    tv.setText("微信");
                }

                tv.setTextColor(getColorRes(R.color.wa_sdk_color_white_alpha_cc));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The 12dp right margin separates the labels in the row.
                lp.rightMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.wa_sdk_dimen_size_12dp);
                tv.setLayoutParams(lp);
                llBindedList.addView(tv);
            }

        }
    }

    /**
     * A loading dialog is shown before the query starts, and every callback path (success, error,
     * cancel) dismisses it.
     */
    private void loadAccounts() {
        WACallback<WAAccountResult> callback = new WACallback<WAAccountResult>() {
            @Override
            public void onSuccess(int code, String msg, WAAccountResult data) {
                dismissLoading();
                // The same value, which may be null or empty, goes to showAccounts and to
                // saveBoundAccounts, so the cache matches what is displayed.
                List accounts = data.getAccounts();
                showAccounts(accounts);
                AccountBindCacheManager accountBindCacheManager = new AccountBindCacheManager();
                accountBindCacheManager.saveBoundAccounts(accounts);
            }

            @Override
            public void onError(int code, String msg, WAAccountResult data, Throwable ex) {
                // -202 and 4014 are answered with the "need login" hint
                if (-202 == code || 4014 == code) {
                    showShortToastRes(R.string.wa_sdk_need_login);
                } else {
                    showShortToastRes(R.string.wa_sdk_read_account_error);
                }

                dismissLoading();
            }

            @Override
            public void onCancel() {
                dismissLoading();
            }
        };
        showLoadingDialog(null, false, false, null);
        AccountManager.getInstance().queryBoundAccounts(true, callback);
    }

    /**
     * Only disables, never re-enables. A bind or change flag of 0 disables that button, and any
     * other value leaves it as it was. An unknown real-name status disables the real-name button,
     * and a verified status also relabels it as finished. Any other status leaves it clickable.
     */
    private void updateButtonStates() {
        WAParameterResult data = WASdkOnlineParameter.getInstance().getClientParameter();
        if (data.getEnableBindAccount() == 0) {
            btnBindAccount.setEnabled(false);
            btnBindAccount.setBackgroundColor(getColorRes(R.color.wa_sdk_user_manager_btn_disable_color));
        }

        if (data.getEnableChangeAccount() == 0) {
            btnChangeAccount.setEnabled(false);
            btnChangeAccount.setBackgroundColor(getColorRes(R.color.wa_sdk_user_manager_btn_disable_color));
        }

        WALoginSession loginSession = new WALoginSession(getActivity());
        int userRealNameStatus = loginSession.getUserRealNameStatus();
        if (CNProtectChecker.isUnknownRealName(userRealNameStatus)) {
            btnRealNameAuth.setEnabled(false);
            btnRealNameAuth.setBackgroundColor(getColorRes(R.color.wa_sdk_user_manager_btn_disable_color));
        } else if (CNProtectChecker.isRealName(userRealNameStatus)) {
            btnRealNameAuth.setText(R.string.wa_sdk_real_name_auth_finish);
            btnRealNameAuth.setEnabled(false);
            btnRealNameAuth.setBackgroundColor(getColorRes(R.color.wa_sdk_user_manager_btn_disable_color));
        }

    }

    /**
     * The bind fragment receives 1 under account_bind_page_from_mark in its arguments.
     */
    private void openBindAccountPage() {
        Bundle arguments = new Bundle();
        arguments.putInt("account_bind_page_from_mark", 1);
        pushFragment(AccountBindFragment.newInstance(arguments));
    }

    /**
     * Opens the real-name dialog activity with the dialog type, two fixed type extras (3 and 0)
     * and the stored login data. The callback is registered under the CNRealName request code
     * before the activity starts, so the matching result finds a handler.
     */
    private void startRealNameAuth() {
        WALoginSession loginSession = new WALoginSession(getActivity());
        Intent intent = new Intent(getActivity(), CNUserDialogActivity.class);
        intent.putExtra(CNUserDialogActivity.EXTRA_DIALOG_TYPE, CNUserDialogActivity.DIALOG_TYPE_REAL_NAME);
        intent.putExtra("extra_real_name_type_1", 3);
        intent.putExtra("extra_real_name_type_2", 0);
        intent.putExtra("extra_login_result_data", loginSession.getLoginData());
        int requestCode = WACallbackManagerImpl.RequestCodeOffset.CNRealName.toRequestCode();
        WACallbackManager.getInstance().registerCallbackImpl(requestCode, new WACallbackManagerImpl.Callback() {
            public boolean onActivityResult(int resultCode, Intent data) {
                WAResult wrapper = new WAResult();
                switch (resultCode) {
                    // The buttons are re-evaluated so a verified user sees the finished state.
                    // Listeners then get code 200 with the current user info.
                    case Activity.RESULT_OK:
                        updateButtonStates();
                        wrapper.setData(UserInfoUtil.getUserInfo(getActivity()));
                        wrapper.setCode(200);
                        AccountLoginManager.getInstance().notifyRealNameAuthChanged(wrapper);
                        break;
                    // Listeners get -100 with no data.
                    case Activity.RESULT_CANCELED:
                        wrapper.setCode(-100);
                        AccountLoginManager.getInstance().notifyRealNameAuthChanged(wrapper);
                        break;
                    // Any result code other than OK or CANCELED shows an error toast and notifies
                    // listeners with code 400, using the same message as the toast.
                    default:
                        showShortToastRes(R.string.wa_sdk_real_name_auth_error);
                        wrapper.setCode(400);
                        wrapper.setMessage(getString(R.string.wa_sdk_real_name_auth_error));
                        AccountLoginManager.getInstance().notifyRealNameAuthChanged(wrapper);
                }

                // All three branches return false.
                return false;
            }
        });
        // Started from the host activity, not the fragment, using the request code the callback
        // was registered under.
        getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * A GUEST login with no cached bound accounts gets the warning page with null arguments.
     * bindedAccounts is also empty while the query is pending or after it fails. Every other case
     * opens the switch page with mark 1.
     */
    private void openChangeAccountPage() {
        WALoginSession loginSession = new WALoginSession(getActivity());
        if ("GUEST".equals(loginSession.getLoginPlatform()) && bindedAccounts.isEmpty()) {
            pushFragment(AccountChangeWarningFragment.newInstance((Bundle) null));
        } else {
            Bundle arguments = new Bundle();
            arguments.putInt("account_switch_page_from_mark", 1);
            pushFragment(AccountSwitchFragment.newInstance(arguments));
        }

    }

    /**
     * Runs the base refresh and then pops this page, which is how the title-bar back button closes
     * it.
     */
    public void refresh() {
        super.refresh();
        popBack();
    }

    /**
     * Dispatches on the view id, and any other id does nothing.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.ibtn_cn_user_titlebar_back == id) {
            refresh();
        } else if (R.id.btn_account_center_account_bind == id) {
            openBindAccountPage();
        } else if (R.id.btn_account_center_account_change == id) {
            openChangeAccountPage();
        } else if (R.id.btn_account_center_real_name_auth == id) {
            startRealNameAuth();
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters (attachToRoot is false); the returned
        // view is attached by the framework.
        View root = inflater.inflate(R.layout.wa_sdk_fragment_cn_account_center, container, false);
        initViews(root);
        return root;
    }
}
