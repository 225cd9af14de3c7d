package com.wa.sdk.admob;

import android.app.Activity;
import android.view.ViewGroup;

import com.wa.sdk.admob.model.WAAdMobAdsCallback;
import com.wa.sdk.common.model.WACallback;

/**
 * AdMob module: ads and the UMP consent options.
 */
public abstract class WAIAdMob {

    /**
     * Told of the reward of a rewarded ad.
     */
    public interface RewardListener {
        void onRewarded(String rewardItem, int rewardAmount);
    }

    public abstract void setTest(boolean test);

    public abstract void addUmpInitCallback(WACallback callback);

    public abstract void showRewardedAd(Activity activity, String title, String content, WAAdMobAdsCallback callback, RewardListener rewardListener);

    public abstract void showInterstitialAd(Activity activity, WAAdMobAdsCallback callback);

    public abstract void showAppOpenAd(Activity activity, WAAdMobAdsCallback callback);

    public abstract boolean checkInterstitialAdReady();

    public abstract boolean checkAppOpenAdReady();

    public abstract void bindBannerAd(Activity activity, ViewGroup parent);

    public abstract void showUmpOptions(Activity activity, WACallback callback);

    public abstract boolean checkUmpOptions();
}
