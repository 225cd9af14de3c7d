/*
 * Checked exception with a message and a cause, declared by EventHandler.handleEvent alongside
 * NetworkException.
 */
package com.wa.sdk.wa;

public class SdkException extends Exception {

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
