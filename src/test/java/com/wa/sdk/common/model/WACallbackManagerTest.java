/*
 * Checks how activity results are routed to callbacks by request code. Results go either through
 * WACommonProxy to the shared manager, or straight to a fresh WACallbackManagerImpl. Every
 * callback logs "name:resultCode:action" into one list, so each test can see which callbacks ran
 * and in what order.
 */
package com.wa.sdk.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wa.sdk.common.WACommonProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WACallbackManagerTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * The returned flag is what onActivityResult hands back to its caller, so false lets a test
     * see an unconsumed result.
     */
    private WACallbackManagerImpl.Callback record(String name, boolean consumed) {
        return (resultCode, data) -> {
            calls.add(name + ":" + resultCode + ":" + data.getAction());
            return consumed;
        };
    }

    @Test
    public void activityResultReachesTheCallbackOfItsRequestCode() {
        int code = WACallbackManagerImpl.RequestCodeOffset.GameReview.toRequestCode();
        // GameReview's offset 22 on the base 64306 gives request code 64328.
        assertEquals(64306 + 22, code);
        WACallbackManager.getInstance().registerCallbackImpl(code, record("review", true));
        WACallbackManager.getInstance().registerCallbackImpl(code + 1, record("deletion", true));

        // Only the callback under exactly this code runs; the one registered under code + 1 stays
        // silent.
        assertTrue(WACommonProxy.onActivityResult(code, 7, new Intent("done")));
        assertEquals(List.of("review:7:done"), calls);
        // Code 1001 has no callback, so the result is not consumed and nothing is logged.
        assertFalse(WACommonProxy.onActivityResult(1001, 7, new Intent("other")));
        assertEquals(1, calls.size());
    }

    @Test
    public void instanceCallbackWinsAndFirstStaticRegistrationStays() {
        WACallbackManagerImpl impl = new WACallbackManagerImpl();
        WACallbackManagerImpl.registerStaticCallback(500, record("static1", false));
        WACallbackManagerImpl.registerStaticCallback(500, record("static2", true));

        assertFalse(impl.onActivityResult(500, 1, new Intent("a")));
        // Once an instance callback exists for 500, it takes precedence over the static one.
        impl.registerCallback(500, record("instance", true));
        assertTrue(impl.onActivityResult(500, 1, new Intent("b")));
        assertEquals(List.of("static1:1:a", "instance:1:b"), calls);
    }

    @Test(expected = NullPointerException.class)
    public void registeringNoCallbackFails() {
        new WACallbackManagerImpl().registerCallback(1, null);
    }

}
