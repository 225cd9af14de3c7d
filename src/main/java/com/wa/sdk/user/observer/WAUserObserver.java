package com.wa.sdk.user.observer;

import com.wa.sdk.user.model.WALoginResult;

/**
 * Observer of user state. Every method does nothing by default, so an observer overrides only the
 * events it needs.
 */
public abstract class WAUserObserver {

    /**
     * A login finished.
     *
     * @param code 200 on success, -100 when cancelled, otherwise an error code
     * @param message result message
     * @param result login result, null when cancelled
     */
    public void onLoginResult(int code, String message, WALoginResult result) {
    }

    /**
     * The user logged out.
     */
    public void onLogout() {
    }

    /**
     * The user entered the game for the first time.
     */
    public void onFirstEnterGame() {
    }

    /**
     * The game user id was updated.
     *
     * @param gameUserId new game user id
     */
    public void onUpdateGameUserId(String gameUserId) {
    }
}
