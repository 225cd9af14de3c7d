/*
 * Static facade that forwards ad and consent calls to an ad component looked up from
 * WAComponentFactory under "ADMOB"/"AD". Each void method passes a lambda to getAdMobComponent,
 * which runs it only when the lookup returns a component, so without the module these calls just
 * log an error and do nothing. The boolean checks pass no lambda, call the returned component
 * directly and answer false when there is none. setTest is the one method that initializes
 * components from the activity before looking one up.
 */
package com.wa.sdk.admob;

import android.app.Activity;
import android.view.ViewGroup;

import com.wa.sdk.admob.model.WAAdMobAdsCallback;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.core.WASdkProperties;

public class WAAdMobPublicProxy {
    public static void addUmpInitCallback(WACallback callback) {
        getAdMobComponent(waiAdMob -> waiAdMob.addUmpInitCallback(callback));
    }

    public static void setTest(Activity activity, boolean test) {
        // Components are initialized from the activity before the lookup below, and this is the
        // only method here that does so.
        WASdkProperties.getInstance().initComponents(activity);
        getAdMobComponent(waiAdMob -> {
            waiAdMob.setTest(test);
        });
    }

    public static void showRewardedAd(Activity activity, String title, String content, WAAdMobAdsCallback callback) {
        // The trailing argument is always passed as null from this entry point.
        getAdMobComponent(waiAdMob -> waiAdMob.showRewardedAd(activity, title, content, callback, null));
    }

    public static void showInterstitialAd(Activity activity, WAAdMobAdsCallback callback) {
        getAdMobComponent(waiAdMob -> waiAdMob.showInterstitialAd(activity, callback));
    }

    public static void showAppOpenAd(Activity activity, WAAdMobAdsCallback callback) {
        getAdMobComponent(waiAdMob -> waiAdMob.showAppOpenAd(activity, callback));
    }
    public static boolean checkInterstitialAdReady() {
        WAIAdMob adMob = getAdMobComponent(null);
        if (adMob != null) {
            return adMob.checkInterstitialAdReady();
        }
        return false;
    }
    public static boolean checkAppOpenAdReady() {
        WAIAdMob adMob = getAdMobComponent(null);
        if (adMob != null) {
            return adMob.checkAppOpenAdReady();
        }
        return false;
    }
    public static void bindBannerAd(Activity activity,  ViewGroup parent) {
        getAdMobComponent(waiAdMob -> waiAdMob.bindBannerAd(activity, parent));
    }

    public static void showUmpOptions(Activity activity, WACallback callback) {
        getAdMobComponent(waiAdMob -> waiAdMob.showUmpOptions(activity, callback));
    }

    public static boolean checkUmpOptions() {
        WAIAdMob adMob = getAdMobComponent(null);
        if (adMob != null) {
            return adMob.checkUmpOptions();
        }
        return false;
    }

    /**
     * The component is looked up again on every call, not cached here; a null result logs an error
     * and is returned, and the caller runs only when a component exists.
     */
    private static WAIAdMob getAdMobComponent(WAAdMobPublicProxy.AdMobComponentCaller call) {
        WAIAdMob admob = WAComponentFactory.createComponent("ADMOB", "AD");
        if (admob == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "admob module dose not supported, please implementation 'wa-sdk-admob'.");
        } else if (call != null) {
            call.call(admob);
        }

        return admob;
    }

    private interface AdMobComponentCaller {
        void call(WAIAdMob adMob);
    }
}
