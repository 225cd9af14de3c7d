/*
 * Shows one row per login platform the user may bind, marks which are already bound, and lets the
 * user bind, unbind, switch to another account or create a new one. onViewCreated starts the flow:
 * login types come from the login module's cache or a server query, get filtered against the
 * integrated channel components, and then trigger one query of the bound accounts. The
 * bound-account map, the guest id set and the accountsLoaded and bindCancelled flags are shared
 * between those queries, the adapter's row rendering and the bind and unbind callbacks. Bind and
 * unbind callbacks update the tapped row's views directly and report every outcome through
 * AccountManager.notifyBoundAccountChanged.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.model.WAAccount;
import com.wa.sdk.user.model.WAAccountResult;
import com.wa.sdk.user.model.WABindCallback;
import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.core.model.WAParameterResult;
import com.wa.sdk.wa.user.AccountManager;
import com.wa.sdk.wa.user.WASdkLogin;
import com.wa.sdk.wa.user.model.WASdkLoginType;
import com.wa.sdk.wa.user.model.WASdkLoginTypeResult;
import com.wa.sdk.wa.user.ui.activity.WAAccountActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 账号管理界面的Fragment；
 */
public class AccountManagerFragment extends BaseFragment {

    /**
     * Components of the "USR" module keyed by platform; populateLoginTypes shows a login type only
     * when its platform, after GHGL normalisation, is a key here.
     */
    private final Map channelComponents = new HashMap<>();
    private ProgressBar progressBar;
    /**
     * Bound non-guest accounts keyed by platform, filled by loadAccounts and kept in step by bind
     * and unbind; a row counts as bound exactly when its platform is a key here.
     */
    private final Map accountsByPlatform = new HashMap<>();
    /**
     * Holds the guest user id only when a bound GUEST account's id equals this device's client id;
     * confirmUnbind uses it to allow removing the last bound account after a warning.
     */
    private final SortedSet guestAccountIds = new TreeSet<>();
    private AccountAdapter adapter;
    private Button switchButton;
    private Button createButton;
    /**
     * Stays false until the bound-account query succeeds; until then every row's bind button is
     * disabled, and populateLoginTypes retries loadAccounts on its next run.
     */
    private boolean accountsLoaded = false;
    /**
     * Shared by two flows: cancelling the account-loading dialog sets it, and each bindAccount
     * resets it before starting, so a late success from either query is dropped.
     */
    private boolean bindCancelled = false;

    public static AccountManagerFragment newInstance(Bundle args) {
        AccountManagerFragment fragment = new AccountManagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the map rather than keeping a reference, so the filter in populateLoginTypes
        // stays fixed for the fragment's lifetime.
        channelComponents.putAll(WASdkProperties.getInstance().getComponentsByModule("USR"));
        adapter = new AccountAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wa_sdk_fragment_account_manager, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after bindViews has run, because the load callbacks touch
        // progressBar and the adapter's list.
        loadLoginTypes();
    }

    private void bindViews(View view) {
        setTitle();

        // 绑定适配器
        ListView listView = view.findViewById(R.id.wa_sdk_lv_account_list);
        listView.setAdapter(adapter);

        progressBar = view.findViewById(R.id.pb_account_manager_loading);

        createButton = view.findViewById(R.id.wa_sdk_btn_account_create);
        createButton.setOnClickListener(this);
        switchButton = view.findViewById(R.id.wa_sdk_btn_account_switch);
        switchButton.setOnClickListener(this);

        // 设置功能显隐
        WAParameterResult param = WASdkOnlineParameter.getInstance().getClientParameter();
        // With no client parameter the buttons keep whatever visibility the layout gives them; a
        // value of 1 shows a button and any other value hides it.
        if (null != param) {
            createButton.setVisibility(param.getEnableNewAccount() == 1 ? View.VISIBLE : View.GONE);
            switchButton.setVisibility(param.getEnableChangeAccount() == 1 ? View.VISIBLE : View.GONE);
        }
    }

