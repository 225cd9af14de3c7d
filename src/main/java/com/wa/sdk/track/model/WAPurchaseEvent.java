/*
 * Builds a purchase event whose default values carry the item name, amount and unit price under
 * fixed keys. Unlike the other events here, it sets no state through WACoreProxy.
 */
package com.wa.sdk.track.model;

import androidx.annotation.NonNull;

import com.wa.sdk.track.WAEventType;

/**
 * GHW电商事件，在物品被购买时调用。
 * 该方法与内购购买不同（例如：购买月卡、购买金币、购买点券、购买道具、购买武器等）。
 */
public class WAPurchaseEvent extends WAGhwEvent {

    /**
     * 构造函数
     *
     * @param itemName   物品名称，必填，保留参数
     * @param itemAmount 交易的物品数量，必填，保留参数
     * @param price      交易的物品单价，必填，保留参数
     */
    public WAPurchaseEvent(@NonNull String itemName, int itemAmount, float price) {
        super(createBuilder(itemName, itemAmount, price));
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists; amount and
     * price are autoboxed to Integer and Float in the value map.
     */
    private static Builder createBuilder(String itemName, int itemAmount, float price) {
        Builder builder = new Builder();
        builder.setDefaultEventName(WAEventType.PURCHASE);
        builder.addDefaultEventValue("itemName", itemName);
        builder.addDefaultEventValue("itemAmount", itemAmount);
        builder.addDefaultEventValue("price", price);
        return builder;
    }
}
