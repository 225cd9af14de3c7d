package com.wa.sdk.common.http;

import com.wa.sdk.common.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plain HTTP calls of the SDK to its server.
 */
public final class HttpRequest {

    private static final int TIMEOUT_MILLIS = 15000;

    private HttpRequest() {
    }

    /**
     * Posts the parameters as a form; with null parameters the body is empty.
     *
     * @throws IOException when the server can't be reached
     */
    public static HttpResult<String> httpPostRequest(String tag, String url, Map<String, ?> params) throws IOException {
        LogUtil.d(tag, "POST " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(escapeUrl(url)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = params == null ? new byte[0]
                    : getParamsString(params, true, false).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String data = in == null ? "" : read(in);
            LogUtil.d(tag, "POST " + url + " -> " + code + " " + data);
            return new HttpResult<>(code, connection.getResponseMessage(), data);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Joins the parameters as "key=value&amp;key=value".
     *
     * @param encode URL-encode the values
     * @param sort   in key order instead of the map's
     */
    public static String getParamsString(Map<String, ?> params, boolean encode, boolean sort) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, ?> entry : (sort ? new TreeMap<>(params) : params).entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
                builder.append(entry.getKey()).append('=')
                        .append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            }
        } catch (IOException e) {
            // UTF-8 is always there
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    /**
     * Escapes the characters that a URL can't hold (a space, a quote, braces ...) in a query sent
     * as it is, as Android's HTTP client does; the JVM's sends them, and a server refuses the line.
     */
    private static String escapeUrl(String url) {
        StringBuilder builder = new StringBuilder();
        for (char c : url.toCharArray()) {
            if (c <= ' ' || "\"<>\\^`{|}".indexOf(c) >= 0) {
                builder.append(String.format("%%%02X", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