    private void setTitle() {
        FragmentActivity activity = getActivity();
        // Only the account activity has a title bar to set; inside any other host the title is
        // left alone.
        if (activity instanceof WAAccountActivity) {
            WAAccountActivity accountActivity = (WAAccountActivity) activity;
            accountActivity.setTitleText(R.string.wa_sdk_account_manager);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wa_sdk_btn_account_create) {
            confirmCreateAccount();
        } else if (v.getId() == R.id.wa_sdk_btn_account_switch) {
            switchAccount();
        }
    }

    private void switchAccount() {
        // Success hands the new login result back to the host under the same extra key and result
        // code that createAccount uses; a cancelled login dialog leaves the screen as it was.
        WACallback<WALoginResult> callback = new WACallback<WALoginResult>() {
            @Override
            public void onSuccess(int code, String msg, WALoginResult result) {
                // 将登录结果返回至宿主应用；
                Bundle bundle = new Bundle();
                bundle.putParcelable("wa_sdk_extra_data", result);
                finishWithResult(2, bundle);
            }

            @Override
            public void onError(int code, String msg, WALoginResult result, Throwable e) {
                LogUtil.e(LogTags.TAG, "账号切换失败：" + msg + "(" + code + ")");
                showShortToastRes(R.string.wa_sdk_switch_account_login_error);
            }

            @Override
            public void onCancel() {
            }
        };
        // The empty string and false are passed straight to the login dialog unchanged.
        WALoginDialog.launchLoginDialog(getActivity(), false, "", callback);
    }

    private void finishWithResult(int resultCode, Bundle data) {
        FragmentActivity activity = getActivity();
        // The result is delivered only when hosted by WAAccountActivity; in any other host the
        // call does nothing and the fragment stays open.
        if (activity instanceof WAAccountActivity) {
            WAAccountActivity accountActivity = (WAAccountActivity) activity;
            accountActivity.setResult(resultCode, data);
            accountActivity.exit();
        }
    }

