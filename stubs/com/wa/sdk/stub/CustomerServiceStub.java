/*
 * Stand-in for the customer-service vendor's component (platform AIHELP, module CSC), which is
 * not rebuilt here. isOpenAiHelp follows the manifest setting com.wa.sdk.csc.AIHELP_OPEN;
 * openAiHelpV2 shows a plain "Customer service" dialog over the game's top activity;
 * getUnreadMessageCount answers the count kept here (0 until setUnreadMessageCount).
 */
package com.wa.sdk.stub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.WAActivityLifecycleUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.csc.WAICsc;

public class CustomerServiceStub extends WAICsc {

    /** The manifest setting that turns customer service on ("true"). */
    public static final String SETTING_OPEN = "com.wa.sdk.csc.AIHELP_OPEN";

    private static int unreadMessageCount;

    /** The count of messages the player has not read, as the vendor would keep it. */
    public static synchronized void setUnreadMessageCount(int count) {
        unreadMessageCount = count;
    }

    @Override
    public boolean isOpenAiHelp() {
        Context context = WASdkProperties.getInstance().getApplicationContext();
        return context != null && "true".equals(WAUtil.getMataDataFromManifest(context, SETTING_OPEN));
    }

    /**
     * Shows the dialog on the main thread over the top activity that is not one of the SDK's.
     */
    @Override
    public void openAiHelpV2() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = WAActivityLifecycleUtil.getInstance().getTopNotSdkActivity();
            if (activity == null || activity.isFinishing()) {
                LogUtil.e(LogUtil.TAG, "CustomerServiceStub--no activity to show customer service over");
                return;
            }
            new AlertDialog.Builder(activity).setTitle("Customer service").setPositiveButton("Close", null).show();
        });
    }

    @Override
    public void getUnreadMessageCount(WACallback<Integer> callback) {
        int count;
        synchronized (CustomerServiceStub.class) {
            count = unreadMessageCount;
        }
        if (callback != null) {
            callback.onSuccess(200, "Get unread message count success", count);
        }
    }
}
