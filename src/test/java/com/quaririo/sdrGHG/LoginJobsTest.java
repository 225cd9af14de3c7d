/*
 * Drives the game script's login and logout through the WA login screen against a server from
 * SdkTestEnv, under Robolectric. Each test starts the server, builds MainActivity and reads its
 * private nativeAndroid engine, which delivers script messages and records the app's replies as
 * strings. The command helper sends a pfCmd message, runs an optional player action while the
 * reply is pending, then parses the first call recorded after the send. onLoginScreen supplies
 * that action by waiting for the login dialog and tapping buttons. The tests then check the reply,
 * the SDK's login state and whether the login screen is still showing.
 */
package com.quaririo.sdrGHG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.wa.WALoginDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/**
 * gameLogin and gameLogout from the game script, through the WA login screen and the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private SdkServerStub server;
    private MainActivity activity;
    private NativeAndroid engine;

    @Before
    public void start() throws Exception {
        // The server is started before the activity is built and is stopped in stopServer after
        // each test.
        server = SdkTestEnv.startServer("sdrghg_app_key");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // nativeAndroid is private, so it is read by reflection; deliver and getCalls are the
        // tests' only way into the script bridge.
        engine = ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sends a script command and waits for the app's next reply to it. */
    private JsonObject command(String cmd, Runnable player) {
        // The reply is taken as the first call added after this count, so earlier calls such as a
        // previous login's reply are skipped: with 3 calls already recorded, the reply is
        // getCalls().get(3).
        int before = engine.getCalls().size();
        engine.deliver("pfCmd", "{\"cmd\":\"" + cmd + "\",\"data\":{}}");
        // The player action runs after delivery because the login screen only appears once the
        // command is handled; gameLogout passes null since there is nothing to tap.
        if (player != null) {
            player.run();
        }
        assertTrue(SdkTestEnv.idleUntil(() -> engine.getCalls().size() > before));
        String call = engine.getCalls().get(before);
        assertTrue(call.startsWith("callJS "));
        // A recorded call such as callJS {"cmd":"loginout"} loses its prefix and parses to the
        // JSON object {"cmd":"loginout"}.
        return JsonParser.parseString(call.substring("callJS ".length())).getAsJsonObject();
    }

    private boolean loginScreenShows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ShadowDialog lists every dialog that was ever shown, so isShowing is needed to leave
            // out a login screen that has already closed.
            if (dialog instanceof WALoginDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the WA login screen, agrees to the policy where it asks, then taps text. */
    private Runnable onLoginScreen(String text) {
        return () -> {
            assertTrue(SdkTestEnv.idleUntil(this::loginScreenShows));
            // The Agree press is not asserted, because the policy prompt only appears on some
            // runs; only the final tap must succeed.
            SdkTestEnv.press(activity, "Agree");
            SdkTestEnv.idleUntil(() -> true);
            assertTrue(SdkTestEnv.press(activity, text));
        };
    }

    private JsonObject loginAsGuest() {
        JsonObject reply = command("gameLogin", onLoginScreen("Guest"));
        assertEquals("gameLogin", reply.get("cmd").getAsString());
        return reply.getAsJsonObject("data");
    }

    @Test
    public void gameLoginOpensTheLoginWaysAndLogsInTheGuest() {
        JsonObject data = loginAsGuest();

        assertEquals("0", data.get("retcode").getAsString());
        assertEquals(WASdkProperties.getInstance().getUserId(), data.get("userid").getAsString());
        // The test only fixes the token's length at 32 characters, not its content.
        assertEquals(32, data.get("token").getAsString().length());
        assertEquals("en", data.get("lg").getAsString());
        assertFalse(loginScreenShows());
    }

    @Test
    public void closingTheLoginScreenRepliesFailure() {
        JsonObject reply = command("gameLogin", onLoginScreen("Close"));

        assertEquals("-1", reply.getAsJsonObject("data").get("retcode").getAsString());
        assertFalse(WASdkProperties.getInstance().isLogin());
    }

    @Test
    public void theSameGuestAfterLogoutIsTheSameUser() {
        String userId = loginAsGuest().get("userid").getAsString();

        // The logout reply carries no data member, so the whole object is compared as a string.
        assertEquals("{\"cmd\":\"loginout\"}", command("gameLogout", null).toString());
        assertFalse(WASdkProperties.getInstance().isLogin());
        JsonObject again = loginAsGuest();
        assertEquals("0", again.get("retcode").getAsString());
        // Logging in again as the same guest after logout must give back the userid from the first
        // login.
        assertEquals(userId, again.get("userid").getAsString());
    }

    @Test
    public void aBannedAccountIsRefusedWithTheServersMessage() {
        String userId = loginAsGuest().get("userid").getAsString();
        // The userid is known only after a first login, so the ban comes after it, followed by a
        // logout so the next gameLogin opens the screen again.
        server.banUser(userId);
        command("gameLogout", null);

        // The screen stays open with the server's message; the player closes it
        JsonObject reply = command("gameLogin", () -> {
            onLoginScreen("Guest").run();
            assertTrue(SdkTestEnv.idleUntil(() -> ShadowToast.showedToast("This account has been banned")));
            assertTrue(loginScreenShows());
            assertTrue(SdkTestEnv.press(activity, "Close"));
        });
        assertEquals("-1", reply.getAsJsonObject("data").get("retcode").getAsString());
        assertFalse(WASdkProperties.getInstance().isLogin());
    }
}
