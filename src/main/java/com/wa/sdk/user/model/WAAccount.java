package com.wa.sdk.user.model;

/**
 * An account bound to the WA user: its platform, its user id there and, for WINGA accounts, the
 * bound mobile number or email. Saved with Gson by WALoginSession, so the field names are the
 * stored format.
 */
public class WAAccount {

    private String platform;
    private String platformUserId;
    private String mobile;
    private String email;

    public WAAccount() {
    }

    /**
     * Builds the account from a successful bind: platform, platform user id, mobile and email.
     */
    public WAAccount(WABindResult bindResult) {
        this.platform = bindResult.getPlatform();
        this.platformUserId = bindResult.getPlatformUserId();
        this.mobile = bindResult.getMobile();
        this.email = bindResult.getEmail();
    }

    /**
     * Account platform, e.g. GUEST, WINGA, GOOGLE
     */
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * User id on the platform
     */
    public String getPlatformUserId() {
        return platformUserId;
    }

    public void setPlatformUserId(String platformUserId) {
        this.platformUserId = platformUserId;
    }

    /**
     * Bound mobile number
     */
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Bound email
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "WAAccount{" +
                "platform='" + platform + '\'' +
                ", platformUserId='" + platformUserId + '\'' +
                ", mobile='" + mobile + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
