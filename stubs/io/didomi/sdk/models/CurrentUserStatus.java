// Stand-in for Didomi's consent SDK (io.didomi.sdk:android), which is not served here: only what
// the app calls, with the consent state kept in the app's preferences.
package io.didomi.sdk.models;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of the user's consent, taken when Didomi.getCurrentUserStatus() is called.
 */
public class CurrentUserStatus {

    private final Map<String, VendorStatus> vendors;

    public CurrentUserStatus(Map<String, VendorStatus> vendors) {
        this.vendors = Collections.unmodifiableMap(new LinkedHashMap<>(vendors));
    }

    /**
     * Vendor id to status. A vendor the user was never asked about is absent.
     */
    public Map<String, VendorStatus> getVendors() {
        return vendors;
    }

    /**
     * Whether the user allows one vendor.
     */
    public static class VendorStatus {

        private final boolean enabled;

        public VendorStatus(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean getEnabled() {
            return enabled;
        }
    }
}
