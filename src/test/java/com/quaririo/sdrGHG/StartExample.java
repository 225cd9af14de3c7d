package com.quaririo.sdrGHG;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.wa.sdk.stub.SdkServerStub;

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
import java.util.List;

/**
 * The start example: starts MainActivity under Robolectric and plays the game script and the
 * player from a file (-Dscript=FILE), one line a step:
 * <pre>
 *   {"cmd":"initSdk","data":{}}     a message to pfCmd
 *   sendToNative hello              a message to another native interface
 *   press Guest                     a tap on the view that shows this text
 *   # ...                           a comment
 * </pre>
 * It prints each step, every reply the app sends to the script, and the texts of each toast,
 * dialog and activity that opens. Its name keeps it out of the plain test run.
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

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8);
        SdkServerStub server = SdkTestEnv.startServer("sdrghg_app_key");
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
            } else {
                int space = line.indexOf(' ');
                String name = space < 0 ? line : line.substring(0, space);
                if (!engine.deliver(name, space < 0 ? "" : line.substring(space + 1))) {
                    System.out.println("  (no native interface " + name + ")");
                }
            }
            report();
        }
        System.out.println("[server] tracked events taken: " + server.getAcceptedCount("/v3.do"));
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

    /** The texts of the top window: the newest dialog showing over the activity, else the activity. */
    private String screen() {
        Dialog dialog = SdkTestEnv.topDialog(current);
        if (dialog != null) {
            return "[dialog " + dialog.getClass().getSimpleName() + "] " + SdkTestEnv.texts(SdkTestEnv.laidOut(dialog.getWindow().getDecorView()));
        }
        return "[activity " + current.getClass().getSimpleName() + "] " + SdkTestEnv.texts(SdkTestEnv.laidOut(current.getWindow().getDecorView()));
    }

    private void press(String text) {
        if (!SdkTestEnv.press(current, text)) {
            System.out.println("  (nothing shows \"" + text + "\")");
        }
    }
}
