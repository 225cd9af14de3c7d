package com.wa.sdk.wa.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the SDK's own activities. It keeps a stack of pages (fragments) in one container view:
 * addFragmentToStack pushes a page, popBack goes back one page and leaves through exit() when the
 * first page is the only one left.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Id of the view that holds the pages of addFragmentToStack. Subclasses set it after
     * setContentView and before the first page is added.
     */
    protected int fragmentContainerId = 0;

    /**
     * Id of the container of a fragment host that a subclass sets up itself (a tab host, for
     * example); the page stack does not use it.
     */
    protected int containerId = 0;

    /**
     * This activity's fragment manager, set in onCreate.
     */
    protected FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
    }

    /**
     * Shows the page in the container and puts it on the back stack, so popBack returns to the
     * page under it. Does nothing for a null page or while the activity is finishing.
     */
    public void addFragmentToStack(Fragment fragment) {
        if (fragment == null || isFinishing()) {
            return;
        }
        // State loss is allowed: pages are often pushed from network callbacks, which may arrive
        // after onSaveInstanceState.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(fragmentContainerId, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    /**
     * Goes back one page. With one page or none left the activity leaves through exit().
     */
    public void popBack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 1) {
            // A pop after onSaveInstanceState would throw; the page stays instead.
            if (!manager.isStateSaved()) {
                manager.popBackStack();
            }
        } else {
            exit();
        }
    }

    /**
     * Closes the activity. Subclasses override it to add their own closing steps.
     */
    public void exit() {
        finish();
    }

    /**
     * 竖屏宽度铺满，横屏宽度为屏幕的60%，高度自适应
     */
    protected void adjustWindowSize() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.6f);
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    /**
     * Shows a short toast with the given text.
     */
    public void showTip(int textResId) {
        Toast.makeText(this, textResId, Toast.LENGTH_SHORT).show();
    }
}
