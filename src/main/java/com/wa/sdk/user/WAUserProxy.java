/*
 * Exposes static entry points that route each user operation to a component loaded by
 * WAComponentFactory.createComponent for a platform key and the module "USR", or to the "CORE"
 * module for openReview. Most methods use the fixed key "WINGA"; some take the channel from the
 * caller. logout, logout(Activity) and entryLoginInit fan out to every component registered under
 * "USR" in the WASdkProperties singleton. The class keeps no state of its own, so each lookup
 * depends on what WASdkProperties has registered. When no component loads, a method reports
 * through onError, only logs, returns silently, or returns false.
 */
package com.wa.sdk.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WACPHelper;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WAComponent;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.core.WAICore;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.model.WAAccountCallback;
import com.wa.sdk.user.model.WAAccountResult;
import com.wa.sdk.user.model.WABindCallback;
import com.wa.sdk.user.model.WACertificationInfo;
import com.wa.sdk.user.model.WADeleteResult;
import com.wa.sdk.user.model.WAGameReviewCallback;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.user.model.WAShortUrlResult;
import com.wa.sdk.user.model.WAUser;

import java.util.Map;

/**
 * Every member is static and the class is final, so callers use WAUserProxy without creating it.
 * Each call here repeats its own component lookup.
 */
public final class WAUserProxy {

    /**
     * <p>用户登录，调用对应渠道登录
     *
     * @param context  登录页面 Activity
     * @param channel  登录渠道
     * @param callback 登录回调
     * @param extra    额外数据，YSDK 或多平台模块时会包装渠道信息
     */
    public static void login(final Activity context, final String channel, final WACallback<WALoginResult> callback, String extra) {

        // createComponent yields null when the channel has no loadable user component. The caller
        // then gets onError with -102 and a null result, and neither the extra wrapping nor
        // user.login runs.
        WAIUser user = WAComponentFactory.createComponent(channel, "USR");
        if (user == null) {
            if (callback != null) {
                callback.onError(-102, "Login api not supported for " + channel + " platform : load api failed", null, null);
            }
            return;
        }
        // Example: a channel "YSDK_QQ" matches the prefix and gets its extra wrapped. A channel
        // that is neither YSDK-prefixed nor a multi-platform module passes extra through
        // untouched, null included.
        if (channel.startsWith("YSDK") || (WASdkProperties.getInstance().isMultiPlatformModule(channel))) {
            extra = WAUtil.extraWrapper(channel, extra);
        }

        // enableCache is fixed at false on this path, whereas loginUI forwards the caller's
        // choice.
        user.login(context, false, callback, extra);
    }

    /**
     * 打开WA登录界面
     */
    public static void loginUI(final Activity context, final boolean enableCache, final WACallback<WALoginResult> callback) {
        // UI login is always served by the "WINGA" component; no channel is consulted.
        WAIUser user = WAComponentFactory.createComponent("WINGA", "USR");
        if (user == null) {
            if (callback != null) {
                callback.onError(-102, "Login api not supported ui login : load api failed", null, null);
            }
            return;
        }
        // A false value only triggers a debug tip recommending true; the value is still forwarded
        // unchanged.
        if (!enableCache) {
            WACPHelper.tipsDebug("loginUI 方法 enableCache 当前为: " + enableCache + " , 建议设为 true");
        }
        user.loginUI(context, enableCache, callback);
    }

    /**
     * <p>用户登出（退出登录），无参数
     */
    public static void logout() {
        LogUtil.i("WA_INTERFACE_4.6.0", "退出登录");
        // Every "USR" component gets logout(). A null from createComponent is skipped, so one
        // unloadable entry does not stop the rest, and an empty map makes the call a no-op.
        Map<String, WAComponent> userMap = WASdkProperties.getInstance().getComponentsByModule("USR");
        for (WAComponent component : userMap.values()) {
            WAIUser logoutUser = WAComponentFactory.createComponent(component.getPlaf(), component.getModule());
            if (logoutUser != null) {
                logoutUser.logout();
            }
        }
    }

    /**
     * <p>用户登出（退出登录），带 Activity 参数
     */
    public static void logout(final Activity activity) {
        // The tip is issued on every call. Each component gets logout(Activity), whose WAIUser
        // default does nothing, so a component that implements only the abstract logout() performs
        // no logout through this overload.
        WACPHelper.tipsDebug("logout 调用错误，国外建议使用无参方法 WAUserProxy.logout()");
        LogUtil.i("WA_INTERFACE_4.6.0", "退出登录-CN");
        Map<String, WAComponent> userMap = WASdkProperties.getInstance().getComponentsByModule("USR");
        for (WAComponent component : userMap.values()) {
            WAIUser logoutUser = WAComponentFactory.createComponent(component.getPlaf(), component.getModule());
            if (logoutUser != null) {
                logoutUser.logout(activity);
            }
        }
    }

