package com.wa.sdk.wa;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.Button;

import com.wa.sdk.common.utils.LogUtil;

/**
 * The logcat entry button of one activity, placed in that activity's window manager. WALogcat
 * fills the four fields before calling show().
 */
public class LogcatFloatView {

    public Activity activity;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public Button button;

    /**
     * Adds the button to the window. Errors (such as a finished activity) are thrown to the
     * caller, which then drops this view.
     */
    public void show() {
        windowManager.addView(button, layoutParams);
    }

    /**
     * Moves the button to the current x and y of layoutParams. Does nothing before show().
     */
    public void updatePosition() {
        if (button == null || button.getParent() == null) {
            return;
        }
        try {
            windowManager.updateViewLayout(button, layoutParams);
        } catch (Exception e) {
            LogUtil.w(LogTags.TAG, "LogcatFloatView", "update position fail:" + LogUtil.getStackTrace(e));
        }
    }

    /**
     * Takes the button out of the window; a button that was never added is left alone.
     */
    public void remove() {
        if (button == null || button.getParent() == null) {
            return;
        }
        try {
            windowManager.removeViewImmediate(button);
        } catch (Exception e) {
            LogUtil.w(LogTags.TAG, "LogcatFloatView", "remove view fail:" + LogUtil.getStackTrace(e));
        }
    }
}
