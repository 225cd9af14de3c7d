package com.wa.sdk.wa;

/**
 * Unchecked error of an event that lacks a required field (event name or app id), thrown when the
 * event is turned into JSON.
 */
public class EventValidationException extends RuntimeException {

    public EventValidationException(String message) {
        super(message);
    }
}
