package com.wa.sdk.pay.model;

/**
 * A pay channel offered for one product: how it pays, its name and logo, and the product and game
 * currency amount it sells.
 */
public class WASdkPayChannel {

    private int payMethod;
    private String channelName;
    private String logoUrl;
    private String waProductId;
    private String channelProductId;
    private long gameCurrencyAmount;
    private String extInfo;

    /**
     * Pay method: 1 a pay component named by the channel, 2 the GHGP pay UI, 3 an external
     * payment, 99 the sandbox
     */
    public int getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }

    /**
     * Channel name, also the name of its pay component for pay method 1
     */
    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * Logo URL, empty when the channel has none
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * WA product id
     */
    public String getWaProductId() {
        return waProductId;
    }

    public void setWaProductId(String waProductId) {
        this.waProductId = waProductId;
    }

    /**
     * Product id on this channel
     */
    public String getChannelProductId() {
        return channelProductId;
    }

    public void setChannelProductId(String channelProductId) {
        this.channelProductId = channelProductId;
    }

    /**
     * Amount of game currency the product gives
     */
    public long getGameCurrencyAmount() {
        return gameCurrencyAmount;
    }

    public void setGameCurrencyAmount(long gameCurrencyAmount) {
        this.gameCurrencyAmount = gameCurrencyAmount;
    }

    /**
     * Extra info of the game, set before the channel is handed to a pay UI
     */
    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    @Override
    public String toString() {
        return "WASdkPayChannel{" +
                "payMethod=" + payMethod +
                ", channelName='" + channelName + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                ", waProductId='" + waProductId + '\'' +
                ", channelProductId='" + channelProductId + '\'' +
                ", gameCurrencyAmount=" + gameCurrencyAmount +
                ", extInfo='" + extInfo + '\'' +
                '}';
    }
}
