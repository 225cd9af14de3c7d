/*
 * Tests the user-centre features of MainActivity under Robolectric. Commands go in through the
 * activity's NativeAndroid, and replies are read from its recorded calls. Dialogs, the floating
 * button, the clipboard, started intents and log output are inspected through SdkTestEnv and
 * Robolectric shadows. Each test gets a new SdkServerStub with the floating page switch set to 1,
 * a fresh activity and an onInited command, and the stub is stopped afterwards. Most tests first
 * log in as guest and send REPORT, because the character id, the notice, the floating button and
 * accepted download reports depend on a logged-in role. The floating-page tests open
 * WAFloatingWebActivity through openPage and call its page methods.
 */
package com.quaririo.sdrGHG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.stub.CustomerServiceStub;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WAShortUrlResult;
import com.wa.sdk.wa.R;
import com.wa.sdk.wa.UserNoticeDialog;
import com.wa.sdk.wa.WALoginDialog;
import com.wa.sdk.wa.WebDialog;
import com.wa.sdk.wa.user.floating.WAFloatingWebActivity;
import com.wa.sdk.wa.user.ui.activity.GameReviewDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * getCID, the user-centre notice, the floating button and page, game review, customer service
 * (showhelp, getaihelpdot) and the web dialog, from the game script or the SDK's public calls,
 * with the server stand-in and the floating page switched on.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentreJobsTest {

    /**
     * A whole command rather than only data, which send passes through unchanged because it starts
     * with "{". Role r1001 is what getCID, the notice and the floating page URL must show.
     */
    private static final String REPORT = "{\"cmd\":\"report\",\"data\":{\"type\":2,\"serverId\":\"s1\","
            + "\"roleId\":\"r1001\",\"name\":\"Hero\",\"level\":1,\"ctime\":1765000000}}";
    /**
     * The page's download and copy reports go here; tests compare the total requests with the
     * accepted ones.
     */
    private static final String DOWNLOAD_PATH = "/v1/report_download.do";

    private SdkServerStub server;
    private MainActivity main;
    private NativeAndroid engine;

    @Before
    public void start() throws Exception {
        server = SdkTestEnv.startServer("sdrghg_app_key");
        // Switched on before the activity starts, so the button can appear after the first report.
        server.setFloatingPageSwitch(1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = ReflectionHelpers.getField(main, "nativeAndroid");
        // Every test runs after onInited has been delivered.
        send("onInited");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void send(String cmd) {
        // Anything not starting with "{" is taken as a cmd name with empty data. For example,
        // send("gameLogout") delivers {"cmd":"gameLogout","data":{}}.
        engine.deliver("pfCmd", cmd.startsWith("{") ? cmd : "{\"cmd\":\"" + cmd + "\",\"data\":{}}");
        SdkTestEnv.idleUntil(() -> true);
    }

    /** Sends a script command and waits for the app's next reply. */
    private String reply(String cmd) {
        // Counting first makes the entry at index before the reply to this command; the "callJS "
        // prefix is then stripped.
        int before = engine.getCalls().size();
        send(cmd);
        assertTrue(SdkTestEnv.idleUntil(() -> engine.getCalls().size() > before));
        return engine.getCalls().get(before).substring("callJS ".length());
    }

    /** Logs in as the guest from the game script. */
    private String login() {
        int before = engine.getCalls().size();
        send("gameLogin");
        // Waits for the login dialog, since the buttons only exist there.
        assertTrue(SdkTestEnv.idleUntil(() -> SdkTestEnv.topDialog(main) instanceof WALoginDialog));
        // Agree is pressed without asserting, as the prompt may not appear; the idle lets the
        // dialog settle before Guest is pressed.
        SdkTestEnv.press(main, "Agree");
        SdkTestEnv.idleUntil(() -> true);
        assertTrue(SdkTestEnv.press(main, "Guest"));
        assertTrue(SdkTestEnv.idleUntil(() -> engine.getCalls().size() > before));
        // The user id is read from the SDK properties, not from the script reply.
        return WASdkProperties.getInstance().getUserId();
    }

    /** Logs in as the guest and sends the first report of the role. */
    private String loginAndReport() {
        String userId = login();
        send(REPORT);
        return userId;
    }

    private String screen() {
        // The visible texts come joined with " | ", as in "Customer service | Close".
        return SdkTestEnv.texts(SdkTestEnv.topWindow(main));
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip, where each copy button puts its
        // value.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private boolean logged(String tag, String text) {
        // Passes if any message under tag contains text as a substring.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    private WAFloatingWebActivity openPage() {
        // Under Robolectric the start is only recorded. The page is built from that intent, and
        // pageStarted marks its WebUrl as the page's current address.
        assertTrue(WAFloatingWebActivity.startActivity(main, server.getBaseUrl() + "/floating/index.html", false));
        Intent page = shadowOf(main).getNextStartedActivity();
        WAFloatingWebActivity activity = Robolectric.buildActivity(WAFloatingWebActivity.class, page).setup().get();
        SdkTestEnv.pageStarted(activity, page.getStringExtra("WebUrl"));
        return activity;
    }

    private boolean floatingButtonShows() {
        // Non-null means the button is currently present on the activity.
        return SdkTestEnv.floatingButton(main) != null;
    }

    @Test
    public void getCidRepliesTheCharacterIdOfTheReportedRoleAndNothingBeforeLogin() {
        send("getCID");
        assertTrue(SdkTestEnv.idleUntil(() -> logged("getCID", "onError")));
        // Before login, getCID only logs onError and sends no reply to the script.
        assertTrue(engine.getCalls().isEmpty());

        loginAndReport();
        // After the report, the reply carries the reported roleId as cid.
        assertEquals("{\"cmd\":\"getCID\",\"data\":{\"cid\":\"r1001\"}}", reply("getCID"));
    }

    @Test
    public void userCentreNoticeShowsUidAndCharacterIdAndCopiesEach() {
        String uid = loginAndReport();
        WAUserProxy.showUserCenterNoticeUI(main, null);

        // The UID shown is the logged-in user id returned by loginAndReport.
        assertTrue(SdkTestEnv.idleUntil(() -> screen().contains("Character ID | r1001 | Copy | UID | " + uid + " | Copy")));
        Dialog notice = SdkTestEnv.topDialog(main);
        assertTrue(notice instanceof UserNoticeDialog);
        // The buttons are checked in turn, so the second copy must overwrite the first on the
        // clipboard.
        notice.findViewById(R.id.btn_copy_character_id).performClick();
        assertEquals("r1001", clipboard());
        notice.findViewById(R.id.btn_copy_uid).performClick();
        assertEquals(uid, clipboard());
    }

    @Test
    public void aRefusedNoticeClosesAndAnswersOnlyTheError() {
        loginAndReport();
        // Closing the user centre on the stub makes the notice request fail.
        server.setUserCenterOpen(false);
        List<String> answers = new ArrayList<>();
        WAUserProxy.showUserCenterNoticeUI(main, new WACallback<WAShortUrlResult>() {
            @Override
            public void onSuccess(int code, String message, WAShortUrlResult result) {
                answers.add("success");
            }

            @Override
            public void onError(int code, String message, WAShortUrlResult result, Throwable throwable) {
                answers.add("error " + code);
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        });
        assertTrue(SdkTestEnv.idleUntil(() -> !answers.isEmpty()));
        assertNull(SdkTestEnv.topDialog(main));
        // The dialog is closed, and only onError fires, with code 4059.
        assertEquals(List.of("error 4059"), answers);
    }

    @Test
    public void floatingButtonShowsAfterTheFirstReportOpensThePageAndHidesOnLogout() throws Exception {
        loginAndReport();
        assertTrue(SdkTestEnv.idleUntil(this::floatingButtonShows));

        String url = SdkTestEnv.tapFloatingButton(main);
        // The tapped URL must carry the role as gameUserId.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/floating/index.html?") && url.contains("gameUserId=r1001"));
        // Fetching the URL from the stub tests its signature; the body must not contain
        // sign_failed.
        try (InputStream page = new URL(url).openStream()) {
            assertFalse(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("sign_failed"));
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        WAFloatingWebActivity activity = Robolectric.buildActivity(WAFloatingWebActivity.class, intent).setup().get();
        // The started page loads exactly the tapped URL.
        assertEquals(url, shadowOf(activity.getWebView()).getLastLoadedUrl());

        send("gameLogout");
        // Checked right after the logout command, with no extra wait.
        assertFalse(floatingButtonShows());
    }

    @Test
    public void aButtonHiddenWhileItSnapsToTheEdgeStaysGone() {
        loginAndReport();
        assertTrue(SdkTestEnv.idleUntil(this::floatingButtonShows));
        View button = SdkTestEnv.floatingButton(main);
        long now = SystemClock.uptimeMillis();
        // Presses at (10,10), drags to (150,150) and releases, which starts the button's snap to
        // the screen edge.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 150}}) {
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], touch[1], touch[1], 0));
        }

        send("gameLogout");
        // Lets 500 ms of main-looper time pass, so the snap finishes after the logout; the button
        // must not come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(floatingButtonShows());
    }

    @Test
    public void floatingButtonStaysHiddenWhenTheServerSwitchIsOff() throws Exception {
        // Turns the floating page off for the user that login returns, before the report is sent.
        server.setFloatingPageOn(login(), false);
        send(REPORT);

        // Waits for the switch to be asked once, then allows 300 ms and an idle, so a late show
        // would be caught.
        assertTrue(SdkTestEnv.idleUntil(() -> server.getRequestCount("/v1/floating_page_switch.do") == 1));
        Thread.sleep(300);
        SdkTestEnv.idleUntil(() -> true);
        assertFalse(floatingButtonShows());
    }

    @Test
    public void thePageOpensByItselfWhenTheUserEntersTheGameAgain() {
        loginAndReport();
        assertTrue(SdkTestEnv.idleUntil(this::floatingButtonShows));
        // The first entry shows the button but starts no page.
        assertNull(shadowOf(main).getNextStartedActivity());

        send("gameLogout");
        loginAndReport();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WAFloatingWebActivity.class.getName(), page.getComponent().getClassName());
        // On the second entry the page starts by itself, with AutoClose set.
        assertTrue(page.getBooleanExtra("AutoClose", false));
    }

    @Test
    public void pageOpenAiHelpOpensCustomerServiceAndClosesThePage() {
        WAFloatingWebActivity page = openPage();

        // openAiHelp returns nothing to the page, finishes it and opens the customer service
        // dialog.
        assertNull(SdkTestEnv.callPage(page, "openAiHelp"));
        assertTrue(page.isFinishing());
        assertTrue(SdkTestEnv.idleUntil(() -> screen().equals("Customer service | Close")));
    }

    @Test
    public void pageDownloadsAreReportedAndARefusedReportIsTriedThreeTimes() throws Exception {
        WAFloatingWebActivity page = openPage();
        // Nobody is logged in: the server refuses the report
        SdkTestEnv.callPage(page, "openBrowserDownload", "https://example.com/a.apk", "ch7", "c1", "a1", "s1", "app", "x");
        // The download URL is opened as a view intent even though the report is refused.
        assertEquals("https://example.com/a.apk", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(SdkTestEnv.idleUntil(() -> server.getRequestCount(DOWNLOAD_PATH) == 3));
        Thread.sleep(300);
        SdkTestEnv.idleUntil(() -> true);
        // After waiting, the count is still 3, so the refused report is tried three times and no
        // more.
        assertEquals(3, server.getRequestCount(DOWNLOAD_PATH));

        loginAndReport();
        SdkTestEnv.callPage(page, "clickCopy", "ch7", "c1", "a1", "s1", "app", "x");
        assertTrue(SdkTestEnv.idleUntil(() -> server.getAcceptedCount(DOWNLOAD_PATH) == 1));
        // Once logged in, the copy report is accepted on its first try, taking the total from 3 to
        // 4.
        assertEquals(4, server.getRequestCount(DOWNLOAD_PATH));
    }

    @Test
    public void aPageThePlayerWentOnToOpensNoAddress() {
        WAFloatingWebActivity page = openPage();
        // The page's current address no longer matches the address it was opened with, so the
        // download opens nothing.
        SdkTestEnv.pageStarted(page, "https://example.com/elsewhere.html");

        SdkTestEnv.callPage(page, "openBrowserDownload", "https://example.com/a.apk", "ch7", "c1", "a1", "s1", "app", "x");
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void pageOpenPlayStoreAddsTheReferrer() {
        WAFloatingWebActivity page = openPage();

        SdkTestEnv.callPage(page, "openPlayStore", "https://example.com/app", "ch7", "c1", "a1", "s1", "app", "x");
        // A URL that is not a play.google.com address starts nothing.
        assertNull(shadowOf(page).getNextStartedActivity());
        SdkTestEnv.callPage(page, "openPlayStore", "https://play.google.com/store/apps/details?id=app", "ch7", "c1", "a1", "s1", "app", "x");
        // channelId=ch7&campaignId=c1&adsetId=a1&siteId=s1 is URL-encoded and appended as
        // referrer; the last two arguments do not appear in it.
        assertEquals("https://play.google.com/store/apps/details?id=app&referrer=channelId%3Dch7%26campaignId%3Dc1%26adsetId%3Da1%26siteId%3Ds1",
                shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageGetAiHelpUnreadCountSendsTheCountToThePage() {
        CustomerServiceStub.setUnreadMessageCount(4);

        // The count reaches the page through a javascript: URL that calls receiveWingSDK with code
        // 1000.
        assertEquals("javascript:receiveWingSDK({\"code\":1000,\"unreadMessageCount\":4})",
                SdkTestEnv.callPage(openPage(), "getAiHelpUnreadCount"));
    }

    /** Opens the review from the script, taps choice and hands the result back to the game. */
    private void review(String choice) {
        send("showReview");
        // showReview starts the review activity for a result. The test builds that activity from
        // the intent, presses the choice and feeds its result back to main.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Activity review = Robolectric.buildActivity(GameReviewDialogActivity.class, started.intent).setup().get();
        assertTrue(SdkTestEnv.press(review, choice));
        shadowOf(main).receiveResult(started.intent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        SdkTestEnv.idleUntil(() -> true);
    }

    @Test
    public void showReviewRepliesWhenThePlayerRatesAndNotWhenDeclining() {
        review("Rate");
        // Choosing Rate produces exactly one showReviewRet reply.
        assertEquals(List.of("callJS {\"cmd\":\"showReviewRet\"}"), engine.getCalls());

        review("No thanks");
        // Choosing No thanks adds no reply and only logs "no thanks".
        assertEquals(1, engine.getCalls().size());
        assertTrue(logged("WA_INTERFACE_4.6.0", "no thanks"));
    }

    @Test
    public void openReviewAnswersNotSupported() {
        List<String> answers = new ArrayList<>();
        WAUserProxy.openReview(main, new WACallback<Boolean>() {
            @Override
            public void onSuccess(int code, String message, Boolean result) {
                answers.add("success");
            }

            @Override
            public void onError(int code, String message, Boolean result, Throwable throwable) {
                answers.add(code + " " + message + " " + result);
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        });
        // The answer is checked right after the call without idling, so onError has already fired,
        // with code 400 and result true.
        assertEquals(List.of("400 WA openReview not supported true"), answers);
    }

    @Test
    public void showhelpOpensCustomerServiceOnlyWhileItIsOn() {
        send("showhelp");
        // While the manifest setting is on, showhelp opens the dialog without any wait.
        assertEquals("Customer service | Close", screen());
        assertTrue(SdkTestEnv.press(main, "Close"));

        Application app = RuntimeEnvironment.getApplication();
        // Sets the SETTING_OPEN meta-data to false in the installed package info, and the next
        // showhelp reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean(CustomerServiceStub.SETTING_OPEN, false);
        send("showhelp");
        // With the setting off, no dialog opens.
        assertNull(SdkTestEnv.topDialog(main));
    }

    @Test
    public void getaihelpdotRepliesTheUnreadCount() {
        CustomerServiceStub.setUnreadMessageCount(3);

        // num carries the unread count set on CustomerServiceStub.
        assertEquals("{\"cmd\":\"getaihelpdot\",\"data\":{\"num\":3}}", reply("getaihelpdot"));
    }

    @Test
    public void webDialogShowsThePolicyPageWithItsTitle() {
        send("gameLogin");
        assertTrue(SdkTestEnv.idleUntil(() -> SdkTestEnv.topDialog(main) instanceof WALoginDialog));
        // The policy link in the login dialog opens a WebDialog.
        assertTrue(SdkTestEnv.press(main, "Read the privacy policy"));

        Dialog dialog = SdkTestEnv.topDialog(main);
        assertTrue(dialog instanceof WebDialog);
        // The top window's only text is the title shown above the page.
        assertEquals("I have read and agree to the", screen().trim());
        // The WebView loads privacy.html from the stub's base URL.
        assertEquals(server.getBaseUrl() + "/agreement/privacy.html",
                shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
