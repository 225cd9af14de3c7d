/*
 * Fetches server-held pending events for the current user, replays each one as a locally tracked
 * event, and then reports the processed record ids back to the server. checkAndSendEvent runs only
 * when the online client parameter isOpenEventSend is non-zero. Its response handler builds the
 * events and passes comma-joined ids and statuses to sendEventCallback. Both requests retry on
 * error after a one-second delay on the main looper. Each request has its own counter field that
 * is never reset, so one instance retries each kind of request at most four times in total.
 */
package com.wa.sdk.wa;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.track.WATrackProxy;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.wa.core.WASdkOnlineParameter;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoiEventSender {

    /**
     * These count failures across the whole life of this instance rather than per call, and no
     * further retry is made once a count reaches 5.
     */
    private int eventRetryCount;
    private int callbackRetryCount;
    public void checkAndSendEvent(){
        int isOpenEventSend = WASdkOnlineParameter.getInstance().getClientParameter().getIsOpenEventSend();
        if (isOpenEventSend == 0) {
            LogUtil.d(LogTags.TAG, "RoiEvent", "function disable, isOpenEventSend:" + isOpenEventSend);
            return;
        }
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("userId", WASdkProperties.getInstance().getUserId());
        HashMap<String, Object> requestParams = HttpTask.getRequestParams(params, 0);
        HttpTask task = new HttpTask("/v1/event/send/wait_send_event.do", requestParams, new WACallback() {
            public void handleResponse(int code, String message, WAResult waResult) {
                try {
                    StringBuilder recordIdSb = new StringBuilder();
                    StringBuilder statusSb = new StringBuilder();
                    // The response data must be a JSONObject holding a "data" array; a missing
                    // array throws JSONException, which is logged, and the report call is then
                    // skipped entirely.
                    JSONObject result = (JSONObject) waResult.getData();
                    JSONArray jsonArray = result.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        WAEvent.Builder waEventBuilder = new WAEvent.Builder();
                        JSONObject roiEvent = jsonArray.getJSONObject(i);
                        waEventBuilder.setDefaultEventName(roiEvent.optString("eventName"));
                        long recordId = roiEvent.optLong("eventRecordId");
                        // A separator goes before every entry except the first, which keeps ids
                        // and statuses aligned: records 11 and 12 give "11,12" and "1,1". A
                        // missing eventRecordId becomes 0.
                        if (!TextUtils.isEmpty(recordIdSb.toString())) {
                            recordIdSb.append(",");
                            statusSb.append(",");
                        }
                        recordIdSb.append(recordId);
                        JSONObject eventParams = roiEvent.optJSONObject("eventParams");
                        if (eventParams != null) {
                            // -1 marks a missing or non-numeric price, so a real price of -1 is
                            // also left out of the event.
                            double price = eventParams.optDouble("price", -1);
                            String currencyType = eventParams.optString("currencyType");
                            if (price != -1) {
                                waEventBuilder.addDefaultEventValue("price", price);
                            }
                            if (!TextUtils.isEmpty(currencyType)) {
                                waEventBuilder.addDefaultEventValue("currencyType", currencyType);
                            }
                        }
                        WATrackProxy.trackEvent(WASdkProperties.getInstance().getApplicationContext(), waEventBuilder.build());
                        // Every event is reported with status 1 once trackEvent has been called
                        // for it.
                        statusSb.append("1");
                    }
                    // An empty data array yields empty strings, which sendEventCallback treats as
                    // nothing to report.
                    sendEventCallback(recordIdSb.toString(), statusSb.toString());
                } catch (JSONException e) {
                    LogUtil.e(LogTags.TAG, "RoiEvent", "checkAndSendEvent Json ParseError:" + LogUtil.getStackTrace(e));
                }
            }

            public void scheduleRetry(int code, String reason, WAResult waResult, Throwable e) {
                // The delayed retry rebuilds the whole request, reading the user id again from the
                // SDK properties.
                new Handler(Looper.getMainLooper()).postDelayed(() -> retry(code, reason), 1000);
            }

            private void retry(int code, String reason) {
                eventRetryCount++;
                // Failures 1 to 4 trigger a new fetch; the fifth and later failures are only
                // counted.
                if (5 > eventRetryCount) {
                    LogUtil.v(LogTags.TAG, "RoiEvent", "checkAndSendEvent start retry, last request error:" + code + ", " + reason);
                    checkAndSendEvent();
                }
            }

            @Override
            public void onSuccess(int code, String message, Object result) {
                handleResponse(code, message, (WAResult) result);
            }

            @Override
            public void onError(int code, String message, Object result, Throwable e) {
                scheduleRetry(code, message, (WAResult) result, e);
            }

            @Override
            public void onCancel() {
            }

        });
        task.execute();
    }

    private void sendEventCallback(String eventRecordId, String status){
        // Nothing is sent when no records were processed.
        if (TextUtils.isEmpty(eventRecordId) || TextUtils.isEmpty(status)) {
            return;
        }
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("eventRecordId", eventRecordId);
        params.put("status", status);
        HashMap<String, Object> requestParams = HttpTask.getRequestParams(params, 2);
        HttpTask task = new HttpTask("/v1/event/send/send_event_callback.do", requestParams, new WACallback() {
            // The server's reply to the report is not inspected; only errors have an effect,
            // through scheduleRetry.
            public void handleResponse(int code, String message, WAResult waResult) {

            }

            public void scheduleRetry(int code, String reason, WAResult waResult, Throwable e) {
                // The retry reuses the id and status strings captured by this request, so the
                // server receives the identical report again.
                new Handler(Looper.getMainLooper()).postDelayed(() -> retry(code, reason, eventRecordId, status), 1000);
            }

            private void retry(int code, String reason,String eventRecordId, String status) {
                // This counter is shared by every report made from this instance, so failures of
                // earlier reports reduce the retries left for later ones.
                callbackRetryCount++;
                if (5 > callbackRetryCount) {
                    LogUtil.v(LogTags.TAG, "RoiEvent", "sendEventCallback start retry, last request error:" + code + ", " + reason);
                    sendEventCallback(eventRecordId, status);
                }
            }

            @Override
            public void onSuccess(int code, String message, Object result) {
                handleResponse(code, message, (WAResult) result);
            }

            @Override
            public void onError(int code, String message, Object result, Throwable e) {
                scheduleRetry(code, message, (WAResult) result, e);
            }

            @Override
            public void onCancel() {
            }

        });
        task.execute();
    }
}
