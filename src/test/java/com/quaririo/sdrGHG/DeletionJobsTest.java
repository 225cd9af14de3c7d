/*
 * Runs account deletion from the script's delAccount command and from WAUserProxy, against a fresh
 * server for each test. MainActivity starts WAAccountDeletionActivity with an intent that
 * Robolectric records but does not launch; top() builds the screen from that intent when it is
 * first needed, and press() hands its result back to MainActivity once it finishes, as the system
 * would, then destroys it. Screens are read as one string of their texts joined by " | ", so
 * assertions follow the order of texts on screen. Script replies are compared as raw "callJS"
 * strings, and the caller's callback answers collect in answers.
 */
package com.quaririo.sdrGHG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WADeleteResult;
import com.wa.sdk.wa.WebDialog;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.user.deletion.ui.WAAccountDeletionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Account deletion: delAccount's screens (agreement, identity check, applied), the deletion
 * request without screens, and a login to an account whose deletion is pending.
 */
@RunWith(RobolectricTestRunner.class)
public class DeletionJobsTest {

    private SdkServerStub server;
    private MainActivity main;
    private NativeAndroid engine;
    /**
     * Holds the deletion screen's controller while it is open and null otherwise, so top() falls
     * back to MainActivity.
     */
    private ActivityController<WAAccountDeletionActivity> deletion;
    /**
     * The intent the deletion screen was built from, passed back with its result so MainActivity
     * can match it to the request.
     */
    private Intent started;
    /** What the caller's callback answered: "onSuccess CODE", "onError CODE" or "onCancel". */
    private final List<String> answers = new ArrayList<>();

    /**
     * Raw, so the one instance serves requestDeleteAccount, cancelRequestDeleteAccount and
     * requestDeleteAccountUI despite their different result types.
     */
    @SuppressWarnings("rawtypes")
    private final WACallback callback = new WACallback() {
        @Override
        public void onSuccess(int code, String message, Object result) {
            answers.add("onSuccess " + code);
        }

        @Override
        public void onError(int code, String message, Object result, Throwable throwable) {
            answers.add("onError " + code);
        }

        @Override
        public void onCancel() {
            answers.add("onCancel");
        }
    };

