package com.wa.sdk.wa.user.model;

/**
 * One way to log in that the SDK's server offers: the platform name (e.g. "GUEST", "WINGA",
 * "FACEBOOK") and the url of its logo.
 */
public class WASdkLoginType {

    private final String platform;
    private final String logoUrl;

    public WASdkLoginType(String platform, String logoUrl) {
        this.platform = platform;
        this.logoUrl = logoUrl;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Url of the platform's logo; empty when the server gives none.
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public String toString() {
        return "WASdkLoginType{" +
                "platform='" + platform + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                '}';
    }
}
