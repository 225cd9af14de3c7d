/*
 * Tracks failed real-name verification attempts for one user and blocks further attempts for two
 * hours once there are too many. getInstance loads the user's record from shared preferences into
 * a RealNameFailureData. The opt* methods change only that in-memory copy, and nothing is stored
 * until save(context) runs. Counting a failure, testing isOverMaxFailureTimes and freezing are
 * separate calls, so the caller sets their order. All users share one preference string holding a
 * JSON object keyed by user id.
 */
package com.wa.sdk.wa.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.wa.LogTags;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CNAuthFailControl {
    private final RealNameFailureData data;

    /**
     * isOverMaxFailureTimes becomes true at three failures. A freeze lasts 7,200,000 ms, which is
     * 2 × 60 × 60 × 1000.
     */
    private static final int MAX_FAILURE_TIMES = 3;
    private static final long FREEZE_MILLISECOND = 7200000; // 2小时

    private CNAuthFailControl(RealNameFailureData data) {
        this.data = data;
    }

    /**
     * Each call builds a fresh instance from the stored record, so two instances for the same user
     * don't see each other's unsaved changes.
     */
    public static CNAuthFailControl getInstance(Context context, String userid) {
        RealNameFailureData data = new RealNameFailureData(userid).load(context);
        return new CNAuthFailControl(data);
    }

    public String formatFailureTips(String waitString) {
        // A stored -1 means "no record" and is clamped to 0. With one stored failure, a "%d"
        // template receives 3 - 1 = 2.
        return String.format(waitString, MAX_FAILURE_TIMES - Math.max(data.failure_times, 0));
    }

    public String formatFrozenTips(String waitString) {
        // The deadline is formatted in the device's default time zone.
        return String.format(waitString, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(data.frozen_time)));
    }

    public boolean isFrozen() {
        long current = System.currentTimeMillis();
        // The deadline is in absolute epoch milliseconds. The default of -1 is always in the past,
        // so a user without a record is never reported as frozen.
        boolean result = current < data.frozen_time;
        LogUtil.d(LogTags.TAG, "CNAuthFailControl::isFrozen->current:" + current
                + "  frozen:" + data.frozen_time + "  result->" + result);
        return result;
    }

    public boolean isOverMaxFailureTimes() {
        return data.failure_times >= MAX_FAILURE_TIMES;
    }

    public void optFreezeAuth() {
        // The count restarts at 0 when the freeze begins, so after the two hours pass the user has
        // all three attempts again.
        data.failure_times = 0;
        data.frozen_time = System.currentTimeMillis() + FREEZE_MILLISECOND;
        LogUtil.d(LogTags.TAG, "CNAuthFailControl::optFreezeAuth->"
                + " freeze after::failure times:" + data.failure_times + " ,frozen time:" + data.frozen_time);
    }

    public void optPlusFailureTimes() {
        // Clamping turns the -1 default into 0 before adding, so the first failure stores 1.
        data.failure_times = Math.max(data.failure_times, 0) + 1;
        LogUtil.d(LogTags.TAG, "CNAuthFailControl::optPlusFailureTimes->"
                + " plus failure times after::failure times:" + data.failure_times + " ,frozen time:" + data.frozen_time);
    }

    public boolean save(Context context) {
        return data.save(context);
    }

    private static class RealNameFailureData {
        private String userid;

        /**
         * -1 marks a value that was never loaded. load keeps these defaults if the context or
         * userid is missing, nothing is stored, the user has no entry, or the stored JSON fails to
         * parse.
         */
        private int failure_times = -1;
        private long frozen_time = -1;

        private RealNameFailureData() {
        }

        public RealNameFailureData(String userid) {
            this.userid = userid;
        }

        public RealNameFailureData load(Context context) {
            if (null == context || TextUtils.isEmpty(userid)) {
                String errorMsg = "CNProtect::loadData Error! context-> " + context + ", userid-> " + userid;
                LogUtil.e(LogTags.TAG, errorMsg);
                return this;
            }
            String dataString = WASharedPrefHelper.newInstance(context, "wa_sdk_config").getString(
                    "sp_key_real_name_failure_control", "");
            LogUtil.d(LogTags.TAG, "CNAuthFailControl::load :all->" + dataString);
            try {
                JSONObject jsonObjectAll;
                if (TextUtils.isEmpty(dataString)) {
                    return this;
                }
                jsonObjectAll = new JSONObject(dataString);
                // Each user id maps to its own object holding failure_times and frozen_time, so
                // saving one user leaves the other users' entries as they are.
                JSONObject jsonObjectUid = jsonObjectAll.optJSONObject(userid);
                LogUtil.d(LogTags.TAG, "CNAuthFailControl::load :user->" + (null == jsonObjectUid ? "empty!" : jsonObjectUid.toString()));
                if (null == jsonObjectUid) {
                    return this;
                }
                failure_times = jsonObjectUid.optInt("failure_times", -1);
                frozen_time = jsonObjectUid.optLong("frozen_time", -1);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(LogTags.TAG, LogUtil.getStackTrace(e));
            }
            return this;
        }

        public boolean save(Context context) {
            if (null == context || TextUtils.isEmpty(userid)) {
                String errorMsg = "CNProtect::saveData Error! context-> " + context + ", userid-> " + userid;
                LogUtil.e(LogTags.TAG, errorMsg);
                return false;
            }
            WASharedPrefHelper sp = WASharedPrefHelper.newInstance(context, "wa_sdk_config");
            String dataString = sp.getString("sp_key_real_name_failure_control", "");
            JSONObject jsonObjectAll;
            JSONObject jsonObjectUid;
            try {
                // An empty or unparsable stored string makes this throw, and the catch starts a
                // new map. An unparsable string is therefore replaced, which drops every other
                // user's entry.
                jsonObjectAll = new JSONObject(dataString);
                jsonObjectUid = jsonObjectAll.optJSONObject(userid);
                jsonObjectUid = jsonObjectUid != null ? jsonObjectUid : new JSONObject();
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObjectAll = new JSONObject();
                jsonObjectUid = new JSONObject();
            }
            LogUtil.d(LogTags.TAG, "CNAuthFailControl::save before:"
                    + "\n" + "all->" + jsonObjectAll.toString()
                    + "\n" + "user->" + jsonObjectUid.toString());
            try {
                // Existing fields of the user's object are overwritten in place, and the whole map
                // is written back as a single string. The result is whatever saveString returns.
                jsonObjectUid.put("failure_times", this.failure_times);
                jsonObjectUid.put("frozen_time", this.frozen_time);
                jsonObjectAll.put(userid, jsonObjectUid);
                String value = jsonObjectAll.toString();
                LogUtil.d(LogTags.TAG, "CNAuthFailControl::save after:"
                        + "\n" + "all->" + jsonObjectAll.toString()
                        + "\n" + "user->" + jsonObjectUid.toString());
                return sp.saveString("sp_key_real_name_failure_control", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

    }
}
