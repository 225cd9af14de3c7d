package com.wa.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WACallbackManager;
import com.wa.sdk.common.model.WAPermissionCallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.core.WAComponentFactory;

/**
 * Static facade of the common module, served by the WINGA "COMMON" component.
 */
public final class WACommonProxy {

    private static final String TAG = "WASDK";

    private WACommonProxy() {
    }

    private static WAICommon getCommon() {
        WAICommon common = WAComponentFactory.createComponent("WINGA", "COMMON");
        if (common == null) {
            // Not through LogUtil: it forwards here in debug mode
            Log.e(TAG, "WACommonProxy--common module not supported");
        }
        return common;
    }

    /**
     * Routes an activity result to the callback registered for its request code.
     *
     * @return true when the SDK consumed the result
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return WACallbackManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void log(String tag, String msg) {
        WAICommon common = getCommon();
        if (common != null) {
            common.log(tag, msg);
        }
    }

    public static void logEvent(String platform, String name, long time, String msg) {
        WAICommon common = getCommon();
        if (common != null) {
            common.logEvent(platform, name, time, msg);
        }
    }

    public static void checkSelfPermission(@NonNull Activity activity, @NonNull String permission, WAPermissionCallback callback) {
        checkSelfPermission(activity, permission, false, null, null, callback);
    }

    public static void checkSelfPermission(@NonNull Activity activity, @NonNull String permission, boolean needTip, String tip, String tipWhenDeny, WAPermissionCallback callback) {
        WAICommon common = getCommon();
        if (common == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        common.checkSelfPermission(activity, permission, needTip, tip, tipWhenDeny, callback);
    }

    public static boolean onRequestPermissionsResult(@NonNull Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        WAICommon common = getCommon();
        return common != null && common.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public static void enableLogcat(Activity activity) {
        WAICommon common = getCommon();
        if (common != null) {
            common.enableLogcat(activity);
        }
    }

    public static void disableLogcat(Activity activity) {
        WAICommon common = getCommon();
        if (common != null) {
            common.disableLogcat(activity);
        }
    }

    public static void createInviteRecord(String inviteCode, String traceCode, String campaignId, WACallback<WAResult> callback) {
        WAICommon common = getCommon();
        if (common == null) {
            notSupported(callback);
            return;
        }
        common.createInviteRecord(inviteCode, traceCode, campaignId, callback);
    }

    public static void inviteInstallReward(String inviteCode, String traceCode, String campaignId, String userChannel, WACallback<WAResult> callback) {
        WAICommon common = getCommon();
        if (common == null) {
            notSupported(callback);
            return;
        }
        common.inviteInstallReward(inviteCode, traceCode, campaignId, userChannel, callback);
    }

    public static String getInviteRewardStatusSPKey(String campaignId, String userId) {
        WAICommon common = getCommon();
        return common == null ? "" : common.getInviteRewardStatusSPKey(campaignId, userId);
    }

    public static void inviteEventReward(String eventPoint, String traceCode, WACallback<WAResult> callback) {
        WAICommon common = getCommon();
        if (common == null) {
            notSupported(callback);
            return;
        }
        common.inviteEventReward(eventPoint, traceCode, callback);
    }

    public static void getAppUpdateLink(WACallback<String> callback) {
        WAICommon common = getCommon();
        if (common == null) {
            notSupported(callback);
            return;
        }
        common.getAppUpdateLink(callback);
    }

    private static void notSupported(WACallback<?> callback) {
        if (callback != null) {
            callback.onError(400, "Common module not supported", null, null);
        }
    }
}
