/*
 * Exercises the SDK's permission checks, consent and ad calls, invite rewards and update link
 * against MainActivity under Robolectric. Each test gets its own SdkServerStub, started before it
 * and stopped after it. Callbacks append outcome strings to the shared results list, and successes
 * also store their payload in data. Tests then compare that list exactly, or inspect Robolectric's
 * shadow state and the texts of the top window. start() or loginAndEnterServer() must run before
 * any helper that touches activity, and loginAndEnterServer() first resets the SDK's static
 * singletons so the login starts from scratch.
 */
package com.quaririo.sdrGHG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.wa.sdk.admob.WAAdMobPublicProxy;
import com.wa.sdk.af.AppsFlyerLogTags;
import com.wa.sdk.admob.model.WAAdMobAdsCallback;
import com.wa.sdk.common.WACommonProxy;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAPermissionCallback;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.wa.R;
import com.wa.sdk.wa.WALoginDialog;
import com.wa.sdk.wa.user.floating.WAFloatingWebActivity;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.ShowNoticeEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Permissions, consent, ads, invite rewards and the download link, through the SDK's public calls
 * on the game's activity and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

    /**
     * The permission most tests use; the rationale and denial cases set up Robolectric's shadow
     * state for it.
     */
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Replaced before each test; startServer writes its base URL into the app's meta-data, so the
     * SDK's requests in that test reach this instance.
     */
    private SdkServerStub server;
    /**
     * Null until start() or loginAndEnterServer() builds it; press, screen and systemAnswers all
     * dereference it.
     */
    private MainActivity activity;
    /**
     * Ordered log of every callback seen. Tests compare it to an exact list, so an extra or
     * repeated callback fails them. JUnit makes a new test instance per method, so it starts empty
     * for each test.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Payload of the latest onSuccess; each success overwrites it, while errors and cancels leave
     * it unchanged.
     */
    private Object data;

    /**
     * Runs before each test; startServer also calls newProcess, so every test begins with the
     * SDK's singletons cleared.
     */
    @Before
    public void startServer() {
        server = SdkTestEnv.startServer("sdrghg_app_key");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void start() {
        // setup() drives the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A condition that already holds makes idleUntil return after one idle pass of the main
        // looper, which runs the work the start posted.
        SdkTestEnv.idleUntil(() -> true);
    }

    private void listenForTheNotice() {
        // Registered between newProcess and start so the notice of that start is caught; each
        // notice shown appends "notice" to results.
        Didomi.getInstance().addEventListener(new EventListener() {
            @Override
            public void showNotice(ShowNoticeEvent event) {
                results.add("notice");
            }
        });
    }

    private void loginAndEnterServer() throws Exception {
        // Robolectric keeps static fields between tests, so the SDK's managers are cleared before
        // a login that must start from nothing.
        SdkTestEnv.newProcess();
        start();
        // The game bridge is a private field of MainActivity, read by reflection; deliver feeds it
        // a message as the game script would.
        NativeAndroid engine = ReflectionHelpers.getField(activity, "nativeAndroid");
        engine.deliver("pfCmd", "{\"cmd\":\"gameLogin\",\"data\":{}}");
        // The login dialog appears asynchronously, so this waits up to ten seconds for it before
        // tapping anything.
        assertTrue(SdkTestEnv.idleUntil(() -> SdkTestEnv.topDialog(activity) instanceof WALoginDialog));
        // The agreement is tapped first without asserting the result, so the step passes whether
        // or not an "Agree" button shows.
        SdkTestEnv.press(activity, "Agree");
        SdkTestEnv.idleUntil(() -> true);
        assertTrue(SdkTestEnv.press(activity, "Guest"));
        // isLogin turns true only once the guest login has gone through the server, which the
        // invite calls below rely on.
        assertTrue(SdkTestEnv.idleUntil(() -> WASdkProperties.getInstance().isLogin()));
        // A role report of type 2 with server "s1" and role "r1001", sent after the login so the
        // invite calls run for an entered server and role.
        engine.deliver("pfCmd", "{\"cmd\":\"report\",\"data\":{\"type\":2,\"serverId\":\"s1\",\"roleId\":\"r1001\","
                + "\"name\":\"Hero\",\"level\":1,\"ctime\":1765000000}}");
    }

    private <T> WACallback<T> recorder() {
        // Each outcome becomes one entry: a success with code 200 and message "Create invite
        // success" is recorded as "success 200 Create invite success".
        return new WACallback<T>() {
            @Override
            public void onSuccess(int code, String message, T result) {
                results.add("success " + code + " " + message);
                data = result;
            }

            @Override
            public void onError(int code, String message, T result, Throwable throwable) {
                results.add("error " + code + " " + message);
            }

            @Override
            public void onCancel() {
                results.add("cancel");
            }
        };
    }

    /** Waits for the next answer of the server's part. */
    private void answered(int count) {
        // count is the total number of entries expected so far, not the number of new ones: the
        // third call in a row waits for 3. The test fails if the count isn't reached within ten
        // seconds.
        assertTrue(SdkTestEnv.idleUntil(() -> results.size() >= count));
    }

    private WAPermissionCallback permissions() {
        return new WAPermissionCallback() {
            @Override
            public void onCancel() {
                results.add("cancel");
            }

            @Override
            public void onRequestPermissionResult(String[] permissions, boolean[] granted) {
                // Only the first permission and its grant are recorded, as
                // "android.permission.CAMERA=true".
                results.add(permissions[0] + "=" + granted[0]);
            }
        };
    }

    /** The system's answer to the last permission request, as the activity hands it on. */
    private void systemAnswers(int grant) {
        // Robolectric records the last requestPermissions call; its request code and permissions
        // are handed back unchanged.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Passes the system's answer to the SDK as the activity's onRequestPermissionsResult
        // would, with one grant value for the one permission requested.
        WACommonProxy.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions, new int[]{grant});
        SdkTestEnv.idleUntil(() -> true);
    }

    private void press(String text) {
        // Fails the test when no view shows the text, then runs what the tap posted.
        assertTrue(SdkTestEnv.press(activity, text));
        SdkTestEnv.idleUntil(() -> true);
    }

    private String screen() {
        // Visible texts of the top window joined with " | ", e.g. "sdrGHG takes photos | Not now |
        // Ask again".
        return SdkTestEnv.texts(SdkTestEnv.topWindow(activity));
    }

    @Test
    public void aGrantedPermissionAnswersAtOnce() {
        start();
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // No looper idle follows, so a recorded result shows the callback ran before
        // checkSelfPermission returned.
        WACommonProxy.checkSelfPermission(activity, CAMERA, permissions());

        assertEquals(List.of(CAMERA + "=true"), results);
        // Null means no permission request reached the system at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aDeniedPermissionIsRequestedAndTheAnswerReachesTheCallback() {
        start();
        WACommonProxy.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE, permissions());
        // The SDK's request code is pinned to 104; systemAnswers passes that same code back.
        assertEquals(104, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Nothing reaches the callback until the system answers.
        assertTrue(results.isEmpty());

        systemAnswers(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE + "=true"), results);
    }

    @Test
    public void aDenialThatMayBeAskedAgainShowsTheTipAndAsksAgain() {
        start();
        // A rationale makes the denial one that can be asked again, which selects the tip with a
        // retry.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        WACommonProxy.checkSelfPermission(activity, CAMERA, true, "%s takes photos", "Allow it in Settings", permissions());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        systemAnswers(PackageManager.PERMISSION_DENIED);

        // The app name replaces %s in the tip text, so "%s takes photos" shows as "sdrGHG takes
        // photos".
        assertEquals("sdrGHG takes photos | Not now | Ask again", screen());
        press("Ask again");
        // A different request object proves a second permission request was sent.
        assertTrue(first != shadowOf(activity).getLastRequestedPermission());
        systemAnswers(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(CAMERA + "=true"), results);
    }

    @Test
    public void aDenialForGoodShowsTheSettingsTipThatOpensTheSettings() {
        start();
        // No rationale is set, so the denial is treated as permanent and the settings tip is shown
        // instead of a retry.
        WACommonProxy.checkSelfPermission(activity, CAMERA, true, "%s takes photos", "Allow the camera in Settings", permissions());
        systemAnswers(PackageManager.PERMISSION_DENIED);

        Dialog tip = SdkTestEnv.topDialog(activity);
        // getThemeResId isn't public API, so it is called by reflection to confirm the tip uses
        // the bottom dialog style.
        assertEquals(R.style.BottomFillDialog, (int) ReflectionHelpers.callInstanceMethod(tip.getContext(), "getThemeResId"));
        assertEquals("Allow the camera in Settings | Permission settings", screen());
        press("Permission settings");
        // Going to the settings ends the check with a cancel, not a permission result.
        assertEquals(List.of("cancel"), results);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package.
        assertEquals("package:com.quaririo.sdrGHG", settings.getDataString());
    }

    private String rewardedAdLabel() {
        // A null description and null callback; only the ad's label is of interest here.
        WAAdMobPublicProxy.showRewardedAd(activity, "daily_bonus", null, null);
        // The first text of the ad window is its label, e.g. "Rewarded ad (personalized)".
        String label = screen().split(" \\| ")[0];
        // Closing the ad keeps the next call's screen from showing the previous ad.
        press("Close");
        return label;
    }

    @Test
    public void theConsentGivenReachesTheAdNetworkAndIsRememberedOnTheNextStart() throws Exception {
        // A fresh consent manager with no stored choice, so the notice must show on this start.
        SdkTestEnv.newProcess();
        listenForTheNotice();
        start();
        assertEquals(List.of("notice"), results);
        assertEquals("Rewarded ad (not personalized)", rewardedAdLabel());

        // The player's choice on the notice: ads need both Google vendors
        Didomi.getInstance().setVendorStatus("google", true);
        // One Google vendor alone still yields non-personalized ads.
        assertEquals("Rewarded ad (not personalized)", rewardedAdLabel());
        Didomi.getInstance().setVendorStatus("googleana-4TXnJigR", true);
        assertEquals("Rewarded ad (personalized)", rewardedAdLabel());

        // Cleared so that any notice on the second start would show up as a new entry.
        results.clear();
        // newProcess keeps the app's stored data, so the consent stored above survives into the
        // next start.
        SdkTestEnv.newProcess();
        listenForTheNotice();
        start();
        // No notice on the second start shows that the stored consent was read back.
        assertEquals(List.of(), results);
        assertEquals("Rewarded ad (personalized)", rewardedAdLabel());
    }

    @Test
    public void theConsentGivenStartsAppsFlyerWhichTheSettingRefuses() {
        SdkTestEnv.newProcess();
        start();
        Didomi.getInstance().setVendorStatus("google", true);
        // ShadowLog keeps this test's logs; a WARN entry starting with this text shows an
        // AppsFlyer start was attempted after the consent and reported mEnabled false.
        assertTrue(ShadowLog.getLogsForTag(AppsFlyerLogTags.tag).stream().anyMatch(log -> log.type == android.util.Log.WARN
                && log.msg.startsWith("AppsFlyer start fail, mEnabled:false")));
    }

    private WAAdMobAdsCallback adEvents() {
        return new WAAdMobAdsCallback() {
            @Override
            public void onAdShowed() {
                results.add("shown");
            }

            @Override
            public void onAdDismissed() {
                results.add("dismissed");
            }
        };
    }

    @Test
    public void aRewardedAdThroughTheFacadeIsShownThenDismissed() {
        start();
        WAAdMobPublicProxy.showRewardedAd(activity, "daily_bonus", "Watch to get 50 gold", adEvents());
        // Only the end is matched because the leading label depends on the consent state.
        assertTrue(screen().endsWith(" | daily_bonus | Watch to get 50 gold | Close"));
        // "shown" is reported while the ad is still open, before any close.
        assertEquals(List.of("shown"), results);

        press("Close");
        assertEquals(List.of("shown", "dismissed"), results);
    }

    @Test
    public void showAdsFromTheFloatingPageSendsTheRewardBackToThePage() {
        start();
        // The page URL points at the page served by this test's server.
        Intent intent = new Intent(activity, WAFloatingWebActivity.class).putExtra("WebUrl", server.getBaseUrl() + "/floating/index.html");
        ActivityController<WAFloatingWebActivity> controller = Robolectric.buildActivity(WAFloatingWebActivity.class, intent).setup();
        WAFloatingWebActivity page = controller.get();
        // Calls the page bridge's showAds with 0, the placement and the extra info, as the page's
        // script would.
        SdkTestEnv.callPage(page, "showAds", 0, "daily_bonus", "task-7");
        SdkTestEnv.idleUntil(() -> true);

        // The ad opens over the floating page, so it is closed there rather than on the game
        // activity.
        assertTrue(SdkTestEnv.press(page, "Close"));
        // pageAnswer answers yes to the SDK's check for receiveWingSDK and returns the URL then
        // loaded, which carries the placement as item and "task-7" as extInfo back to the page.
        assertEquals("javascript:receiveWingSDK({\"code\":1001,\"item\":\"daily_bonus\",\"amount\":1,\"extInfo\":\"task-7\"})",
                SdkTestEnv.pageAnswer(page));
        // Drives the page through pause, stop and destroy so it doesn't stay open after the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void anInviteRecordThenItsInstallAndEventRewards() throws Exception {
        loginAndEnterServer();
        // Each call waits for its own answer before the next, so results keeps the order of the
        // calls.
        WACommonProxy.createInviteRecord("INV7", "trace-1", "spring", recorder());
        answered(1);
        WACommonProxy.inviteInstallReward("INV7", "trace-1", "spring", "share_link", recorder());
        answered(2);
        WACommonProxy.inviteEventReward("level_10", "trace-1", recorder());
        answered(3);

        assertEquals(List.of("success 200 Create invite success", "success 200 Invite install reward success",
                "success 200 Invite event reward success"), results);
        // After the install reward, the SDK stores a true flag under this key in wa_sdk_config.
        String key = WACommonProxy.getInviteRewardStatusSPKey("INV7", "trace-1");
        assertTrue(activity.getSharedPreferences("wa_sdk_config", 0).getBoolean(key, false));
    }

    @Test
    public void anUnknownInviteCodeGetsTheServersError() throws Exception {
        loginAndEnterServer();
        WACommonProxy.inviteInstallReward("NOPE", "trace-2", "spring", "share_link", recorder());
        answered(1);

        assertEquals(List.of("error 400 No such invite code: NOPE"), results);
        String key = WACommonProxy.getInviteRewardStatusSPKey("NOPE", "trace-2");
        // contains is false, so a refused reward stores no flag at all, not even false.
        assertFalse(activity.getSharedPreferences("wa_sdk_config", 0).contains(key));
    }

    @Test
    public void anInviteRecordTheServerRefusesIsNotKeptToBeSentAgain() throws Exception {
        loginAndEnterServer();
        // An empty second argument is refused by the server as a missing requestId.
        WACommonProxy.createInviteRecord("INV8", "", "spring", recorder());
        answered(1);

        assertEquals(List.of("error 400 Parameters error: missing requestId"), results);
        // The invite cache stays empty, so a refused record isn't queued to be sent again.
        assertTrue(activity.getSharedPreferences("wa_sdk_invite_reward_cache", 0).getAll().isEmpty());
    }

    @Test
    public void theUpdateLinkIsTheDownloadUrlOfTheClientParameters() {
        start();
        WACommonProxy.getAppUpdateLink(recorder());
        answered(1);

        assertEquals(List.of("success 200 Get client parameter success"), results);
        // The parameters are loaded once a process; the tests share one, with a server each
        assertTrue(((String) data).matches("http://127\\.0\\.0\\.1:\\d+/download/app\\.apk"));
    }
}
