/*
 * Shows toasts from SDK code in two ways. The Activity overloads build and show the toast at once
 * on the calling thread and do nothing for a null activity. The overloads without an Activity use
 * the application context from WASdkProperties and post the toast to the main looper, so they can
 * be called from any thread.
 */
package com.wa.sdk.common.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.wa.sdk.core.WASdkProperties;

public class ToastUtils {

    public static void showLongToast(Activity activity, CharSequence charSequence) {
        if (activity != null) {
            Toast.makeText(activity, charSequence, Toast.LENGTH_LONG).show();
        }
    }

    public static void showShortToast(Activity activity, CharSequence charSequence) {
        if (activity != null) {
            Toast.makeText(activity, charSequence, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLongToast(Activity activity, int res) {
        if (activity != null) {
            Toast.makeText(activity, res, Toast.LENGTH_LONG).show();
        }
    }

    public static void showShortToast(Activity activity, int res) {
        if (activity != null) {
            Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
        }
    }

    private static void showToast(final String tip, final int length) {
        Context context = WASdkProperties.getInstance().getApplicationContext();
        // With no application context available, the toast is silently skipped.
        if (context != null) {
            try {
                // Posting to the main looper lets background threads use this; the toast itself is
                // created later on the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> Toast.makeText(context,
                    tip,
                    length).show());
            } catch (Exception e) {
                // Only failures while creating the handler or posting are caught here, because the
                // toast runs after this method returns.
                LogUtil.e("WA_INTERFACE_4.6.0", "showToast 异常：" + e);
            }
        }
    }
    public static void showLongToast(final String tip) {
        showToast(tip, Toast.LENGTH_LONG);
    }

    public static void showShortToast(final String tip) {
        showToast(tip, Toast.LENGTH_SHORT);
    }

    /**
     * Same as the string form, but the text is a string resource id resolved against the
     * application context.
     */
    private static void showToast(final int tip, final int length) {
        Context context = WASdkProperties.getInstance().getApplicationContext();
        if (context != null) {
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> Toast.makeText(context,
                    tip,
                    length).show());
            } catch (Exception e) {
                LogUtil.e("WA_INTERFACE_4.6.0", "showToast 异常：" + e);
            }
        }
    }
    public static void showLongToast(final int tip) {
        showToast(tip, Toast.LENGTH_LONG);
    }

    public static void showShortToast(final int tip) {
        showToast(tip, Toast.LENGTH_SHORT);
    }

    private ToastUtils() {
    }
}
