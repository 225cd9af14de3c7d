package com.wa.sdk.wa;

/**
 * The SDK's log tag, and the server path of account binding.
 */
public final class LogTags {

    public static final String TAG = "WASDK_" + WASdkVersion.BUILD;

    /** Path, below the base URL, that binds an account to the logged-in user. */
    public static final String BINDING_ACCOUNT = "/v3/binding_account.do";

    private LogTags() {
    }
}
