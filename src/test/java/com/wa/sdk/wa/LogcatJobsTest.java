/*
 * Tests the SDK's debugging tools. They cover the floating LOG button that
 * WACommonProxy.enableLogcat adds as a window of its own, the LogcatActivity it opens with its
 * Log, Crash and Device tabs, and the crash report sent when the app starts again. Each test calls
 * start first, which starts the server and writes the debug-mode flag into the app's manifest
 * metadata before MainActivity is built. After a test, the LOG button is pressed again if the log
 * screen was opened, and then the server stops.
 */
package com.wa.sdk.wa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;

import com.quaririo.sdrGHG.AndroidPlatform;
import com.quaririo.sdrGHG.MainActivity;
import com.quaririo.sdrGHG.SdkTestEnv;
import com.wa.sdk.common.WACommonProxy;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.wa.common.logcat.WALogcat;
import com.wa.sdk.wa.common.logcat.ui.activity.LogcatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The logcat and crash tools: the floating entry, the log, crash and device tabs, crash reports.
 */
@RunWith(RobolectricTestRunner.class)
public class LogcatJobsTest {

    private SdkServerStub server;
    private MainActivity main;
    /**
     * Set by openLogcat. stop uses it to tell whether the log screen was opened in this test.
     */
    private LogcatActivity logcat;

