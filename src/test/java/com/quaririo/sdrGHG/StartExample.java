/*
 * Replays a script file against MainActivity and prints a transcript. run reads every line, starts
 * the local server, builds the activity and dispatches each line to the engine, a tap, typing, an
 * SDK call or a crash. After each line it calls report. report advances the main looper, follows
 * newly started activities onto a stack, unwinds finished ones with their results, and prints new
 * engine calls, toasts and screen changes. current, stack and intents change together, and current
 * is the activity that the next script line acts on.
 */
package com.quaririo.sdrGHG;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.wa.sdk.admob.WAAdMobPublicProxy;
import com.wa.sdk.admob.model.WAAdMobAdsCallback;
import com.wa.sdk.common.WACommonProxy;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAPermissionCallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.pay.WAPayProxy;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WAAccountCallback;
import com.wa.sdk.user.model.WABindCallback;
import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.user.floating.WAFloatingWebActivity;

import io.didomi.sdk.Didomi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The start example: starts MainActivity under Robolectric and plays the game script and the
 * player from a file (-Dscript=FILE), one line a step:
 * <pre>
 *   {"cmd":"initSdk","data":{}}     a message to pfCmd
 *   sendToNative hello              a message to another native interface
 *   press Guest                     a tap on the view that shows this text
 *   type Email a@b.com              types into the field of the top window with this hint;
 *                                   {code} stands for the last code the server sent
 *   code                            prints the last code the server sent (email or SMS)
 *   sdk loginUI true                runs one of the SDK's public calls (see calls) on the
 *                                   current activity and prints what its callback answers
 *   crash Out of cheese             an uncaught exception with this message on a new thread
 *   # ...                           a comment
 * </pre>
 * It prints each step, every reply the app sends to the script, and the texts of each toast,
 * dialog and activity that opens, and at the end the tracked events the server took. Its name
 * keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Read from MainActivity's private nativeAndroid field; messages go in through deliver, and
     * the replies are read back from getCalls.
     */
    private NativeAndroid engine;
    /**
     * Replaced when report follows a started activity, and restored from stack when that activity
     * finishes.
     */
    private Activity current;
    /**
     * report prints engine calls from this index on and then leaves it equal to the list size, so
     * each reply is printed once.
     */
    private int callsSeen;
    /**
     * Starts empty, so the first screen report sees always differs from it and is printed.
     */
    private String lastScreen = "";
    /**
     * Activities under current, the one directly beneath it last.
     */
    private final List<Activity> stack = new ArrayList<>();
    /**
     * Parallel to stack: each entry is the intent that the activity at the same position sent to
     * start the one above it, handed back with that activity's result.
     */
    private final List<Intent> intents = new ArrayList<>();
    /**
     * Compared by reference, so a later toast with the same text still prints.
     */
    private CharSequence lastToast;
    private SdkServerStub server;

    /** A public SDK call that no script command reaches, given the line's arguments. */
    private interface SdkCall {
        /**
         * Raw so one printing callback can serve calls whose result types differ.
         */
        @SuppressWarnings("rawtypes")
        void run(String[] args, WACallback callback);
    }

    /** The calls that "sdk NAME ARG..." runs, each on the current activity. */
    private final Map<String, SdkCall> calls = new LinkedHashMap<>();

    {
        // Entries index a[] directly, so a line missing an argument throws and ends the run.
        // Boolean.parseBoolean reads anything but "true" (any case) as false.
        calls.put("loginUI", (a, cb) -> WAUserProxy.loginUI(current, Boolean.parseBoolean(a[0]), cb));
        // Calls without a callback print nothing; their effect shows in report's output.
        calls.put("logout", (a, cb) -> WAUserProxy.logout());
        calls.put("clearLoginCache", (a, cb) -> WAUserProxy.clearLoginCache());
        calls.put("setSessionInvalidListener", (a, cb) -> WAUserProxy.setSessionInvalidListener(a[0], cb));
        calls.put("entryLoginInit", (a, cb) -> WAUserProxy.entryLoginInit(current, current.getIntent()));
        calls.put("openPrivacyAgreementWindow", (a, cb) -> WAUserProxy.openPrivacyAgreementWindow(current, cb));
        calls.put("getAccountInfo", (a, cb) -> WAUserProxy.getAccountInfo(current, a[0], cb));
        // The answer is a return value, so it is printed at once instead of going through cb.
        calls.put("isBoundPlatformAccount", (a, cb) -> System.out.println("[sdk isBoundPlatformAccount] " + WAUserProxy.isBoundPlatformAccount()));
        // account manager and binding
        calls.put("openAccountManager", (a, cb) -> WAUserProxy.openAccountManager(current, new Printer(cb)));
        calls.put("queryBoundAccount", (a, cb) -> WAUserProxy.queryBoundAccount(cb));
        // The second argument is always passed as an empty string.
        calls.put("bindingAccount", (a, cb) -> WAUserProxy.bindingAccount(current, a[0], "", new Printer(cb)));
        calls.put("unBindAccount", (a, cb) -> WAUserProxy.unBindAccount(a[0], a[1], cb));
        calls.put("switchAccount", (a, cb) -> WAUserProxy.switchAccount(current, a[0], cb));
        calls.put("createNewAccount", (a, cb) -> WAUserProxy.createNewAccount(cb));

        // CN account screens
        calls.put("openAccountCenter", (a, cb) -> WAUserProxy.openAccountCenter(current, new Printer(cb)));
        calls.put("canOpenAccountSwitch", (a, cb) -> System.out.println("  returns " + WAUserProxy.canOpenAccountSwitch()));
        calls.put("openAccountSwitchManager", (a, cb) -> WAUserProxy.openAccountSwitchManager(current, cb));
        calls.put("setSuspendWindowChangeAccountListener", (a, cb) -> WAUserProxy.setSuspendWindowChangeAccountListener(current, a[0], cb));
        // Integer.parseInt throws on a word that isn't a number.
        calls.put("setLoginFlowType", (a, cb) -> WAUserProxy.setLoginFlowType(Integer.parseInt(a[0])));
        calls.put("getCurrChannel", (a, cb) -> System.out.println("  returns " + WAUserProxy.getCurrChannel()));
        calls.put("canOpenRealNameAuth", (a, cb) -> System.out.println("  returns " + WAUserProxy.canOpenRealNameAuth(current)));
        calls.put("queryUserCertificationInfo", (a, cb) -> WAUserProxy.queryUserCertificationInfo(current, a[0], cb));
        calls.put("queryLoginUserAuthenticateState", (a, cb) -> WAUserProxy.queryLoginUserAuthenticateState(current, a[0], cb));
        calls.put("openRealNameAuthManager", (a, cb) -> WAUserProxy.openRealNameAuthManager(current, cb));
        calls.put("canCheckIdentity", (a, cb) -> System.out.println("  returns " + WAUserProxy.canCheckIdentity()));
        calls.put("identityCheck", (a, cb) -> WAUserProxy.identityCheck(a[0], a[1], cb));

        // account deletion
        calls.put("requestDeleteAccountUI", (a, cb) -> WAUserProxy.requestDeleteAccountUI(current, cb));
        calls.put("requestDeleteAccount", (a, cb) -> WAUserProxy.requestDeleteAccount(cb));
        calls.put("cancelRequestDeleteAccount", (a, cb) -> WAUserProxy.cancelRequestDeleteAccount(a[0], cb));

        // payment
        calls.put("payInitialize", (a, cb) -> WAPayProxy.initialize(current, cb));
        calls.put("queryInventory", (a, cb) -> WAPayProxy.queryInventory(cb));

        // event tracking
        calls.put("trackEvent", (a, cb) -> new WAEvent.Builder().setDefaultEventName(a.length > 0 ? a[0] : null).build().track(current));
        // Words after the first are key=value pairs split at the first "=". "serverId=s1 level=5"
        // becomes {serverId:"s1", level:"5"}, with every value a string. A pair without "=" or a
        // repeated key throws.
        calls.put("submitRoleData", (a, cb) -> WAUserProxy.submitRoleData(a[0], current, Arrays.stream(a).skip(1).map(kv -> kv.split("=", 2)).collect(Collectors.toMap(kv -> kv[0], kv -> (Object) kv[1]))));

        // user centre, floating page, review, customer service
        calls.put("showUserCenterNoticeUI", (a, cb) -> WAUserProxy.showUserCenterNoticeUI(current, cb));
        calls.put("openReview", (a, cb) -> WAUserProxy.openReview(current, cb));
        // Prints the WebUrl of the page the tap starts; report then opens that page as the new
        // current.
        calls.put("tapFloatingButton", (a, cb) -> System.out.println("  page: " + SdkTestEnv.tapFloatingButton(current)));
        // The arguments go in as strings; a bridge method is invoked when its name and parameter
        // count match.
        calls.put("WingSDK", (a, cb) -> System.out.println("  sent back to the page: " + SdkTestEnv.callPage(current, a[0], (Object[]) Arrays.copyOfRange(a, 1, a.length))));

        // logcat and crash tools
        calls.put("setDebugMode", (a, cb) -> LogUtil.setDebugMode(Boolean.parseBoolean(a[0])));
        calls.put("enableLogcat", (a, cb) -> WACommonProxy.enableLogcat(current));
        calls.put("disableLogcat", (a, cb) -> WACommonProxy.disableLogcat(current));
        calls.put("initialize", (a, cb) -> WACoreProxy.initialize(current, cb));
        // The first word and the rest of the line, joined with single spaces, are the two
        // arguments.
        calls.put("log", (a, cb) -> WACommonProxy.log(a[0], String.join(" ", Arrays.copyOfRange(a, 1, a.length))));

        // permissions, consent, ads, invites, download link
        calls.put("checkSelfPermission", (a, cb) -> WACommonProxy.checkSelfPermission(current, a[0], a.length > 1, tip(a, 0), tip(a, 1), permissionCallback(cb)));
        // Arguments are request code, one permission and one grant value; the SDK's return value
        // is printed as the result.
        calls.put("onRequestPermissionsResult", (a, cb) -> cb.onSuccess(0, "consumed", WACommonProxy.onRequestPermissionsResult(current, Integer.parseInt(a[0]), new String[]{a[1]}, new int[]{Integer.parseInt(a[2])})));
        calls.put("setTest", (a, cb) -> WAAdMobPublicProxy.setTest(current, Boolean.parseBoolean(a[0])));
        // The words after the placement are joined back into the description.
        calls.put("showRewardedAd", (a, cb) -> WAAdMobPublicProxy.showRewardedAd(current, a[0], String.join(" ", Arrays.copyOfRange(a, 1, a.length)), adCallback(cb)));
        calls.put("showInterstitialAd", (a, cb) -> WAAdMobPublicProxy.showInterstitialAd(current, adCallback(cb)));
        calls.put("showAppOpenAd", (a, cb) -> WAAdMobPublicProxy.showAppOpenAd(current, adCallback(cb)));
        // The banner is bound to the activity's content view.
        calls.put("bindBannerAd", (a, cb) -> WAAdMobPublicProxy.bindBannerAd(current, current.findViewById(android.R.id.content)));
        // Prints two booleans, interstitial first and app open second.
        calls.put("checkAdsReady", (a, cb) -> cb.onSuccess(0, "interstitial, app open", new boolean[]{WAAdMobPublicProxy.checkInterstitialAdReady(), WAAdMobPublicProxy.checkAppOpenAdReady()}));
        calls.put("addUmpInitCallback", (a, cb) -> WAAdMobPublicProxy.addUmpInitCallback(cb));
        calls.put("showUmpOptions", (a, cb) -> WAAdMobPublicProxy.showUmpOptions(current, cb));
        calls.put("checkUmpOptions", (a, cb) -> cb.onSuccess(0, null, WAAdMobPublicProxy.checkUmpOptions()));
        // the player's choice on the consent notice, which the consent stand-in does not draw
        calls.put("setVendorStatus", (a, cb) -> Didomi.getInstance().setVendorStatus(a[0], Boolean.parseBoolean(a[1])));
        // The page URL comes from the SDK's online client parameters; report then builds the
        // started page and calls pageStarted on it.
        calls.put("openFloatingPage", (a, cb) -> WAFloatingWebActivity.startActivity(current, WASdkOnlineParameter.getInstance().getClientParameter().getFloatingPageUrl(), false));
        // The first argument is parsed to an int before the bridge call, unlike the "WingSDK"
        // entry.
        calls.put("pageShowAds", (a, cb) -> SdkTestEnv.callPage(current, "showAds", Integer.parseInt(a[0]), a[1], a[2]));
        // Answers yes to the page check and prints the URL that the SDK then loaded.
        calls.put("pageReceive", (a, cb) -> cb.onSuccess(0, "page loads", SdkTestEnv.pageAnswer(current)));
        calls.put("createInviteRecord", (a, cb) -> WACommonProxy.createInviteRecord(a[0], a[1], a[2], cb));
        calls.put("inviteInstallReward", (a, cb) -> WACommonProxy.inviteInstallReward(a[0], a[1], a[2], a[3], cb));
        calls.put("inviteEventReward", (a, cb) -> WACommonProxy.inviteEventReward(a[0], a[1], cb));
        // The key is printed as the message and the stored flag, false when absent, as the result.
        calls.put("getInviteRewardStatusSPKey", (a, cb) -> { String key = WACommonProxy.getInviteRewardStatusSPKey(a[0], a[1]); cb.onSuccess(0, key, current.getSharedPreferences("wa_sdk_config", 0).getBoolean(key, false)); });
        calls.put("getAppUpdateLink", (a, cb) -> WACommonProxy.getAppUpdateLink(cb));
    }

    @Test
    public void run() throws Exception {
        // The whole script is read first; without -Dscript, getProperty returns null and Paths.get
        // fails before the server starts.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8);
        // startServer resets the SDK's singletons and writes the base URLs into the meta-data, so
        // it must come before the activity is built.
        server = SdkTestEnv.startServer("sdrghg_app_key");
        System.out.println("[server] " + server.getBaseUrl());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = ReflectionHelpers.getField(main, "nativeAndroid");
        current = main;
        System.out.println("[activity MainActivity] " + SdkTestEnv.texts(main.getWindow().getDecorView()));
        // Lets the work of the start finish before the first line runs.
        report();
        for (String line : lines) {
            line = line.trim();
            // Blank and comment lines are skipped before the echo, so they leave no trace in the
            // transcript.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // JSON lines go to pfCmd, the interface the game's commands use.
            if (line.startsWith("{")) {
                engine.deliver("pfCmd", line);
            } else if (line.startsWith("press ")) {
                press(line.substring(6));
            } else if (line.startsWith("type ")) {
                type(line.substring(5));
            } else if (line.equals("code")) {
                System.out.println("  code: " + server.lastCode());
            } else if (line.startsWith("sdk ")) {
                // Split on single spaces, so two spaces give an empty argument; only the entries
                // that join words back can take text with spaces.
                sdk(line.substring(4).split(" "));
            } else if (line.startsWith("crash ")) {
                crash(line.substring(6));
            } else {
                // Otherwise the first word names a native interface and the rest is its message.
                // "sendToNative hello" sends "hello", and a bare word sends "".
                int space = line.indexOf(' ');
                String name = space < 0 ? line : line.substring(0, space);
                if (!engine.deliver(name, space < 0 ? "" : line.substring(space + 1))) {
                    System.out.println("  (no native interface " + name + ")");
                }
            }
            // Runs after every line so each step's output follows its echo.
            report();
        }
        List<String> events = new ArrayList<>();
        for (JSONObject event : server.getTrackedEvents()) {
            // optString gives "" for an event without a name.
            events.add(event.optString("event"));
        }
        System.out.println("[server] tracked events taken: " + events.size() + " " + events);
        for (String crash : server.getCrashReports()) {
            // Only the first line of each crash report is printed.
            System.out.println("[server] crash report taken: " + crash.split("\n")[0]);
        }
        server.stop();
    }

    /** Lets the app's work run, a second of its clock a step, then prints what came of it. */
    private void report() throws Exception {
        // Twenty rounds of 50 ms on the looper's clock and 50 ms of real sleep make one second of
        // both. The real time lets work off the main thread, such as server requests, finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs any task that the last rounds left due.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so each started activity is followed once.
        Intent next = shadowOf(current).getNextStartedActivity();
        // Only intents naming a component are built; others, such as a settings screen, are
        // printed.
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(current);
            intents.add(next);
            // setup() brings the new activity to resumed before the next line acts on it.
            current = Robolectric.buildActivity(type, next).setup().get();
            if (current instanceof WAFloatingWebActivity) {
                // Robolectric loads no page, so the page start is played to the web view client by
                // hand.
                SdkTestEnv.pageStarted(current, next.getStringExtra("WebUrl"));
            }
        } else if (next != null) {
            System.out.println("[intent] " + next.getAction() + " " + next.getDataString());
        }
        // A finished activity hands its result back to the one that started it and is destroyed
        while (current.isFinishing() && !stack.isEmpty()) {
            // The loop unwinds several finished activities in one report, stopping at the bottom
            // of the stack.
            Activity done = current;
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(done);
            current = stack.remove(stack.size() - 1);
            // The parent receives the finished activity's result code and intent with the intent
            // that parent sent.
            shadowOf(current).receiveResult(intents.remove(intents.size() - 1),
                    shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> calls = engine.getCalls();
        for (; callsSeen < calls.size(); callsSeen++) {
            System.out.println("< " + calls.get(callsSeen));
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // Only a toast object not printed before is shown.
        if (toast != null && toast != lastToast) {
            System.out.println("[toast] " + toast);
            lastToast = toast;
        }
        String screen = screen();
        // The screen prints only when its texts changed since the last report.
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
        }
    }

    /** The texts of the top window: a popup, the newest dialog showing over the activity, else the activity. */
    private String screen() {
        View window = SdkTestEnv.topWindow(current);
        Dialog dialog = SdkTestEnv.topDialog(current);
        // Naming by which window is on top: the activity's decor view, the top dialog's, else a
        // popup.
        String name = window == current.getWindow().getDecorView() ? "activity " + current.getClass().getSimpleName()
                : dialog != null && window == dialog.getWindow().getDecorView() ? "dialog " + dialog.getClass().getSimpleName()
                : "popup";
        return "[" + name + "] " + SdkTestEnv.texts(window);
    }

    /** Types into the field whose hint starts the line; the longest such hint wins. */
    private void type(String line) {
        String hint = null;
        for (String h : SdkTestEnv.fields(current).keySet()) {
            // The longest matching hint wins. With fields "Email" and "Email code", the line
            // "Email code 1234" matches both and types "1234" into "Email code".
            if (line.startsWith(h + " ") && (hint == null || h.length() > hint.length())) {
                hint = h;
            }
        }
        if (hint == null) {
            System.out.println("  (no field " + SdkTestEnv.fields(current).keySet() + " starts \"" + line + "\")");
            return;
        }
        // {code} becomes the server's last code; String.valueOf gives "null" when no code was
        // sent.
        SdkTestEnv.type(current, hint, line.substring(hint.length() + 1).replace("{code}", String.valueOf(server.lastCode())));
    }

    @SuppressWarnings("rawtypes")
    private void sdk(String[] words) {
        // The first word picks the call, and the remaining words become its arguments.
        SdkCall call = calls.get(words[0]);
        if (call == null) {
            System.out.println("  (no sdk call " + words[0] + "; known: " + calls.keySet() + ")");
            return;
        }
        String tag = "[sdk " + words[0] + "] ";
        // One anonymous callback per line tags every answer with the call name, so late answers
        // still show where they came from.
        call.run(Arrays.copyOfRange(words, 1, words.length), new WACallback() {
            @Override
            public void onSuccess(int code, String message, Object result) {
                // Results print as JSON, e.g. a boolean array as [true,false].
                System.out.println(tag + "onSuccess " + code + " " + message + " " + json(result));
            }

            @Override
            public void onError(int code, String message, Object result, Throwable throwable) {
                System.out.println(tag + "onError " + code + " " + message + " " + json(result)
                        + (throwable == null ? "" : " " + throwable));
            }

            @Override
            public void onCancel() {
                System.out.println(tag + "onCancel");
            }
        });
    }

    /** Prints what the SDK tells an account or bind listener through the line's callback. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final class Printer implements WAAccountCallback, WABindCallback {
        // Every event from the SDK listener is relayed to this callback.
        private final WACallback cb;

        Printer(WACallback cb) {
            this.cb = cb;
        }

        // Listener events come through as onSuccess with code 0 and the event name as message.
        // Bind results, errors and cancels pass through unchanged.
        public void onLoginAccountChanged(WALoginResult r) { cb.onSuccess(0, "onLoginAccountChanged", r); }
        public void onBoundAccountChanged(boolean bind, WABindResult r) { cb.onSuccess(0, "onBoundAccountChanged " + bind, r); }
        public void onRealNameAuthChanged(WAResult r) { cb.onSuccess(0, "onRealNameAuthChanged", r); }
        public void onLoginAccount(String platform) { cb.onSuccess(0, "onLoginAccount " + platform, null); }
        public void onBindingAccount(String token, String platform) { cb.onSuccess(0, "onBindingAccount " + platform, null); }
        public void onSuccess(int code, String message, WABindResult r) { cb.onSuccess(code, message, r); }
        public void onError(int code, String message, WABindResult r, Throwable t) { cb.onError(code, message, r, t); }
        public void onCancel() { cb.onCancel(); }
    }

    private static String json(Object result) {
        try {
            // Gson serializes the result; when it throws, the result's toString is printed
            // instead.
            return new Gson().toJson(result);
        } catch (RuntimeException e) {
            return String.valueOf(result);
        }
    }

    /** An uncaught exception with this message on a thread of the game's own. */
    private void crash(String message) throws InterruptedException {
        // The thread is named "game"; nothing catches the exception, so the thread's uncaught
        // exception handling runs.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "game");
        thread.start();
        // join returns only after the thread has ended, so that handling is done before report
        // runs.
        thread.join();
    }

    /** The tip texts of "sdk checkSelfPermission PERMISSION TIP|TIP WHEN DENIED": the rest of the line split at "|". */
    private static String tip(String[] args, int index) {
        // For "android.permission.CAMERA %s takes photos|Allow it in Settings", the words after
        // the permission rejoin into "%s takes photos|Allow it in Settings". Index 0 is then "%s
        // takes photos" and index 1 is "Allow it in Settings".
        String[] tips = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).split("\\|");
        // A line with only the permission, or a missing second part, gives null for that tip.
        return args.length > 1 && index < tips.length ? tips[index] : null;
    }

    @SuppressWarnings("rawtypes")
    private static WAPermissionCallback permissionCallback(WACallback callback) {
        return new WAPermissionCallback() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onRequestPermissionResult(String[] permissions, boolean[] granted) {
                // The permissions joined with commas become the message and the grant array the
                // result.
                callback.onSuccess(0, String.join(",", permissions), granted);
            }
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static WAAdMobAdsCallback adCallback(WACallback callback) {
        return new WAAdMobAdsCallback() {
            @Override
            public void onAdShowed() {
                // Ad events become successes named by the event, so they print like any call's
                // answer.
                callback.onSuccess(0, "onAdShowed", null);
            }

            @Override
            public void onAdDismissed() {
                callback.onSuccess(0, "onAdDismissed", null);
            }
        };
    }

    private void press(String text) {
        // A tap that finds nothing is printed instead of failing, so the script keeps going.
        if (!SdkTestEnv.press(current, text)) {
            System.out.println("  (nothing shows \"" + text + "\")");
        }
    }
}
