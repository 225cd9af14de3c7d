/*
 * Checks that ids referenced through the app's R$ classes and the SDK's generated R classes
 * resolve under Robolectric. Each id must map to its expected entry name, the loading layout must
 * inflate and contain its text view, and the drawables must load. WACompanyHelper's floating
 * button image for true must be the SDK's translucent icon.
 */
package com.quaririo.sdrGHG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.wa.sdk.wa.common.utils.WACompanyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * The Robolectric application, which supplies the merged resources of the app and the SDK.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void handWrittenAppIdsNameTheirResources() {
        Resources res = context.getResources();
        assertEquals("loading_dlg", res.getResourceEntryName(R$style.loading_dlg));
        assertEquals("AppTheme", res.getResourceEntryName(R$style.AppTheme));
        assertEquals("app_name", res.getResourceEntryName(R$string.app_name));
        assertEquals("activity_horizontal_margin",
                res.getResourceEntryName(com.wa.sdk.R.dimen.activity_horizontal_margin));

        // Inflated with no parent; a wrong layout id would throw here before findViewById is
        // reached.
        View loading = LayoutInflater.from(context).inflate(R$layout.layout_loding, null);
        assertNotNull(loading.findViewById(R$id.textView5));
        assertNotNull(context.getDrawable(R$drawable.loading_bg));
    }

    @Test
    public void sdkResourcesComeThroughTheGeneratedR() {
        // true selects the translucent variant, checked both by id and by entry name.
        int icon = WACompanyHelper.getFloatingButtonImage(true);
        assertEquals(com.wa.sdk.wa.R.drawable.wa_sdk_ic_floating_translucent, icon);
        assertEquals("wa_sdk_ic_floating_translucent", context.getResources().getResourceEntryName(icon));
        assertNotNull(context.getDrawable(icon));
    }
}
