package com.wa.sdk.wa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.WAIUser;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.common.utils.CNProtectChecker;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.user.AccountManager;
import com.wa.sdk.wa.user.WASdkLogin;
import com.wa.sdk.wa.user.model.WASdkLoginType;
import com.wa.sdk.wa.user.model.WASdkLoginTypeResult;

import java.util.Collection;

/**
 * CN login page, used to log in and to switch account: it lists the login ways (mobile, guest,
 * WeChat, QQ) of the login module. Mobile opens AccountLoginFragment; the others log in here.
 * <p>
 * After a login the host gets RESULT_OK with the arguments plus the WALoginResult under
 * "extra_login_result_data". Then a guest without a bound mobile sees BindMobileTipsFragment,
 * a user who must pass real-name verification sees the real-name page, and anyone else leaves
 * the screen.
 * <p>
 * The "account_switch_page_from_mark" argument: 1 opened from the account center or the change
 * warning (back returns there), 2 as the first page of the CN account screen (back closes it
 * with RESULT_CANCELED).
 */
public class AccountSwitchFragment extends BaseFragment {

    private LoginWayAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;

    public static AccountSwitchFragment newInstance(Bundle args) {
        AccountSwitchFragment fragment = new AccountSwitchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wa_sdk_fragment_cn_account_switch, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadLoginTypes();
    }

