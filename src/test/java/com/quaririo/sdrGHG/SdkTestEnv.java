package com.quaririo.sdrGHG;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wa.sdk.stub.SdkServerStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test and start-example set-up: the SDK's server stand-in on this machine, and waiting for the
 * app's background work.
 */
public final class SdkTestEnv {

    private SdkTestEnv() {
    }

    /**
     * Starts the server stand-in with the given app key and points the app's server settings at
     * it; call before the app starts.
     */
    public static SdkServerStub startServer(String appKey) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        SdkServerStub server = SdkServerStub.start(metaData.getString("com.wa.sdk.APP_ID"), appKey);
        metaData.putString("com.wa.sdk.BASE_URL", server.getBaseUrl());
        metaData.putString("com.wa.sdk.track.BASE_URL", server.getBaseUrl());
        return server;
    }

    /**
     * Runs the main looper until done holds, for at most ten seconds.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * The newest dialog still showing over the activity, or null when none shows.
     */
    public static Dialog topDialog(Activity activity) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && ownerOf(dialog) == activity) {
                return dialog;
            }
        }
        return null;
    }

    private static Activity ownerOf(Dialog dialog) {
        Activity owner = owner(dialog.getContext());
        return owner != null ? owner : dialog.getOwnerActivity();
    }

    private static Activity owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * The top window over the activity, laid out: the newest popup showing over it, else the
     * newest dialog, else the activity.
     */
    public static View topWindow(Activity activity) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            if (window.getClass().getEnclosingClass() == PopupWindow.class && owner(window.getContext()) == activity) {
                return laidOut(window);
            }
        }
        Dialog dialog = topDialog(activity);
        return laidOut((dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView());
    }

    /**
     * Taps the view that shows text in the top window.
     */
    public static boolean press(Activity activity, String text) {
        return click(topWindow(activity), text);
    }

    /**
     * The visible text fields of the top window by their hints, in layout order.
     */
    public static Map<String, EditText> fields(Activity activity) {
        Map<String, EditText> fields = new LinkedHashMap<>();
        collectFields(topWindow(activity), fields);
        return fields;
    }

    private static void collectFields(View view, Map<String, EditText> fields) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText && ((EditText) view).getHint() != null) {
            fields.putIfAbsent(((EditText) view).getHint().toString(), (EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /**
     * Types text into the field of the top window that shows hint.
     */
    public static boolean type(Activity activity, String hint, String text) {
        EditText field = fields(activity).get(hint);
        if (field == null) {
            return false;
        }
        field.setText(text);
        return true;
    }

    /**
     * Lays the window's views out on the screen, so that list and grid items exist.
     */
    public static View laidOut(View root) {
        DisplayMetrics metrics = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return root;
    }

    /**
     * Taps the visible view below view that shows text (its text or content description): the
     * first clickable one, else the first one.
     */
    public static boolean click(View view, String text) {
        List<View> shown = new ArrayList<>();
        showing(view, text, shown);
        for (View v : shown) {
            if (v.isClickable()) {
                tap(v);
                return true;
            }
        }
        if (!shown.isEmpty()) {
            tap(shown.get(0));
        }
        return !shown.isEmpty();
    }

    private static void showing(View view, String text, List<View> shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            shown.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                showing(group.getChildAt(i), text, shown);
            }
        }
    }

    /**
     * A tap lands on the view or its nearest clickable parent; in a list or grid it picks the item.
     */
    private static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    /**
     * The visible texts below view, in layout order, joined with " | ".
     */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Plays the script of the web page that the activity shows: calls a method of the page's
     * native interface "WingSDK", as window.WingSDK.name(args) would.
     */
    public static void pageCall(Activity page, String name, Object... args) {
        Object bridge = shadowOf(webView(page.getWindow().getDecorView())).getJavascriptInterface("WingSDK");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(bridge, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("The page's WingSDK has no " + name);
    }

    /**
     * Answers the script that the app last ran on the activity's page as a page that defines
     * receiveWingSDK does ("true"), and gives the URL the app then loaded.
     */
    public static String pageAnswer(Activity page) {
        ShadowWebView web = shadowOf(webView(page.getWindow().getDecorView()));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        return web.getLastLoadedUrl();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webView(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }
}
