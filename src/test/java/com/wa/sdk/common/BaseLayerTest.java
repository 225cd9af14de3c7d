/*
 * Checks two base helpers under Robolectric. The first is a named preference store: values written
 * through one instance are read back through a second instance opened with the same name, and
 * removals show through both. The second is an observer registry that rejects duplicate, unknown
 * and null observers.
 */
package com.wa.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.wa.sdk.common.observer.WAObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseLayerTest {

    @Test
    public void sharedPrefHelperKeepsValuesAcrossInstances() {
        // Robolectric's application context backs both helper instances, so writer and reader
        // share one preference file.
        Context context = RuntimeEnvironment.getApplication();
        WASharedPrefHelper writer = WASharedPrefHelper.newInstance(context, "wa_test_pref");
        writer.saveString("name", "guest");
        writer.saveLong("time", 1234567890123L);
        writer.saveBoolean("remember", true);

        WASharedPrefHelper reader = WASharedPrefHelper.newInstance(context, "wa_test_pref");
        assertEquals("guest", reader.getString("name", ""));
        assertEquals(1234567890123L, reader.getLong("time", 0));
        assertTrue(reader.getBoolean("remember", false));

        reader.remove("name");
        assertFalse(writer.contains("name"));
        // Only "time" and "remember" remain after the removal, so the count is 2; this holds
        // because nothing else writes to "wa_test_pref" in this test.
        assertEquals(2, writer.getAll().size());
        // A different file name shares no keys, so the default comes back even though "time"
        // exists in the other file.
        assertEquals("none", WASharedPrefHelper.newInstance(context, "other_pref").getString("time", "none"));
    }

    @Test
    public void observableRefusesTwiceRegisteredAndUnknownObservers() {
        // An empty anonymous subclass is enough, because the test uses only inherited behaviour.
        WAObservable<String> observable = new WAObservable<String>() { };
        observable.registerObserver("a");
        assertThrows(IllegalStateException.class, () -> observable.registerObserver("a"));
        assertThrows(IllegalStateException.class, () -> observable.unregisterObserver("b"));
        // Null is refused on registration with IllegalArgumentException, yet
        // containsObserver(null) below only answers false.
        assertThrows(IllegalArgumentException.class, () -> observable.registerObserver(null));
        assertFalse(observable.containsObserver(null));
        observable.unregisterObserver("a");
        assertTrue(observable.isEmpty());
    }
}
