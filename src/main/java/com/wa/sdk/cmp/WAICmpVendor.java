package com.wa.sdk.cmp;

/**
 * A vendor that follows the user's consent (Didomi's choices reach it through DidomiConsentManager).
 */
public abstract class WAICmpVendor {

    public abstract void onEnableCmp();

    public abstract void onDisableCmp();

    public abstract void updateConsent(boolean granted);

    public abstract void updateFirebaseConsent(boolean googleVendorAllowed, boolean analyticsAllowed);
}
