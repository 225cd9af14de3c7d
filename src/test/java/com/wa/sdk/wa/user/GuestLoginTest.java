/*
 * Sends guest logins through AccountManager.loginWA to the server started by SdkTestEnv and checks
 * the callback outcomes. start gives the server an app key and initializes the SDK from a plain
 * activity. loginGuest records each outcome as "success:code" or "error:code" in results, keeps
 * each successful WALoginResult in logins, and waits until a new entry arrives.
 */
package com.wa.sdk.wa.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaririo.sdrGHG.SdkTestEnv;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.user.model.WALoginResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's login request through its HTTP layer to the server stand-in and back.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestLoginTest {

    private SdkServerStub server;
    private final List<String> results = new ArrayList<>();
    private final List<WALoginResult> logins = new ArrayList<>();

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The key given here decides whether the server accepts the app's signature.
     */
    private void start(String serverAppKey) {
        server = SdkTestEnv.startServer(serverAppKey);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WACoreProxy.initialize(activity, null);
    }

    private void loginGuest() {
        // The size is taken before the call, so a second login waits for its own outcome and not
        // for the first one's.
        int before = results.size();
        AccountManager.getInstance().loginWA("GUEST", "", "", new WACallback<WALoginResult>() {
            @Override
            public void onSuccess(int code, String message, WALoginResult result) {
                results.add("success:" + code);
                logins.add(result);
            }

            @Override
            public void onError(int code, String message, WALoginResult result, Throwable throwable) {
                results.add("error:" + code);
            }

            @Override
            public void onCancel() {
                results.add("cancel");
            }
        }, "");
        assertTrue(SdkTestEnv.idleUntil(() -> results.size() > before));
    }

    @Test
    public void aGuestLogsInAsTheSameUserAgain() {
        start("sdrghg_app_key");
        loginGuest();
        loginGuest();

        assertEquals(List.of("success:200", "success:200"), results);
        WALoginResult first = logins.get(0);
        assertFalse(first.getUserId().isEmpty());
        // The token is 32 characters long. The second guest login gets the same user and token,
        // and AccountManager's session holds that user.
        assertEquals(32, first.getToken().length());
        assertEquals(first.getUserId(), logins.get(1).getUserId());
        assertEquals(first.getToken(), logins.get(1).getToken());
        assertEquals(first.getUserId(), AccountManager.getInstance().getLoginSession().getUserId());
    }

    @Test
    public void aRequestWithAWrongSignIsRefused() {
        // The server knows another key than the app signs with
        start("another_app_key");
        loginGuest();

        // The server refuses the signature, and the SDK reports error 400.
        assertEquals(List.of("error:400"), results);
    }

    @Test
    public void anUnreachableServerIsALoginError() {
        start("sdrghg_app_key");
        // Stopped before the login so the request cannot reach it; the SDK reports error 400 and
        // stays logged out.
        server.stop();
        loginGuest();

        assertEquals(List.of("error:400"), results);
        assertFalse(com.wa.sdk.core.WASdkProperties.getInstance().isLogin());
    }
}