    /** Starts the app with the manifest's debug mode setting as given. */
    private void start(boolean debugMode) {
        server = SdkTestEnv.startServer("sdrghg_app_key");
        Application app = RuntimeEnvironment.getApplication();
        // The metadata is changed in Robolectric's package info before MainActivity is built, so
        // the setting is in place when the app starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("com.wa.sdk.DEBUG_MODE", debugMode);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        if (logcat != null) {
            SdkTestEnv.press(main, "LOG");
        }
        server.stop();
    }

    private static boolean entryShows() {
        // The entry is a Button added straight to the window manager. It is therefore looked for
        // among the window root views, not among an activity's views.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window instanceof Button && "LOG".contentEquals(((Button) window).getText())) {
                return true;
            }
        }
        return false;
    }

    /** Taps the entry and opens the screen it starts. */
    private void openLogcat() {
        assertTrue(SdkTestEnv.press(main, "LOG"));
        // Robolectric records the start instead of performing it, and the screen is then built
        // from that recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogcatActivity.class.getName(), intent.getComponent().getClassName());
        logcat = Robolectric.buildActivity(LogcatActivity.class, intent).setup().get();
    }

    private void tap(String text) {
        assertTrue(SdkTestEnv.press(logcat, text));
        SdkTestEnv.idleUntil(() -> true);
    }

    private String shown() {
        return SdkTestEnv.texts(SdkTestEnv.topWindow(logcat));
    }

    @Test
    public void theEntryOpensTheLogWithWhatWasLoggedAndClearEmptiesIt() {
        start(true);
        WACommonProxy.enableLogcat(main);
        LogUtil.i("GAME", "Level 7 loaded");
        openLogcat();
        // The first tab shown on opening offers the Only CP events option.
        assertTrue(shown().contains("Only CP events"));

        tap("Log");
        ListView list = logcat.findViewById(R.id.wa_sdk_lv_log);
        // A list item ends with the tag and the message, as in "/GAME Level 7 loaded". The match
        // uses endsWith and ignores whatever comes before the slash.
        assertTrue(listed(list, "/GAME Level 7 loaded"));
        tap("Clear");
        assertFalse(listed(list, "/GAME Level 7 loaded"));
    }

    private static boolean listed(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Checks each adapter item's text by how it ends. An empty list gives false.
            if (list.getAdapter().getItem(i).toString().endsWith(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theEntryShowsOnlyInDebugModeAndGoesWithDisable() {
        // With debug mode off in the manifest, enabling adds no entry. Turning debug mode on
        // through LogUtil makes the next enable show the entry, and disable removes it.
        start(false);
        WACommonProxy.enableLogcat(main);
        assertFalse(entryShows());

        LogUtil.setDebugMode(true);
        WACommonProxy.enableLogcat(main);
        assertTrue(entryShows());
        WACommonProxy.disableLogcat(main);
        assertFalse(entryShows());
    }

    @Test
    public void aCrashIsHandedOnListedShownReportedAtTheNextStartAndCleared() throws Exception {
        start(true);
        Thread game = new Thread(() -> {
            // An exception left uncaught on its own thread. The SDK's crash handling passes it on,
            // and AndroidPlatform keeps each throwable that reaches it, so the last one kept is
            // this crash.
            throw new IllegalStateException("Out of cheese");
        });
        game.start();
        game.join();
        Throwable handedOn = AndroidPlatform.crashes().get(AndroidPlatform.crashes().size() - 1);
        assertEquals("Out of cheese", handedOn.getMessage());

        WACommonProxy.enableLogcat(main);
        openLogcat();
        tap("Crash");
        ListView list = logcat.findViewById(R.id.wa_sdk_lv_crash);
        // Exactly one crash file is listed. Tapping it by its file name shows its stack trace,
        // whose first frame lies in this test class.
        assertEquals(1, list.getCount());
        tap(((File) list.getAdapter().getItem(0)).getName());
        assertTrue(shown().contains("java.lang.IllegalStateException: Out of cheese\n\tat com.wa.sdk.wa.LogcatJobsTest"));
        tap("Close");
        tap("Delete all");
        assertEquals(0, list.getCount());

        // A second MainActivity stands for the next start of the app. At that start the server
        // receives a report that begins with the crash.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(SdkTestEnv.idleUntil(() -> !server.getCrashReports().isEmpty()));
        assertTrue(server.getCrashReports().get(0).startsWith("java.lang.IllegalStateException: Out of cheese"));
    }

    @Test
    public void theDeviceTabShowsThisDevice() {
        // The model is set before start so the Device tab reads it.
        ShadowBuild.setModel("Pixel Test 9");
        start(true);
        WACommonProxy.enableLogcat(main);
        openLogcat();
        tap("Device");

        String shown = shown();
        // The tab begins with the client ID followed by the label of its copy button.
        assertTrue(shown.startsWith(WACoreProxy.getClientId(main) + " | Copy client ID"));
        assertTrue(shown.contains("Build.MODEL: Pixel Test 9"));
        assertTrue(shown.contains("Build.VERSION.RELEASE: " + Build.VERSION.RELEASE));
    }

    @Test
    public void eventsLoggedOnTwoThreadsAtOnceKeepTheirTimes() throws Exception {
        start(true);
        // Two times far apart are each logged 3000 times from two threads at once. Every line must
        // show its own time in the default time zone, so times mixed between the threads fail the
        // check.
        long[] times = {0L, 4102444800000L};
        Thread[] threads = new Thread[times.length];
        for (int t = 0; t < times.length; t++) {
            long time = times[t];
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 3000; i++) {
                    WACommonProxy.logEvent("APPSFLYER", "at" + time, time, "");
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        SdkTestEnv.idleUntil(() -> true);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        int[] kept = new int[times.length];
        for (int i = 0; i < WALogcat.getInstance().getEventCount(); i++) {
            String line = WALogcat.getInstance().getEventLine(i).toString();
            for (int t = 0; t < times.length; t++) {
                // A line belongs to time t when its event name follows a full-width colon and ends
                // the line. Each such line counts toward kept[t].
                if (line.contains("：at" + times[t] + "\n")) {
                    assertTrue(line, line.contains(format.format(new Date(times[t]))));
                    kept[t]++;
                }
            }
        }
        // All 3000 events of each thread must be kept.
        assertArrayEquals(new int[]{3000, 3000}, kept);
    }

    @Test
    public void theCheckedEventsLeaveOutTheInternalLinesWhereverTheyStand() {
        start(true);
        // stripInternalLines drops the lines keyed 发送平台, value and sdkTime wherever they stand,
        // and keeps the other lines in order. When nothing else is left, the result is empty.
        assertEquals("事件校验：校验正常\nitem：a\n返回内容：code = 200", EventCheckUtils.stripInternalLines(new SpannableStringBuilder(
                "发送平台：WINGSDK\n事件校验：校验正常\nvalue：1\nitem：a\nvalue：1\n返回内容：code = 200")).toString());
        assertEquals("事件校验：校验正常", EventCheckUtils.stripInternalLines(new SpannableStringBuilder(
                "sdkTime：1\n事件校验：校验正常")).toString());
        assertEquals("", EventCheckUtils.stripInternalLines(new SpannableStringBuilder("发送平台：WINGSDK\nvalue：1")).toString());
    }
}
