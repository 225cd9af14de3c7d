/*
 * Shows which of three account kinds are bound to the logged-in user and lets the user bind the
 * unbound ones. When the view is created it queries the bound accounts, filters them into a map
 * keyed by platform, writes that map to the bind cache and redraws the rows. A successful bind
 * adds an entry to the same map, saves it and redraws again. showRow reads the map and the loaded
 * flag to set each row's label and button. Every bind outcome, success or failure, is also
 * reported through AccountManager.notifyBoundAccountChanged.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.model.WAAccount;
import com.wa.sdk.user.model.WAAccountResult;
import com.wa.sdk.user.model.WABindCallback;
import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.wa.user.AccountManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CN bind page: the mobile number, WeChat and QQ, each shown as bound or with a bind button.
 * WeChat and QQ rows show only when this app has their user component. Binding a mobile opens
 * BindMobileFragment; the others bind through AccountManager.
 * <p>
 * The "account_bind_page_from_mark" argument says where it was opened from: 1 from the account
 * center or the change warning (back returns there), 2 as the first page of the CN account
 * screen (back closes it with RESULT_CANCELED).
 */
public class AccountBindFragment extends BaseFragment {

    /**
     * Platform keys matched against the query results and used as map keys; WINGA stands for the
     * mobile-number row.
     */
    private static final String PLATFORM_WINGA = "WINGA";
    private static final String PLATFORM_WECHAT = "WECHAT";
    private static final String PLATFORM_QQ = "QQ";

    /**
     * Bound accounts by platform, filled by the query; a WINGA account counts only with a mobile.
     */
    private final Map<String, WAAccount> mBoundAccounts = new HashMap<>();
    /**
     * Set to true only after a query succeeds and never reset here, so after a failed or cancelled
     * first query the unbound buttons stay disabled.
     */
    private boolean mAccountsLoaded = false;

    /**
     * Assigned in bindViews; showAccounts treats a null mMobileStateView as no view yet and draws
     * nothing.
     */
    private TextView mMobileStateView;
    private Button mMobileBindButton;
    private TextView mWechatStateView;
    private Button mWechatBindButton;
    private TextView mQqStateView;
    private Button mQqBindButton;

    /**
     * The arguments are kept as given and read later by isOpenedAsFirstPage when back is pressed.
     */
    public static AccountBindFragment newInstance(Bundle args) {
        AccountBindFragment fragment = new AccountBindFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wa_sdk_fragment_cn_account_bind, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Queried each time the page shows, so a mobile bound on the next page appears on return.
        loadAccounts();
    }

    private void bindViews(View view) {
        ImageButton backButton = view.findViewById(R.id.ibtn_cn_user_titlebar_back);
        backButton.setImageResource(R.drawable.wa_sdk_back);
        backButton.setOnClickListener(this);
        TextView titleView = view.findViewById(R.id.tv_cn_user_titlebar_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.wa_sdk_account_bind_title);
        view.findViewById(R.id.iv_cn_user_titlebar_logo).setVisibility(View.GONE);

        mMobileStateView = view.findViewById(R.id.wa_sdk_tv_cn_bind_mobile_state);
        mMobileBindButton = view.findViewById(R.id.wa_sdk_btn_cn_bind_mobile);
        mMobileBindButton.setOnClickListener(this);
        mWechatStateView = view.findViewById(R.id.wa_sdk_tv_cn_bind_wechat_state);
        mWechatBindButton = view.findViewById(R.id.wa_sdk_btn_cn_bind_wechat);
        mWechatBindButton.setOnClickListener(this);
        mQqStateView = view.findViewById(R.id.wa_sdk_tv_cn_bind_qq_state);
        mQqBindButton = view.findViewById(R.id.wa_sdk_btn_cn_bind_qq);
        mQqBindButton.setOnClickListener(this);

        // Component map of the user module, keyed by platform name; a WeChat or QQ row is visible
        // only when that platform is a key.
        Map components = WASdkProperties.getInstance().getComponentsByModule("USR");
        view.findViewById(R.id.wa_sdk_ll_cn_bind_wechat)
                .setVisibility(components.containsKey(PLATFORM_WECHAT) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.wa_sdk_ll_cn_bind_qq)
                .setVisibility(components.containsKey(PLATFORM_QQ) ? View.VISIBLE : View.GONE);
        // Draws the rows at once from whatever the map holds. On a fresh fragment the map is
        // empty, so every row reads unbound with its button disabled. On a view rebuilt after
        // returning, the field values survive, so the last known state shows while the new query
        // runs.
        showAccounts();
    }

