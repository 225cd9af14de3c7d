/*
 * Holds one crash report: three sorted key/value maps for device, app and SDK details, plus a
 * timestamp, exception text and extra text. The add methods drop entries with an empty key and
 * replace the value of an existing key. The get methods return an empty string for an empty or
 * absent key. formatDeviceInfo and toString render the collected data as text.
 */
package com.wa.sdk.wa;

import com.wa.sdk.common.utils.StringUtil;

import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CrashInfo {
    /**
     * TreeMap keeps keys in natural string order, which fixes the order of the formatDeviceInfo
     * lines and of the toString output.
     */
    private SortedMap<String, String> deviceInfo = new TreeMap<>();
    private SortedMap<String, String> appInfo = new TreeMap<>();
    private SortedMap<String, String> sdkInfo = new TreeMap<>();
    private long timestamp;
    /**
     * Both start as empty strings, so their getters return null only if a setter stored null.
     */
    private String exception = "";
    private String extInfo = "";

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getException() {
        return exception;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void addAppInfo(String key, String value) {
        if (StringUtil.isEmpty(key)) {
            return;
        }
        appInfo.put(key, value);
    }

    public void addDeviceInfo(String key, String value) {
        if (StringUtil.isEmpty(key)) {
            return;
        }
        deviceInfo.put(key, value);
    }

    public void addSdkInfo(String key, String value) {
        if (StringUtil.isEmpty(key)) {
            return;
        }
        sdkInfo.put(key, value);
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    /**
     * A key that was added with a null value is present, so this returns that null rather than the
     * empty string.
     */
    public String getAppInfo(String key) {
        if (StringUtil.isEmpty(key)) {
            return "";
        }
        if (appInfo.containsKey(key)) {
            return appInfo.get(key);
        }
        return "";
    }

    public String getDeviceInfo(String key) {
        if (StringUtil.isEmpty(key)) {
            return "";
        }
        if (deviceInfo.containsKey(key)) {
            return deviceInfo.get(key);
        }
        return "";
    }

    public String getSdkInfo(String key) {
        if (StringUtil.isEmpty(key)) {
            return "";
        }
        if (sdkInfo.containsKey(key)) {
            return sdkInfo.get(key);
        }
        return "";
    }

    /**
     * Writes one "key : value" line per entry in key order; for example, brand=X and model=Y give
     * "brand : X\nmodel : Y\n". An empty map yields an empty string.
     */
    public String formatDeviceInfo() {
        if (deviceInfo.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Set<String> keys = deviceInfo.keySet();
        for (String key : keys) {
            sb.append(key);
            sb.append(" : ");
            sb.append(deviceInfo.get(key));
            sb.append("\n");
        }

        return sb.toString();
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    @Override
    public String toString() {
        return "GhwCrashBean{" +
                "deviceInfo=" + deviceInfo +
                ", appInfo=" + appInfo +
                ", sdkInfo=" + sdkInfo +
                ", timestamp=" + timestamp +
                ", exception='" + exception + '\'' +
                ", extInfo='" + extInfo + '\'' +
                '}';
    }
}
