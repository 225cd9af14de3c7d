package com.wa.sdk.af.cmp;

import com.wa.sdk.af.track.AppsFlyerTracker;
import com.wa.sdk.cmp.WAICmpVendor;

/**
 * AppsFlyer's consent side. With the consent platform on, AppsFlyer reads the TCF consent data
 * itself; the tracker starts once the consent state is known, or at once without a consent
 * platform.
 */
public class WAAFCmpVendor extends WAICmpVendor {
    public WAAFCmpVendor() {
    }

    @Override
    public void onEnableCmp() {
        AppsFlyerTracker.getInstance().enableTcfDataCollection();
    }

    @Override
    public void onDisableCmp() {
        AppsFlyerTracker.getInstance().startTracking();
    }

    @Override
    public void updateConsent(boolean granted) {
        AppsFlyerTracker.getInstance().startTracking();
    }

    /**
     * Firebase consent is not AppsFlyer's.
     */
    @Override
    public void updateFirebaseConsent(boolean googleVendorAllowed, boolean analyticsAllowed) {
    }
}
