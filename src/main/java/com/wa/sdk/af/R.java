package com.wa.sdk.af;

public final class R {
    private R() {
    }
}
