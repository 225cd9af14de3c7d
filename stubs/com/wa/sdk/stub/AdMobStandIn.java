/*
 * Stand-in for the AdMob module ("ADMOB" "AD", wa-sdk-admob over Google's ads SDK, which is not
 * served here). It loads no ads: each ad is a plain placeholder (a dialog with a Close button, or
 * a line of text for a banner), always ready. Its consent side (CmpVendor, "ADMOB" "CMP_VENDOR")
 * keeps what the consent manager hands on; the placeholder says whether the ad would be
 * personalized. As a network with no consent form of its own, UMP has nothing to show.
 */
package com.wa.sdk.stub;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wa.sdk.admob.WAIAdMob;
import com.wa.sdk.admob.model.WAAdMobAdsCallback;
import com.wa.sdk.cmp.WAICmpVendor;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.core.WAComponentFactory;

public class AdMobStandIn extends WAIAdMob {

    private boolean test;

    @Override
    public void setTest(boolean test) {
        this.test = test;
    }

    @Override
    public void addUmpInitCallback(WACallback callback) {
        if (callback != null) {
            callback.onSuccess(200, "No consent form to show", null);
        }
    }

    /**
     * Shown, then on Close the reward (the unit asked for, 1) and dismissed; back dismisses
     * without a reward.
     */
    @Override
    public void showRewardedAd(Activity activity, String title, String content, WAAdMobAdsCallback callback, RewardListener rewardListener) {
        show(activity, "Rewarded ad", title, content, callback, rewardListener == null ? null : () -> rewardListener.onRewarded(title, 1));
    }

    @Override
    public void showInterstitialAd(Activity activity, WAAdMobAdsCallback callback) {
        show(activity, "Interstitial ad", null, null, callback, null);
    }

    @Override
    public void showAppOpenAd(Activity activity, WAAdMobAdsCallback callback) {
        show(activity, "App open ad", null, null, callback, null);
    }

    @Override
    public boolean checkInterstitialAdReady() {
        return true;
    }

    @Override
    public boolean checkAppOpenAdReady() {
        return true;
    }

    @Override
    public void bindBannerAd(Activity activity, ViewGroup parent) {
        TextView banner = new TextView(activity);
        banner.setText(label("Banner ad"));
        parent.addView(banner);
    }

    @Override
    public void showUmpOptions(Activity activity, WACallback callback) {
        if (callback != null) {
            callback.onError(400, "No privacy options form to show", null, null);
        }
    }

    @Override
    public boolean checkUmpOptions() {
        return false;
    }

    private String label(String kind) {
        CmpVendor cmp = WAComponentFactory.createComponent("ADMOB", "CMP_VENDOR");
        boolean personalized = cmp != null && Boolean.TRUE.equals(cmp.consent);
        return (test ? "Test " : "") + kind + (personalized ? " (personalized)" : " (not personalized)");
    }

    private void show(Activity activity, String kind, String title, String content, WAAdMobAdsCallback callback, Runnable reward) {
        Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String text : new String[]{label(kind), title, content}) {
            if (text != null && !text.isEmpty()) {
                TextView view = new TextView(activity);
                view.setText(text);
                layout.addView(view);
            }
        }
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            if (reward != null) {
                reward.run();
            }
            dialog.dismiss();
        });
        layout.addView(close);
        dialog.setContentView(layout);
        if (callback != null) {
            dialog.setOnDismissListener(d -> callback.onAdDismissed());
        }
        dialog.show();
        if (callback != null) {
            callback.onAdShowed();
            callback.onAdImpression();
        }
    }

    /**
     * The network's consent side: ads are personalized once the consent manager hands on consent.
     */
    public static class CmpVendor extends WAICmpVendor {

        private Boolean consent;

        @Override
        public void onEnableCmp() {
        }

        @Override
        public void onDisableCmp() {
            consent = null;
        }

        @Override
        public void updateConsent(boolean granted) {
            consent = granted;
        }

        @Override
        public void updateFirebaseConsent(boolean googleVendorAllowed, boolean analyticsAllowed) {
        }
    }
}