    private void loadLoginTypes() {
        // Guards against a call before onCreate has built the adapter.
        if (null == adapter) {
            return;
        }

        // 优先使用登录模块已缓存的登录方式，没有时再到服务器查询
        Collection loginTypes = WASdkLogin.getInstance().getLoginTypeData();
        // An empty cache is treated the same as a missing one and goes to the server.
        if (null == loginTypes || loginTypes.isEmpty()) {
            // When rows are already showing they are kept as they are instead of being refreshed,
            // so the progress bar only appears on a blank list.
            if (adapter.isEmpty()) {
                // 当适配器无数据项时，才显示进度
                progressBar.setVisibility(View.VISIBLE);

                WASdkLogin.getInstance().queryLoginType(new WACallback<WASdkLoginTypeResult>() {
                    @Override
                    public void onSuccess(int code, String msg, WASdkLoginTypeResult result) {
                        // Once the list is populated, populateLoginTypes also starts the
                        // bound-account query if it has not yet succeeded.
                        populateLoginTypes(result.getData());
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(int code, String msg, WASdkLoginTypeResult result, Throwable e) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            populateLoginTypes(loginTypes);
        }
    }

    /**
     * Rebuilds the whole list with change notifications suppressed while adding, then notifies
     * once, so the ListView redraws a single time.
     */
    private void populateLoginTypes(Collection loginTypes) {
        if (null == loginTypes) {
            return;
        }
        adapter.clear(false);
        Iterator iterator = loginTypes.iterator();
        while (iterator.hasNext()) {
            WASdkLoginType loginType = (WASdkLoginType) iterator.next();

            String platform = loginType.getPlatform();
            if (StringUtil.isEmpty(platform)) {
                continue;
            }

            // 删除游客登录方式
            if ("GUEST".equals(platform)) {
                continue;
            }

            // GHGL渠道统一归为GHGL
            if (WASdkProperties.getInstance().isGhglPlatform(platform)) {
                platform = "GHGL";
            }

            // 过滤未集成的渠道插件；
            if (channelComponents.containsKey(platform)) {
                adapter.addItem(loginType, false);
            }
        }
        adapter.notifyDataSetChanged();
        // Placed after the list is filled so that the rows exist when the bound accounts arrive
        // and notifyDataSetChanged marks them.
        if (!accountsLoaded) {
            loadAccounts();
        }
    }

    private void loadAccounts() {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                bindCancelled = true;
            }
        };
        // Cancelling this dialog does not stop the query; it only sets bindCancelled so that
        // onSuccess below discards the result.
        showLoadingDialog(null, true, false, cancelListener);

        // 取消后，查询结果在回调中忽略
        AccountManager.getInstance().queryBoundAccounts(false, new WACallback<WAAccountResult>() {
            @Override
            public void onSuccess(int code, String msg, WAAccountResult result) {
                dismissLoading();
                if (bindCancelled) {
                    return;
                }

                List<WAAccount> accounts = result.getAccounts();
                // No bound accounts is still a successful load: the flag is set so the bind
                // buttons of all rows become usable.
                if (null == accounts || accounts.isEmpty()) {
                    // Not bound any account yet.
                    accountsLoaded = true;
                    adapter.notifyDataSetChanged();
                    return;
                }

                String platform;
                for (WAAccount account : accounts) {
                    platform = account.getPlatform();
                    // A GUEST account belonging to another client id falls through to the map
                    // under the GUEST key; it has no visible row, since GUEST rows are filtered
                    // out, but it raises the map size used by confirmUnbind.
                    if ("GUEST".equals(platform)
                            && WACoreProxy.getClientId(getActivity()).equals(account.getPlatformUserId())) {
                        guestAccountIds.add(account.getPlatformUserId());
                    } else {
                        accountsByPlatform.put(account.getPlatform(), account);
                    }
                }
                accountsLoaded = true;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code, String msg, WAAccountResult result, Throwable e) {
                // Both codes show the need-login message; on any error accountsLoaded stays false,
                // so the redraw keeps every bind button disabled.
                if (-202 == code
                        || 4014 == code) {
                    // 未登录状态
                    showShortToastRes(R.string.wa_sdk_need_login);
                } else {
                    showShortToastRes(R.string.wa_sdk_read_account_error);
                }
                adapter.notifyDataSetChanged();
                dismissLoading();
            }

            @Override
            public void onCancel() {
                dismissLoading();
            }
        });
    }

    private void bindAccount(final String platform, final TextView accountIdView, final Button bindButton) {
        // The map is checked again because the row's click handler and this call can see different
        // states after a quick double tap or a late result.
        if (accountsByPlatform.containsKey(platform)) {
            // already bound.
            return;
        }

        // Reset here so a cancel left over from the account-loading dialog or an earlier bind does
        // not swallow this bind's success.
        bindCancelled = false;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Asks AccountManager to stop the binding and re-enables the button straight away,
                // without waiting for the bind callback.
                AccountManager.getInstance().cancelBinding();
                bindCancelled = true;
                bindButton.setEnabled(true);
            }
        };
        showLoadingDialog("", true, false, cancelListener);

        // 取消后，忽略绑定成功的结果
        bindButton.setEnabled(false);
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
                if (bindCancelled) {
                    return;
                }

                // Only platform and platform user id are recorded locally; the row is updated in
                // place and not by redrawing the list.
                WAAccount account = new WAAccount();
                String platform = result.getPlatform();
                account.setPlatform(platform);
                account.setPlatformUserId(result.getPlatformUserId());
                accountsByPlatform.put(platform, account);
                accountIdView.setText(formatAccountId(result.getPlatformUserId()));
                bindButton.setText(R.string.wa_sdk_unbind);
                // After binding, the button turns into an unbind button, so its enabled state
                // follows the unbind switch and not the bind switch.
                bindButton.setEnabled(WASdkOnlineParameter.getInstance().getClientParameter().getEnableUnbindAccount() == 1);
                showLongToastRes(R.string.wa_sdk_bind_account_success);

                // 通知监听者账号状态变化
                AccountManager.getInstance().notifyBoundAccountChanged(true, result);
            }

