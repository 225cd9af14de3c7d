package com.wa.sdk.common;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAPermissionCallback;
import com.wa.sdk.common.model.WAResult;

/**
 * Common module: permissions, debug log, invite rewards and the update link.
 */
public abstract class WAICommon {

    public abstract void checkSelfPermission(@NonNull Activity activity, @NonNull String permission, WAPermissionCallback callback);

    public abstract void checkSelfPermission(@NonNull Activity activity, @NonNull String permission, boolean needTip, String tip, String tipWhenDeny, WAPermissionCallback callback);

    public abstract boolean onRequestPermissionsResult(@NonNull Activity activity, int requestCode, String[] permissions, int[] grantResults);

    public abstract void log(String tag, String msg);

    public abstract void logEvent(String platform, String name, long time, String msg);

    public abstract void enableLogcat(Activity activity);

    public abstract void disableLogcat(Activity activity);

    public abstract void createInviteRecord(String inviteCode, String traceCode, String campaignId, WACallback<WAResult> callback);

    public abstract void inviteInstallReward(String inviteCode, String traceCode, String campaignId, String userChannel, WACallback<WAResult> callback);

    public abstract String getInviteRewardStatusSPKey(String campaignId, String userId);

    public abstract void inviteEventReward(String eventPoint, String traceCode, WACallback<WAResult> callback);

    public abstract void getAppUpdateLink(WACallback<String> callback);
}
