package com.wa.sdk.user.model;

import com.wa.sdk.common.model.WAResult;

/**
 * Listener for account changes made in the account pages.
 */
public interface WAAccountCallback {

    /**
     * The login account was switched.
     *
     * @param result login result of the new account, may be null
     */
    void onLoginAccountChanged(WALoginResult result);

    /**
     * A bind or unbind finished, was cancelled or failed.
     *
     * @param isBind true for a bind, false for an unbind
     * @param result result of the operation
     */
    void onBoundAccountChanged(boolean isBind, WABindResult result);

    /**
     * The real-name authentication state changed.
     *
     * @param result result of the authentication
     */
    void onRealNameAuthChanged(WAResult result);
}
