/*
 * Checks MainActivity's handling of game script messages and activity events under Robolectric,
 * without a server. Each test builds the activity and reads its private nativeAndroid engine. The
 * script helper delivers a message by name, idles the main looper and returns only the calls the
 * app recorded for that message. The tests cover the startup view and loading dialog, the reply to
 * each pfCmd command, error logging, the clipboard, opening links, commands sent from another
 * thread, the SDK's top activity, the back key and how activity results are routed to SDK
 * callbacks.
 */
package com.quaririo.sdrGHG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallbackManager;
import com.wa.sdk.common.utils.WAActivityLifecycleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NativeAndroid engine;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        engine = ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    /** The game script's message through pfCmd; returns what the app sent back to the script. */
    private List<String> script(String name, String message) {
        int before = engine.getCalls().size();
        // deliver must return true, meaning the engine accepted the message under that name.
        assertTrue(engine.deliver(name, message));
        // The main looper is idled so that work queued there by the delivery has run before the
        // new calls are read.
        shadowOf(Looper.getMainLooper()).idle();
        // subList is a view over the live list, so it is copied before later calls can change it.
        return new ArrayList<>(engine.getCalls().subList(before, engine.getCalls().size()));
    }

    @Test
    public void startShowsTheEngineViewAndTheLoadingDialog() {
        TextView view = (TextView) engine.getView();
        // At start the engine view is a TextView whose text names the game page it loads.
        assertEquals("Game: http://localhost/game/index.html", view.getText().toString());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingView);
        assertTrue(loading.isShowing());
        // The loading dialog's label is found through its view id R$id.textView5.
        assertEquals("Loading...", ((TextView) loading.findViewById(R$id.textView5)).getText().toString());
        // SDK init ran: the settings are loaded
        assertEquals("sdrghg", com.wa.sdk.core.WASdkProperties.getInstance().getSdkAppId());
    }

    @Test
    public void initSdkRepliesSdkinited() {
        // initSdk is answered by exactly one callJS call with cmd sdkinited and no data member.
        assertEquals(List.of("callJS {\"cmd\":\"sdkinited\"}"), script("pfCmd", "{\"cmd\":\"initSdk\",\"data\":{}}"));
    }

    @Test
    public void onInitedClosesTheLoadingDialogOnce() {
        Dialog loading = ShadowDialog.getLatestDialog();
        // onInited sends nothing back to the script; the second one must also reply nothing and
        // not fail, even though the dialog is already closed.
        assertTrue(script("pfCmd", "{\"cmd\":\"onInited\",\"data\":{}}").isEmpty());
        assertFalse(loading.isShowing());
        assertTrue(script("pfCmd", "{\"cmd\":\"onInited\",\"data\":{}}").isEmpty());
    }

    @Test
    public void sendToNativeEchoesThroughSendToJS() {
        // sendToNative replies through sendToJS instead of callJS, with the text prefixed by "Get
        // message: ".
        assertEquals(List.of("sendToJS Get message: hello"), script("sendToNative", "hello"));
    }

    @Test
    public void engineStateAndErrorsAreLogged() {
        // Each of the three engine events is delivered under its own name rather than through
        // pfCmd.
        script("@onState", "{\"state\":\"running\"}");
        script("@onError", "{\"error\":\"load\"}");
        script("@onJSError", "{\"error\":\"js\"}");
        List<String> logged = new ArrayList<>();
        // Only ERROR-level entries under the MainActivity tag are kept, in the order they were
        // logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            if (item.type == Log.ERROR) {
                logged.add(item.msg);
            }
        }
        assertEquals(List.of("Get @onState: {\"state\":\"running\"}", "Get @onError: {\"error\":\"load\"}",
                "Get @onJSError: {\"error\":\"js\"}"), logged);
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        script("pfCmd", "{\"cmd\":\"copy\",\"data\":{\"str\":\"ROLE-42\"}}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The str value from the command's data must be the text of the clipboard's first item.
        assertEquals("ROLE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void getVersionRepliesTheVersionCode() {
        // getVersion replies with the version code in data.code, here 1.
        assertEquals(List.of("callJS {\"cmd\":\"getVersion\",\"data\":{\"code\":1}}"),
                script("pfCmd", "{\"cmd\":\"getVersion\",\"data\":{}}"));
    }

    @Test
    public void openUrlOpensAViewerOrToastsWhenNoneCan() {
        script("pfCmd", "{\"cmd\":\"openUrl\",\"data\":{\"url\":\"https://example.com/news\"}}");
        // With nothing able to handle the link, no activity is started and the player is told by a
        // toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No application can handle this URL", ShadowToast.getTextOfLatestToast());

        // Registering a ResolveInfo for a VIEW intent with the same URI lets the package manager
        // resolve the second openUrl, which then starts that activity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Viewer";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "com.example.browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        script("pfCmd", "{\"cmd\":\"openUrl\",\"data\":{\"url\":\"https://example.com/news\"}}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
    }

    @Test
    public void checkVersionWithForceZeroDoesNothing() {
        // With force 0, checkVersion neither replies nor starts an activity.
        assertTrue(script("pfCmd", "{\"cmd\":\"checkVersion\",\"data\":{\"force\":0}}").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void twoCommandsSentBeforeTheUiThreadRunsAreEachHandled() throws Exception {
        int before = engine.getCalls().size();
        // Both messages are delivered on another thread, which is joined before the main looper is
        // idled, so both are queued before either runs; the replies must come back in the order
        // sent.
        Thread engineThread = new Thread(() -> {
            engine.deliver("pfCmd", "{\"cmd\":\"initSdk\",\"data\":{}}");
            engine.deliver("pfCmd", "{\"cmd\":\"getVersion\",\"data\":{}}");
        });
        engineThread.start();
        engineThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("callJS {\"cmd\":\"sdkinited\"}", "callJS {\"cmd\":\"getVersion\",\"data\":{\"code\":1}}"),
                engine.getCalls().subList(before, engine.getCalls().size()));
    }

    @Test
    public void aSecondStartOfTheActivityIsNoLongerTopOnceDestroyed() {
        // A second activity built later becomes the SDK's top activity; once it is destroyed, the
        // first one is top again.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(second.get(), WAActivityLifecycleUtil.getInstance().getTopActivity());
        second.pause().stop().destroy();
        assertEquals(activity, WAActivityLifecycleUtil.getInstance().getTopActivity());
    }

    @Test
    public void firstBackPressOnlyWarns() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // onKeyDown returns true to consume the first back press; it shows a toast and the
        // activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Press again to exit the game", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void activityResultGoesToTheSdkCallbackOfItsCodeOnly() {
        List<Integer> results = new ArrayList<>();
        // A callback is registered for request code 64330; a result with any other code, here
        // 1001, must not reach it, while one with 64330 passes its result code 3 through.
        WACallbackManager.getInstance().registerCallbackImpl(64330, (resultCode, data) -> results.add(resultCode));
        activity.onActivityResult(1001, 4, null);
        assertTrue(results.isEmpty());
        activity.onActivityResult(64330, 3, null);
        assertEquals(List.of(3), results);
    }
}
