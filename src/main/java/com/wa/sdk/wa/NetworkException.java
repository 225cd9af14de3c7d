package com.wa.sdk.wa;

/**
 * Checked error of a request that could not reach the server (no connection, refused, broken
 * stream). Track senders turn it into result code 404.
 */
public class NetworkException extends Exception {

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
