package com.wa.sdk.wa.core.model;

import com.wa.sdk.common.model.WAResult;

import org.json.JSONObject;

/**
 * The client parameters that the SDK's server sets for this game: feature switches, page urls and
 * the ids of the platform packages. Until they are loaded every switch reads as off (0), except
 * autoGuestLogin, whose "off" is 1 (0 logs a new user in as a guest); urls and ids read as "".
 */
public class WAParameterResult extends WAResult<Object> {

    private int enableBindAccount = 0;
    private int enableUnbindAccount = 0;
    private int enableChangeAccount = 0;
    private int enableNewAccount = 0;
    private int autoGuestLogin = 1;
    private int loginRna = 0;
    private String mobileCountry = "";
    private int userCenterStatusV2 = 0;
    private int floatingPageSwitch = 0;
    private String floatingPageUrl = "";
    private int isTestDevice = 0;
    private int platformPackageType = 0;
    private String platformGameId = "";
    private String platformClientKey = "";
    private int uploadPurchaseLog = 0;
    private int isOpenEventSend = 0;
    private int isRechargeCenterPay = 0;
    private int accountDeleteBufferDays = 0;
    private String deleteAccountProtocolURL = "";
    private String cpsDownloadUrl = "";

    /**
     * The defaults, for the time before the parameters are loaded.
     */
    public WAParameterResult() {
    }

    /**
     * Reads the parameters from the "data" object of the server's answer; a missing key keeps its
     * default.
     */
    public WAParameterResult(JSONObject data) {
        enableBindAccount = data.optInt("enableBindAccount", enableBindAccount);
        enableUnbindAccount = data.optInt("enableUnbindAccount", enableUnbindAccount);
        enableChangeAccount = data.optInt("enableChangeAccount", enableChangeAccount);
        enableNewAccount = data.optInt("enableNewAccount", enableNewAccount);
        autoGuestLogin = data.optInt("autoGuestLogin", autoGuestLogin);
        loginRna = data.optInt("loginRna", loginRna);
        mobileCountry = data.optString("mobileCountry", mobileCountry);
        userCenterStatusV2 = data.optInt("userCenterStatusV2", userCenterStatusV2);
        floatingPageSwitch = data.optInt("floatingPageSwitch", floatingPageSwitch);
        floatingPageUrl = data.optString("floatingPageUrl", floatingPageUrl);
        isTestDevice = data.optInt("isTestDevice", isTestDevice);
        platformPackageType = data.optInt("platformPackageType", platformPackageType);
        platformGameId = data.optString("platformGameId", platformGameId);
        platformClientKey = data.optString("platformClientKey", platformClientKey);
        uploadPurchaseLog = data.optInt("uploadPurchaseLog", uploadPurchaseLog);
        isOpenEventSend = data.optInt("isOpenEventSend", isOpenEventSend);
        isRechargeCenterPay = data.optInt("isRechargeCenterPay", isRechargeCenterPay);
        accountDeleteBufferDays = data.optInt("accountDeleteBufferDays", accountDeleteBufferDays);
        deleteAccountProtocolURL = data.optString("deleteAccountProtocolURL", deleteAccountProtocolURL);
        cpsDownloadUrl = data.optString("cpsDownloadUrl", cpsDownloadUrl);
    }

    /**
     * 1: accounts can be bound; 0: binding is switched off
     */
    public int getEnableBindAccount() {
        return enableBindAccount;
    }

    public void setEnableBindAccount(int enableBindAccount) {
        this.enableBindAccount = enableBindAccount;
    }

    /**
     * 1: bound accounts can be unbound; 0: unbinding is switched off
     */
    public int getEnableUnbindAccount() {
        return enableUnbindAccount;
    }

    public void setEnableUnbindAccount(int enableUnbindAccount) {
        this.enableUnbindAccount = enableUnbindAccount;
    }

    /**
     * 1: the account can be switched; 0: switching is off
     */
    public int getEnableChangeAccount() {
        return enableChangeAccount;
    }

    /**
     * 1: a new account can be created from the account manager; 0: not
     */
    public int getEnableNewAccount() {
        return enableNewAccount;
    }

    /**
     * 0: a user without a login on this device is logged in as a guest at once
     */
    public int getAutoGuestLogin() {
        return autoGuestLogin;
    }

    /**
     * The CN real-name switch after login: 0 off, 1 optional, 2 required
     */
    public int getLoginRna() {
        return loginRna;
    }

    /**
     * Countries listed first for mobile numbers, as ISO codes joined by commas, e.g. "CN,US"
     */
    public String getMobileCountry() {
        return mobileCountry;
    }

    /**
     * 0: the user centre is closed
     */
    public int getUserCenterStatusV2() {
        return userCenterStatusV2;
    }

    /**
     * 1 or 2: the floating page is on; anything else: off
     */
    public int getFloatingPageSwitch() {
        return floatingPageSwitch;
    }

    public String getFloatingPageUrl() {
        return floatingPageUrl;
    }

    /**
     * 1: this device is a test device
     */
    public int getIsTestDevice() {
        return isTestDevice;
    }

    /**
     * 0: GHG integration package, 1: R2 integration package
     */
    public int getPlatformPackageType() {
        return platformPackageType;
    }

    public String getPlatformGameId() {
        return platformGameId;
    }

    /**
     * Key that signs the floating page url; it is never sent itself.
     */
    public String getPlatformClientKey() {
        return platformClientKey;
    }

    /**
     * 1: purchase logs are uploaded
     */
    public int getUploadPurchaseLog() {
        return uploadPurchaseLog;
    }

    /**
     * 0: server-queued (ROI) events are not fetched
     */
    public int getIsOpenEventSend() {
        return isOpenEventSend;
    }

    /**
     * 1 or 2: payments of the recharge centre are reported
     */
    public int getIsRechargeCenterPay() {
        return isRechargeCenterPay;
    }

    /**
     * Days between a deletion request and the deletion
     */
    public int getAccountDeleteBufferDays() {
        return accountDeleteBufferDays;
    }

    public String getDeleteAccountProtocolURL() {
        return deleteAccountProtocolURL;
    }

    public String getCpsDownloadUrl() {
        return cpsDownloadUrl;
    }

    @Override
    public String toString() {
        return "WAParameterResult{" +
                "enableBindAccount=" + enableBindAccount +
                ", enableUnbindAccount=" + enableUnbindAccount +
                ", enableChangeAccount=" + enableChangeAccount +
                ", enableNewAccount=" + enableNewAccount +
                ", autoGuestLogin=" + autoGuestLogin +
                ", loginRna=" + loginRna +
                ", mobileCountry='" + mobileCountry + '\'' +
                ", userCenterStatusV2=" + userCenterStatusV2 +
                ", floatingPageSwitch=" + floatingPageSwitch +
                ", floatingPageUrl='" + floatingPageUrl + '\'' +
                ", isTestDevice=" + isTestDevice +
                ", platformPackageType=" + platformPackageType +
                ", platformGameId='" + platformGameId + '\'' +
                ", uploadPurchaseLog=" + uploadPurchaseLog +
                ", isOpenEventSend=" + isOpenEventSend +
                ", isRechargeCenterPay=" + isRechargeCenterPay +
                ", accountDeleteBufferDays=" + accountDeleteBufferDays +
                ", deleteAccountProtocolURL='" + deleteAccountProtocolURL + '\'' +
                ", cpsDownloadUrl='" + cpsDownloadUrl + '\'' +
                "} " + super.toString();
    }
}
