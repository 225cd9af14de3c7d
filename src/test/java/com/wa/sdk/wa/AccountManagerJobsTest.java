/*
 * Drives the SDK's account manager and bind dialog against a local server stub, starting from a
 * guest login made through the SDK's own login screen before each test. The test moves through the
 * screens by typing into fields and tapping labels through SdkTestEnv. It checks the SDK's answers
 * through three things: the callbacks recorded in heard, the bound list returned by
 * queryBoundAccount, and how many bind-list requests the server accepted. Because the
 * accepted-request count separates a saved answer from a server round trip, several tests assert
 * exact counts. Each test gets its own server, which is stopped afterwards.
 */
package com.wa.sdk.wa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quaririo.sdrGHG.MainActivity;
import com.quaririo.sdrGHG.SdkTestEnv;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WAAccount;
import com.wa.sdk.user.model.WAAccountCallback;
import com.wa.sdk.user.model.WAAccountResult;
import com.wa.sdk.user.model.WABindCallback;
import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.user.WASdkLogin;
import com.wa.sdk.wa.user.ui.activity.WAAccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The account manager and binding through WAUserProxy, the SDK's screens and the server stand-in,
 * after a guest login.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerJobsTest {

    /**
     * Counting accepted requests to this path shows whether a query reached the server or was
     * answered from saved accounts.
     */
    private static final String BIND_LIST = "/v4/bind_list.do";

    private SdkServerStub server;
    private MainActivity main;
    private String guestId;
    private Intent accountIntent;
    /** What the SDK told the callbacks, e.g. "changed 100001", "bound true 200", "error 400". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void logInAsGuest() {
        server = SdkTestEnv.startServer("sdrghg_app_key");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WAUserProxy.loginUI(main, false, new Recorder<WALoginResult>());
        // The privacy policy asks once in the process
        assertTrue(SdkTestEnv.idleUntil(() -> SdkTestEnv.press(main, "Agree") || shows(main, "Guest")));
        press(main, "Guest");
        assertTrue(SdkTestEnv.idleUntil(() -> !heard.isEmpty()));
        // The guest's id is kept to bind accounts to it on the server and to compare against after
        // a new account or a switch.
        guestId = WASdkProperties.getInstance().getUserId();
        // The SDK's session outlives a test, and each test's server numbers its users alike
        WASdkLogin.getInstance().getLoginSession().resetBoundAccount();
        // Setup's own login callback is cleared, so each test sees only what it caused.
        heard.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Records every callback the SDK makes into heard. */
    private class Recorder<T> implements WACallback<T>, WAAccountCallback {
        public void onSuccess(int code, String message, T result) {
            // A bind result is logged with its mobile number, so a test can read back the number
            // the SDK stored.
            heard.add(result instanceof WABindResult ? "bound " + ((WABindResult) result).getMobile() : "ok " + code);
        }
        public void onError(int code, String message, T result, Throwable t) { heard.add("error " + code); }
        public void onCancel() { heard.add("cancel"); }
        public void onLoginAccountChanged(WALoginResult r) { heard.add("changed " + r.getUserId()); }
        public void onBoundAccountChanged(boolean bind, WABindResult r) { heard.add("bound " + bind + " " + r.getCode()); }
        /**
         * Real-name changes are ignored; no test here checks them.
         */
        public void onRealNameAuthChanged(WAResult r) { }
    }

    /**
     * bindingAccount takes a WABindCallback; both extra hooks do nothing here.
     */
    private class BindRecorder extends Recorder<WABindResult> implements WABindCallback {
        public void onLoginAccount(String platform) { }
        public void onBindingAccount(String token, String platform) { }
    }

    /** The bound accounts WAUserProxy.queryBoundAccount answers, as "PLATFORM:id". */
    private String query() {
        List<String> accounts = new ArrayList<>();
        WAUserProxy.queryBoundAccount(new Recorder<WAAccountResult>() {
            @Override
            public void onSuccess(int code, String message, WAAccountResult result) {
                for (WAAccount account : result.getAccounts()) {
                    accounts.add(account.getPlatform() + ":" + account.getPlatformUserId());
                }
                heard.add("queried");
            }
        });
        // Removing the "queried" marker both detects the answer and keeps it out of heard, so
        // later assertions on heard are unaffected.
        assertTrue(SdkTestEnv.idleUntil(() -> heard.remove("queried")));
        // Returns the list form, e.g. "[FACEBOOK:fb-1]", or "[]" when nothing is bound.
        return accounts.toString();
    }

    private Activity openAccountManager() {
        WAUserProxy.openAccountManager(main, new Recorder<>());
        // The proxy only starts the activity on main; the test takes that intent, keeps it for
        // finished, and builds the manager itself.
        accountIntent = shadowOf(main).getNextStartedActivity();
        Activity manager = Robolectric.buildActivity(WAAccountActivity.class, accountIntent).setup().get();
        // The manager counts as loaded once a Bind or Unbind label shows.
        assertTrue(SdkTestEnv.idleUntil(() -> shows(manager, "Bind") || shows(manager, "Unbind")));
        return manager;
    }

    /** The manager finishes and hands its result to the app's activity. */
    private void finished(Activity manager) {
        assertTrue(SdkTestEnv.idleUntil(manager::isFinishing));
        // Hands the manager's result code and intent back to main, and then idles the main looper
        // to run the callbacks that follow.
        shadowOf(main).receiveResult(accountIntent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(Activity activity, String text) {
        return SdkTestEnv.texts(SdkTestEnv.topWindow(activity)).contains(text);
    }

    /** Taps text once it shows on the top window, past the double-tap guard of a button. */
    private static void press(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text, SdkTestEnv.idleUntil(() -> SdkTestEnv.press(activity, text)));
    }

    /** Fills the bind dialog's mobile page and taps Bind; code null for the one the server sends. */
    private void bindMobile(Activity activity, String number, String code) {
        SdkTestEnv.type(activity, "Mobile number", number);
        if (code == null) {
            press(activity, "Get code");
            // The server issues the code; the test waits for it and types exactly that value.
            assertTrue(SdkTestEnv.idleUntil(() -> server.lastCode() != null));
            code = server.lastCode();
        }
        SdkTestEnv.type(activity, "Verification code", code);
        press(activity, "Bind");
    }

    @Test
    public void theManagerListsTheGuestsWaysAndBindsAnEmailButKeepsAWaAccount() {
        Activity manager = openAccountManager();
        // A fresh guest has nothing bound, so the manager shows "Not bound".
        assertTrue(shows(manager, "Not bound"));

        press(manager, "Bind");
        press(manager, "Email");
        SdkTestEnv.type(manager, "Email", "player@example.com");
        press(manager, "Get code");
        assertTrue(SdkTestEnv.idleUntil(() -> server.lastCode("player@example.com") != null));
        SdkTestEnv.type(manager, "Verification code", server.lastCode());
        SdkTestEnv.type(manager, "Password", "secret123");
        SdkTestEnv.type(manager, "Confirm password", "secret123");
        press(manager, "Bind");

        assertTrue(SdkTestEnv.idleUntil(() -> shows(manager, "player@example.com")));
        // The bind arrives only as onBoundAccountChanged on the manager's Recorder, logged as
        // "bound true 200".
        assertEquals("[bound true 200]", heard.toString());
        assertEquals("[WINGA:player@example.com]", query());
        assertTrue(WAUserProxy.isBoundPlatformAccount());
        // The code never unbinds a WA account: the screen explains, the SDK call refuses
        press(manager, "Unbind");
        assertTrue(SdkTestEnv.topDialog(manager) instanceof CustomDialog);
        WAUserProxy.unBindAccount("WINGA", "player@example.com", new Recorder<>());
        // The refused unbind reports error 400, and a later query still lists the email account.
        assertEquals("[bound true 200, error 400]", heard.toString());
        assertEquals("[WINGA:player@example.com]", query());
    }

    @Test
    public void theManagerCanOpenWithTheUserComponent() {
        assertTrue(WAUserProxy.canOpenAccountManager());
    }

    @Test
    public void theBindDialogBindsAMobileAndRefreshesTheSavedAccounts() {
        // The server binds Facebook directly, so only the query shows it to the SDK.
        server.bindAccount(guestId, "FACEBOOK", "fb-1");
        assertEquals("[FACEBOOK:fb-1]", query());

        WAUserProxy.bindingAccount(main, "WINGA", "", new BindRecorder());
        bindMobile(main, "5550123", null);

        assertTrue(SdkTestEnv.idleUntil(() -> !heard.isEmpty()));
        // The callback's number may carry extra leading digits, so the test checks only that it
        // ends with the typed number.
        String mobile = heard.get(0).substring("bound ".length());
        assertTrue(mobile, mobile.endsWith("5550123"));
        assertTrue(SdkTestEnv.idleUntil(() -> server.getAcceptedCount(BIND_LIST) == 2));
        assertEquals("[FACEBOOK:fb-1, WINGA:" + mobile + "]", query());
    }

    @Test
    public void aBindTheServerRefusesShowsWhyAndChangesNothing() {
        server.addWingaAccount("15550123", "secret123");
        WAUserProxy.bindingAccount(main, "WINGA", "", new BindRecorder());

        bindMobile(main, "5550123", null);
        assertTrue(SdkTestEnv.idleUntil(() -> ShadowToast.showedToast("This mobile number is already in use")));
        // "000000" is not the code the server sent, so the bind fails on the code check.
        bindMobile(main, "5550124", "000000");
        assertTrue(SdkTestEnv.idleUntil(() -> ShadowToast.showedToast("Incorrect verification code")));

        // After both failures the dialog stays open, no callback fires and the server holds no
        // bound accounts.
        assertTrue(SdkTestEnv.topDialog(main) instanceof BindWaDialog);
        assertEquals("[]", heard.toString());
        assertEquals("[]", query());
    }

    @Test
    public void aSecondQueryIsAnsweredFromTheSavedAccountsAndAnUnbindRefreshesThem() {
        server.bindAccount(guestId, "FACEBOOK", "fb-1");
        assertEquals("[FACEBOOK:fb-1]", query());
        // This Google bind reaches only the server, so the next query, answered from saved
        // accounts, still omits it and the count stays at 1.
        server.bindAccount(guestId, "GOOGLE", "g-1");

        assertEquals("[FACEBOOK:fb-1]", query());
        assertEquals(1, server.getAcceptedCount(BIND_LIST));

        // The unbind asks the list first, and reloads and saves it after
        WAUserProxy.unBindAccount("FACEBOOK", "fb-1", new Recorder<>());
        // The count reaches 3 from the first query plus the unbind's request before and reload
        // after; Google remaining keeps isBoundPlatformAccount true.
        assertTrue(SdkTestEnv.idleUntil(() -> server.getAcceptedCount(BIND_LIST) == 3
                && WAUserProxy.isBoundPlatformAccount()));
        assertEquals("[ok 200]", heard.toString());
        // This query is answered from the reloaded saved list, so the count stays at 3.
        assertEquals("[GOOGLE:g-1]", query());
        assertEquals(3, server.getAcceptedCount(BIND_LIST));
    }

    @Test
    public void aNewAccountInTheManagerIsANewUserAfterTheWarning() {
        Activity manager = openAccountManager();
        press(manager, "New account");
        // Choosing a new account first shows a warning dialog, and OK confirms it.
        assertTrue(SdkTestEnv.topDialog(manager) instanceof CustomDialog);
        press(manager, "OK");
        finished(manager);

        String userId = WASdkProperties.getInstance().getUserId();
        assertNotEquals(guestId, userId);
        // The change arrives through onLoginAccountChanged carrying the new user's id.
        assertEquals("[changed " + userId + "]", heard.toString());
    }

    @Test
    public void switchingInTheManagerLogsInAsTheChosenAccount() {
        // Moving off the guest first makes the later switch back to the guest observable.
        WAUserProxy.createNewAccount(new Recorder<>());
        assertTrue(SdkTestEnv.idleUntil(() -> !heard.isEmpty()));
        assertNotEquals(guestId, WASdkProperties.getInstance().getUserId());
        heard.clear();

        Activity manager = openAccountManager();
        press(manager, "Switch");
        press(manager, "Guest");
        finished(manager);

        // Choosing Guest in the switch screen logs in as the original guest and reports that id.
        assertEquals("[changed " + guestId + "]", heard.toString());
        assertEquals(guestId, WASdkProperties.getInstance().getUserId());
    }
}
