package com.quaririo.sdrGHG;

import android.os.Environment;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What Android has in place before any app code runs and Robolectric lacks: shared storage that
 * is mounted, and the platform's own handler of uncaught exceptions (on a phone it ends the
 * process), which the SDK's CrashHandler finds at start and hands each crash on to. This one
 * prints and keeps what it takes, and the process lives on. Set before each test's application.
 */
public final class AndroidPlatform implements TestEnvironmentLifecyclePlugin, Thread.UncaughtExceptionHandler {

    private static final List<Throwable> CRASHES = new CopyOnWriteArrayList<>();

    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        CRASHES.add(e);
        System.out.println("[platform] uncaught on thread " + thread.getName() + ": " + e);
    }

    /** The crashes handed on to the platform, oldest first. */
    public static List<Throwable> crashes() {
        return CRASHES;
    }
}
