/*
 * Reports SDK integration errors. tipsDebug shows a toast in debug mode and logs an error, while
 * crash shows a toast in every mode and then deliberately throws after a delay so the problem
 * cannot go unnoticed.
 */
package com.wa.sdk.common.utils;

import android.os.Handler;

import com.wa.sdk.core.WASdkProperties;

/**
 * 页面提示与奔溃（Crash Print）
 */
public class WACPHelper {

    private static void crash(String tips, String info, long delay) {
        tipsAll(tips + ",请查看错误日志");
        doDelay(()->{
            // 主动错误，便于查找
            throw new RuntimeException(info);
        }, delay);
    }

    public static void crash(IntegrationError error) {
        crash(error.tips, error.info, error.delay);
    }

    public static void tipsDebug(String message) {
        tipsDebug(message, true);
    }

    // Toast+error日志
    public static void tipsDebug(String message, boolean logError) {
        if(WASdkProperties.getInstance().isDebugMode()) {
            ToastUtils.showLongToast(message);
        }
        if(logError)
        LogUtil.e("WA_INTERFACE_4.6.0", message);
    }

    private static void doDelay(Runnable runnable, long delay){
        // The no-argument Handler binds to the calling thread's looper, so this must be called
        // from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(runnable, delay);
    }

    public static void tipsAll(String message) {
        ToastUtils.showLongToast(message);
    }

    public enum IntegrationError{

        ConsentActivityError("同意屏幕Activity错误", "Consent同意屏幕配置错误，WACoreProxy.initialize() 初始化传入的Activity必须是FragmentActivity类型");

        private final String tips;
        private final String info;
        private long delay = 3000;

        IntegrationError(String title, String info){
            this.tips = title;
            this.info = info;
        }

        /**
         * This changes the shared enum constant, so the new delay holds for every later use of it;
         * the default is 3000 ms.
         */
        public IntegrationError setDelay(long delay){
            this.delay = delay;
            return this;
        }
    }
}