    /**
     * 启动登录入口信息
     *
     * @param context Context
     */
    public static void entryLoginInit(final Context context, final Intent intent) {
        // This uses the same fan-out as logout(): the launch Intent reaches every loadable "USR"
        // component, and those that keep the WAIUser default ignore it.
        Map<String, WAComponent> userMap = WASdkProperties.getInstance().getComponentsByModule("USR");
        for (WAComponent component : userMap.values()) {
            WAIUser user = WAComponentFactory.createComponent(component.getPlaf(), component.getModule());
            if (user != null) {
                user.entryLoginInit(context, intent);
            }
        }
    }

    /**
     * 打开账号管理中心
     *
     * @param context
     */
    public static void openAccountCenter(final Activity context, final WAAccountCallback wacallback) {
        // On failure this only logs; wacallback is never invoked, so the caller receives nothing.
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA AccountCenter not supported");
            return;
        }
        wauser.openAccountCenter(context, wacallback);
    }

    public static boolean canOpenAccountSwitch() {
        // false means either that no "WINGA" component loaded or that the component declined, and
        // callers cannot tell the two apart.
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA canOpenAccountSwitch not supported");
            return false;
        }
        return wauser.canOpenAccountSwitch();
    }

    public static void openAccountSwitchManager(final Activity context, final WACallback<WALoginResult> wacallback) {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA AccountSwitch not supported");
            return;
        }
        wauser.openAccountSwitchManager(context, wacallback);
    }

    public static void bindingAccount(final Activity context, final String channel, final String extInfo, final WABindCallback bindCallback) {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            if (bindCallback != null) {
                LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA account manager not supported");
            }
            return;
        }
        wauser.bindingAccount(context, channel, extInfo, bindCallback);
    }

    public static void setSuspendWindowChangeAccountListener(Activity activity, String channel, WACallback<WALoginResult> wacallback) {
        // Channel-specific lookups report failure with code 400 to both the callback and the log,
        // unlike login's -102.
        WAIUser wauser = WAComponentFactory.createComponent(channel, "USR");
        if (wauser == null) {
            if (wacallback != null) {
                wacallback.onError(400, "Platform \"" + channel + "\" not supported!", null, null);
            }
            LogUtil.e("WA_INTERFACE_4.6.0", "Set suspend window change account listener failed: Platform \"" + channel + "\" not found");
            return;
        }
        wauser.setSuspendWindowChangeAccountListener(activity, wacallback);
    }

    public static void setSessionInvalidListener(String channel, WACallback<WAResult> wacallback) {
        // As with the suspend-window listener, the session listener is registered only on the
        // caller's channel component; other loaded components do not receive it.
        WAIUser wauser = WAComponentFactory.createComponent(channel, "USR");
        if (wauser == null) {
            if (wacallback != null) {
                wacallback.onError(400, "Platform \"" + channel + "\" not supported!", null, null);
            }
            LogUtil.e("WA_INTERFACE_4.6.0", "Set session invalid listener failed: Platform \"" + channel + "\" not found");
            return;
        }
        wauser.setSessionInvalidListener(wacallback);
    }

    public static void clearLoginCache() {
        // Nothing is logged or reported when the component is absent; the clearing is simply
        // skipped.
        WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            return;
        }
        wauser.clearLoginCache();
    }

    public static void getAccountInfo(final Activity context, final String channel, final WACallback<WAUser> wauserWACallback) {
        // This follows the same 400-and-log pattern as the listener setters; on success the
        // callback is handed to the component unchanged.
        WAIUser wauser = WAComponentFactory.createComponent(channel, "USR");
        if (wauser == null) {
            if (wauserWACallback != null) {
                wauserWACallback.onError(400, "Platform \"" + channel + "\" not supported!", null, null);
            }
            LogUtil.e("WA_INTERFACE_4.6.0", "Get account info failed: Platform \"" + channel + "\" not found");
            return;
        }
        wauser.getAccountInfo(context, wauserWACallback);
    }

    public static boolean canOpenRealNameAuth(final Activity context) {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA RealNameAuth not supported");
            return false;
        }
        return false;
    }

    public static void queryUserCertificationInfo(Activity context, String channel, WACallback<WACertificationInfo> wacallback) {

        WAIUser wauser = WAComponentFactory.createComponent(channel, "USR");
        if (wauser == null) {
            if (wacallback != null) {
                wacallback.onError(400, "Platform \"" + channel + "\" not supported!", null, null);
            }
            LogUtil.e("WA_INTERFACE_4.6.0", "Query loginUser authenticate state failed: Platform \"" + channel + "\" not found");
            return;
        }
        wauser.queryUserCertificationInfo(context, wacallback);

    }

    public static void queryLoginUserAuthenticateState(Activity context, String channel, WACallback<Integer> wacallback) {
        WAIUser wauser = WAComponentFactory.createComponent(channel, "USR");
        if (wauser == null) {
            if (wacallback != null) {
                wacallback.onError(400, "Platform \"" + channel + "\" not supported!", null, null);
            }
            LogUtil.e("WA_INTERFACE_4.6.0", "Query loginUser authenticate state failed: Platform \"" + channel + "\" not found");
            return;
        }
        wauser.queryLoginUserAuthenticateState(context, wacallback);

    }

    public static void openRealNameAuthManager(Activity context, WACallback<WACertificationInfo> wacallback) {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA RealNameAuth not supported");
            return;
        }
    }

    public static void queryBoundAccount(final WACallback<WAAccountResult> wacallback) {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            if (wacallback != null) {
                LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA account manager not supported");
            }
            return;
        }
        // Bound accounts are always requested with enableCache true, so this method offers no way
        // to bypass the cache.
        wauser.queryBoundAccount(true, wacallback);
    }

    public static boolean canOpenAccountManager() {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA canOpenAccountManager not supported");
            return false;
        }
        return wauser.canOpenAccountManager();
    }

    public static void openAccountManager(final Activity context, final WAAccountCallback wacallback) {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            if (wacallback != null) {
                LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA account manager not supported");
            }
            return;
        }
        wauser.openAccountManager(context,wacallback);
    }

    public static void unBindAccount(String channel, String wingaToken, WACallback<WAResult> wacallback) {
        // The lookup always uses "WINGA"; channel is only forwarded as an argument and does not
        // pick the component.
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            if (wacallback != null) {
                LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA account manager not supported");
            }
            return;
        }
        wauser.unBindAccount(channel,wingaToken,wacallback);
    }


    public static void createNewAccount(WACallback<WALoginResult> wacallback) {
        // A new account is created through "WINGA" only; when that component does not load, the
        // callback receives nothing.
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            if (wacallback != null) {
                LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA account manager not supported");
            }
            return;
        }
        wauser.createNewAccount(wacallback);
    }

    /**
     * 打开评价，由 GOOGLE 核心模块处理
     */
    public static void openReview(final Activity activity, final WACallback<Boolean> callback) {
        // Review goes to the "GOOGLE" platform's "CORE" module as a WAICore, not to a user
        // component. On failure, onError carries 400 and the Boolean result true.
        final WAICore iCore = WAComponentFactory.createComponent("GOOGLE", "CORE");
        if (iCore == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA openReview not supported");
            if (callback != null) {
                callback.onError(400, "WA openReview not supported", true, null);
            }
            return;
        }
        iCore.openReview(activity, callback);
    }

    public static void openPrivacyAgreementWindow(final Activity activity, final WACallback<Boolean> callback) {
        WASdkProperties.getInstance().initComponents(activity);
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA openPrivacyAgreementWindow not supported");
            return;
        }
    }

    public static void openGameReview(final Activity activity, final WAGameReviewCallback callback) {
        // Unlike openReview, game review goes through the "WINGA" user component with a
        // WAGameReviewCallback, and a failed lookup is only logged.
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy-- WA openReview not supported");
            return;
        }
        wauser.openGameReview(activity, callback);
    }

    public static boolean canCheckIdentity() {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy-- WA canCheckIdentity not supported");
            return false;
        }
        return wauser.canCheckIdentity();
    }

    public static void identityCheck(String userId, String token, WACallback<WAResult> wacallback) {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy-- WA identityCheck not supported");
            return;
        }
    }

    public static boolean isBoundPlatformAccount() {
        // This returns false when no component loads, while WAIUser's default is true, so a loaded
        // component that does not override the query reports bound.
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            return false;
        }
        return wauser.isBoundPlatformAccount();
    }

    public static void submitRoleData(String channel, Activity activity, Map<String, Object> param) {
        // Role data goes to the caller's channel. When that component does not load, the failure
        // is only logged and the map is dropped.
        final WAIUser wauser = WAComponentFactory.createComponent(channel, "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "Submit role data failed: Platform \"" + channel + "\" not found");
            return;
        }
        wauser.submitRoleData(activity, param);
    }

    /**
     * 切换账号：QIHU360 使用渠道自身的切换，其他渠道重新登录，取消登录按登录失败回调
     */
    public static void switchAccount(final Activity context, final String channel, final WACallback<WALoginResult> callback) {
        // Calling equals on the constant keeps a null channel from throwing here; a null channel
        // falls to the else branch and into login.
        if ("QIHU360".equals(channel)) {
            final WAIUser wauser = WAComponentFactory.createComponent(channel, "USR");
            if (wauser == null) {
                LogUtil.e("WA_INTERFACE_4.6.0", "Login platform QIHU360 not supported!");
                if (callback != null) {
                    callback.onError(-102, "Login platform QIHU360 not supported!", null, null);
                }
                return;
            }
            // Only QIHU360 uses the component's own switchAccount, whose WAIUser default does
            // nothing.
            wauser.switchAccount(context, callback);
        } else {
            // Other channels are switched by a fresh login with extra set to null; login may still
            // wrap that null for YSDK or multi-platform channels.
            login(context, channel, new WACallback<WALoginResult>() {
                @Override
                public void onSuccess(int code, String message, WALoginResult result) {
                    if (callback != null) {
                        callback.onSuccess(code, message, result);
                    }
                }

                // A user cancel is reported as onError with -203, "Login failed!" and a null
                // result, so the caller's onCancel is never called on this path.
                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onError(-203, "Login failed!", null, null);
                    }
                }

                @Override
                public void onError(int code, String message, WALoginResult result, Throwable throwable) {
                    if (callback != null) {
                        callback.onError(code, message, result, throwable);
                    }
                }
            }, null);
        }
    }

    public static void requestDeleteAccount(final WACallback<WADeleteResult> wacallback) {
        // The deletion request, its UI variant and its cancellation all go to "WINGA". When the
        // lookup fails they only log and leave the callback uncalled.
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy-- WA requestDeleteAccount not supported");
            return;
        }
        wauser.requestDeleteAccount(wacallback);
    }

    public static void requestDeleteAccountUI(Activity activity, WACallback<WAResult> callback) {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy-- WA requestDeleteAccountUI not supported");
            return;
        }
        wauser.requestDeleteAccountUI(activity,callback);
    }

    public static void cancelRequestDeleteAccount(String token, WACallback<WAResult> callback) {
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy-- WA cancelRequestDeleteAccount not supported");
            return;
        }
        wauser.cancelRequestDeleteAccount(token, callback);
    }


    public static void showUserCenterNoticeUI(final Activity activity, final WACallback<WAShortUrlResult> callback) {


        // Here failure is reported both ways, onError with 400 and a log entry, and the message
        // text is fixed regardless of any channel.
        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            if (callback != null) {
                callback.onError(400, "Platform \"WAConstants.CHANNEL_WA\" not supported!", null, null);
            }
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA show user center ui not supported");
            return;
        }
        wauser.showUserCenterNoticeUI(activity, callback);
    }

    public static void getUserCenterNotice(final Activity activity, final WACallback<WAShortUrlResult> callback) {

        final WAIUser wauser = WAComponentFactory.createComponent("WINGA", "USR");
        if (wauser == null) {
            if (callback != null) {
                callback.onError(400, "Platform \"WAConstants.CHANNEL_WA\" not supported!", null, null);
            }
            LogUtil.e("WA_INTERFACE_4.6.0", "WAUserProxy--" + "WA get user center Notice not supported");
            return;
        }
        wauser.getUserCenterNoticeData(activity, callback);
    }

    /**
     * Stores the value in the WASdkProperties singleton with no range check in this method.
     */
    public static void setLoginFlowType(int flowType) {
        WASdkProperties.getInstance().setLoginFlowType(flowType);
    }

    public static String getCurrChannel(){
        // Picks the first "USR" key other than "WINGA", "WECHAT" and "QQ", in whatever order the
        // map's keySet yields. An empty map returns "" at once, without consulting the manifest.
        Map<String, WAComponent> userMap = WASdkProperties.getInstance().getComponentsByModule("USR");
        if(userMap.isEmpty()){
            return "";
        }else {
            for (String chanelKey : userMap.keySet()) {
                if(chanelKey.equals("WINGA") ||
                        chanelKey.equals("WECHAT") ||
                        chanelKey.equals("QQ")){
                    continue;
                }
                else{
                    return chanelKey;
                }
            }
        }
        // The manifest meta-data is read only when the map is non-empty but holds nothing besides
        // those three keys. Example: keys {"WINGA","QQ"} skip the whole loop and fall through to
        // here, while keys {"WINGA","X"} return "X" before reaching this line.
        String channel = WAUtil.getMataDataFromManifest(WASdkProperties.getInstance().getApplicationContext(),
                "com.wa.sdk.CHANNEL_CONFIG_MARK");
        if (!StringUtil.isEmpty(channel)) {
            return channel;
        }
        // A missing or empty meta-data value yields "", the same result as an empty map.
        return "";
    }

}
