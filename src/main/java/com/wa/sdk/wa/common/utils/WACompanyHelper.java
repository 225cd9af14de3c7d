/*
 * Picks the floating-button drawable: comType 1 selects the r2 images, and any other value selects
 * the default ones, each in a translucent or an opaque form.
 */
package com.wa.sdk.wa.common.utils;

import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.wa.R;

public class WACompanyHelper {
    public static int getFloatingButtonImage() {
        // Defaults to the opaque image.
        return getFloatingButtonImage(false);
    }

    public static int getFloatingButtonImage(boolean isTranslucent) {
        if (WASdkProperties.getInstance().getComType() != 1) {
            return isTranslucent ? R.drawable.wa_sdk_ic_floating_translucent : R.drawable.wa_sdk_ic_floating;
        } else {
            return isTranslucent ? R.drawable.wa_sdk_ic_r2_floating_translucent : R.drawable.wa_sdk_ic_r2_floating;
        }
    }
}
