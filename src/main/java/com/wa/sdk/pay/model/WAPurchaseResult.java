package com.wa.sdk.pay.model;

import com.wa.sdk.common.model.WAResult;

/**
 * Result of a purchase: the product bought, the pay platform and the game currency it gives.
 */
public class WAPurchaseResult extends WAResult<Object> {

    private String waProductId;
    private String sku;
    private String platform;
    private String extInfo;
    private long virtualCoinAmount;

    /**
     * WA product id
     */
    public String getWAProductId() {
        return waProductId;
    }

    public void setWAProductId(String waProductId) {
        this.waProductId = waProductId;
    }

    /**
     * Product id on the pay channel
     */
    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Pay platform, e.g. WA_SANDBOX
     */
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Extra info the game passed to the payment
     */
    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    /**
     * Amount of game currency the purchase gives
     */
    public long getVirtualCoinAmount() {
        return virtualCoinAmount;
    }

    public void setVirtualCoinAmount(long virtualCoinAmount) {
        this.virtualCoinAmount = virtualCoinAmount;
    }

    @Override
    public String toString() {
        return "WAPurchaseResult{" +
                "waProductId='" + waProductId + '\'' +
                ", sku='" + sku + '\'' +
                ", platform='" + platform + '\'' +
                ", extInfo='" + extInfo + '\'' +
                ", virtualCoinAmount=" + virtualCoinAmount +
                "} " + super.toString();
    }
}
