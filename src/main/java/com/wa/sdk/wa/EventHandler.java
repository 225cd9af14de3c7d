package com.wa.sdk.wa;

import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.wa.track.model.Event;

import java.io.Serializable;

/**
 * Base for handlers that turn a tracked Event into a WAResult. Implementations may fail with
 * SdkException or NetworkException.
 */
public abstract class EventHandler implements Serializable {

    /**
     * This is static, so it is one value shared by every handler. It is empty until setUploadUrl
     * is first called.
     */
    protected static String uploadUrl = "";

    public abstract WAResult handleEvent(Event event) throws SdkException, NetworkException;

    /**
     * Although this is an instance method, it replaces the URL for all handlers, not just this
     * one.
     */
    public void setUploadUrl(String uploadUrl) {
        EventHandler.uploadUrl = uploadUrl;
    }
}
