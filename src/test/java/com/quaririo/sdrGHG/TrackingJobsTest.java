/*
 * Drives MainActivity under Robolectric by delivering pfCmd commands to its NativeAndroid field,
 * then checks which tracking events an SdkServerStub received, counting only those with the
 * current app session id. Each test gets a fresh stub and activity in start, and the stub is
 * stopped in stopServer. The helpers run in a set order: login signs in as guest through the
 * script, script sends reports or logouts, and await waits for an exact count of named events
 * before reading their context. One test restarts the activity against a new stub on the same port
 * to check that events stored on disk are sent again. Other tests call WAEvent and WAUserProxy
 * directly.
 */
package com.quaririo.sdrGHG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.wa.sdk.common.utils.FileUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.wa.user.WASdkLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Event tracking: report, rename, login steps and ROI events reach the tracker's /v3.do on the
 * server stand-in; kept events are sent again; unnamed events are not.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {

    /**
     * A type 2 report for a new role. Its name, level and ctime come back in ghw_user_create as
     * nickname, level and registerTime, and its serverId and roleId come back in ghw_user_import.
     */
    private static final String NEW_ROLE = "{\"type\":2,\"serverId\":\"s1\",\"roleId\":\"r1001\",\"name\":\"Hero\",\"level\":1,\"ctime\":1765000000}";

    /**
     * Replaced inside eventsTrackedWhileTheServerIsDownAreSentAtTheNextStart by a stub listening
     * on the same port.
     */
    private SdkServerStub server;
    private MainActivity activity;
    /**
     * Read by reflection from the activity. deliver feeds commands in, and getCalls records the
     * app's replies, each prefixed with "callJS ".
     */
    private NativeAndroid engine;
    /** whether the login screen asked for the privacy policy and the player agreed */
    private boolean agreed;

    @Before
    public void start() throws Exception {
        server = SdkTestEnv.startServer("sdrghg_app_key");
        activity = startApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Also called a second time by the restart test, which ignores the returned activity, so the
     * activity field still refers to the first start while engine is repointed.
     */
    private MainActivity startApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = ReflectionHelpers.getField(main, "nativeAndroid");
        return main;
    }

    /**
     * data is inserted unquoted, so it must already be a JSON literal. The idle condition is
     * always true, so nothing here waits for a reply; callers wait with await or idleUntil.
     */
    private void script(String cmd, String data) {
        engine.deliver("pfCmd", "{\"cmd\":\"" + cmd + "\",\"data\":" + data + "}");
        SdkTestEnv.idleUntil(() -> true);
    }

    /** Logs in as the guest from the game script; returns the user id. */
    private String login() {
        // Counting the replies first makes the entry at index before the reply to this login, even
        // when earlier replies exist.
        int before = engine.getCalls().size();
        script("gameLogin", "{}");
        assertTrue(SdkTestEnv.idleUntil(() -> {
            // Agree is pressed whenever it shows, and |= remembers whether it was ever pressed;
            // the loop only ends once Guest has been pressed.
            agreed |= SdkTestEnv.press(activity, "Agree");
            return SdkTestEnv.press(activity, "Guest");
        }));
        assertTrue(SdkTestEnv.idleUntil(() -> engine.getCalls().size() > before));
        // Strips the "callJS " prefix, then reads data.userid from the JSON reply.
        String reply = engine.getCalls().get(before).substring("callJS ".length());
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data").get("userid").getAsString();
    }

    /** The events of that name the server took in this start of the app (its app session). */
    private List<JSONObject> events(String name) {
        // The session id filter ignores events that the same stub received from another start of
        // the app.
        String appSession = WASdkProperties.getInstance().getAppSessionId();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.getTrackedEvents()) {
            if (name.equals(event.optString("event")) && appSession.equals(event.optString("appSessionId"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** Waits for count events of that name; returns the context of the last. */
    private JSONObject await(String name, int count) {
        // Waits for at least count events, then requires exactly count, so a duplicate fails. For
        // example, await("ghw_level_achieved", 2) fails if a third one arrived before the check.
        assertTrue(name, SdkTestEnv.idleUntil(() -> events(name).size() >= count));
        List<JSONObject> found = events(name);
        assertEquals(name, count, found.size());
        // count - 1 is the index of the last expected event; optJSONObject gives null if that
        // event has no context.
        return found.get(count - 1).optJSONObject("context");
    }

    @Test
    public void firstReportSetsTheRoleAndSendsImportAndCreate() throws Exception {
        login();
        script("report", NEW_ROLE);

        JSONObject create = await("ghw_user_create", 1);
        assertEquals("Hero", create.getString("nickname"));
        assertEquals(1765000000L, create.getLong("registerTime"));
        assertEquals(1, create.getInt("level"));
        // isFirstEnter is 1 for the first report after this login; the level test gets 0 for a
        // report after logout and a new login.
        assertEquals(1, await("ghw_user_import", 1).getInt("isFirstEnter"));
        JSONObject imported = events("ghw_user_import").get(0);
        assertEquals("s1", imported.getString("serverId"));
        assertEquals("r1001", imported.getString("gameUserId"));
        assertEquals("Hero", WASdkProperties.getInstance().getGameUserNickname());
    }

    @Test
    public void laterReportsSendLevelsAndTutorialUntilLogout() throws Exception {
        login();
        script("report", NEW_ROLE);
        // Type 4 reports carry level and zhanli, which come back as level and fighting.
        script("report", "{\"type\":4,\"level\":30,\"zhanli\":1200}");
        script("report", "{\"type\":4,\"level\":31,\"zhanli\":1300}");
        script("report", "{\"type\":5}");

        await("ghw_level_achieved", 2);
        List<String> levels = new ArrayList<>();
        for (JSONObject event : events("ghw_level_achieved")) {
            JSONObject context = event.getJSONObject("context");
            levels.add(context.getInt("level") + ":" + context.getInt("fighting"));
        }
        // Sorted because the two level events may arrive in either order.
        Collections.sort(levels);
        assertEquals(List.of("30:1200", "31:1300"), levels);
        // Level 30 produces ghw_self_lv_30, but level 31 produces no ghw_self_lv_31, as checked
        // below.
        await("ghw_self_lv_30", 1);
        await("ghw_self_tutorial_completed", 1);
        assertEquals(0, events("ghw_self_lv_31").size());

        // After logout the next report, whatever its type, is a first report again
        script("gameLogout", "{}");
        login();
        // This type 4 report after the new login is taken as a first report. It switches the
        // server to s2 and adds no level event.
        script("report", "{\"type\":4,\"serverId\":\"s2\",\"roleId\":\"r2002\",\"name\":\"Mage\",\"level\":32,\"zhanli\":1}");
        assertEquals(0, await("ghw_user_import", 2).getInt("isFirstEnter"));
        assertEquals(2, events("ghw_level_achieved").size());
        assertEquals("s2", WASdkProperties.getInstance().getServerId());
    }

    @Test
    public void renameSendsTheNewNickname() throws Exception {
        login();
        script("report", NEW_ROLE);
        script("rename", "{\"name\":\"Knight\"}");

        assertEquals("Knight", await("ghw_user_info_update", 1).getString("nickname"));
        assertEquals("Knight", WASdkProperties.getInstance().getGameUserNickname());
    }

    @Test
    public void aGuestLoginSendsItsLoginSteps() throws Exception {
        // The player logs in once the app has loaded the login ways, which the first step counts
        assertTrue(SdkTestEnv.idleUntil(() -> WASdkLogin.getInstance().getLoginTypeSize() == 4));
        String userId = login();

        // result 4 equals the count of login ways waited for above.
        assertEquals(4, await("ghw_call_login_ui", 1).getInt("result"));
        await("ghw_initiated_login_way", 1);
        assertEquals("4", await("ghw_post_login_way", 1).getString("result"));
        assertEquals(1, await("ghw_show_login_window", 1).getInt("isSuccess"));
        await("ghw_show_login_window_success", 1);
        // ghw_privacy_click is only expected when Agree was shown and pressed during login.
        if (agreed) {
            assertEquals(1, await("ghw_privacy_click", 1).getInt("result"));
        }
        assertEquals("GUEST", await("ghw_initiated_platform_login", 1).getString("loginPlatform"));
        assertEquals("GUEST", await("ghw_login", 1).getString("loginPlatform"));
        assertEquals("200", await("ghw_post_third_party_login", 1).getString("result"));
        // The userId in the event must be the one the script reply carried.
        assertEquals(userId, events("ghw_post_third_party_login").get(0).getString("userId"));
    }

    @Test
    public void eventsTrackedWhileTheServerIsDownAreSentAtTheNextStart() throws Exception {
        login();
        // The port is kept so that the new stub listens where the app's tracker already sends.
        int port = new URL(server.getBaseUrl()).getPort();
        // The stub is stopped before the report, so the create and import uploads fail.
        server.stop();
        script("report", NEW_ROLE);
        // Saved now because startApp begins a new app session, while the events sent again keep
        // this old id.
        String appSession = WASdkProperties.getInstance().getAppSessionId();
        // The uploads fail (nothing listens) and the tracker keeps the two events
        File kept = new File(FileUtil.getExternalCacheDir(activity), "track/event");
        // list() is null until the directory exists, hence the null check.
        assertTrue(SdkTestEnv.idleUntil(() -> kept.list() != null && kept.list().length >= 2));

        server = SdkServerStub.start("sdrghg", "sdrghg_app_key", port);
        // Starting a new MainActivity sends the stored events again.
        startApp();
        assertTrue(SdkTestEnv.idleUntil(() -> {
            List<String> names = new ArrayList<>();
            for (JSONObject event : server.getTrackedEvents()) {
                if (appSession.equals(event.optString("appSessionId"))) {
                    names.add(event.optString("event"));
                }
            }
            Collections.sort(names);
            // Exactly these two names are expected; they are sorted because the upload order is
            // not fixed.
            return names.equals(List.of("ghw_user_create", "ghw_user_import"));
        }));
    }

    @Test
    public void anEventWithoutANameSendsNothing() throws Exception {
        // An event without a name must be dropped; mark 1 would identify it if it were sent
        // anyway.
        new WAEvent.Builder().addDefaultEventValue("mark", 1).build().track(activity);
        // The name "named" arrives as ghw_self_named, carrying mark 2.
        new WAEvent.Builder().setDefaultEventName("named").addDefaultEventValue("mark", 2).build().track(activity);

        await("ghw_self_named", 1);
        // An extra half second, so a late send of the unnamed event would be seen as well.
        Thread.sleep(500);
        for (JSONObject event : server.getTrackedEvents()) {
            // Any event with mark 1 fails the test; events without a mark read 0 through optInt.
            assertEquals(event.toString(), "ghw_self_named".equals(event.optString("event")) ? 2 : 0,
                    event.getJSONObject("context").optInt("mark"));
        }
    }

    @Test
    public void submitRoleDataGoesToThePlatformsUserComponent() {
        // Only the QIHU360 call is expected to log a failure, because no platform of that name is
        // found.
        WAUserProxy.submitRoleData("WINGA", activity, Collections.singletonMap("roleId", "r1001"));
        WAUserProxy.submitRoleData("QIHU360", activity, Collections.singletonMap("roleId", "r1001"));

        List<String> failed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WA_INTERFACE_4.6.0")) {
            if (item.msg.startsWith("Submit role data failed")) {
                failed.add(item.msg);
            }
        }
        assertEquals(List.of("Submit role data failed: Platform \"QIHU360\" not found"), failed);
    }

    @Test
    public void queuedRoiEventsAreTrackedAndAcknowledgedAtLogin() throws Exception {
        String userId = login();
        script("gameLogout", "{}");
        // Queued while the user is logged out, so the next login is what fetches it.
        server.queueRoiEvent(userId, "roi_first_pay", 4.99, "USD");
        login();

        JSONObject roi = await("ghw_self_roi_first_pay", 1);
        // A delta of 0 requires the exact price.
        assertEquals(4.99, roi.getDouble("price"), 0);
        assertEquals("USD", roi.getString("currencyType"));
        // The callback endpoint must accept exactly one acknowledgement.
        assertTrue(SdkTestEnv.idleUntil(() -> server.getAcceptedCount("/v1/event/send/send_event_callback.do") == 1));
    }
}
