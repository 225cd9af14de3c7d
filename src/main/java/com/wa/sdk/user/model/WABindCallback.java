package com.wa.sdk.user.model;

import com.wa.sdk.common.model.WACallback;

/**
 * Callback of an account binding. Besides the result, it reports the two steps of the binding:
 * the platform login and the bind request.
 */
public interface WABindCallback extends WACallback<WABindResult> {

    /**
     * Called before the platform to bind is logged in.
     *
     * @param platform platform that is logged in
     */
    void onLoginAccount(String platform);

    /**
     * Called before the bind request is sent.
     *
     * @param accessToken access token of the platform to bind
     * @param platform platform to bind
     */
    void onBindingAccount(String accessToken, String platform);
}