            @Override
            public void onError(int code, String msg, WABindResult result, Throwable e) {
                dismissLoading();

                if (-202 == code
                        || 4014 == code) {
                    // 未登录状态
                    showShortToastRes(R.string.wa_sdk_need_login);
                } else if (4048 == code) {
                    // 暂时关闭绑定功能；
                    showShortToastRes(R.string.wa_sdk_bind_account_failed);
                    WASdkOnlineParameter.getInstance().getClientParameter().setEnableBindAccount(0);
                } else if (4018 == code) {
                    showShortToastRes(R.string.wa_sdk_account_bound_other_user);
                } else {
                    // 其他异常提示
                    showShortToastRes(R.string.wa_sdk_bind_account_error);
                }

                // Codes other than 4048 leave the bind switch untouched, so the button is
                // re-enabled only when binding is still switched on.
                bindButton.setEnabled(WASdkOnlineParameter.getInstance().getClientParameter().getEnableBindAccount() == 1);

                // 通知监听者账号状态变化
                WABindResult wabindResult = new WABindResult();
                wabindResult.setCode(code);
                wabindResult.setMessage(msg);
                wabindResult.setPlatform(platform);
                AccountManager.getInstance().notifyBoundAccountChanged(true, wabindResult);
            }

            @Override
            public void onCancel() {
                Activity activity = getActivity();
                if (null != activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindButton.setEnabled(WASdkOnlineParameter.getInstance().getClientParameter().getEnableBindAccount() == 1);
                            dismissLoading();

                            // 通知监听者取消绑定账号操作
                            WABindResult wabindResult = new WABindResult();
                            // Code -100 with this message is what listeners receive for a
                            // cancelled bind, matching bindWingaAccount and, with its own message,
                            // unbindAccount.
                            wabindResult.setCode(-100);
                            wabindResult.setMessage("Bind canceled");
                            AccountManager.getInstance().notifyBoundAccountChanged(true, wabindResult);
                        }
                    });
                }
            }
        });
    }

    /**
     * WINGA binding shows no loading dialog and ignores bindCancelled, so each outcome is applied
     * as it arrives; the button is the only guard against repeat taps.
     */
    private void bindWingaAccount(final String platform, final TextView accountIdView, final Button bindButton) {
        if (accountsByPlatform.containsKey(platform)) {
            // already bound.
            LogUtil.w(LogTags.TAG, "已绑定，不再执行绑定：" + platform);
            return;
        }

        bindButton.setEnabled(false);
        AccountManager.getInstance().bindAccount(getActivity(), platform, "", new WABindCallback() {
            @Override
            public void onLoginAccount(String accountLabel) {
            }

            @Override
            public void onBindingAccount(String currentAccountLabel, String bindingAccountLabel) {
            }

            @Override
            public void onSuccess(int code, String msg, WABindResult result) {
                String mobile = result.getMobile();
                String email = result.getEmail();

                // The whole bind result is turned into the account so that the mobile and email
                // stay available to getView for this row.
                WAAccount account = new WAAccount(result);
                accountsByPlatform.put(account.getPlatform(), account);
                // Shows the mobile number when there is one and otherwise the email, the same rule
                // getView applies to WINGA rows.
                accountIdView.setText(formatAccountId(TextUtils.isEmpty(mobile) ? email : mobile));
                bindButton.setText(R.string.wa_sdk_unbind);
                bindButton.setEnabled(WASdkOnlineParameter.getInstance().getClientParameter().getEnableUnbindAccount() == 1);
                showLongToastRes(R.string.wa_sdk_bind_account_success);

                AccountManager.getInstance().notifyBoundAccountChanged(true, result);
            }

            @Override
            public void onError(int code, String msg, WABindResult result, Throwable e) {
                // Every error gets the same message here; no code changes the online switches,
                // unlike bindAccount.
                showShortToastRes(R.string.wa_sdk_bind_account_error);
                bindButton.setEnabled(WASdkOnlineParameter.getInstance().getClientParameter().getEnableBindAccount() == 1);
                WABindResult bindResult = new WABindResult();
                bindResult.setCode(code);
                bindResult.setMessage(msg);
                AccountManager.getInstance().notifyBoundAccountChanged(true, bindResult);
            }

            @Override
            public void onCancel() {
                bindButton.setEnabled(WASdkOnlineParameter.getInstance().getClientParameter().getEnableBindAccount() == 1);
                WABindResult bindResult = new WABindResult();
                bindResult.setCode(-100);
                bindResult.setMessage("Bind canceled");
                AccountManager.getInstance().notifyBoundAccountChanged(true, bindResult);
            }
        });
    }

    private void confirmUnbind(String platform, String platformUserId, TextView accountIdView, Button bindButton) {
        // Does nothing for a platform with no local binding, for example when an unbind already
        // finished before this tap.
        if (accountsByPlatform.isEmpty() || !accountsByPlatform.containsKey(platform)) {
            return;
        }

        // WINGA rows never get an unbind path; the dialog only explains why and closes.
        if ("WINGA".equals(platform)) {
            // WINGA账号不允许解绑
            new CustomDialog(getActivity())
                    .setTitleRes(R.string.wa_sdk_unbind_account)
                    .setMessageRes(R.string.wa_sdk_error_not_allow_unbind)
                    .setPositiveButton(R.string.wa_sdk_ok, (dialog, which) -> cancelDialog(dialog, which))
                    .show();
            return;
        }

        // With more than one bound account one can go without confirmation; for example bound
        // platforms A and B, tapping unbind on A calls unbindAccount directly.
        if (accountsByPlatform.size() > 1) {
            unbindAccount(platform, platformUserId, accountIdView, bindButton);
        } else if (accountsByPlatform.size() == 1
                && guestAccountIds.contains(WACoreProxy.getClientId(getActivity()))) {
            new CustomDialog(getActivity())
                    .setTitleRes(R.string.wa_sdk_warning)
                    .setMessageRes(R.string.wa_sdk_warning_last_account)
                    .setNegativeButton(R.string.wa_sdk_cancel,(dialog, which) -> cancelDialog(dialog, which))
                    .setPositiveButton(R.string.wa_sdk_ok, (dialog, which) -> unbindAfterConfirm(platform, platformUserId, accountIdView, bindButton, dialog, which))
                    .show();
        } else {
            new CustomDialog(getActivity())
                    .setTitleRes(R.string.wa_sdk_unbind_account)
                    .setMessageRes(R.string.wa_sdk_error_not_allow_unbind)
                    .setPositiveButton(R.string.wa_sdk_ok, (dialog, which) -> cancelDialog(dialog, which))
                    .show();
        }
    }

    private void confirmCreateAccount() {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                createButton.setEnabled(true);
            }
        };
        // Disabled while the confirmation is open; each exit path shown, the cancel listener, the
        // negative button or createAccount's callbacks, enables it again.
        createButton.setEnabled(false);
        new CustomDialog(getActivity(), true, cancelListener)
                .setTitleRes(R.string.wa_sdk_warning)
                .setMessageRes(R.string.wa_sdk_warning_new_account)
                .setNegativeButton(R.string.wa_sdk_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createButton.setEnabled(true);
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.wa_sdk_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation is closed before createAccount opens its loading
                        // dialog.
                        dialog.cancel();
                        createAccount();
                    }
                }).show();
    }

    private void createAccount() {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                createButton.setEnabled(true);
            }
        };
        // Unlike the other loading dialogs this one passes false as its second argument, and its
        // cancel listener re-enables the create button.
        showLoadingDialog(null, false, false, cancelListener);

        AccountManager.getInstance().createAccount(new WACallback<WALoginResult>() {
            @Override
            public void onSuccess(int code, String msg, WALoginResult result) {
                createButton.setEnabled(true);
                dismissLoading();
                // 将账号信息返回至宿主应用
                Bundle bundle = new Bundle();
                // Same extra key and result code as a successful switch, so the host handles a new
                // account like a switched login.
                bundle.putParcelable("wa_sdk_extra_data", result);
                finishWithResult(2, bundle);
            }

            @Override
            public void onError(int code, String msg, WALoginResult result, Throwable e) {
                createButton.setEnabled(true);
                dismissLoading();
                showShortToastRes(R.string.wa_sdk_create_account_error);
            }

            @Override
            public void onCancel() {
                createButton.setEnabled(true);
                dismissLoading();
            }
        });
    }

    /**
     * Confirmation callback for the last-account warning: closes the dialog first, then runs the
     * same unbind used when several accounts are bound.
     */
    private void unbindAfterConfirm(String platform, String platformUserId, TextView accountIdView, Button bindButton, DialogInterface dialog, int which) {
        dialog.cancel();
        unbindAccount(platform, platformUserId, accountIdView, bindButton);
    }

    private void unbindAccount(final String platform, final String platformUserId, final TextView accountIdView, final Button bindButton) {
        // 解绑结果，用于通知监听者
        final WABindResult wabindResult = new WABindResult();
        wabindResult.setPlatform(platform);
        wabindResult.setPlatformUserId(platformUserId);

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the loading dialog only re-enables the button; the unbind request
                // itself keeps running and its callback still updates the row.
                bindButton.setEnabled(true);
            }
        };
        showLoadingDialog(null, true, false, cancelListener);

        bindButton.setEnabled(false);
        AccountManager.getInstance().unbindAccount(platform, platformUserId, new WACallback<WAResult>() {
            @Override
            public void onSuccess(int code, String msg, WAResult result) {

                // Removing the entry first makes the row's click handler and getView treat this
                // platform as unbound from now on.
                accountsByPlatform.remove(platform);
                bindButton.setTag(null);
                accountIdView.setText(R.string.wa_sdk_account_unbound);
                bindButton.setText(R.string.wa_sdk_bind);
                // The button is now a bind button again, so its enabled state follows the bind
                // switch.
                bindButton.setEnabled(WASdkOnlineParameter.getInstance().getClientParameter().getEnableBindAccount() == 1);

                dismissLoading();
                showShortToastRes(R.string.wa_sdk_unbind_account_success);

                // 通知监听者完成解绑账号操作
                wabindResult.setCode(code);
                wabindResult.setMessage(msg);
                AccountManager.getInstance().notifyBoundAccountChanged(false, wabindResult);
            }

            @Override
            public void onError(int code, String msg, WAResult result, Throwable e) {
                dismissLoading();

                if (-202 == code
                        || 4014 == code) {
                    // 未登录状态
                    showShortToastRes(R.string.wa_sdk_need_login);
                } else if (4049 == code) {
                    // 暂时关闭解绑功能；
                    WASdkOnlineParameter.getInstance().getClientParameter().setEnableUnbindAccount(0);
                    showShortToastRes(R.string.wa_sdk_unbind_account_failed);
                } else {
                    // 其他异常提示
                    showShortToastRes(R.string.wa_sdk_unbind_account_error);
                }

                // The account is still bound after a failure, so the button stays an unbind button
                // and follows the unbind switch.
                bindButton.setEnabled(WASdkOnlineParameter.getInstance().getClientParameter().getEnableUnbindAccount() == 1);

                // 通知监听者完成解绑账号操作
                wabindResult.setCode(code);
                wabindResult.setMessage(msg);
                AccountManager.getInstance().notifyBoundAccountChanged(false, wabindResult);
            }

            @Override
            public void onCancel() {
                // Posted to the UI thread because the cancel callback may not arrive on it. It is
                // skipped if the fragment has already left its activity.
                Activity activity = getActivity();
                if (null == activity) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The row is still bound, so the button again follows the unbind switch.
                        bindButton.setEnabled(WASdkOnlineParameter.getInstance().getClientParameter().getEnableUnbindAccount() == 1);
                        dismissLoading();

                        // 通知监听者取消解绑账号操作
                        wabindResult.setCode(-100);
                        wabindResult.setMessage("Unbind canceled");
                        AccountManager.getInstance().notifyBoundAccountChanged(false, wabindResult);
                    }
                });
            }
        });
    }

    /**
     * Single place where account ids are formatted for display; it currently returns the id
     * unchanged, including null.
     */
    private String formatAccountId(String platformUserId) {
        return platformUserId;
    }

    /**
     * Static helper so dialog buttons can close their dialog through a method reference style
     * lambda.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }


    /**
     * Backs the ListView with the filtered login types in their given order; a row's bound state
     * is worked out from accountsByPlatform each time getView runs, so redraws reflect the latest
     * bindings.
     */
    private class AccountAdapter extends BaseAdapter {
        private final List items = new ArrayList<>();

        /**
         * Null login types are skipped; callers pass false and notify once after a batch.
         */
        public void addItem(WASdkLoginType loginType, boolean notifyDataSetChanged) {
            if (null == loginType) {
                return;
            }
            items.add(loginType);

            if (notifyDataSetChanged) {
                notifyDataSetChanged();
            }
        }

        /**
         * Callers that rebuild the list pass false and notify after refilling, so no empty list is
         * drawn in between.
         */
        public void clear(boolean notifyDataSetChanged) {
            items.clear();

            if (notifyDataSetChanged) {
                notifyDataSetChanged();
            }
        }

        @Override
        public WASdkLoginType getItem(int position) {
            return (WASdkLoginType) items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; ids are not stable across rebuilds.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in the view tag, so the findViewById lookups
            // happen once per row view.
            if (null == convertView) {
                convertView = View.inflate(getActivity(), R.layout.wa_sdk_item_bind_account, null);
                holder = new ViewHolder();
                holder.label = convertView.findViewById(R.id.wa_sdk_tv_item_bind_account_label);
                holder.accountIdView = convertView.findViewById(R.id.wa_sdk_tv_item_bind_account_id);
                holder.bindButton = convertView.findViewById(R.id.wa_sdk_btn_facebook_bind);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WASdkLoginType loginType = getItem(position);
            String platform = loginType.getPlatform();
            String displayName = WASdkProperties.getInstance().getChannelDisplayName(platform);
            holder.label.setText(String.format("%s: ", displayName));

            boolean enableBind;
            // A bound platform whose stored account is null keeps whatever text the recycled view
            // last showed, but its button still follows the unbind switch.
            if (accountsByPlatform.containsKey(loginType.getPlatform())) {
                WAAccount account = (WAAccount) accountsByPlatform.get(loginType.getPlatform());
                if (null != account) {
                    String accountId = account.getPlatformUserId();
                    // WINGA accounts show the mobile number when present, otherwise the email,
                    // instead of the platform user id.
                    if ("WINGA".equals(account.getPlatform())) {
                        String mobile = account.getMobile();
                        String email = account.getEmail();
                        accountId = TextUtils.isEmpty(mobile) ? email : mobile;
                    }
                    holder.accountIdView.setText(formatAccountId(accountId));
                    holder.bindButton.setText(R.string.wa_sdk_unbind);
                }

                enableBind = 1 == WASdkOnlineParameter.getInstance().getClientParameter().getEnableUnbindAccount();
            } else {
                holder.accountIdView.setText(R.string.wa_sdk_account_unbound);
                holder.bindButton.setText(R.string.wa_sdk_bind);
                enableBind = 1 == WASdkOnlineParameter.getInstance().getClientParameter().getEnableBindAccount();
            }
            final ViewHolder boundHolder = holder;
            // A new listener is set each time the row is bound, because recycled views would
            // otherwise keep the previous row's platform; it reads accountsByPlatform on each tap,
            // so it picks bind or unbind from the state at tap time.
            holder.bindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String platform = loginType.getPlatform();
                    WAAccount account = (WAAccount) accountsByPlatform.get(platform);
                    if (null == account) {
                        if ("WINGA".equals(platform)) {
                            bindWingaAccount(platform, boundHolder.accountIdView, boundHolder.bindButton);
                        } else {
                            bindAccount(platform, boundHolder.accountIdView, boundHolder.bindButton);
                        }
                    } else {
                        confirmUnbind(account.getPlatform(), account.getPlatformUserId(), boundHolder.accountIdView, boundHolder.bindButton);
                    }
                }
            });
            // Buttons stay disabled until the bound accounts have loaded, even when the online
            // switch allows the action.
            holder.bindButton.setEnabled(accountsLoaded && enableBind);
            return convertView;
        }

        /**
         * Caches one row's label, account id and action button, stored as the row view's tag.
         */
        private class ViewHolder {
            TextView label;
            TextView accountIdView;
            Button bindButton;
        }
    }

}
