/*
 * Exercises payment from the game script after a guest login, against a server from SdkTestEnv.
 * Before the activity is built, start adds RecordingTrack to the app's metadata under a component
 * key, clears its events and waits until the pay module's product query logs success. loginAndPay
 * then logs in through the login dialog, delivers a pay command and returns the pay screen's
 * texts; payWith taps a channel and waits for that screen to close. The tests check the tracked
 * events, the server's request counts and purchase logs, the pay page the browser opens, and the
 * purchase log files. After each test the store is set back to unpaid and the server is stopped.
 */
package com.quaririo.sdrGHG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.pay.WAIPay;
import com.wa.sdk.pay.WAPayProxy;
import com.wa.sdk.pay.model.WASkuResult;
import com.wa.sdk.stub.SdkServerStub;
import com.wa.sdk.stub.StorePayStub;
import com.wa.sdk.track.WAITrack;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.wa.PayDialog;
import com.wa.sdk.wa.PurchaseLogger;
import com.wa.sdk.wa.WALoginDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * pay from the game script after a guest login: the pay screen's channels (store, sandbox, web
 * pay), the purchase event, the server's orders and reports, and the purchase log. The events the
 * game tracks are read from a track module the test registers (the WA tracker's upload is set up
 * once a process, with the first test's server).
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    /**
     * Buys item 6 once at 0.99, which matches the server's product sdr_6_0.99; ext is echoed as
     * extInfo on the web pay page.
     */
    private static final String PAY = "{\"cmd\":\"pay\",\"data\":{\"itemId\":6,\"num\":1,\"price\":\"0.99\",\"ext\":\"order-1\"}}";

    /** A track module that the test registers beside the app's own: the events the game tracks. */
    public static class RecordingTrack extends WAITrack {
        /**
         * The list is static, so it outlives each test and is cleared in start; a copy-on-write
         * list lets events be added while the test iterates over it.
         */
        static final List<WAEvent> events = new CopyOnWriteArrayList<>();

        @Override
        public void trackEvent(Context context, WAEvent event) {
            events.add(event);
        }
    }

    private SdkServerStub server;
    private MainActivity activity;
    private NativeAndroid engine;

    @Before
    public void start() throws Exception {
        server = SdkTestEnv.startServer("sdrghg_app_key");
        Application app = RuntimeEnvironment.getApplication();
        // The metadata entry has to be in place before buildActivity, because RecordingTrack is
        // registered through it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString("com.wa.sdk.component.TEST.TRA", RecordingTrack.class.getName());
        RecordingTrack.events.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = ReflectionHelpers.getField(activity, "nativeAndroid");
        // Waiting for the product query keeps tests from paying before the server's products are
        // loaded.
        assertTrue(SdkTestEnv.idleUntil(() -> logged("pay Query", "onSuccess")));
    }

    @After
    public void stop() {
        // setPaid is static, so the store is put back to unpaid before the next test.
        StorePayStub.setUnpaid();
        server.stop();
    }

    private static boolean logged(String tag, String message) {
        // Matches a log message exactly, not by substring.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    /** Logs in as a guest, then sends pay: the pay screen shows. */
    private String loginAndPay(String pay) {
        engine.deliver("pfCmd", "{\"cmd\":\"gameLogin\",\"data\":{}}");
        assertTrue(SdkTestEnv.idleUntil(() -> SdkTestEnv.topDialog(activity) instanceof WALoginDialog));
        SdkTestEnv.press(activity, "Agree");
        SdkTestEnv.idleUntil(() -> true);
        assertTrue(SdkTestEnv.press(activity, "Guest"));
        // Login is done once any recorded call contains a retcode of 0.
        assertTrue(SdkTestEnv.idleUntil(() -> engine.getCalls().toString().contains("\"retcode\":\"0\"")));
        engine.deliver("pfCmd", pay);
        // The pay screen must be on top right after delivery, with no idling in between.
        assertTrue(SdkTestEnv.topDialog(activity) instanceof PayDialog);
        // The returned texts are joined with " | ", as in "Back | Recharge | GOOGLE | WA_SANDBOX |
        // WEB_PAY".
        return SdkTestEnv.texts(SdkTestEnv.topWindow(activity));
    }

    /** Taps a channel; the pay screen closes when the payment ends. */
    private void payWith(String channel) {
        assertTrue(SdkTestEnv.press(activity, channel));
        // The payment counts as over once no PayDialog is showing, whatever the outcome.
        assertTrue(SdkTestEnv.idleUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof PayDialog && dialog.isShowing())));
    }

    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (WAEvent event : RecordingTrack.events) {
            names.add(event.getDefaultEventName());
        }
        return names;
    }

    private Map<String, Object> event(String name) {
        assertTrue(SdkTestEnv.idleUntil(() -> events().contains(name)));
        // Returns the values of the first tracked event with that name, after waiting for it to
        // arrive.
        return RecordingTrack.events.get(events().indexOf(name)).getDefaultEventValues();
    }

    @Test
    public void startInitializesPayAndLoadsTheServersProducts() {
        assertTrue(logged("pay init", "onSuccess"));
        // The channel list is fetched exactly once, during start.
        assertEquals(1, server.getAcceptedCount("/v1/pay/channel_list.do"));
        List<Object> products = new ArrayList<>();
        WAPayProxy.queryInventory(new WACallback<WASkuResult>() {
            @Override
            public void onSuccess(int code, String message, WASkuResult result) {
                products.addAll(((Map<?, ?>) result.getData()).keySet());
            }

            @Override
            public void onError(int code, String message, WASkuResult result, Throwable throwable) {
                products.add(message);
            }

            @Override
            public void onCancel() {
            }
        });
        assertTrue(SdkTestEnv.idleUntil(() -> !products.isEmpty()));
        // The product ids come from the keys of the inventory map, in this order.
        assertEquals("[sdr_6_0.99, sdr_30_4.99, sdr_68_9.99, sdr_128_19.99]", products.toString());
    }

    @Test
    public void theStoreChannelEndsUnpaid() {
        // The unpaid store cancels the payment, so only ghw_initiated_purchase is tracked, no
        // order is created, and the purchase log records the cancellation.
        assertEquals("Back | Recharge | GOOGLE | WA_SANDBOX | WEB_PAY", loginAndPay(PAY));
        payWith("GOOGLE");

        assertTrue(SdkTestEnv.idleUntil(() -> logged("payRet", "pay onCancel")));
        event("ghw_initiated_purchase");
        assertFalse(events().contains("ghw_purchase"));
        assertEquals(0, server.getAcceptedCount("/v1/pay/create_order.do"));
        // The purchase log took the cancelled purchase
        assertTrue(SdkTestEnv.idleUntil(() -> server.getPurchaseLogs().toString()
                .contains("GOOGLE / Purchase cancelled:\nsdr_6_0.99")));
    }

    @Test
    public void aPaidStorePurchaseIsOrderedReportedAndTracked() throws Exception {
        // From here on the store reports the payment as paid, with this amount and currency.
        StorePayStub.setPaid(990000L, "USD");
        loginAndPay(PAY);
        payWith("GOOGLE");

        // itemName is the item id as a string, itemAmount is the num and price is parsed to a
        // double: itemId 6, num 1 and "0.99" give "6", 1 and 0.99.
        assertEquals(Map.of("itemName", "6", "itemAmount", 1, "price", 0.99), event("ghw_purchase"));
        assertEquals(1, server.getAcceptedCount("/v1/pay/create_order.do"));
        assertTrue(SdkTestEnv.idleUntil(() -> server.getAcceptedCount("/v1/pay/report_purchase.do") == 1));
        WAIPay pay = WAComponentFactory.createComponent("WINGA", "PAY");
        // The pay reporter's memory cache empties once the report has been accepted.
        assertTrue(SdkTestEnv.idleUntil(() -> pay.getPayReporterMemoryCache().isEmpty()));
    }

    @Test
    public void theSandboxPays() {
        loginAndPay(PAY);
        payWith("WA_SANDBOX");

        event("ghw_purchase");
        // The sandbox channel pays through the server's /v9 do_pay path, exactly once.
        assertEquals(1, server.getAcceptedCount("/v9/pay/do_pay.do"));
    }

    @Test
    public void webPayOpensThePayPageAndItsOrderIsReportedLater() throws Exception {
        loginAndPay(PAY);
        payWith("WEB_PAY");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri page = intent.getData();
        // Once the query is removed, the page must be the server's do_pay path; extInfo is the ext
        // value in JSON quotes.
        assertEquals(server.getBaseUrl() + "/v9/pay/do_pay.do", page.toString().split("\\?")[0]);
        assertEquals("WEB_PAY", page.getQueryParameter("channel"));
        assertEquals("\"order-1\"", page.getQueryParameter("extInfo"));
        // The player pays on the page in the browser
        try (InputStream in = new URL(page.toString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("continue_to_game"));
        }
        // The pay screen's delayed report, 15 minutes later: the order list, then the orders done
        int done = server.getAcceptedCount("/v2/pay/clt_status_done.do");
        // Advancing the main looper clock by 15 minutes runs the delayed report, which must add
        // exactly one clt_status_done request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(SdkTestEnv.idleUntil(() -> server.getAcceptedCount("/v2/pay/clt_status_done.do") == done + 1));
    }

    @Test
    public void thePurchaseLogIsKeptWhileTheServerIsUnreachableAndSentOnTheNextStart() throws Exception {
        loginAndPay(PAY);
        // The port is whatever follows the last colon of the base URL: a URL ending in :8123 gives
        // 8123.
        int port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:", ""));
        server.stop();
        payWith("GOOGLE");
        Field field = PurchaseLogger.class.getDeclaredField("logDir");
        field.setAccessible(true);
        // logDir is private in PurchaseLogger, so it is read by reflection; one file must remain
        // there while the server is down.
        File logDir = (File) field.get(PurchaseLogger.getInstance());
        assertTrue(SdkTestEnv.idleUntil(() -> logDir.list().length == 1));

        // The server is back where the app's settings point; the next start sends the kept log
        server = SdkServerStub.start("sdrghg", "sdrghg_app_key", port);
        WAPayProxy.initialize(activity, null);
        assertTrue(SdkTestEnv.idleUntil(() -> logDir.list().length == 0));
        assertEquals(1, server.getPurchaseLogs().size());
        assertTrue(server.getPurchaseLogs().get(0).contains("GOOGLE / Purchase cancelled:\nsdr_6_0.99"));
    }

    @Test
    public void aSandboxPaymentTheServerRefusesIsNoPurchase() {
        loginAndPay(PAY);
        // The regex's leading .* is greedy, so the userid taken is the last one in the recorded
        // calls; banning it makes the server refuse the sandbox payment.
        server.banUser(engine.getCalls().toString().replaceAll(".*\"userid\":\"(\\d+)\".*", "$1"));
        payWith("WA_SANDBOX");

        assertTrue(SdkTestEnv.idleUntil(() -> logged("payRet", "Payment Failed.")));
        event("ghw_initiated_payment");
        assertFalse(events().contains("ghw_purchase"));
    }

    @Test
    public void aProductTheServerDoesNotListGetsNoChannel() {
        // Item 7 is not among the server's products, so the screen offers no channels and pressing
        // Back cancels the payment.
        assertEquals("Back | Recharge", loginAndPay(PAY.replace("\"itemId\":6", "\"itemId\":7")));
        assertTrue(SdkTestEnv.press(activity, "Back"));
        assertTrue(SdkTestEnv.idleUntil(() -> logged("payRet", "pay onCancel")));
    }
}
