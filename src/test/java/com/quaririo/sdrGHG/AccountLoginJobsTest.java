/*
 * Drives the SDK's login flows as the game's script would: each test delivers a "pfCmd" JSON
 * command to the NativeAndroid engine, taps and types on the dialogs through SdkTestEnv, and reads
 * the script's replies from the engine's recorded calls. A fresh SdkServerStub starts before each
 * test and stops after it; tests seed it with accounts and read back the verification codes and
 * reset passwords it issued. Replies are found by position, so a test notes the size of
 * engine.getCalls() before acting and reply(before) parses the entry at that index. Results of
 * direct WAUserProxy calls are captured in Answer and asserted on.
 */
package com.quaririo.sdrGHG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.user.model.WAUser;
import com.wa.sdk.wa.LoginDialog;
import com.wa.sdk.wa.PolicyAgreementDialog;
import com.wa.sdk.wa.R;
import com.wa.sdk.wa.WALoginDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * WA accounts from gameLogin (email sign-up and login, find password, mobile login) and the
 * SDK's session calls, through the login screens and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginJobsTest {

    private static final String EMAIL = "hero@example.com";

    private SdkServerStub server;
    /**
     * A new MainActivity is built and set up for every test, so no dialog or screen carries over
     * between tests.
     */
    private MainActivity activity;
    /**
     * Read by reflection from MainActivity's private "nativeAndroid" field; deliver sends the
     * script's commands in, and getCalls lists what the SDK sent back, each entry a string that
     * starts with "callJS ".
     */
    private NativeAndroid engine;

    @Before
    public void start() throws Exception {
        server = SdkTestEnv.startServer("sdrghg_app_key");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What a callback heard: how ("success", "error", "cancel"), the code and the data. */
    private static final class Answer<T> implements WACallback<T> {
        /**
         * Stays null until one of the three methods runs, which is what the idleUntil loops below
         * poll for.
         */
        String how;
        int code;
        T data;

        @Override
        public void onSuccess(int code, String message, T data) {
            how = "success";
            this.code = code;
            this.data = data;
        }

        @Override
        public void onError(int code, String message, T data, Throwable throwable) {
            // Only the code is kept; data stays null on an error.
            how = "error";
            this.code = code;
        }

        @Override
        public void onCancel() {
            how = "cancel";
        }
    }

    /** A second of the player's time, then a tap on the view that shows text. */
    private void press(String text) {
        // Runs every main-looper task due within that second, so a dialog or view posted by the
        // last step exists before the tap; a failed tap fails the test with the text as its
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text, SdkTestEnv.press(activity, text));
    }

    private void type(String hint, String text) {
        // Fails the test, naming the hint, when SdkTestEnv.type reports that no field with that
        // hint took the text.
        assertTrue(hint, SdkTestEnv.type(activity, hint, text));
    }

    private void waitToast(String text) {
        // ShadowToast.showedToast looks at every toast shown so far, so an earlier toast with the
        // same text also satisfies the wait.
        assertTrue(text, SdkTestEnv.idleUntil(() -> ShadowToast.showedToast(text)));
    }

    private boolean showing(Class<?> dialog) {
        // An instance check, so a subclass of the given dialog class also counts as showing.
        return dialog.isInstance(SdkTestEnv.topDialog(activity));
    }

    /** gameLogin, agreeing to the policy where asked, up to the WA account dialog. */
    private void openAccountLogin() {
        engine.deliver("pfCmd", "{\"cmd\":\"gameLogin\",\"data\":{}}");
        assertTrue(SdkTestEnv.idleUntil(() -> showing(WALoginDialog.class)));
        // The result is not asserted: the tap may find no "Agree", and the flow goes on either
        // way.
        SdkTestEnv.press(activity, "Agree");
        press("Log in with mobile or email");
        assertTrue(SdkTestEnv.idleUntil(() -> showing(LoginDialog.class)));
    }

    /** The data of the script's next reply after the first before. */
    private JsonObject reply(int before) {
        assertTrue(SdkTestEnv.idleUntil(() -> engine.getCalls().size() > before));
        // The entry at index before is the first call made after the count was taken; for example,
        // with before = 3 and four calls recorded, index 3 is parsed.
        String call = engine.getCalls().get(before);
        // The "callJS " prefix is cut off, and the rest is parsed as a JSON object whose "data"
        // member holds retcode and userid.
        return JsonParser.parseString(call.substring("callJS ".length())).getAsJsonObject().getAsJsonObject("data");
    }

    /** gameLogin with the email and password; the user id it replies. */
    private String emailLogin(String password) {
        // Counted before the dialogs open, so reply finds the first call this login caused.
        int before = engine.getCalls().size();
        openAccountLogin();
        press("Email");
        type("Email", EMAIL);
        type("Password", password);
        press("Log in");
        JsonObject data = reply(before);
        // The retcode comes as a string; "0" marks a successful login.
        assertEquals("0", data.get("retcode").getAsString());
        return data.get("userid").getAsString();
    }

    private void logout() {
        int before = engine.getCalls().size();
        engine.deliver("pfCmd", "{\"cmd\":\"gameLogout\",\"data\":{}}");
        // Waits only for some new call; its content is not checked.
        assertTrue(SdkTestEnv.idleUntil(() -> engine.getCalls().size() > before));
    }

    @Test
    public void emailSignUpLogsInAndItsPasswordLogsInTheSameUserAgain() {
        int before = engine.getCalls().size();
        openAccountLogin();
        press("Email");
        press("Sign up");
        type("Email", EMAIL);
        press("Get code");
        waitToast("A verification code was sent to your email");
        // The code is read from the server only after the toast, since the toast shows once the
        // send request has been answered.
        type("Verification code", server.lastCode(EMAIL));
        type("Password", "Secret123");
        type("Confirm password", "Secret123");
        press("Sign up");

        JsonObject data = reply(before);
        assertEquals("0", data.get("retcode").getAsString());
        // The user id sent to the script is the one the SDK now holds as logged in.
        assertEquals(WASdkProperties.getInstance().getUserId(), data.get("userid").getAsString());
        logout();
        // After logout, the new password alone logs in to the user the sign-up created.
        assertEquals(data.get("userid").getAsString(), emailLogin("Secret123"));
    }

    @Test
    public void aWrongPasswordShowsItsMessageAndNothingReachesTheScript() {
        server.addWingaAccount(EMAIL, "Secret123");
        int before = engine.getCalls().size();
        openAccountLogin();
        press("Email");
        type("Email", EMAIL);
        type("Password", "Wrong999");
        press("Log in");

        // The server's refusal shows as a toast while the login dialog stays open.
        waitToast("Incorrect account or password (4036)");
        assertTrue(showing(LoginDialog.class));
        // An unchanged count means the script received no call at all.
        assertEquals(before, engine.getCalls().size());
        assertFalse(WASdkProperties.getInstance().isLogin());
    }

    @Test
    public void anEmptyEmailAndADifferentConfirmationAreRefusedBeforeAnyRequest() {
        openAccountLogin();
        press("Email");
        press("Log in");
        // Read right after the tap with no idling, so the email check must show its toast inside
        // the click itself, before any request.
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());

        press("Sign up");
        type("Email", EMAIL);
        press("Get code");
        waitToast("A verification code was sent to your email");
        type("Verification code", server.lastCode(EMAIL));
        type("Password", "Secret123");
        type("Confirm password", "Secret124");
        press("Sign up");
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        // The mismatched confirmation stops the sign-up request, yet the code from the earlier
        // send is still held by the server.
        assertEquals(0, server.getAcceptedCount("/v1/email_signup.do"));
        assertNotNull(server.lastCode(EMAIL));
    }

    @Test
    public void findPasswordWithTheEmailedCodeMakesTheMailedPasswordTheOneThatLogsIn() {
        String userId = server.addWingaAccount(EMAIL, "Secret123");
        openAccountLogin();
        press("Email");
        press("Forgot password?");
        // The find-password page is shown in a PolicyAgreementDialog.
        assertTrue(showing(PolicyAgreementDialog.class));
        type("Email", EMAIL);
        press("Get code");
        waitToast("A verification code was sent to your email");
        type("Verification code", server.lastCode(EMAIL));
        press("Reset password");
        waitToast("Your password has been reset.");
        assertTrue(SdkTestEnv.idleUntil(() -> showing(LoginDialog.class)));

        // Counted after the reset, so reply skips the earlier steps; the refused login below adds
        // no call, as the wrong-password test shows.
        int before = engine.getCalls().size();
        type("Email", EMAIL);
        type("Password", "Secret123");
        press("Log in");
        // The password the account was seeded with no longer works after the reset.
        waitToast("Incorrect account or password (4036)");
        // lastResetPassword gives the new password the server issued for this email.
        type("Password", server.lastResetPassword(EMAIL));
        press("Log in");
        assertEquals(userId, reply(before).get("userid").getAsString());
    }

    @Test
    public void mobileLoginTakesThePickedCountryCodeAndTheSmsCodeWhileTheCodeButtonCountsDown() {
        int before = engine.getCalls().size();
        openAccountLogin();
        press("Country code");
        press("United Kingdom");
        type("Mobile number", "7700900123");
        press("Get code");
        waitToast("A verification code was sent to your phone");
        // The server keys the code by the typed number with 44 in front, the prefix the test
        // expects the United Kingdom pick to add.
        String code = server.lastCode("447700900123");
        assertNotNull(code);

        TextView button = SdkTestEnv.topDialog(activity).findViewById(R.id.wa_btn_send_code_mobile_login);
        // Thirty seconds after the send the button shows a countdown and is disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        String counting = button.getText().toString();
        assertTrue(counting, counting.matches("Resend in \\d+s") && !button.isEnabled());
        // The tap on the disabled button sends nothing: the held code stays the same and the count
        // of accepted SMS requests stays at one.
        SdkTestEnv.press(activity, counting);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, server.lastCode("447700900123"));
        // By sixty seconds after the send the countdown has ended and the button offers "Get code"
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(button.isEnabled() && "Get code".contentEquals(button.getText()));

        type("Verification code", code);
        press("Log in");
        assertEquals("0", reply(before).get("retcode").getAsString());
        // After the successful login the server no longer holds a code for that number.
        assertNull(server.lastCode("447700900123"));
        assertEquals(1, server.getAcceptedCount("/v1/send_sms_code.do"));
    }

    @Test
    public void aRememberedWaLoginLogsInAgainWithTheCacheUntilItIsCleared() {
        server.addWingaAccount(EMAIL, "Secret123");
        String userId = emailLogin("Secret123");

        Answer<WALoginResult> cached = new Answer<>();
        // With the cache allowed, loginUI answers with the remembered user and shows no login
        // dialog.
        WAUserProxy.loginUI(activity, true, cached);
        assertTrue(SdkTestEnv.idleUntil(() -> cached.how != null));
        assertEquals(userId, cached.data.getUserId());
        assertFalse(showing(WALoginDialog.class));

        Answer<WALoginResult> uncached = new Answer<>();
        // Without the cache the login dialog shows, and closing it answers onCancel.
        WAUserProxy.loginUI(activity, false, uncached);
        assertTrue(SdkTestEnv.idleUntil(() -> showing(WALoginDialog.class)));
        press("Close");
        assertEquals("cancel", uncached.how);

        // Once the cache is cleared, even a cache-allowed loginUI shows the dialog.
        WAUserProxy.clearLoginCache();
        WAUserProxy.loginUI(activity, true, new Answer<>());
        assertTrue(SdkTestEnv.idleUntil(() -> showing(WALoginDialog.class)));
        press("Close");

        // After logout the email page offers the remembered email
        logout();
        openAccountLogin();
        press("Email");
        // SdkTestEnv.fields maps each hint to its field; the Email field already holds the
        // remembered address.
        assertEquals(EMAIL, SdkTestEnv.fields(activity).get("Email").getText().toString());

        Answer<WAResult> invalid = new Answer<>();
        WAUserProxy.setSessionInvalidListener("FACEBOOK", invalid);
        // Asserted right after the call with no idling, so the 400 answer comes synchronously.
        assertEquals(400, invalid.code);
    }

    @Test
    public void accountInfoAndTheBindingStateFollowTheLogin() {
        Answer<WAUser> none = new Answer<>();
        WAUserProxy.getAccountInfo(activity, "WINGA", none);
        // Before any login, getAccountInfo answers -202 at once, with no waiting.
        assertEquals(-202, none.code);
        assertTrue(WAUserProxy.isBoundPlatformAccount());

        int before = engine.getCalls().size();
        engine.deliver("pfCmd", "{\"cmd\":\"gameLogin\",\"data\":{}}");
        assertTrue(SdkTestEnv.idleUntil(() -> showing(WALoginDialog.class)));
        SdkTestEnv.press(activity, "Agree");
        press("Guest");
        String userId = reply(before).get("userid").getAsString();
        // After a guest login, isBoundPlatformAccount turns false.
        assertFalse(WAUserProxy.isBoundPlatformAccount());

        Answer<WAUser> info = new Answer<>();
        WAUserProxy.getAccountInfo(activity, "WINGA", info);
        assertTrue(SdkTestEnv.idleUntil(() -> info.how != null));
        // The WAUser's id is the SDK's client id, while getGhwUserId matches the user id sent to
        // the script.
        assertEquals(WASdkProperties.getInstance().getClientId(), info.data.getId());
        assertEquals(userId, info.data.getGhwUserId());
    }
}