    private void bindViews(View view) {
        ImageButton backButton = view.findViewById(R.id.ibtn_cn_user_titlebar_back);
        backButton.setImageResource(R.drawable.wa_sdk_back);
        backButton.setOnClickListener(this);
        TextView titleView = view.findViewById(R.id.tv_cn_user_titlebar_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.wa_sdk_account_switch_title);
        view.findViewById(R.id.iv_cn_user_titlebar_logo).setVisibility(View.GONE);

        mProgressBar = view.findViewById(R.id.wa_sdk_pb_cn_login_way);
        mEmptyView = view.findViewById(R.id.wa_sdk_tv_cn_login_way_empty);
        ListView listView = view.findViewById(R.id.wa_sdk_lv_cn_login_way);
        mAdapter = new LoginWayAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this::onLoginWayClick);
    }

    private boolean isOpenedAsFirstPage() {
        Bundle args = getArguments();
        return args != null && 2 == args.getInt("account_switch_page_from_mark", 1);
    }

    /**
     * Uses the login ways the login module already holds, and asks the server only when it holds
     * none.
     */
    private void loadLoginTypes() {
        Collection loginTypes = WASdkLogin.getInstance().getLoginTypeData();
        if (loginTypes != null && !loginTypes.isEmpty()) {
            showLoginTypes(loginTypes);
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        WASdkLogin.getInstance().queryLoginType(new WACallback<WASdkLoginTypeResult>() {
            @Override
            public void onSuccess(int code, String msg, WASdkLoginTypeResult result) {
                mProgressBar.setVisibility(View.GONE);
                showLoginTypes(result.getData());
            }

            @Override
            public void onError(int code, String msg, WASdkLoginTypeResult result, Throwable e) {
                LogUtil.e(LogTags.TAG, "AccountSwitchFragment--query login types failed: " + msg + "(" + code + ")");
                mProgressBar.setVisibility(View.GONE);
                showLoginTypes(null);
            }

            @Override
            public void onCancel() {
                mProgressBar.setVisibility(View.GONE);
                showLoginTypes(null);
            }
        });
    }

    /**
     * The adapter keeps only the CN login ways; with none left the empty hint shows.
     */
    private void showLoginTypes(Collection loginTypes) {
        if (mAdapter == null) {
            return;
        }
        if (mAdapter.isEmpty() && loginTypes != null) {
            for (Object item : loginTypes) {
                mAdapter.addItem((WASdkLoginType) item, false);
            }
            mAdapter.notifyDataSetChanged();
        }
        mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onLoginWayClick(AdapterView<?> parent, View view, int position, long id) {
        String platform = mAdapter.getItem(position).getPlatform();
        if ("WINGA".equals(platform)) {
            Bundle args = getArguments() == null ? new Bundle() : new Bundle(getArguments());
            pushFragment(AccountLoginFragment.newInstance(args));
        } else if ("GUEST".equals(platform)) {
            // A guest is identified by this device's client id.
            loginWA(platform, WASdkProperties.getInstance().getClientId(), "");
        } else {
            loginWithPlatform(platform);
        }
    }

    /**
     * Logs in to the platform through its user component, then to the WA account of that platform
     * account.
     */
    private void loginWithPlatform(final String platform) {
        WAIUser platformUser = WAComponentFactory.createComponent(platform, "USR");
        if (platformUser == null) {
            LogUtil.e(LogTags.TAG, "AccountSwitchFragment--no user component for " + platform);
            showShortToastRes(R.string.wa_sdk_login_failed);
            return;
        }
        showLoadingDialog(getString(R.string.wa_sdk_logining), false, false, null);
        platformUser.login(getActivity(), false, new WACallback<WALoginResult>() {
            @Override
            public void onSuccess(int code, String msg, WALoginResult result) {
                dismissLoading();
                loginWA(platform, result.getPlatformUserId(), result.getPlatformToken());
            }

            @Override
            public void onError(int code, String msg, WALoginResult result, Throwable e) {
                dismissLoading();
                LogUtil.e(LogTags.TAG, "AccountSwitchFragment--" + platform + " login failed: " + msg + "(" + code + ")");
                showShortToastRes(R.string.wa_sdk_login_failed);
            }

            @Override
            public void onCancel() {
                dismissLoading();
            }
        }, "");
    }

    private void loginWA(final String platform, String platformUserId, String platformToken) {
        showLoadingDialog(getString(R.string.wa_sdk_logining), false, false, null);
        AccountManager.getInstance().loginWA(platform, platformUserId, platformToken, new WACallback<WALoginResult>() {
            @Override
            public void onSuccess(int code, String msg, WALoginResult result) {
                dismissLoading();
                onLoginSuccess(platform, result);
            }

            @Override
            public void onError(int code, String msg, WALoginResult result, Throwable e) {
                dismissLoading();
                LogUtil.e(LogTags.TAG, "AccountSwitchFragment--" + platform + " WA login failed: " + msg + "(" + code + ")");
                // 4080 (banned) is already shown by the login task.
                if (4080 != code) {
                    showShortToastRes(R.string.wa_sdk_login_failed);
                }
            }

            @Override
            public void onCancel() {
                dismissLoading();
            }
        }, "");
    }

    private void onLoginSuccess(String platform, WALoginResult loginResult) {
        Bundle args = getArguments() == null ? new Bundle() : new Bundle(getArguments());
        args.putParcelable("extra_login_result_data", loginResult);
        Intent data = new Intent();
        data.putExtras(args);
        finishWithResult(Activity.RESULT_OK, data);

        if ("GUEST".equals(platform) && !loginResult.isBindMobile()) {
            pushFragment(BindMobileTipsFragment.newInstance(args));
            return;
        }
        int loginRna = WASdkOnlineParameter.getInstance().getClientParameter().getLoginRna();
        if (CNProtectChecker.isShowRealNameLogin(loginRna, loginResult.getUserRealNameStatus())) {
            args.putInt("extra_real_name_type_2", loginRna);
            args.putInt("extra_real_name_type_1", 1);
            pushFragment(PageIntentFactory.createRealNamePage(args));
        } else {
            exitApp();
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.ibtn_cn_user_titlebar_back == v.getId()) {
            refresh();
        }
    }

    /**
     * The title-bar back: returns to the page under this one, or closes the screen with
     * RESULT_CANCELED when this is its first page.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (isOpenedAsFirstPage()) {
            setResultCode(Activity.RESULT_CANCELED);
            exitApp();
        } else {
            popBack();
        }
    }
}