    @Before
    public void start() throws Exception {
        server = SdkTestEnv.startServer("sdrghg_app_key");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = ReflectionHelpers.getField(main, "nativeAndroid");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the app's work and the server's answers run for half a second. */
    private static void settle() {
        // Uses wall-clock time: idleUntil keeps the app's loopers running until 500 ms have
        // passed, and its result is ignored.
        long end = System.currentTimeMillis() + 500;
        SdkTestEnv.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The screen on top: the deletion screen once MainActivity started it, else MainActivity. */
    private Activity top() {
        if (deletion == null) {
            // getNextStartedActivity removes the intent from Robolectric's queue, so each start is
            // built only once; it is asked again only after the previous deletion screen is gone.
            started = shadowOf(main).getNextStartedActivity();
            if (started != null) {
                deletion = Robolectric.buildActivity(WAAccountDeletionActivity.class, started).setup();
            }
        }
        return deletion != null ? deletion.get() : main;
    }

    private String screen() {
        // Reads the top window of the top screen, so a dialog over it is what gets read.
        return SdkTestEnv.texts(SdkTestEnv.topWindow(top()));
    }

    private void waitFor(String screenStart) {
        // On failure the message is the screen's text as it stood.
        assertTrue(screen(), SdkTestEnv.idleUntil(() -> screen().startsWith(screenStart)));
    }

    /** The player taps text once it shows; a finished deletion screen hands its result back and goes. */
    private void press(String text) {
        // The tap is retried while the loopers run, so the text may appear some time after the
        // call.
        assertTrue(text, SdkTestEnv.idleUntil(() -> SdkTestEnv.press(top(), text)));
        if (deletion != null && deletion.get().isFinishing()) {
            ShadowActivity shadow = shadowOf(deletion.get());
            // Delivers the finished screen's result code and data to MainActivity for the intent
            // that started it.
            shadowOf(main).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
            // Destroyed and cleared, so the next top() returns MainActivity or picks up a newly
            // started screen.
            deletion.destroy();
            deletion = null;
        }
        // Each tap is followed by half a second of app and server work.
        settle();
    }

    /** Sends a script command, taps; answers the script's replies. */
    private List<String> command(String cmd, String... taps) {
        int count = engine.getCalls().size();
        engine.deliver("pfCmd", "{\"cmd\":\"" + cmd + "\",\"data\":{}}");
        for (String tap : taps) {
            press(tap);
        }
        settle();
        // Copies the calls made since the command; an empty list means the script received no
        // reply.
        return new ArrayList<>(engine.getCalls().subList(count, engine.getCalls().size()));
    }

    /** The data of the only reply since count, once it came. */
    private JsonObject reply(int count) {
        SdkTestEnv.idleUntil(() -> engine.getCalls().size() > count);
        List<String> replies = engine.getCalls().subList(count, engine.getCalls().size());
        // Exactly one reply is allowed; any extra call fails the test and lists them all.
        assertEquals(replies.toString(), 1, replies.size());
        return JsonParser.parseString(replies.get(0).substring("callJS ".length())).getAsJsonObject().getAsJsonObject("data");
    }

    /** gameLogin as the guest, agreeing to the privacy policy where the screen asks; the user id. */
    private String loginAsGuest() {
        int count = engine.getCalls().size();
        engine.deliver("pfCmd", "{\"cmd\":\"gameLogin\",\"data\":{}}");
        // Stops when "Guest" shows or when a tap on "Agree" succeeds; in the latter case
        // press("Guest") then waits for the login screen.
        SdkTestEnv.idleUntil(() -> screen().contains("Guest") || SdkTestEnv.press(main, "Agree"));
        press("Guest");
        JsonObject data = reply(count);
        assertEquals("0", data.get("retcode").getAsString());
        return data.get("userid").getAsString();
    }

    @Test
    public void delAccountAsksForTheTickThenAppliesAndLogsOut() {
        loginAsGuest();
        // While the agreement screen is up the script gets no reply.
        assertEquals(List.of(), command("delAccount"));
        press("Next");
        assertEquals("Please read and agree to the Account Deletion Agreement first", ShadowToast.getTextOfLatestToast());
        // The screen's texts end with the checkbox, Cancel and Next, in that order.
        assertTrue(screen().endsWith("I have read the Account Deletion Agreement | Cancel | Next"));

        press("I have read the Account Deletion Agreement");
        press("Next");
        LocalDate today = LocalDate.now();
        // Dates show as LocalDate.toString formats them, the deletion date fifteen days after
        // today.
        waitFor("You applied on " + today + ". The account will be deleted on " + today.plusDays(15) + ", 15 days later");
        int count = engine.getCalls().size();
        press("Finish");
        // Finish sends the script exactly one call, a loginout command, and the SDK is logged out.
        assertEquals(List.of("callJS {\"cmd\":\"loginout\"}"), engine.getCalls().subList(count, engine.getCalls().size()));
        assertFalse(WASdkProperties.getInstance().isLogin());
    }

    @Test
    public void identityCheckRefusesEmptyOrInvalidInputAndSubmitsTheAccountsIdentity() {
        String userId = loginAsGuest();
        // The server now holds this name and ID number as the identity of the guest's account; the
        // logout and second guest login follow before the deletion starts.
        server.verifyIdentity(userId, "张三", "11010519491231002X");
        command("gameLogout");
        loginAsGuest();
        command("delAccount", "I have read the Account Deletion Agreement", "Next");

        // Each row gives the name, the ID number and the toast expected: an empty name, then an
        // empty number, then a number the app refuses itself, then one the server answers with a
        // 400 message.
        String[][] steps = {{"", "", "Real name"}, {"张三", "", "ID card number"},
            {"张三", "110105194912310021", "Invalid ID card number"},
            {"张三", "440304199001011233", "请求失败(400):The name or ID number is not the account's"}};
        for (String[] step : steps) {
            SdkTestEnv.type(top(), "Real name", step[0]);
            SdkTestEnv.type(top(), "ID card number", step[1]);
            press("Next");
            assertTrue(SdkTestEnv.idleUntil(() -> step[2].equals(ShadowToast.getTextOfLatestToast())));
        }
        // None of the four attempts led the server to accept a deletion application.
        assertEquals(0, server.getAcceptedCount("/v1/apply_delete_account.do"));
        // The verified number with a lowercase final letter passes the check and the application
        // goes through.
        SdkTestEnv.type(top(), "ID card number", "11010519491231002x");
        press("Next");
        waitFor("You applied on " + LocalDate.now());
    }

    @Test
    public void eachScreenComesBackWhenTheSystemRecreatesIt() {
        String userId = loginAsGuest();
        server.verifyIdentity(userId, "张三", "11010519491231002X");
        command("gameLogout");
        loginAsGuest();
        command("delAccount");
        // Builds the deletion screen from MainActivity's recorded start, so deletion is set before
        // the first recreate.
        top();
        deletion.recreate();
        press("I have read the Account Deletion Agreement");
        press("Next");
        deletion.recreate();
        // Typing succeeds after the re-creation, so the identity page came back with its fields.
        assertTrue(SdkTestEnv.type(top(), "Real name", "张三"));
        assertTrue(SdkTestEnv.type(top(), "ID card number", "11010519491231002X"));
        press("Next");
        String applied = "You applied on " + LocalDate.now();
        waitFor(applied);
        deletion.recreate();
        // The applied page, with the same date, shows again after a third re-creation.
        waitFor(applied);
    }

    @Test
    public void theAgreementsLinkShowsTheAgreementOfTheClientParameters() {
        loginAsGuest();
        command("delAccount", "Account Deletion Agreement");

        WebDialog dialog = (WebDialog) SdkTestEnv.topDialog(top());
        // The web dialog's only text is the agreement's title.
        assertEquals("Account Deletion Agreement", screen());
        WebView web = dialog.findViewById(com.wa.sdk.wa.R.id.webview);
        // The client parameters load once a process: from the first test's server
        String url = WASdkOnlineParameter.getInstance().getClientParameter().getDeleteAccountProtocolURL();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/agreement/delete\\.html"));
        // The WebView loaded exactly the agreement url from the client parameters.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aLoginToAPendingDeletionCancelsItOnOkAndLogsTheSameUserIn() {
        String userId = loginAsGuest();
        // dates[1] is written after dates[0], so waiting for it implies both are set.
        String[] dates = new String[2];
        WAUserProxy.requestDeleteAccount(new WACallback<WADeleteResult>() {
            @Override
            public void onSuccess(int code, String message, WADeleteResult result) {
                dates[0] = code + " " + result.getApplyDate();
                dates[1] = result.getDeleteDate();
            }

            @Override
            public void onError(int code, String message, WADeleteResult result, Throwable throwable) {
            }

            @Override
            public void onCancel() {
            }
        });
        SdkTestEnv.idleUntil(() -> dates[1] != null);
        // The request answers code 200 with today as the apply date.
        assertEquals("200 " + LocalDate.now(), dates[0]);
        command("gameLogout");

        // A login to the account pending deletion gives the script no reply while the prompt
        // shows.
        assertEquals(List.of(), command("gameLogin", "Guest"));
        waitFor("Your account is due to be deleted on " + dates[1] + " | Cancel the deletion and log in? | Cancel | OK");
        int count = engine.getCalls().size();
        press("OK");
        // OK cancels the deletion and logs in the same user the guest login first gave.
        assertEquals(userId, reply(count).get("userid").getAsString());
    }

    @Test
    public void decliningToCancelThePendingDeletionLeavesTheScriptWithoutALogin() {
        loginAsGuest();
        command("delAccount", "I have read the Account Deletion Agreement", "Next", "Finish");

        // Cancel on the prompt sends the script nothing, leaves the SDK logged out and returns to
        // the login screen.
        assertEquals(List.of(), command("gameLogin", "Guest", "Cancel"));
        assertFalse(WASdkProperties.getInstance().isLogin());
        assertTrue(screen(), screen().contains("Guest | Log in with mobile or email"));
    }

    @Test
    public void cancelRequestDeleteAccountLetsTheNextLoginThrough() {
        String userId = loginAsGuest();
        command("delAccount", "I have read the Account Deletion Agreement", "Next", "Finish");

        WAUserProxy.cancelRequestDeleteAccount(userId, callback);
        SdkTestEnv.idleUntil(() -> !answers.isEmpty());
        // The cancellation answers onSuccess with code 200, after which the guest login passes
        // with no prompt and gives the same user.
        assertEquals(List.of("onSuccess 200"), answers);
        assertEquals(userId, loginAsGuest());
    }

    @Test
    public void cancelOnTheAgreementClosesItTheScriptGetsNothingTheCallerOnCancel() {
        loginAsGuest();
        assertEquals(List.of(), command("delAccount", "Cancel"));
        // Cancel closes the deletion screen, leaving MainActivity on top with no reply to the
        // script.
        assertEquals(main, top());

        WAUserProxy.requestDeleteAccountUI(main, callback);
        press("Cancel");
        // Started by the caller, the same Cancel reaches the callback as onCancel, and the login
        // stays.
        assertEquals(List.of("onCancel"), answers);
        assertTrue(WASdkProperties.getInstance().isLogin());
    }

    @Test
    public void requestDeleteAccountWithoutALoginIsRefused() {
        WAUserProxy.requestDeleteAccount(callback);
        // Without a login the request is refused at once with -202, before any waiting.
        assertEquals(List.of("onError -202"), answers);
    }
}
