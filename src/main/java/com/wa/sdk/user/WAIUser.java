/*
 * Defines the contract that each channel's user component implements, so that WAUserProxy, which
 * gets instances through WAComponentFactory.createComponent with the module key "USR", can drive
 * login, logout, account management, real-name queries and account deletion through one set of
 * methods. Subclasses must implement initialize, login, logout() and onActivityResult. Every other
 * method has a body that does nothing or returns a fixed value, so a subclass overrides only what
 * its channel supports. Those defaults never invoke the callbacks they receive, so a caller of an
 * operation the subclass leaves alone gets no result at all.
 */
package com.wa.sdk.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.user.model.WAAccountCallback;
import com.wa.sdk.user.model.WAAccountResult;
import com.wa.sdk.user.model.WABindCallback;
import com.wa.sdk.user.model.WACertificationInfo;
import com.wa.sdk.user.model.WADeleteResult;
import com.wa.sdk.user.model.WAGameReviewCallback;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.user.model.WAShortUrlResult;
import com.wa.sdk.user.model.WAUser;
import com.wa.sdk.user.observer.WAUserObservable;
import com.wa.sdk.user.observer.WAUserObserver;

import java.util.List;
import java.util.Map;

/**
 * APIs related to user operations
 */
public abstract class WAIUser {
    /**
     * Init SDK
     *
     * @param context Activity
     */
    public abstract void initialize(Context context);

    /**
     * Login through the WA account or another platform
     *
     * @param context current Activity
     */
    public abstract void login(Activity context, boolean enableCache, WACallback<WALoginResult> wacallback, String extraData);

    /**
     * The default does nothing and never calls callback, so only a subclass override produces a
     * login result. The next overload adds an extra string and has the same empty default.
     */
    public void loginWA(String account, String password, String currentUserId, WACallback<WALoginResult> callback, String platform) {

    }

    public void loginWA(String account, String password, String currentUserId, WACallback<WALoginResult> callback, String platform, String extra) {

    }

    /**
     * This third overload takes a userId and token plus realName, idcard and automatic strings.
     * The overloads differ only by parameter count and order, so all-String arguments passed in
     * the wrong order still compile.
     */
    public void loginWA(String userId, String token, String realName, String idcard, String automatic, WACallback<WALoginResult> wacallback, String platform) {

    }
    /**
     * Open WA login interface
     */
    public void loginUI(Activity context, boolean enableCache, WACallback<WALoginResult> callback) {
    }

    /**
     * Log out, including WA SDK and other platforms
     */
    public abstract void logout();

    /**
     * Logout with Activity context.
     */
    public void logout(Activity context) {

    }

    /**
     * Unlike the other boolean queries here, which default to false, this one defaults to true. A
     * subclass that does not override it therefore reports an account as bound.
     */
    public boolean isBoundPlatformAccount() {
        return true;
    }

    /**
     * Switch account for WA login
     */
    public void switchAccount(Activity context, final WACallback<WALoginResult> wacallback) {
    }

    
    /**
     * Handle callback of each channel in Activity
     */
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Open account center
     */
    public void openAccountCenter(Activity context, final WAAccountCallback callback) {

    }

    public void entryLoginInit(Context context, Intent data) {
    }

    /**
     * Whether to enable switch account interface
     */
    public boolean canOpenAccountSwitch() {
        // WAUserProxy.canOpenAccountSwitch passes this value straight through, so the switch
        // interface is reported as unavailable unless a subclass overrides it.
        return false;
    }

    /**
     * Open account switching interface
     */
    public void openAccountSwitchManager(Activity context, final WACallback<WALoginResult> wacallback) {
    }

    /**
     * channel and extInfo are both Strings, so their order is kept only by convention between
     * caller and subclass.
     */
    public void bindingAccount(Activity context, String channel, String extInfo, WABindCallback bindCallback) {
    }

    public void setSuspendWindowChangeAccountListener(Activity context, WACallback<WALoginResult> wacallback) {
    }

    public void setSessionInvalidListener(WACallback<WAResult> wacallback) {
    }

    /**
     * 注册用户信息回调
     *
     * @param observer 用户信息观察者
     */
    public void registerUserObserver(WAUserObserver observer) {
    }

    /**
     * 注销用户信息回调
     *
     * @param observer 用户信息观察者
     */
    public void unregisterUserObserver(WAUserObserver observer) {
    }

    /**
     * Returns null unless overridden, so any caller must check for null before using the
     * observable.
     */
    public WAUserObservable getUserObserver() {
        return null;
    }

    public void clearLoginCache() {

    }

    public void getAccountInfo(Activity context, WACallback<WAUser> wauserWACallback) {
    }

    public boolean canOpenRealNameAuth(Activity context) {
        return false;
    }

    public void queryUserCertificationInfo(Activity context, WACallback<WACertificationInfo> wacallback) {
    }

    public void queryLoginUserAuthenticateState(Activity context, WACallback<Integer> wacallback) {
    }

    public void openRealNameAuthManager(Activity context, WACallback<WACertificationInfo> wacallback) {
    }

    /**
     * enableCache is chosen by the caller; WAUserProxy.queryBoundAccount always passes true.
     */
    public void queryBoundAccount(boolean enableCache, WACallback<WAAccountResult> wacallback) {
    }

    public boolean canOpenAccountManager() {
        return false;
    }

    public void openAccountManager(Activity context, WAAccountCallback wacallback) {
    }

    public void unBindAccount(String channel, String wingaToken, WACallback<WAResult> wacallback) {
    }

    public void createNewAccount(WACallback<WALoginResult> wacallback) {
    }

    public void openCNAccountManager(Activity context, WAAccountCallback wacallback) {

    }

    public void openGameReview(Activity context, WAGameReviewCallback callback) {

    }

    public void openPrivacyAgreementWindow(Activity context, WACallback<Boolean> callback) {

    }

    public boolean canCheckIdentity() {
        return false;
    }

    public void identityCheck(String userId, String token, WACallback<WAResult> wacallback) {

    }

    /**
     * The default returns null rather than an empty list, so callers must handle null.
     */
    public List<WAUser> queryWAUserIdAndWaite(String channel1, List<WAUser> channel2BindUsers) {

        return null;
    }

    public void requestDeleteAccount(WACallback<WADeleteResult> wacallback) {

    }

    public void requestDeleteAccountUI(Activity context, WACallback<WAResult> wacallback) {

    }

    public void cancelRequestDeleteAccount(String userId, WACallback<WAResult> wacallback) {

    }

    /**
     * Reached through WAUserProxy.submitRoleData for the named channel; the default ignores param.
     */
    public void submitRoleData(Activity context, Map<String, Object> param) {

    }

    public void showUserCenterNoticeUI(Activity context, WACallback<WAShortUrlResult> wacallback) {
        
    }

    public void getUserCenterNoticeData(Activity context, WACallback<WAShortUrlResult> wacallback) {

    }
}
