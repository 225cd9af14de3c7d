/*
 * Implements the common SDK module by handing each call to a dedicated helper: permission checks
 * and results go to the PermissionManager singleton, debug logging and the floating log entry go
 * to WALogcat, invite and reward calls go to InviteRewardManager, and the update link comes from
 * CpsDownloadUrlFetcher. No state is kept here, so behaviour and call order are whatever those
 * helpers require.
 */
package com.wa.sdk.wa.common;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.wa.sdk.common.WAICommon;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAPermissionCallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.wa.CpsDownloadUrlFetcher;
import com.wa.sdk.wa.InviteRewardManager;
import com.wa.sdk.wa.PermissionManager;
import com.wa.sdk.wa.common.logcat.WALogcat;

/**
 * 通用模块的具体实现
 */
public class WASdkCommon extends WAICommon {

    @Override
    public void checkSelfPermission(@NonNull Activity activity, @NonNull String permission, WAPermissionCallback callback) {
        // The short form forwards with needTip false and both tip texts null, so no explanatory
        // tip is requested before asking.
        checkSelfPermission(activity, permission, false, null, null, callback);
    }

    @Override
    public void checkSelfPermission(@NonNull Activity activity, @NonNull String permission, boolean needTip, String tip, String tipWhenDeny, WAPermissionCallback callback) {
        PermissionManager.getInstance().requestPermission(activity, permission, needTip, tip, tipWhenDeny, callback);
    }

    @Override
    public boolean onRequestPermissionsResult(@NonNull Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // The boolean is PermissionManager's answer passed back unchanged to the caller.
        return PermissionManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * 调试用日志
     */
    @Override
    public void log(String tag, String msg) {
        // The message is timestamped and queued onto the main thread by WALogcat rather than
        // stored directly.
        WALogcat.logMessage(tag, msg);
    }

    @Override
    public void logEvent(String platform, String name, long time, String msg) {
        WALogcat.logThirdPartyEvent(platform, name, time, msg);
    }


    /**
     * 显示日志界面
     */
    @Override
    public void enableLogcat(Activity activity) {
        // Nothing is shown unless WALogcat.initialize has already run and LogUtil debug mode is
        // on; both checks sit inside WALogcat.
        WALogcat.getInstance().showFloatView(activity);
    }

    /**
     * 隐藏日志界面
     */
    @Override
    public void disableLogcat(Activity activity) {
        WALogcat.getInstance().hideFloatView(activity);
    }

    /**
     * 创建邀请码分享记录
     */
    @Override
    public void createInviteRecord(String inviteCode, String traceCode, String campaignId, WACallback<WAResult> callback) {
        // The result arrives through the callback, not as a return value.
        InviteRewardManager.getInstance().createInvite(inviteCode, traceCode, campaignId, callback);
    }

    /**
     * 被邀请-安装完成奖励
     */
    @Override
    public void inviteInstallReward(String inviteCode, String traceCode, String campaignId, String userChannel, WACallback<WAResult> callback) {
        InviteRewardManager.getInstance().inviteInstall(inviteCode, traceCode, campaignId, userChannel, callback);
    }

    /**
     * 获取邀请&奖励活动奖励状态存储的 key
     */
    @Override
    public String getInviteRewardStatusSPKey(String campaignId, String userId) {
        // Only builds the storage key; reading or writing the stored status is left to the caller.
        return InviteRewardManager.getInstance().getAlreadyRewardedKey(campaignId, userId);
    }

    /**
     * 被邀请-进阶行为奖励
     */
    @Override
    public void inviteEventReward(String eventPoint, String traceCode, WACallback<WAResult> callback) {
        InviteRewardManager.getInstance().inviteEventReward(eventPoint, traceCode, callback);
    }

    /**
     * 获取应用更新链接
     */
    @Override
    public void getAppUpdateLink(WACallback<String> callback) {
        // A new fetcher is created on every call instead of reusing a shared one.
        CpsDownloadUrlFetcher.create().fetchCpsDownloadUrl(callback);
    }
}
