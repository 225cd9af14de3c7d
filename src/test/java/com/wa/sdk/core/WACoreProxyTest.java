/*
 * Checks core initialisation, which builds components from manifest meta-data keys of the form
 * "com.wa.sdk.component.<PLATFORM>.<MODULE>". Before each test the setup adds three track entries
 * for test platforms to the app's meta-data and builds an activity. The tests then call
 * WACoreProxy.initialize and inspect the component factory, the SDK properties, the user facade's
 * error for an unregistered platform, and the fan-out of a tracked event to every track module. A
 * separate test checks that the client id stays the same.
 */
package com.wa.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.wa.sdk.af.core.WAAFCore;
import com.wa.sdk.af.track.WAAFTrack;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.track.WAITrack;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.track.model.WALevelAchievedEvent;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WALoginResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WACoreProxyTest {

    /** A track module that the test registers beside the app's own. */
    public static class RecordingTrack extends WAITrack {
        /**
         * The list is static, so the subclass and every instance write to it; setUp clears it for
         * each test.
         */
        static final List<String> events = new ArrayList<>();

        @Override
        public void trackEvent(Context context, WAEvent event) {
            // The runtime class name tells entries from the subclass apart from entries from the
            // base class.
            events.add(getClass().getSimpleName() + ":" + event.getDefaultEventName());
        }
    }

    public static class OtherRecordingTrack extends RecordingTrack {
    }

    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable package info lets the test add meta-data that initialize then
        // picks up as components.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.wa.sdk.component.TEST1.TRA", RecordingTrack.class.getName());
        metaData.putString("com.wa.sdk.component.TEST2.TRA", OtherRecordingTrack.class.getName());
        metaData.putString("com.wa.sdk.component.TEST3.TRA", OtherRecordingTrack.class.getName());
        RecordingTrack.events.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Turns each outcome into a string in results, e.g. "success:200" or "error:-102:<message>".
     */
    private <T> WACallback<T> recorder() {
        return new WACallback<T>() {
            @Override
            public void onSuccess(int code, String message, T result) {
                results.add("success:" + code);
            }

            @Override
            public void onError(int code, String message, T result, Throwable throwable) {
                results.add("error:" + code + ":" + message);
            }

            @Override
            public void onCancel() {
                results.add("cancel");
            }
        };
    }

    @Test
    public void initializeLoadsTheRegisteredComponents() {
        WACoreProxy.initialize(activity, recorder());

        assertEquals(List.of("success:200"), results);
        // Initialisation also fills the shared SDK properties, including this app id.
        assertEquals("sdrghg", WASdkProperties.getInstance().getSdkAppId());
        Object core = WAComponentFactory.createComponent("APPSFLYER", "CORE");
        assertTrue(core instanceof WAAFCore);
        // A second request returns the same object, so components are kept per platform and
        // module.
        assertSame(core, WAComponentFactory.createComponent("APPSFLYER", "CORE"));
        assertTrue(WAComponentFactory.createComponent("APPSFLYER", "TRA") instanceof WAAFTrack);
        // Pairs with no registered class yield null rather than an exception.
        assertNull(WAComponentFactory.createComponent("FACEBOOK", "USR"));
        assertNull(WAComponentFactory.createComponent("APPSFLYER", "PAY"));
        // one class serving two platforms is a multi-platform module
        assertTrue(WASdkProperties.getInstance().isMultiPlatformModule("TEST2"));
        assertFalse(WASdkProperties.getInstance().isMultiPlatformModule("TEST1"));
    }

    @Test
    public void facadeReportsAnUnregisteredPlatformAsNotSupported() {
        // A null callback is accepted by initialize.
        WACoreProxy.initialize(activity, null);
        WAUserProxy.login(activity, "FACEBOOK", this.<WALoginResult>recorder(), "");

        // The facade reports a missing user module through onError with code -102 and names the
        // platform in the message.
        assertEquals(List.of("error:-102:Login api not supported for FACEBOOK platform : load api failed"), results);
    }

    @Test
    public void trackedEventReachesEveryRegisteredTrackModule() {
        WACoreProxy.initialize(activity, null);
        // Tracking the level event also stores level 12 in the SDK properties.
        new WALevelAchievedEvent(12).track(activity);

        assertEquals(12, WASdkProperties.getInstance().getLevel());
        // OtherRecordingTrack is registered under two platforms but appears only once, so the
        // multi-platform module receives the event a single time.
        assertEquals(List.of("RecordingTrack:ghw_level_achieved", "OtherRecordingTrack:ghw_level_achieved"),
                RecordingTrack.events);
    }

    @Test
    public void clientIdStaysForTheInstallation() {
        String clientId = WACoreProxy.getClientId(activity);
        // The id is 32 characters long and comes back the same whether an activity or the
        // application context is passed.
        assertEquals(32, clientId.length());
        assertEquals(clientId, WACoreProxy.getClientId(activity.getApplicationContext()));
    }
}
