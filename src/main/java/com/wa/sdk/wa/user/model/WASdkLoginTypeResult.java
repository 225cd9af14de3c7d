package com.wa.sdk.wa.user.model;

import com.wa.sdk.common.model.WAResult;

import java.util.List;

/**
 * Result of the login-way query; its data is the list of login ways, in the server's order.
 */
public class WASdkLoginTypeResult extends WAResult<List<WASdkLoginType>> {

    public WASdkLoginTypeResult(int code, String message, List<WASdkLoginType> loginTypes) {
        super(code, message);
        setData(loginTypes);
    }
}
