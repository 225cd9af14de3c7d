package com.wa.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wa.sdk.common.observer.WANetworkObserver;
import com.wa.sdk.common.observer.WAObservable;
import com.wa.sdk.core.WASdkProperties;

import java.util.ArrayList;

/**
 * Tells the state of the device's network and passes every change on to the registered
 * observers. The application context comes from {@link WASdkProperties}; until it is set, no
 * network is reported and no change is watched.
 */
@SuppressWarnings("deprecation")
public class WANetworkManager {

    private static WANetworkManager mInstance;

    private final NetworkObservable mObservable = new NetworkObservable();

    /**
     * The active network at the last change, handed to observers as the previous network.
     */
    private NetworkInfo mLastNetwork;

    private boolean mReceiverRegistered = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo currNetwork = getActiveNetwork(context);
            NetworkInfo prevNetwork = mLastNetwork;
            mLastNetwork = currNetwork;
            mObservable.notifyNetworkStateChanged(currNetwork != null && currNetwork.isConnected(),
                    prevNetwork, currNetwork);
        }
    };

    private WANetworkManager() {
    }

    public static WANetworkManager getInstance() {
        synchronized (WANetworkManager.class) {
            if (mInstance == null) {
                mInstance = new WANetworkManager();
            }
            return mInstance;
        }
    }

    /**
     * Adds an observer of network changes; an observer that is already registered is kept once.
     * Watching starts with the first observer, or later once the application context is known.
     */
    public void registerNetworkObserver(WANetworkObserver observer) {
        if (!mObservable.containsObserver(observer)) {
            mObservable.registerObserver(observer);
        }
        Context context = WASdkProperties.getInstance().getApplicationContext();
        if (context != null) {
            startWatching(context);
        }
    }

    /**
     * @return true if the active network is connected
     */
    public boolean isNetworkConnected() {
        NetworkInfo network = getCurrentNetwork();
        return network != null && network.isConnected();
    }

    /**
     * @return the active network, or null when there is none
     */
    public NetworkInfo getCurrentNetwork() {
        Context context = WASdkProperties.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        // Observers registered before the context was known start being served here.
        if (!mObservable.isEmpty()) {
            startWatching(context);
        }
        return getActiveNetwork(context);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Registers the connectivity receiver, once. The system broadcast is sticky, so the observers
     * also hear the current state right away.
     */
    private synchronized void startWatching(Context context) {
        if (mReceiverRegistered) {
            return;
        }
        mLastNetwork = getActiveNetwork(context);
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mReceiverRegistered = true;
    }

    private static class NetworkObservable extends WAObservable<WANetworkObserver> {

        /**
         * Calls the observers outside the lock, so an observer may unregister itself.
         */
        void notifyNetworkStateChanged(boolean networkConnected, NetworkInfo prevNetwork, NetworkInfo currNetwork) {
            ArrayList<WANetworkObserver> observers;
            synchronized (mObservers) {
                observers = new ArrayList<>(mObservers);
            }
            for (WANetworkObserver observer : observers) {
                observer.onNetworkStateChanged(networkConnected, prevNetwork, currNetwork);
            }
        }
    }
}
