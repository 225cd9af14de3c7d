package com.wa.sdk.wa.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window and activity helpers for the SDK's screens.
 */
public class WAUiUtils {

    /**
     * Receives the system bar and display cutout insets, in pixels, each time they are applied.
     */
    public interface OnInsetsListener {
        void onInsets(int left, int top, int right, int bottom);
    }

    private WAUiUtils() {
    }

    /**
     * The activity behind a context, unwrapping ContextWrappers (dialog and theme contexts). Null
     * when there is none or it is finishing or destroyed.
     */
    public static Activity getActivityByContext(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                Activity activity = (Activity) current;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return null;
                }
                return activity;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    /**
     * True when the context belongs to an activity that is neither finishing nor destroyed.
     */
    public static boolean isActivityAlive(Context context) {
        return getActivityByContext(context) != null;
    }

    /**
     * Lets the activity draw behind the status and navigation bars (and into the cutout), with
     * both bars transparent.
     */
    public static void enableEdge2Edge(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }

    /**
     * Lays the window's content out under the system bars and hands the bar and cutout insets to
     * the listener (which may be null) so the caller can pad its own views. The decor view still
     * gets its usual inset handling.
     */
    public static void setInsetsFullScreen(Window window, final OnInsetsListener listener) {
        if (window == null) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(window, false);
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), (v, insets) -> {
            if (listener != null) {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                listener.onInsets(bars.left, bars.top, bars.right, bars.bottom);
            }
            return ViewCompat.onApplyWindowInsets(v, insets);
        });
        ViewCompat.requestApplyInsets(window.getDecorView());
    }
}
