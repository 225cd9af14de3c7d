package com.wa.sdk.wa;

import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.wa.track.model.Event;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one event to the tracker server: the event's JSON is posted as the request body to the
 * URL set by {@link #setUploadUrl(String)}. It runs on the caller's thread, so it must not be
 * called on the main thread.
 */
public class HttpEventUploader extends EventHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Connect and read timeout in milliseconds
     */
    private final int timeout;

    public HttpEventUploader(int timeout) {
        this.timeout = timeout;
    }

    /**
     * The result code is the answer's "code" (200 when the event was taken) on HTTP 200, the HTTP
     * status otherwise, 400 for an event without name or app id and 417 for an answer that is not
     * JSON.
     *
     * @throws SdkException     when the request times out
     * @throws NetworkException when the server can't be reached
     */
    @Override
    public WAResult handleEvent(Event event) throws SdkException, NetworkException {
        String body;
        try {
            body = event.toString();
        } catch (EventValidationException e) {
            LogUtil.e(LogTags.TAG, "WASdkTrack--Invalid event: " + e.getMessage());
            return new WAResult(400, e.getMessage());
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }

            int httpCode = connection.getResponseCode();
            if (httpCode != HttpURLConnection.HTTP_OK) {
                return new WAResult(httpCode, "Http error: " + connection.getResponseMessage());
            }
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            return new WAResult(json.optInt("code"), json.optString("msg"));
        } catch (SocketTimeoutException e) {
            throw new SdkException("Http request timeout: " + uploadUrl, e);
        } catch (IOException e) {
            throw new NetworkException("Network error: " + uploadUrl, e);
        } catch (JSONException e) {
            return new WAResult(417, "Response data error!");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
