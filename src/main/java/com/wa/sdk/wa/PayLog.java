/*
 * Value object for a payment log entry, holding a payment channel, a file name and a message,
 * where a missing channel is stored as an empty string.
 */
package com.wa.sdk.wa;

import com.wa.sdk.common.utils.StringUtil;

public class PayLog {
    private String fileName;
    private String payChannel = "";
    private String message;

    public PayLog(String payChannel, String fileName, String message) {
        // A null or empty channel becomes "", so toString never prints "null" for it.
        this.payChannel = StringUtil.isEmpty(payChannel) ? "" : payChannel;
        this.fileName = fileName;
        this.message = message;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "WAPayLog{" +
                "filename='" + fileName + '\'' +
                ", payChannel='" + payChannel + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
