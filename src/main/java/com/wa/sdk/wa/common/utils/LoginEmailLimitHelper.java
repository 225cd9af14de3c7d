/*
 * Limits email-login password attempts on this device. Failures are counted in shared preferences,
 * and logins are frozen for two hours after the fifth. recordFailureTimes increments the stored
 * count, then either starts a freeze or shows a warning dialog. isFrozen compares the stored
 * deadline with the clock, and reset clears both values. The count and deadline use fixed keys, so
 * every account on the device shares them.
 */
package com.wa.sdk.wa.common.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.wa.R;
import com.wa.sdk.wa.LogTags;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginEmailLimitHelper {
    // 密码输入失败达到这个次数，就会被限制使用（需要等待一段时间后才能继续使用）
    private static final int MAX_FAILURE_TIMES = 5;
    // 冻结2小时（毫秒）
    private static final long FREEZE_MILLISECOND = 7200000;
    // 达到错误 3 次后，给予提示
    private static final int WARNING_FAILURE_TIMES = 3;

    private final Context mContext;
    private final WASharedPrefHelper mSpHelper;

    public LoginEmailLimitHelper(Context context) {
        this.mContext = context;
        this.mSpHelper = WASharedPrefHelper.newInstance(context, "wa_sdk_config");
    }

    private int getFailureTimes() {
        return mSpHelper.getInt("sp_key_login_email_failure_times", 0);
    }

    private long getFrozenTime() {
        return mSpHelper.getLong("sp_key_login_email_frozen_time", 0);
    }

    private boolean isOverFailureTimes() {
        return getFailureTimes() >= MAX_FAILURE_TIMES;
    }

    private boolean isWarnFailureTimes() {
        return getFailureTimes() >= WARNING_FAILURE_TIMES;
    }

    private void saveFailureTimes(int failureTimes) {
        mSpHelper.saveInt("sp_key_login_email_failure_times", failureTimes);
    }

    private void saveFrozenTime(long frozenTime) {
        mSpHelper.saveLong("sp_key_login_email_frozen_time", frozenTime);
    }

    public boolean isFrozen() {
        long frozenTime = getFrozenTime();
        long current = System.currentTimeMillis();
        // The default of 0 is in the past, so with no stored deadline this returns false.
        boolean result = current < frozenTime;
        LogUtil.d(LogTags.TAG, "LoginEmailLimitHelper::isFrozen->current:" + current
                + "  frozen:" + frozenTime + "  result->" + result);
        return result;
    }

    /**
     * On the third and fourth failures the warning shows 2 and then 1 remaining attempts, and the
     * fifth triggers the freeze. reset must run before saveFrozenTime, because reset also zeroes
     * the deadline. This method does not itself check isFrozen.
     */
    public void recordFailureTimes() {
        // 密码错误次数+1
        saveFailureTimes(getFailureTimes() + 1);
        if (isOverFailureTimes()) {
            // 这里次数大于了就应该限制使用
            reset();
            // 记录冻结截止时间的时间戳
            saveFrozenTime(System.currentTimeMillis() + FREEZE_MILLISECOND);
            showOverTips();
        } else if (isWarnFailureTimes()) {
            showWarningTips();
        }
    }

    public void reset() {
        saveFailureTimes(0);
        saveFrozenTime(0);
    }

    public void showOverTips() {
        // Reads the stored deadline, so it must run after saveFrozenTime. The time is formatted in
        // the device's default time zone.
        String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(getFrozenTime()));
        String message = String.format(mContext.getString(R.string.wa_sdk_login_email_fialed_times_limit_reached), format);
        // setCancelable(false) keeps the dialog open until OK is pressed. OK has no listener and
        // only dismisses the dialog.
        new AlertDialog.Builder(mContext).setCancelable(false).setMessage(message)
                .setPositiveButton(R.string.wa_sdk_ok, null)
                .show();
    }

    public void showWarningTips() {
        String format = String.format(
                mContext.getString(R.string.wa_sdk_login_email_fialed_times_limit_warning),
                MAX_FAILURE_TIMES - getFailureTimes());
        new AlertDialog.Builder(mContext).setCancelable(false).setMessage(format)
                .setPositiveButton(R.string.wa_sdk_ok, null)
                .show();
    }


}