    /**
     * Missing arguments or a missing mark default to 1, so only an explicit 2 counts as the first
     * page.
     */
    private boolean isOpenedAsFirstPage() {
        Bundle args = getArguments();
        return args != null && 2 == args.getInt("account_bind_page_from_mark", 1);
    }

    private void loadAccounts() {
        showLoadingDialog(null, true, false, null);
        AccountManager.getInstance().queryBoundAccounts(true, new WACallback<WAAccountResult>() {
            @Override
            public void onSuccess(int code, String msg, WAAccountResult result) {
                dismissLoading();
                // Cleared before refilling, so an account that is no longer bound does not linger
                // from an earlier query.
                mBoundAccounts.clear();
                List<WAAccount> accounts = result.getAccounts();
                if (accounts != null) {
                    for (WAAccount account : accounts) {
                        // A WINGA account with no mobile number is skipped. The mobile row then
                        // reads unbound and its button still offers binding.
                        if (PLATFORM_WINGA.equals(account.getPlatform()) && StringUtil.isEmpty(account.getMobile())) {
                            continue;
                        }
                        // When the list has two accounts of one platform, the later one overwrites
                        // the earlier in the map.
                        mBoundAccounts.put(account.getPlatform(), account);
                    }
                }
                mAccountsLoaded = true;
                // What is cached is the filtered map, not the raw list from the server.
                new AccountBindCacheManager().saveBoundAccounts(mBoundAccounts);
                showAccounts();
            }

            @Override
            public void onError(int code, String msg, WAAccountResult result, Throwable e) {
                // On error the map and the loaded flag keep their earlier values; only a toast
                // tells the user.
                dismissLoading();
                // -202 and 4014 mean there is no valid login.
                if (-202 == code || 4014 == code) {
                    showShortToastRes(R.string.wa_sdk_need_login);
                } else {
                    showShortToastRes(R.string.wa_sdk_read_account_error);
                }
            }

            @Override
            public void onCancel() {
                dismissLoading();
            }
        });
    }

    /**
     * Draws the three rows from the loaded accounts. Until the accounts load every bind button
     * stays disabled, so nothing already bound is bound again.
     */
    private void showAccounts() {
        if (mMobileStateView == null) {
            return;
        }
        // The mobile number passes through WAUtil.encryptMobile before it is shown; the WeChat and
        // QQ rows show the platform user id as returned.
        WAAccount mobileAccount = mBoundAccounts.get(PLATFORM_WINGA);
        showRow(mMobileStateView, mMobileBindButton,
                mobileAccount == null ? null : WAUtil.encryptMobile(mobileAccount.getMobile()));
        WAAccount wechatAccount = mBoundAccounts.get(PLATFORM_WECHAT);
        showRow(mWechatStateView, mWechatBindButton,
                wechatAccount == null ? null : wechatAccount.getPlatformUserId());
        WAAccount qqAccount = mBoundAccounts.get(PLATFORM_QQ);
        showRow(mQqStateView, mQqBindButton, qqAccount == null ? null : qqAccount.getPlatformUserId());
    }

