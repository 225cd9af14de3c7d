package com.wa.sdk.track.model;

/**
 * Base of the SDK's predefined events: built from a Builder, with values added afterwards.
 */
public class WAGhwEvent extends WAEvent {

    protected WAGhwEvent(Builder builder) {
        super(builder);
    }

    /**
     * Adds a default event value to the event.
     */
    protected void addParam(String key, Object value) {
        getBuilder().addDefaultEventValue(key, value);
        updateInBuilder();
    }
}
