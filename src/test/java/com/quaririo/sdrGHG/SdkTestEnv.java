package com.quaririo.sdrGHG;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.wa.sdk.stub.SdkServerStub;

import org.robolectric.RuntimeEnvironment;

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
}
