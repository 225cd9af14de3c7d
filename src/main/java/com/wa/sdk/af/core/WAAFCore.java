/*
 * Core component that sets up AppsFlyer when the SDK initializes. initialize rewrites the shared
 * version label and log tag, initializes the AppsFlyerTracker singleton with the application
 * context and sets its debug mode from the SDK properties. Then, only when a HUAWEI_HMS/CORE
 * component can be created, it asks that component for an advertising id and hands the result to
 * AppsFlyer as OAID data. setDebugMode forwards to the tracker.
 */
package com.wa.sdk.af.core;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.wa.sdk.af.AppsFlyerLogTags;
import com.wa.sdk.af.AppsFlyerVersion;
import com.wa.sdk.af.track.AppsFlyerTracker;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.core.WAICore;
import com.wa.sdk.core.WASdkProperties;

public class WAAFCore  extends WAICore {

    public WAAFCore() {
    }

    @Override
    public void initialize(Activity activity) {
        // The tag is derived from the version, so these two lines must stay in this order; here
        // the tag becomes WASDK_4.6.0_APPSFLYER4.6.0.
        AppsFlyerVersion.version = "4.6.0_APPSFLYER4.6.0";
        AppsFlyerLogTags.tag = "WASDK_" + AppsFlyerVersion.version;
        AppsFlyerTracker.getInstance().init(activity.getApplicationContext());
        AppsFlyerTracker.getInstance().setDebugMode(WASdkProperties.getInstance().isDebugMode());
        // A null result means the component is absent, and no OAID is sent.
        WAICore hmsCore = WAComponentFactory.createComponent("HUAWEI_HMS", "CORE");
        if (hmsCore != null) {
            hmsCore.getHWAdvertisingId(activity, new WACallback() {
                @Override
                public void onSuccess(int requestCode, String description, Object data) {
                    // The data is cast to String, so a non-String result throws ClassCastException
                    // here.
                    this.onOaidData(requestCode, description, (String) data);
                }

                public void onOaidData(int requestCode, String description, String oaid) {
                    LogUtil.d(AppsFlyerLogTags.tag, " AppsFlyerLib.getInstance().setOaidData=" + oaid);
                    AppsFlyerLib.getInstance().setOaidData(oaid);
                    Log.d(LogUtil.TAG, "AppsFlyer setOaidData success. " + oaid);
                }

                @Override
                public void onError(int requestCode, String description, Object data, Throwable error) {
                    // The error data goes through the same String cast as the success path.
                    this.onOaidError(requestCode, description, (String) data, error);
                }

                public void onOaidError(int requestCode, String description, String oaid, Throwable error) {
                    Log.d(LogUtil.TAG, "AppsFlyer setOaidData error. code: " + requestCode + " msg:" + description + " result:" + oaid + " throwable:" + error);
                }

                @Override
                public void onCancel() {
                    Log.d(LogUtil.TAG, "AppsFlyer setOaidData cancel.");
                }
            });
        }

    }

    @Override
    public void setDebugMode(boolean enable) {
        AppsFlyerTracker.getInstance().setDebugMode(enable);
    }
}
