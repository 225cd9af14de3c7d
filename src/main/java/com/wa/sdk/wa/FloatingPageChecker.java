package com.wa.sdk.wa;

import android.content.Context;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.core.WASdkProperties;

/**
 * Decides, from the "wa_sdk_config" preferences, whether the floating page opens by itself on the
 * first game entry and whether the floating button starts fully shown.
 * <p>
 * "sp_key_floating_page_refresh_auto_open" holds the page's current refresh mark and
 * "sp_key_floating_local_refresh_auto_open" the mark the page had when the user last opened it
 * (WAFloatingWebActivity copies one to the other). Different marks mean the page has news the user
 * has not seen. "sp_key_floating_do_not_remind" is the page's "do not remind" box.
 */
public class FloatingPageChecker {

    private FloatingPageChecker() {
    }

    /**
     * The page opens by itself unless the user ticked "do not remind"; news the user has not seen
     * opens it anyway. Without the SDK's application context it returns false.
     */
    public static boolean canShowOnFirstEnter() {
        WASharedPrefHelper prefs = getPrefs();
        if (prefs == null) {
            return false;
        }
        boolean doNotRemind = prefs.getBoolean("sp_key_floating_do_not_remind", false);
        return !doNotRemind || hasUnseenRefresh(prefs);
    }

    /**
     * True while the page has news the user has not opened, so the button is shown in full
     * instead of tucked half off the edge.
     */
    public static boolean isFloatingShown() {
        WASharedPrefHelper prefs = getPrefs();
        if (prefs == null) {
            return false;
        }
        return hasUnseenRefresh(prefs);
    }

    /**
     * An empty refresh mark means the page has no news to announce.
     */
    private static boolean hasUnseenRefresh(WASharedPrefHelper prefs) {
        String refresh = prefs.getString("sp_key_floating_page_refresh_auto_open", "");
        String local = prefs.getString("sp_key_floating_local_refresh_auto_open", "");
        return refresh != null && !refresh.isEmpty() && !refresh.equals(local);
    }

    private static WASharedPrefHelper getPrefs() {
        Context context = WASdkProperties.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        return WASharedPrefHelper.newInstance(context, "wa_sdk_config");
    }
}
