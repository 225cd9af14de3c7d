package com.wa.sdk.wa.user.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.wa.sdk.common.WACommonProxy;
import com.wa.sdk.wa.AccountManagerFragment;
import com.wa.sdk.wa.R;
import com.wa.sdk.wa.base.BaseActivity;

/**
 * Account manager screen: a title bar over AccountManagerFragment (bound accounts, bind, unbind,
 * switch and new account).
 * <p>
 * AccountManager.showAccountActivity starts it with startActivityForResult under the request code
 * of WACallbackManagerImpl.RequestCodeOffset.AccountManager. After a switch or a new account the
 * page sets result code 2 with the WALoginResult under "wa_sdk_extra_data"; closing it otherwise
 * leaves RESULT_CANCELED.
 */
public class WAAccountActivity extends BaseActivity {

    private TextView mTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wa_sdk_activity_account);
        fragmentContainerId = R.id.wa_sdk_fl_account_container;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        mTitleView = findViewById(R.id.wa_sdk_tv_account_title);
        ImageButton closeButton = findViewById(R.id.wa_sdk_ibtn_account_close);
        closeButton.setOnClickListener(this::onCloseClick);

        // After a re-creation the fragment manager restores the page itself.
        if (savedInstanceState == null) {
            addFragmentToStack(AccountManagerFragment.newInstance(getIntent().getExtras()));
        }
    }

    private void onCloseClick(View view) {
        exit();
    }

    /**
     * Shows the text in the title bar.
     */
    public void setTitleText(int textResId) {
        if (mTitleView != null) {
            mTitleView.setText(textResId);
        }
    }

    /**
     * Sets the result with the bundle as the extras of its data; a null bundle gives data with no
     * extras.
     */
    public void setResult(int resultCode, Bundle bundle) {
        Intent intent = new Intent();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        setResult(resultCode, intent);
    }

    /**
     * The manager has a single page, so back closes the screen.
     */
    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * Binding through a platform starts that platform's screen from here; its result goes to the
     * SDK's registered callbacks first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (WACommonProxy.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
