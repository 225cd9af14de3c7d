package com.wa.sdk.wa.user.cn;

import android.content.res.Configuration;
import android.os.Bundle;

import com.wa.sdk.wa.PageIntentFactory;
import com.wa.sdk.wa.R;
import com.wa.sdk.wa.base.BaseActivity;

/**
 * Dialog screen for a single CN user page, chosen by the "extra_dialog_type" extra. Type 2 is the
 * real-name page, which reads "extra_real_name_type_1", "extra_real_name_type_2" and
 * "extra_login_result_data" from the same extras.
 * <p>
 * The page sets RESULT_OK once the user is verified; leaving it otherwise gives RESULT_CANCELED.
 * AccountCenterFragment starts it with startActivityForResult under the CNRealName request code.
 */
public class CNUserDialogActivity extends BaseActivity {
    public static final String EXTRA_DIALOG_TYPE = "extra_dialog_type";
    public static final int DIALOG_TYPE_REAL_NAME = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wa_sdk_activity_cn_user_dialog);
        fragmentContainerId = R.id.wa_sdk_fl_cn_user_dialog_container;
        adjustWindowSize();

        // After a re-creation the fragment manager restores the page itself.
        if (savedInstanceState != null) {
            return;
        }
        int type = getIntent().getIntExtra(EXTRA_DIALOG_TYPE, 0);
        if (DIALOG_TYPE_REAL_NAME == type) {
            Bundle extras = getIntent().getExtras();
            addFragmentToStack(PageIntentFactory.createRealNamePage(extras == null ? new Bundle() : extras));
        } else {
            exit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustWindowSize();
    }

    @Override
    public void onBackPressed() {
        popBack();
    }
}
