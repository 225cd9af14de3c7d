/*
 * Shows the account deletion flow in a dialog-sized window, starting with the agreement page in
 * the container named by fragmentContainerId. The window covers 90% of each screen side in
 * portrait and 95% otherwise, and is recomputed on every configuration change. A back callback
 * swallows the back key, so the user cannot leave with it.
 */
package com.wa.sdk.wa.user.deletion.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.wa.sdk.wa.DeletionAgreementFragment;
import com.wa.sdk.wa.R;
import com.wa.sdk.wa.base.BaseActivity;
import com.wa.sdk.wa.common.utils.WAUiUtils;

public class WAAccountDeletionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WAUiUtils.enableEdge2Edge(this);
        setContentView(R.layout.wa_sdk_activity_account_deletion);
        fragmentContainerId = R.id.wa_sdk_fl_container;

        // Sized from the current orientation before the first page is added, because
        // onConfigurationChanged runs only on later changes.
        applyDialogSize(getResources().getConfiguration().orientation);
        // A recreated activity gets its pages back from the saved state.
        if (savedInstanceState == null) {
            addFragmentToStack(DeletionAgreementFragment.newInstance());
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 拦截返回键，不做处理
            }
        });
        WAUiUtils.setInsetsFullScreen(getWindow(), null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyDialogSize(newConfig.orientation);
    }

    private void applyDialogSize(int orientation) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Example: a 1080 x 2400 portrait screen gives a 972 x 2160 window; in landscape, 2400 x
        // 1080 gives 2280 x 1026.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
            params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.9f);
        } else {
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95f);
            params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.95f);
        }
        getWindow().setAttributes(params);
    }

    @Override
    public void exit() {
        finish();
    }
}
