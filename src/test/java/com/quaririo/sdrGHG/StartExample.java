package com.quaririo.sdrGHG;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.wa.sdk.common.WACommonProxy;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.user.WAUserProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    private NativeAndroid engine;
    private Activity current;
    private int callsSeen;
    private String lastScreen = "";
    private final List<Activity> stack = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private CharSequence lastToast;
    private SdkServerStub server;

    /** A public SDK call that no script command reaches, given the line's arguments. */
    private interface SdkCall {
        @SuppressWarnings("rawtypes")
        void run(String[] args, WACallback callback);
    }

    /** The calls that "sdk NAME ARG..." runs, each on the current activity. */
    private final Map<String, SdkCall> calls = new LinkedHashMap<>();

    {
        calls.put("loginUI", (a, cb) -> WAUserProxy.loginUI(current, Boolean.parseBoolean(a[0]), cb));
        calls.put("logout", (a, cb) -> WAUserProxy.logout());
        calls.put("clearLoginCache", (a, cb) -> WAUserProxy.clearLoginCache());
        calls.put("setSessionInvalidListener", (a, cb) -> WAUserProxy.setSessionInvalidListener(a[0], cb));
        calls.put("entryLoginInit", (a, cb) -> WAUserProxy.entryLoginInit(current, current.getIntent()));
        calls.put("openPrivacyAgreementWindow", (a, cb) -> WAUserProxy.openPrivacyAgreementWindow(current, cb));
        // account manager and binding

        // CN account screens

        // account deletion

        // payment

        // event tracking

        // user centre, floating page, review, customer service

        // logcat and crash tools
        calls.put("setDebugMode", (a, cb) -> LogUtil.setDebugMode(Boolean.parseBoolean(a[0])));
        calls.put("enableLogcat", (a, cb) -> WACommonProxy.enableLogcat(current));
        calls.put("disableLogcat", (a, cb) -> WACommonProxy.disableLogcat(current));
        calls.put("initialize", (a, cb) -> WACoreProxy.initialize(current, cb));
        calls.put("log", (a, cb) -> WACommonProxy.log(a[0], String.join(" ", Arrays.copyOfRange(a, 1, a.length))));

        // permissions, consent, ads, invites, download link
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8);
        server = SdkTestEnv.startServer("sdrghg_app_key");
        System.out.println("[server] " + server.getBaseUrl());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field field = MainActivity.class.getDeclaredField("nativeAndroid");
        field.setAccessible(true);
        engine = (NativeAndroid) field.get(main);
        current = main;
        System.out.println("[activity MainActivity] " + SdkTestEnv.texts(main.getWindow().getDecorView()));
        report();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("{")) {
                engine.deliver("pfCmd", line);
            } else if (line.startsWith("press ")) {
                press(line.substring(6));
            } else if (line.startsWith("type ")) {
                type(line.substring(5));
            } else if (line.equals("code")) {
                System.out.println("  code: " + server.lastCode());
            } else if (line.startsWith("sdk ")) {
                sdk(line.substring(4).split(" "));
            } else if (line.startsWith("crash ")) {
                crash(line.substring(6));
            } else {
                int space = line.indexOf(' ');
                String name = space < 0 ? line : line.substring(0, space);
                if (!engine.deliver(name, space < 0 ? "" : line.substring(space + 1))) {
                    System.out.println("  (no native interface " + name + ")");
                }
            }
            report();
        }
        List<String> events = new ArrayList<>();
        for (JSONObject event : server.getTrackedEvents()) {
            events.add(event.optString("event"));
        }
        System.out.println("[server] tracked events taken: " + events.size() + " " + events);
        for (String crash : server.getCrashReports()) {
            System.out.println("[server] crash report taken: " + crash.split("\n")[0]);
        }
        server.stop();
    }

    /** Lets the app's work run, then prints what came of it. */
    private void report() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = engine.getCalls();
        for (; callsSeen < calls.size(); callsSeen++) {
            System.out.println("< " + calls.get(callsSeen));
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("[toast] " + toast);
            lastToast = toast;
        }
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(current);
            intents.add(next);
            current = Robolectric.buildActivity(type, next).setup().get();
        } else if (next != null) {
            System.out.println("[intent] " + next.getAction() + " " + next.getDataString());
        }
        // A finished activity hands its result back to the one that started it
        while (current.isFinishing() && !stack.isEmpty()) {
            Activity done = current;
            current = stack.remove(stack.size() - 1);
            shadowOf(current).receiveResult(intents.remove(intents.size() - 1),
                    shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
        String screen = screen();
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
        }
    }

    /** The texts of the top window: a popup, the newest dialog showing over the activity, else the activity. */
    private String screen() {
        View window = SdkTestEnv.topWindow(current);
        Dialog dialog = SdkTestEnv.topDialog(current);
        String name = window == current.getWindow().getDecorView() ? "activity " + current.getClass().getSimpleName()
                : dialog != null && window == dialog.getWindow().getDecorView() ? "dialog " + dialog.getClass().getSimpleName()
                : "popup";
        return "[" + name + "] " + SdkTestEnv.texts(window);
    }

    /** Types into the field whose hint starts the line; the longest such hint wins. */
    private void type(String line) {
        String hint = null;
        for (String h : SdkTestEnv.fields(current).keySet()) {
            if (line.startsWith(h + " ") && (hint == null || h.length() > hint.length())) {
                hint = h;
            }
        }
        if (hint == null) {
            System.out.println("  (no field " + SdkTestEnv.fields(current).keySet() + " starts \"" + line + "\")");
            return;
        }
        SdkTestEnv.type(current, hint, line.substring(hint.length() + 1).replace("{code}", String.valueOf(server.lastCode())));
    }

    @SuppressWarnings("rawtypes")
    private void sdk(String[] words) {
        SdkCall call = calls.get(words[0]);
        if (call == null) {
            System.out.println("  (no sdk call " + words[0] + "; known: " + calls.keySet() + ")");
            return;
        }
        String tag = "[sdk " + words[0] + "] ";
        call.run(Arrays.copyOfRange(words, 1, words.length), new WACallback() {
            @Override
            public void onSuccess(int code, String message, Object result) {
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

    private static String json(Object result) {
        try {
            return new Gson().toJson(result);
        } catch (RuntimeException e) {
            return String.valueOf(result);
        }
    }

    /** An uncaught exception with this message on a thread of the game's own. */
    private void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "game");
        thread.start();
        thread.join();
    }

    private void press(String text) {
        if (!SdkTestEnv.press(current, text)) {
            System.out.println("  (nothing shows \"" + text + "\")");
        }
    }
}
