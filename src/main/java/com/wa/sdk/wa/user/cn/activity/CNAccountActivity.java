/*
 * Hosts one account page, chosen by the int extra EXTRA_PAGE_TYPE, inside the container from its
 * layout. adjustWindowSize runs at start and again on each configuration change. The switch page
 * opens without a login check. The center and bind pages need a logged-in user, so a logged-out
 * user sees a tip and the activity closes. Back presses go to popBack, and exit closes the
 * activity with a slide-out-to-right animation.
 */
package com.wa.sdk.wa.user.cn.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.wa.sdk.common.WACommonProxy;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.wa.AccountBindFragment;
import com.wa.sdk.wa.AccountCenterFragment;
import com.wa.sdk.wa.AccountSwitchFragment;
import com.wa.sdk.wa.R;
import com.wa.sdk.wa.base.BaseActivity;

public class CNAccountActivity extends BaseActivity {
    public static final String EXTRA_PAGE_TYPE = "extra_page_type";
    public static final int PAGE_TYPE_ACCOUNT_CENTER = 1;
    public static final int PAGE_TYPE_ACCOUNT_BIND = 2;
    public static final int PAGE_TYPE_ACCOUNT_SWITCH = 3;

    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wa_sdk_activity_cn_account);
        bindViews();
        adjustWindowSize();

        // A missing extra reads as 0, which matches no page: a logged-out user gets the login tip,
        // a logged-in one falls to the default branch, and both paths end in exit.
        int type = getIntent().getIntExtra(EXTRA_PAGE_TYPE, 0);

        // Checked before the login test, so this page is reached even when nobody is logged in.
        if (type == PAGE_TYPE_ACCOUNT_SWITCH) {
            Bundle bundle = new Bundle();
            bundle.putInt("account_switch_page_from_mark", 2);
            addFragmentToStack(AccountSwitchFragment.newInstance(bundle));
            return;
        }

        if (!WASdkProperties.getInstance().isLogin()) {
            showTip(R.string.wa_sdk_login_not_login_tip);
            exit();
            return;
        }

        Bundle bundle = new Bundle();
        switch (type) {
            case PAGE_TYPE_ACCOUNT_CENTER:
                addFragmentToStack(AccountCenterFragment.newInstance(null));
                break;
            case PAGE_TYPE_ACCOUNT_BIND:
                bundle.putInt("account_bind_page_from_mark", 2);
                addFragmentToStack(AccountBindFragment.newInstance(bundle));
                break;
            default:
                exit();
                break;
        }
    }

    private void bindViews() {
        // Sets the inherited fragmentContainerId and looks up the container in one expression;
        // onCreate calls this before its first addFragmentToStack.
        container = findViewById(fragmentContainerId = R.id.wa_sdk_fl_cn_account_container);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustWindowSize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // WACommonProxy sees each result first; when it returns true the result is consumed and
        // the superclass never receives it.
        if (WACommonProxy.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        popBack();
    }

    @Override
    public void exit() {
        finish();
        overridePendingTransition(0, R.anim.wa_sdk_anim_out_to_right);
    }

    /**
     * Wraps an optional bundle as extras of a fresh Intent; a null bundle still produces a result,
     * carried by an intent with no extras.
     */
    public void setResult(int resultCode, Bundle bundle) {
        Intent intent = new Intent();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        setResult(resultCode, intent);
    }
}
