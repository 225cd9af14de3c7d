/*
 * Maps request codes to callbacks and routes activity results to them. Callbacks held by this
 * instance are looked up first. When none matches the code, a process-wide static table is tried,
 * and a result with no callback in either place yields false. The enum builds fixed request codes
 * from one shared base plus an offset.
 */
package com.wa.sdk.common.model;

import android.content.Intent;

import com.wa.sdk.common.utils.Validate;

import java.util.HashMap;
import java.util.Map;

/**
 * 管理Activity调用的回调
 */
public final class WACallbackManagerImpl implements WAICallbackManager {

    // 请求码 = mCallbackRequestCodeOffset + offset
    public enum RequestCodeOffset {
        FacebookLogin(0),
        FacebookShare(1),
        PickImage(2),
        PickVideo(3),
        GoogleLogin(4),
        GoogleLoginPickAccount(5),
        GoogleLoginError(6),
        GoogleIabBilling(7),
        AccountManager(8),
        SwitchAccount(9),
        GHGP(10),
        ApplicationSettings(11),
        DisplayAchievement(12),
        SignInGameServicePickAccount(13),
        SignInGameServiceError(14),
        InstagramLogin(15),
        GoogleServiceError(16),
        CNUILogin(17),
        CNRealName(18),
        DisplayVideoAd(19),
        AptoideOneStepPay(20),
        CNAgreement(21), // CN user agreement
        GameReview(22),
        AccountDeletion(23); // 账号删除

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            // Example: FacebookLogin gives 64306 + 0 = 64306 and AccountDeletion gives 64306 + 23
            // = 64329, so each constant yields a distinct code.
            return mCallbackRequestCodeOffset + offset;
        }
    }

    private static int mCallbackRequestCodeOffset = 64306;

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private static synchronized Callback getStaticCallback(Integer requestCode) {
        return mStaticCallbacks.get(requestCode);
    }

    public static synchronized void registerStaticCallback(
            int requestCode,
            Callback callback) {
        Validate.notNull(callback, "callback");

        // The first static callback for a code wins, and later registrations for the same code are
        // ignored.
        if (mStaticCallbacks.containsKey(requestCode)) {
            return;
        }

        mStaticCallbacks.put(requestCode, callback);
    }

    private static boolean runStaticCallback(
            int requestCode,
            int resultCode,
            Intent data) {
        Callback callback = getStaticCallback(requestCode);

        // Returns false when no static callback exists, and otherwise whatever the callback
        // reports as handled.
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    private static Map<Integer, Callback> mStaticCallbacks = new HashMap<>();

    private Map<Integer, Callback> callbacks = new HashMap<>();

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = this.callbacks.get(requestCode);
        if (callback != null) {
            return callback.onActivityResult(resultCode, data);
        }

        // Reached only when this instance has no callback for the code.
        return runStaticCallback(requestCode, resultCode, data);
    }

    public void registerCallback(
            int requestCode,
            Callback callback) {
        Validate.notNull(callback, "callback");

        // Unlike the static table, a second registration for the same code replaces the earlier
        // callback.
        this.callbacks.put(requestCode, callback);
    }
}
