/*
 * Drives the SDK's CN account screens end to end under Robolectric. Each test starts the test
 * server and the app's MainActivity, opens a screen through WAUserProxy, and then presses buttons
 * and types into fields by their visible text through SdkTestEnv. Robolectric does not start
 * screens by itself. So opened builds each screen from the intent its launcher recorded, and
 * closed hands the finished screen's result back by hand. Each step waits on the main looper with
 * idleUntil before asserting. Both callbacks write what they hear into the shared heard list,
 * which tests compare in order.
 */
package com.wa.sdk.wa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.quaririo.sdrGHG.MainActivity;
import com.quaririo.sdrGHG.SdkTestEnv;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WAAccountCallback;
import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.user.AccountManager;
import com.wa.sdk.wa.user.WASdkLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The CN account screens through the SDK calls that open them (openAccountSwitchManager: the CN
 * login page; openAccountCenter: the account centre) from the app's MainActivity, with the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CnAccountJobsTest {

    /**
     * Started before each test in start and stopped after it. Tests add accounts to it with
     * addWingaAccount and read the SMS codes it sent.
     */
    private SdkServerStub server;
    /**
     * The app's own activity, set up before each test. The SDK screens here are launched from it,
     * and closed delivers their results to it.
     */
    private MainActivity main;
    /** what the callers' callbacks heard, in order */
    private final List<String> heard = new ArrayList<>();

    /**
     * Passed to openAccountSwitchManager and loginWA. Each outcome becomes one entry of heard, and
     * a success carries the user ID so a test can check which account logged in.
     */
    private final WACallback<WALoginResult> loginCallback = new WACallback<WALoginResult>() {
        @Override
        public void onSuccess(int code, String message, WALoginResult result) {
            heard.add("success " + result.getUserId());
        }

        @Override
        public void onError(int code, String message, WALoginResult result, Throwable throwable) {
            heard.add("error " + code);
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }
    };

    /**
     * Passed to openAccountCenter. It records account changes with the new user ID and real-name
     * results with their code, which tests compare as strings such as "realName 200".
     */
    private final WAAccountCallback accountCallback = new WAAccountCallback() {
        @Override
        public void onLoginAccountChanged(WALoginResult result) {
            heard.add("changed " + result.getUserId());
        }

        @Override
        public void onBoundAccountChanged(boolean isBind, WABindResult result) {
            heard.add("bound");
        }

        @Override
        public void onRealNameAuthChanged(WAResult result) {
            heard.add("realName " + result.getCode());
        }
    };

    @Before
    public void start() throws Exception {
        server = SdkTestEnv.startServer("sdrghg_app_key");
        // setup() takes the activity through create, start and resume, so it can launch SDK
        // screens right away.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The activity that from started, running. */
    private Activity opened(Activity from) throws Exception {
        // Peeking leaves the recorded start in place, so closed can later take it with
        // getNextStartedActivityForResult and pair the result with it. The class named in the
        // intent is then built with that intent, so its extras reach it.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    /** Waits for done to finish and hands its result to from. */
    private void closed(Activity from, Activity done) {
        // If the screen never finishes, this fails with the texts of its top window as the
        // message, which shows what was on screen instead. receiveResult hands the result code and
        // data to from as if the system returned them, so the SDK can report to the caller.
        assertTrue(SdkTestEnv.texts(SdkTestEnv.topWindow(done)), SdkTestEnv.idleUntil(done::isFinishing));
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // The condition is always true; the call only gives work queued by the result its turn
        // before the test asserts.
        SdkTestEnv.idleUntil(() -> true);
    }

    private boolean shows(Activity activity, String text) {
        // Waits for the text because screens fill their pages from server replies on the looper.
        // It returns false instead of failing, so each caller decides whether the text must
        // appear.
        return SdkTestEnv.idleUntil(() -> SdkTestEnv.texts(SdkTestEnv.topWindow(activity)).contains(text));
    }

    private void press(Activity activity, String text) {
        // Checking first makes a missing button fail with the window's texts as the message. After
        // the press, the work it queued gets its turn.
        assertTrue(text + ": " + SdkTestEnv.texts(SdkTestEnv.topWindow(activity)), shows(activity, text));
        assertTrue(SdkTestEnv.press(activity, text));
        SdkTestEnv.idleUntil(() -> true);
    }

    private void type(Activity activity, String hint, String text) {
        // Fails with the hint as the message when no field with that hint takes the text.
        assertTrue(hint, SdkTestEnv.type(activity, hint, text));
    }

    /** Sends the SMS code of the page and types what the server sent. */
    private void typeCode(Activity activity) {
        // The last code is read before the press, so the wait below ends only on a new code and
        // not on one left from an earlier request in the same test.
        String before = server.lastCode();
        press(activity, "Get code");
        assertTrue(SdkTestEnv.idleUntil(() -> server.lastCode() != null && !server.lastCode().equals(before)));
        type(activity, "Verification code", server.lastCode());
    }

    /** Opens the CN login page and its mobile login. */
    private Activity mobileLogin() throws Exception {
        // Opens the CN login page from main. Its result reaches loginCallback once the page
        // finishes.
        WAUserProxy.openAccountSwitchManager(main, loginCallback);
        Activity cn = opened(main);
        press(cn, "Mobile login");
        return cn;
    }

    private void loginGuest() {
        // Logs in as a guest directly through AccountManager with the SDK's client ID and waits
        // for any callback. It then clears heard, so a test sees only what its own steps cause.
        AccountManager.getInstance().loginWA("GUEST", WASdkProperties.getInstance().getClientId(), "", loginCallback, "");
        assertTrue(SdkTestEnv.idleUntil(() -> !heard.isEmpty()));
        heard.clear();
    }

    @Test
    public void aMobileLogsInWithItsSmsCodeAndTheCallerGetsTheResult() throws Exception {
        // Waits until the SDK says the account switch screen can be opened.
        assertTrue(SdkTestEnv.idleUntil(WAUserProxy::canOpenAccountSwitch));
        Activity cn = mobileLogin();
        type(cn, "Mobile number", "13800138000");
        typeCode(cn);
        // The real code is kept here because the wrong code typed next replaces it in the field;
        // it is typed again after the failure.
        String code = server.lastCode();
        type(cn, "Verification code", "000000");
        press(cn, "Login");

        // A wrong code: the login page stays with the failure
        assertTrue(SdkTestEnv.idleUntil(() -> ShadowToast.showedToast("Login failed")));
        assertFalse(cn.isFinishing());
        type(cn, "Verification code", code);
        press(cn, "Login");
        closed(main, cn);

        // heard must hold exactly one success, with the user ID the SDK now records as logged in.
        assertEquals(List.of("success " + WASdkProperties.getInstance().getUserId()), heard);
        // A success dialog is left showing over the caller after the login page closes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CNLoginSuccessDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNewPasswordSetBySmsCodeLogsInAndTheOldOneNoLonger() throws Exception {
        // Registers an account with this mobile number and password on the server, and returns its
        // user ID for the final check.
        String userId = server.addWingaAccount("13800138000", "old123");
        Activity cn = mobileLogin();
        type(cn, "Mobile number", "13800138000");
        press(cn, "Log in with password");
        press(cn, "Forgot password");
        type(cn, "Mobile number", "13800138000");
        typeCode(cn);
        type(cn, "New password", "new123");
        press(cn, "Confirm");
        // Confirming the new password returns to password login, which offers the way back to code
        // login.
        assertTrue(shows(cn, "Log in with verification code"));

        type(cn, "Password", "old123");
        press(cn, "Login");
        // The old password is refused with a toast and the page stays open, so the new one can be
        // typed on the same page.
        assertTrue(SdkTestEnv.idleUntil(() -> ShadowToast.showedToast("Incorrect mobile number or password")));
        type(cn, "Password", "new123");
        press(cn, "Login");
        closed(main, cn);
        assertEquals(List.of("success " + userId), heard);
    }

    @Test
    public void theGetCodeButtonIsFreeAgainAfterAVisitToThePasswordPage() throws Exception {
        Activity cn = mobileLogin();
        type(cn, "Mobile number", "13800138000");
        // After Get code is pressed, the test leaves through the password and forgot-password
        // pages and comes back. The button must then be enabled and labelled Get code again.
        press(cn, "Get code");
        press(cn, "Log in with password");
        press(cn, "Forgot password");
        // Back leaves only the forgot-password page, so the next press happens on the password
        // page.
        cn.onBackPressed();
        press(cn, "Log in with verification code");

        Button code = cn.findViewById(R.id.btn_account_login_get_verification_code);
        assertTrue(code.isEnabled());
        assertEquals("Get code", code.getText().toString());
    }

    @Test
    public void backPopsOnePageAndTheLastBackCancels() throws Exception {
        Activity cn = mobileLogin();
        // The first back goes from mobile login to the page for choosing a login way, and the
        // screen stays open. The second back finishes it, and the caller hears cancel.
        cn.onBackPressed();
        assertTrue(shows(cn, "Choose a login way"));
        assertFalse(cn.isFinishing());
        cn.onBackPressed();
        closed(main, cn);
        assertEquals(List.of("cancel"), heard);
    }

    @Test
    public void theCentreShowsTheBoundMobileAndTheRealNameState() throws Exception {
        server.addWingaAccount("13800138000", "abc123");
        Activity cn = mobileLogin();
        type(cn, "Mobile number", "13800138000");
        press(cn, "Log in with password");
        type(cn, "Password", "abc123");
        press(cn, "Login");
        closed(main, cn);

        // Opens the account centre for the account that has just logged in.
        WAUserProxy.openAccountCenter(main, accountCallback);
        Activity centre = opened(main);
        // The bound mobile is shown masked: 13800138000 shows as 138****8000, with the first three
        // and last four digits kept.
        assertTrue(shows(centre, "138****8000"));
        press(centre, "Real-name authentication");
        Activity page = opened(centre);
        type(page, "Real name", "\u5f20\u4e09");
        type(page, "ID card number", "11010519491231002X");
        press(page, "Submit");
        // The real-name page was launched from the centre, so its result goes back to the centre
        // and not to main.
        closed(centre, page);

        // The account callback hears the real-name result with code 200, and the centre shows the
        // new state.
        assertTrue(heard.contains("realName 200"));
        assertTrue(shows(centre, "Real-name authentication finished"));
    }

    @Test
    public void theWarningLeadsAGuestToBindAMobile() throws Exception {
        loginGuest();
        WAUserProxy.openAccountCenter(main, accountCallback);
        Activity centre = opened(main);
        // A guest has no bound account, and the centre warns about that.
        assertTrue(shows(centre, "No account bound yet"));
        // From the warning, Change account leads to Bind account. Mobile number, SMS code and
        // password are all entered on the centre screen.
        press(centre, "Change account");
        press(centre, "Bind account");
        press(centre, "Bind");
        type(centre, "Mobile number", "13900139000");
        typeCode(centre);
        type(centre, "Password", "abc123");
        press(centre, "Confirm");
        closed(main, centre);

        // A freshly opened centre shows the newly bound mobile masked.
        WAUserProxy.openAccountCenter(main, accountCallback);
        assertTrue(shows(opened(main), "139****9000"));
    }

    @Test
    public void theWarningsChangeButtonWaitsThenChangesTheAccount() throws Exception {
        loginGuest();
        String userId = server.addWingaAccount("13800138000", "abc123");
        WAUserProxy.openAccountCenter(main, accountCallback);
        Activity centre = opened(main);
        assertTrue(shows(centre, "No account bound yet"));
        press(centre, "Change account");
        // The warning's change button starts out disabled and becomes enabled only after the
        // looper has run, so it is checked both before and after waiting.
        View change = centre.findViewById(R.id.btn_account_change_go_change);
        assertFalse(change.isEnabled());
        assertTrue(SdkTestEnv.idleUntil(change::isEnabled));
        press(centre, "Change account");
        press(centre, "Mobile login");
        type(centre, "Mobile number", "13800138000");
        press(centre, "Log in with password");
        type(centre, "Password", "abc123");
        press(centre, "Login");
        closed(main, centre);

        // Changing account is reported only through onLoginAccountChanged, and the SDK's current
        // user becomes the registered account.
        assertEquals(List.of("changed " + userId), heard);
        assertEquals(userId, WASdkProperties.getInstance().getUserId());
    }

    @Test
    public void theAccountCentreNeedsALogin() throws Exception {
        // With no login, the centre finishes at once and asks for a login by toast.
        WAUserProxy.openAccountCenter(main, accountCallback);
        Activity centre = opened(main);
        assertTrue(centre.isFinishing());
        assertTrue(ShadowToast.showedToast("Please log in first"));
    }

    @Test
    public void bothCnScreensTakeSixTenthsOfALandscapeScreen() throws Exception {
        // +land switches the resources to landscape. It is set before any SDK screen is built, so
        // their windows use it.
        RuntimeEnvironment.setQualifiers("+land");
        loginGuest();
        WAUserProxy.openAccountCenter(main, accountCallback);
        Activity centre = opened(main);
        // 60 percent of the screen width, truncated by the int cast; a width of 800 px gives 480.
        // The real-name page opened from the centre must use the same width and wrap its height.
        int width = (int) (centre.getResources().getDisplayMetrics().widthPixels * 0.6f);
        assertEquals(width, centre.getWindow().getAttributes().width);
        press(centre, "Real-name authentication");
        WindowManager.LayoutParams params = opened(centre).getWindow().getAttributes();
        assertEquals(width, params.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.height);
    }
}
