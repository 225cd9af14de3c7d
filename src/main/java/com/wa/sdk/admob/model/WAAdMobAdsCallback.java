/*
 * Ad lifecycle listener whose hooks all do nothing by default, so callers override only the events
 * they need.
 */
package com.wa.sdk.admob.model;

import androidx.annotation.NonNull;

public class WAAdMobAdsCallback {
    public void onAdShowed() {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }

    public void onAdDismissed() {
    }

    public void onAdFailedToShow(@NonNull String message) {
    }
}
