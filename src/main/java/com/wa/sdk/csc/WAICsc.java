/*
 * Contract for a customer-service component; WACscProxy calls it after creating the AIHELP CSC
 * component.
 */
package com.wa.sdk.csc;

import com.wa.sdk.common.model.WACallback;

/**
 * Customer-service module (the AIHelp vendor).
 */
public abstract class WAICsc {

    public abstract boolean isOpenAiHelp();

    public abstract void openAiHelpV2();

    public abstract void getUnreadMessageCount(WACallback<Integer> callback);
}
