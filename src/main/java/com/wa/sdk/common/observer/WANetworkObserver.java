package com.wa.sdk.common.observer;

import android.net.NetworkInfo;

/**
 * Told about every change of the device's active network.
 */
public interface WANetworkObserver {

    /**
     * Called on the main thread.
     *
     * @param networkConnected whether a network is connected now
     * @param prevNetwork the active network before the change, or null
     * @param currNetwork the active network now, or null
     */
    void onNetworkStateChanged(boolean networkConnected, NetworkInfo prevNetwork, NetworkInfo currNetwork);
}
