package com.wa.sdk.user.observer;

import com.wa.sdk.common.observer.WAObservable;
import com.wa.sdk.user.model.WALoginResult;

/**
 * Sends user state changes to the registered WAUserObserver instances.
 */
public class WAUserObservable extends WAObservable<WAUserObserver> {

    /**
     * Notifies every observer of a login result.
     */
    public void notifyLoginResult(int code, String message, WALoginResult result) {
        synchronized (mObservers) {
            // Iterates from the end, so an observer that removes itself does not make the loop
            // skip another.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onLoginResult(code, message, result);
            }
        }
    }

    /**
     * Notifies every observer of a logout.
     */
    public void notifyLogout() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onLogout();
            }
        }
    }

    /**
     * Notifies every observer that the user entered the game.
     */
    public void notifyFirstEnterGame() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onFirstEnterGame();
            }
        }
    }

    /**
     * Notifies every observer of the new game user id.
     */
    public void notifyUpdateGameUserId(String gameUserId) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onUpdateGameUserId(gameUserId);
            }
        }
    }
}
