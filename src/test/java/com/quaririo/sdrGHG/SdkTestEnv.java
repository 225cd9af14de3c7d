package com.quaririo.sdrGHG;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.wa.DidomiConsentManager;
import com.wa.sdk.wa.FloatingButton;
import com.wa.sdk.wa.FloatingWebManager;
import com.wa.sdk.wa.InviteRewardManager;
import com.wa.sdk.wa.PaymentReportManager;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.pay.PayChannelManager;
import com.wa.sdk.wa.track.TrackManager;
import com.wa.sdk.wa.user.AccountManager;
import com.wa.sdk.wa.user.WASdkLogin;
import com.wa.sdk.wa.user.floating.WAFloatingWebActivity;

import io.didomi.sdk.Didomi;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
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
     * it; call before the app starts. Each test is a new start of the app's process (newProcess).
     */
    public static SdkServerStub startServer(String appKey) {
        newProcess();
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
     * Taps the view that shows text in the top window, else the link that reads text, else a
     * single view added as a window of its own over the activity (the logcat entry).
     */
    public static boolean press(Activity activity, String text) {
        // A tap comes a moment after the last step, as a player's does (taps within half a second
        // of another are dropped)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View top = topWindow(activity);
        if (click(top, text) || clickLink(top, text)) {
            return true;
        }
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!(window instanceof ViewGroup) && owner(window.getContext()) == activity && click(window, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taps the first link (clickable span) below view that reads text.
     */
    private static boolean clickLink(View root, String text) {
        for (View view : visible(root)) {
            if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
                Spanned spanned = (Spanned) ((TextView) view).getText();
                for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                    if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)))) {
                        link.onClick(view);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The visible text fields of the top window by their hints, in layout order.
     */
    public static Map<String, EditText> fields(Activity activity) {
        Map<String, EditText> fields = new LinkedHashMap<>();
        for (View view : visible(topWindow(activity))) {
            if (view instanceof EditText && ((EditText) view).getHint() != null) {
                fields.putIfAbsent(((EditText) view).getHint().toString(), (EditText) view);
            }
        }
        return fields;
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
        for (View v : visible(view)) {
            if ((v instanceof TextView && matches(((TextView) v).getText(), text))
                    || matches(String.valueOf(v.getContentDescription()), text)) {
                shown.add(v);
            }
        }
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

    /** The shown text is text, or with a trailing "*" starts with the rest of text. */
    private static boolean matches(CharSequence shown, String text) {
        return text.endsWith("*") ? shown.toString().startsWith(text.substring(0, text.length() - 1))
                : text.contentEquals(shown);
    }

    /**
     * A tap lands on the view or its nearest clickable parent; in a list or grid it picks the item,
     * on a tab title its tab. A disabled view takes no tap.
     */
    private static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.getParent() instanceof TabHost) {
                // Robolectric's TabHost holds the tab titles itself, after its one layout child,
                // and leaves taps on them to the test
                TabHost tabs = (TabHost) v.getParent();
                tabs.setCurrentTab(tabs.indexOfChild(v) - 1);
                return;
            }
            if (v.isClickable()) {
                if (v.isEnabled()) {
                    v.performClick();
                }
                return;
            }
        }
        view.performClick();
    }

    /**
     * The visible texts below view, in layout order, joined with " | ".
     */
    public static String texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : visible(root)) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return String.join(" | ", texts);
    }

    /**
     * The visible views below view, itself first, in layout order.
     */
    private static List<View> visible(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(visible(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * A new start of the app's process, as far as the SDK goes: the SDK's managers that keep the
     * application, its session, settings or consent, and its components, start afresh (Robolectric
     * keeps static fields from test to test). The app's stored data stays.
     */
    public static void newProcess() {
        try {
            for (Class<?> singleton : new Class<?>[]{AccountManager.class, WASdkLogin.class, FloatingWebManager.class,
                    WASdkOnlineParameter.class, PayChannelManager.class, PaymentReportManager.class, Didomi.class,
                    DidomiConsentManager.class, InviteRewardManager.class, TrackManager.class}) {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field components = WAComponentFactory.class.getDeclaredField("mInstances");
            components.setAccessible(true);
            ((Map<?, ?>) components.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WAFloatingWebActivity.IS_SHOWING = false;
    }

    /**
     * The SDK's floating button showing over the activity, or null when none shows.
     */
    public static View floatingButton(Activity activity) {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window instanceof FloatingButton && owner(window.getContext()) == activity) {
                return window;
            }
        }
        return null;
    }

    /**
     * Taps the SDK's floating button over the activity; returns the URL of the page that the tap
     * opens, or null when no button shows.
     */
    public static String tapFloatingButton(Activity activity) {
        View button = floatingButton(activity);
        if (button == null) {
            return null;
        }
        button.performClick();
        Intent page = shadowOf(activity).peekNextStartedActivity();
        return page == null ? null : page.getStringExtra("WebUrl");
    }

    /**
     * The floating page's web view starts the page at url, as a browser engine would (Robolectric
     * loads no page).
     */
    public static void pageStarted(Activity page, String url) {
        WebView web = ((WAFloatingWebActivity) page).getWebView();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    /**
     * Plays the floating page's script: calls window.WingSDK.METHOD(args) and, when the SDK then
     * asks whether the page has receiveWingSDK, answers yes. Returns what the SDK then sent back
     * to the page (javascript:receiveWingSDK(...)), or null when it sent nothing yet.
     */
    public static String callPage(Activity page, String method, Object... args) {
        ShadowWebView webView = shadowOf(((WAFloatingWebActivity) page).getWebView());
        Object bridge = webView.getJavascriptInterface("WingSDK");
        ValueCallback<String> asked = webView.getLastEvaluatedJavascriptCallback();
        try {
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    m.invoke(bridge, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idleUntil(() -> true);
        return webView.getLastEvaluatedJavascriptCallback() == asked ? null : pageAnswer(page);
    }

    /**
     * Answers the SDK's last question to the floating page, whether the page has receiveWingSDK,
     * with yes; returns what the SDK then sent back to the page.
     */
    public static String pageAnswer(Activity page) {
        ShadowWebView webView = shadowOf(((WAFloatingWebActivity) page).getWebView());
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        return webView.getLastLoadedUrl();
    }
}
