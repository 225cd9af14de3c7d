package com.wa.sdk.wa;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.track.LoginTrack;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.user.AccountManager;
import com.wa.sdk.wa.user.model.WASdkLoginType;
import com.wa.sdk.wa.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The login ways of the WA login dialog. The guest way is a labelled button of its own; the other
 * platforms the server offers are listed through ThirdLoginAdapter. WINGA is not listed, because
 * the dialog's more-entrance button opens the WA account login.
 *
 * <p>GUEST logs in to the WA server directly; any other platform logs in through its USR
 * component (WAUserProxy.login). A tapped platform is stored until its login ends, so a login cut
 * short (the app killed while a platform's own login UI was up) is resumed by directLogin on the
 * next start.
 */
public class LoginPlatformList {

    /**
     * Receives a login started from this list that succeeded.
     */
    public interface OnLoginListener {
        void onLoginSuccess(int code, String message, WALoginResult result);
    }

    private static final String PREF_NAME = "wa_sdk_config";
    private static final String KEY_SELECTED_PLATFORM = "login_selected_platform";

    private final WALoginDialog mDialog;
    private final AccountController mController;
    private final WASharedPrefHelper mPrefHelper;

    private final View mPlatformLayout;
    private final Button mGuestButton;
    private final RecyclerView mPlatformListView;
    private final ThirdLoginAdapter mAdapter = new ThirdLoginAdapter();

    private final List<WASdkLoginType> mPlatforms = new ArrayList<>();
    private boolean mPlatformsLoaded = false;

    private OnLoginListener mOnLoginListener;
    private String mSessionKey = "";
    private LoadingDialog mLoadingDialog;
    private boolean mReleased = false;

    /**
     * The dialog's content view must already be set; the list binds its views from it.
     */
    public LoginPlatformList(WALoginDialog dialog, AccountController controller) {
        this.mDialog = dialog;
        this.mController = controller;
        Context context = dialog.getContext();
        this.mPrefHelper = WASharedPrefHelper.newInstance(context.getApplicationContext(), PREF_NAME);

        mPlatformLayout = dialog.findViewById(R.id.wa_layout_login_platforms);
        mGuestButton = dialog.findViewById(R.id.wa_btn_login_guest);
        mGuestButton.setText(WASdkProperties.getInstance().getChannelDisplayName("GUEST"));
        mGuestButton.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View v) {
                onPlatformSelected("GUEST");
            }
        });
        mGuestButton.setVisibility(View.GONE);

        mPlatformListView = dialog.findViewById(R.id.wa_recv_login_platforms);
        mPlatformListView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        mPlatformListView.setAdapter(mAdapter);
        mAdapter.setListener(loginType -> onPlatformSelected(loginType.getPlatform()));
    }

    public void setOnLoginListener(OnLoginListener listener) {
        this.mOnLoginListener = listener;
    }

    /**
     * Passed on with each platform login as its extra data.
     */
    public void setSessionKey(String sessionKey) {
        this.mSessionKey = sessionKey == null ? "" : sessionKey;
    }

    /**
     * Replaces the login ways with the server's list, keeping its order.
     */
    public void setPlatforms(List<WASdkLoginType> platforms) {
        mPlatforms.clear();
        mAdapter.getItems().clear();
        boolean hasGuest = false;
        if (platforms != null) {
            for (WASdkLoginType type : platforms) {
                if (type == null || TextUtils.isEmpty(type.getPlatform())) {
                    continue;
                }
                mPlatforms.add(type);
                if ("GUEST".equals(type.getPlatform())) {
                    hasGuest = true;
                } else if (!"WINGA".equals(type.getPlatform())) {
                    mAdapter.addItem(type);
                }
            }
        }
        mPlatformsLoaded = true;
        mAdapter.notifyDataSetChanged();
        mGuestButton.setVisibility(hasGuest ? View.VISIBLE : View.GONE);
        mPlatformListView.setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * True once setPlatforms has been given the server's list.
     */
    public boolean isLoginPlatformsLoaded() {
        return mPlatformsLoaded;
    }

    /**
     * True when the server offered at least one login way (WINGA included).
     */
    public boolean hasLoginPlatforms() {
        return !mPlatforms.isEmpty();
    }

    public void setVisible(boolean visible) {
        mPlatformLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The platform whose login was started from the list and has not ended yet; "" when none.
     */
    public String getLastSelectedPlatform() {
        return mPrefHelper.getString(KEY_SELECTED_PLATFORM, "");
    }

    private void saveSelectedPlatform(String platform) {
        mPrefHelper.saveString(KEY_SELECTED_PLATFORM, platform);
    }

    private void clearSelectedPlatform() {
        mPrefHelper.remove(KEY_SELECTED_PLATFORM);
    }

    /**
     * A tap on a login way. The policy must be agreed first.
     */
    private void onPlatformSelected(String platform) {
        if (!mController.policyAgreed) {
            Toast.makeText(mDialog.getContext(), R.string.please_agree_to_the_policy_first, Toast.LENGTH_SHORT).show();
            return;
        }
        LogUtil.i(LogTags.TAG, "选择登录方式：" + platform);
        startSelectedLogin(platform, false);
    }

    /**
     * Logs in with the platform without waiting for a tap, as the dialog does for the last
     * selected platform. When that login fails or is cancelled the dialog is shown, so another way
     * can be picked.
     */
    public void directLogin(String platform) {
        startSelectedLogin(platform, true);
    }

    private void startSelectedLogin(final String platform, final boolean showDialogOnFailure) {
        saveSelectedPlatform(platform);
        loginWithPlatform(platform, new WACallback<WALoginResult>() {
            @Override
            public void onSuccess(int code, String message, WALoginResult result) {
                clearSelectedPlatform();
                if (mOnLoginListener != null) {
                    mOnLoginListener.onLoginSuccess(code, message, result);
                }
            }

            @Override
            public void onError(int code, String message, WALoginResult result, Throwable throwable) {
                clearSelectedPlatform();
                showLoginError(code, message);
                if (showDialogOnFailure) {
                    mDialog.show();
                }
            }

            @Override
            public void onCancel() {
                clearSelectedPlatform();
                if (showDialogOnFailure) {
                    mDialog.show();
                }
            }
        });
    }

    /**
     * Logs in with the platform under a loading dialog and reports the outcome to the callback.
     * GUEST logs in to the WA server; any other platform goes through its USR component. Results
     * arriving after release() are dropped.
     */
    public void loginWithPlatform(final String platform, final WACallback callback) {
        final Context context = mDialog.getContext();
        showLoading();
        LoginTrack.getInstance().ghwInitiatedPlatformLogin(context, platform);

        WACallback<WALoginResult> resultCallback = new WACallback<WALoginResult>() {
            @Override
            public void onSuccess(int code, String message, WALoginResult result) {
                if (mReleased) {
                    return;
                }
                hideLoading();
                LoginTrack.getInstance().ghwPostThirdPartyLogin(context, platform, "200");
                if (callback != null) {
                    callback.onSuccess(code, message, result);
                }
            }

            @Override
            public void onError(int code, String message, WALoginResult result, Throwable throwable) {
                if (mReleased) {
                    return;
                }
                hideLoading();
                LogUtil.w(LogTags.TAG, platform + " login failed: " + code + " -- " + message);
                LoginTrack.getInstance().ghwPostThirdPartyLogin(context, platform, "400", "code:" + code + " , message:" + message);
                if (callback != null) {
                    callback.onError(code, message, result, throwable);
                }
            }

            @Override
            public void onCancel() {
                if (mReleased) {
                    return;
                }
                hideLoading();
                LoginTrack.getInstance().ghwPostThirdPartyLogin(context, platform, "-100");
                if (callback != null) {
                    callback.onCancel();
                }
            }
        };

        if ("GUEST".equals(platform)) {
            AccountManager.getInstance().loginWA(platform, "", "", resultCallback, "", mSessionKey);
            return;
        }
        Activity activity = mDialog.getHostActivity();
        if (activity == null) {
            resultCallback.onError(400, "Login failed: the activity is not alive", null, null);
            return;
        }
        WAUserProxy.login(activity, platform, resultCallback, mSessionKey);
    }

    /**
     * -402 is a network error; any other code shows the login-failed text with code and message.
     */
    private void showLoginError(int code, String message) {
        Context context = mDialog.getContext();
        String text;
        if (code == -402) {
            text = context.getString(R.string.wa_sdk_network_error);
        } else {
            text = context.getString(R.string.wa_sdk_login_failed) + "(" + code + ")"
                    + (TextUtils.isEmpty(message) ? "" : (":" + message));
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    private void showLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            return;
        }
        mLoadingDialog = LoadingDialog.showLoadingDialog(mDialog.getContext(), null);
    }

    private void hideLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
        }
    }

    /**
     * Called when the dialog goes away: closes the loading dialog and drops the listener; logins
     * still running report nothing afterwards.
     */
    public void release() {
        mReleased = true;
        hideLoading();
        mOnLoginListener = null;
    }
}