    /**
     * @param boundLabel what to show for a bound account, null when nothing is bound
     */
    private void showRow(TextView stateView, Button bindButton, String boundLabel) {
        // Example: before the query finishes, an unbound row shows the Bind text with its button
        // disabled because mAccountsLoaded is false; after a successful query the same row's
        // button becomes pressable.
        if (boundLabel == null) {
            stateView.setText(R.string.wa_sdk_account_unbound);
            bindButton.setText(R.string.wa_sdk_bind);
            bindButton.setEnabled(mAccountsLoaded);
        } else {
            stateView.setText(boundLabel);
            bindButton.setText(R.string.wa_sdk_account_bound);
            bindButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.ibtn_cn_user_titlebar_back == id) {
            refresh();
        } else if (R.id.wa_sdk_btn_cn_bind_mobile == id) {
            Bundle args = new Bundle();
            // 3 is the SMS code type for binding a mobile.
            args.putInt("extra_verification_type", 3);
            pushFragment(BindMobileFragment.newInstance(args));
        } else if (R.id.wa_sdk_btn_cn_bind_wechat == id) {
            bindPlatform(PLATFORM_WECHAT, mWechatBindButton);
        } else if (R.id.wa_sdk_btn_cn_bind_qq == id) {
            bindPlatform(PLATFORM_QQ, mQqBindButton);
        }
    }

    private void bindPlatform(final String platform, final Button bindButton) {
        // Disabled before the request so a second tap cannot start a second bind. Cancelling the
        // loading dialog cancels the binding in AccountManager and enables the button again.
        bindButton.setEnabled(false);
        showLoadingDialog(null, true, false, dialog -> {
            AccountManager.getInstance().cancelBinding();
            bindButton.setEnabled(true);
        });
        AccountManager.getInstance().bindAccount(getActivity(), platform, "", new WABindCallback() {
            @Override
            public void onLoginAccount(String accountLabel) {
            }

            @Override
            public void onBindingAccount(String currentAccountLabel, String bindingAccountLabel) {
            }

            @Override
            public void onSuccess(int code, String msg, WABindResult result) {
                dismissLoading();
                // Only the platform and platform user id are set, which is all showAccounts needs
                // to mark the row bound and show the id.
                WAAccount account = new WAAccount();
                account.setPlatform(result.getPlatform());
                account.setPlatformUserId(result.getPlatformUserId());
                mBoundAccounts.put(result.getPlatform(), account);
                // Saved again so the cache matches the map that now includes the new account.
                new AccountBindCacheManager().saveBoundAccounts(mBoundAccounts);
                showAccounts();
                showShortToastRes(R.string.wa_sdk_bind_account_success);
                // Listeners hear of the new binding only after the map, the cache and the rows are
                // updated.
                AccountManager.getInstance().notifyBoundAccountChanged(true, result);
            }

            @Override
            public void onError(int code, String msg, WABindResult result, Throwable e) {
                dismissLoading();
                LogUtil.e(LogTags.TAG, "AccountBindFragment--bind " + platform + " failed: " + msg + "(" + code + ")");
                // Enabled again so the user can retry; the map is untouched, so the row still
                // reads unbound.
                bindButton.setEnabled(true);
                if (-202 == code || 4014 == code) {
                    showShortToastRes(R.string.wa_sdk_need_login);
                } else if (4018 == code) {
                    // The account is already bound to another user.
                    showShortToastRes(R.string.wa_sdk_account_bound_other_user);
                } else {
                    showShortToastRes(R.string.wa_sdk_bind_account_failed);
                }
                // A fresh result carrying the code, message and attempted platform is built, so
                // listeners learn of failures through the same call as successes.
                WABindResult bindResult = new WABindResult();
                bindResult.setCode(code);
                bindResult.setMessage(msg);
                bindResult.setPlatform(platform);
                AccountManager.getInstance().notifyBoundAccountChanged(true, bindResult);
            }

            @Override
            public void onCancel() {
                // With no activity attached, the loading dialog and the disabled button are left
                // as they are.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The cancel callback may arrive off the main thread.
                activity.runOnUiThread(() -> {
                    dismissLoading();
                    bindButton.setEnabled(true);
                });
            }
        });
    }

    /**
     * The title-bar back: returns to the page under this one, or closes the screen with
     * RESULT_CANCELED when this is its first page.
     */
    @Override
    public void refresh() {
        // super.refresh runs first, then this page either closes the screen or pops itself.
        super.refresh();
        if (isOpenedAsFirstPage()) {
            setResultCode(Activity.RESULT_CANCELED);
            exitApp();
        } else {
            popBack();
        }
    }
}
