/*
 * Persists the logged-in user's state in one shared-preferences file. This covers the SDK account
 * id and token, the third-party platform id and token, bound accounts, real-name status, age,
 * addiction flag and mobile-binding flag, plus remembered inputs such as last email, mobile and
 * dialing code. saveLoginData writes a WALoginResult field by field, and getLoginData rebuilds
 * one, returning null until both platform and token are stored. The bound-account list is stored
 * under a key that includes the current user id, so it must be saved, read and cleared while that
 * id is in place. reset() clears the session but keeps, among others, the remembered inputs,
 * login-day count and last-used platform.
 */
package com.wa.sdk.wa.user;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.utils.JsonUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.user.model.WAAccount;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.common.utils.TimeUtils;
import com.wa.sdk.wa.DialingCodeBean;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 登录数据存取
 */
public class WALoginSession {
	/**
	 * Name of the preferences file; every key used below lives in this one file.
	 */
	private static final String SP_NAME = "wa_sdk_login_config";
	private WASharedPrefHelper mSharedPrefHelper;

	public WALoginSession(Context context){
		mSharedPrefHelper = WASharedPrefHelper.newInstance(context, SP_NAME);
	}

	private void saveLoginDate(long time) {
		mSharedPrefHelper.saveLong("wa_sdk_last_login_date", time);
	}

	private void saveLoginDays(int days) {
		mSharedPrefHelper.saveInt("wa_sdk_login_days", days);
	}

	/**
	 * 计算登录天数
	 */
	public void countLoginDays() {
		long lastLoginDate = mSharedPrefHelper.getLong("wa_sdk_last_login_date", 0);

		// The day count rises only when the stored login time is not today. Example: a count of 3
		// with the last login yesterday becomes 4; a second call on the same day leaves it at 4.
		if (!(TimeUtils.isToday(lastLoginDate))) {
			//不是同一天
			int loginDay = getLoginDays();
			saveLoginDays(loginDay + 1);
		}
		// Written even on same-day calls, so the next check compares against the latest login.
		saveLoginDate(System.currentTimeMillis());
	}

	/**
	 * 获取用户实名年龄
	 */
	public int getAge() {
		// -1 means no age is stored; resetAge removes the key so this default returns.
		return mSharedPrefHelper.getInt("sp_key_real_name_age", -1);
	}

	/**
	 * 获取绑定账号
	 *
	 * @return null if nothing is saved, otherwise the saved accounts
	 */
	public List<WAAccount> getBoundAccount() {
		// The key ends with the current user id, so the list follows whoever is logged in; with no
		// stored id the key is just the bare prefix.
		final String jsonStr = mSharedPrefHelper.getString("wa_sdk_account_bind_list-" + getUserId(), "");
		if (!StringUtil.isEmpty(jsonStr)) {
			Type type = new TypeToken<List<WAAccount>>() {}.getType();
			Gson gson = JsonUtil.createGson();
			// Deserializes with the same list type token that saveBoundAccount uses to write.
			return gson.fromJson(jsonStr, type);
		}
		return null;
	}

	/**
	 * 获取游戏沉迷
	 */
	public int getGameAddiction() {
		return mSharedPrefHelper.getInt("sp_key_game_addiction", -1);
	}

	/**
	 * 获取是否已绑定手机号
	 */
	public boolean getIsBindMobile() {
		return mSharedPrefHelper.getBoolean("wa_sdk_is_bind_mobile", false);
	}

	/**
	 * 获取上次使用的电子邮件
	 */
	public String getLastEmail() {
		return mSharedPrefHelper.getString("wa_sdk_last_email", "");
	}

	/**
	 * 获取国际手机号使用历史:上次使用的国籍手机号代码bean
	 */
	public DialingCodeBean getLastFlagBean() {
		// Stored as name,iso2,dialCode, the form saveLastFlag writes.
		String historyLabel = mSharedPrefHelper.getString("wa_sdk_last_flag", "");
		try {
			if (!TextUtils.isEmpty(historyLabel)) {
				String[] parts = historyLabel.split(",");
				// A value with fewer than three comma-separated parts throws
				// ArrayIndexOutOfBoundsException, which the catch turns into a null result; a name
				// containing a comma shifts the parts.
				return new DialingCodeBean(parts[0], parts[1], parts[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取上次使用的登陆方式
	 */
	public String getLastLoginPlatform() {
		return mSharedPrefHelper.getString("wa_sdk_login_cached_type", "");
	}

	/**
	 * 获取国际手机号使用历史:上次使用的手机号
	 */
	public String getLastMobile() {
		return mSharedPrefHelper.getString("wa_sdk_last_mobile", "");
	}

	/**
	 * 读取上次登录信息
	 * @return null 上次无登录记录
	 */
	public WALoginResult getLoginData() {
		String loginPlatform = getLoginPlatform();
		String token = getToken();
		// Both the platform and the SDK token must be present; a stored user id alone does not
		// count as logged in.
		if (StringUtil.isEmpty(loginPlatform) || StringUtil.isEmpty(token)) {
			// 未登录
			return null;
		}

		WALoginResult loginResult = new WALoginResult();
		loginResult.setPlatform(loginPlatform);
		loginResult.setUserId(getUserId());
		loginResult.setToken(token);
		loginResult.setPlatformUserId(getPlatformUserId());
		loginResult.setPlatformToken(getPlatformToken());
		loginResult.setBindMobile(getIsBindMobile());
		loginResult.setUserRealNameStatus(getUserRealNameStatus());
		loginResult.setAge(getAge());
		loginResult.setGameAddiction(getGameAddiction());
		return loginResult;
	}

	/**
	 * 获取登录天数
	 */
	public int getLoginDays() {
		return mSharedPrefHelper.getInt("wa_sdk_login_days", 0);
	}

	/**
	 * 获取登录流程方式
	 */
	public int getLoginFlowType() {
		// Defaults to 1 when nothing is saved or after resetLoginFlowType.
		return mSharedPrefHelper.getInt("wa_sdk_login_flow", 1);
	}

	/**
	 * 登录平台类型
	 */
	public String getLoginPlatform() {
		return mSharedPrefHelper.getString("wa_sdk_login_platform", "");
	}

	/**
	 * 获取平台登录地址
	 */
	public String getPlatformLoginUrl(String platform) {
		return mSharedPrefHelper.getString("wa_sdk_login_url_" + platform, "");
	}

	/**
	 * 第三方平台登录 token
	 */
	public String getPlatformToken() {
		return mSharedPrefHelper.getString("wa_sdk_login_platform_token", "");
	}

	/**
	 * 第三方认证用户 ID
	 */
	public String getPlatformUserId() {
		return mSharedPrefHelper.getString("wa_sdk_login_platform_user_id", "");
	}

	/**
	 * 封装后账号的 token
	 */
	public String getToken() {
		return mSharedPrefHelper.getString("wa_sdk_login_wa_token", "");
	}

	/**
	 * 封装后账号的 id
	 */
	public String getUserId() {
		return mSharedPrefHelper.getString("wa_sdk_login_wa_sdk_user_id", "");
	}

	/**
	 * 获取用户实名状态
	 */
	public int getUserRealNameStatus(){
		return mSharedPrefHelper.getInt("wa_sdk_real_name_status", -1);
	}

	/**
	 * 用户名称
	 */
	public String getWAUserName() {
		return mSharedPrefHelper.getString("wa_sdk_login_wa_sdk_user_name", "");
	}

	/**
	 * 清理上次登录信息
	 */
	public void reset() {
		// resetBoundAccount must run before resetWALoginData. Its key is built from getUserId(),
		// and once the id is removed it would target the prefix-only key and leave the user's list
		// behind.
		resetBoundAccount();
		resetLoginPlatform();
		resetWALoginData();
		resetPlatformLoginData();
		resetLoginFlowType();
		resetIsBindMobile();
		resetRealNameStatus();
		resetAge();
	}

	/**
	 * 重置用户实名年龄
	 */
	public void resetAge(){
		mSharedPrefHelper.remove("sp_key_real_name_age");
	}

	/**
	 * 重置绑定账号(列表)
	 */
	public void resetBoundAccount() {
		mSharedPrefHelper.remove("wa_sdk_account_bind_list-" + getUserId());
	}

	/**
	 * 重置是否已绑定手机号
	 */
	public void resetIsBindMobile(){
		mSharedPrefHelper.remove("wa_sdk_is_bind_mobile");
	}

	/**
	 * 清除上次使用的登陆方式
	 */
	public void resetLastLoginPlatform(){
		mSharedPrefHelper.remove("wa_sdk_login_cached_type");
	}

	public void resetLoginFlowType() {
		mSharedPrefHelper.remove("wa_sdk_login_flow");
	}

	public void resetLoginPlatform() {
		mSharedPrefHelper.remove("wa_sdk_login_platform");
	}

	@Deprecated
	public void resetLoginRealName() {
		mSharedPrefHelper.remove("wa_sdk_login_need_real_name");
	}

	/**
	 * 重置实名标记
	 */
	@Deprecated
	public void resetPaymentRealName() {
		mSharedPrefHelper.remove("wa_sdk_payment_need_real_name");
	}

	public void resetPlatformLoginData() {
		mSharedPrefHelper.remove("wa_sdk_login_platform_user_id");
		mSharedPrefHelper.remove("wa_sdk_login_platform_token");
		// Removes a refresh-token key that no method in this class writes.
		mSharedPrefHelper.remove("wa_sdk_login_platform_refresh_token");
	}

	/**
	 * 清理实名认证状态
	 */
	public void resetRealNameStatus(){
		mSharedPrefHelper.remove("wa_sdk_real_name_status");
	}

	public void resetWALoginData() {
		mSharedPrefHelper.remove("wa_sdk_login_wa_sdk_user_id");
		mSharedPrefHelper.remove("wa_sdk_login_wa_token");
	}

	public void resetWAUserName() {
		mSharedPrefHelper.remove("wa_sdk_login_wa_sdk_user_name");
	}

	/**
	 * 设置用户实名年龄
	 */
	public void saveAge(int age){
		mSharedPrefHelper.saveInt("sp_key_real_name_age", age);
	}


	/**
	 * 保存绑定账号(列表)
	 */
	public void saveBoundAccount(List<WAAccount> list) {
		// A null or empty list writes null for the key rather than serializing an empty JSON
		// array.
		if (list != null && !list.isEmpty()) {
			Type type = new TypeToken<List<WAAccount>>() {}.getType();
			Gson gson = JsonUtil.createGson();
			final String jsonStr = gson.toJson(list, type);
			mSharedPrefHelper.saveString("wa_sdk_account_bind_list-" + getUserId(), jsonStr);
		} else {
			mSharedPrefHelper.saveString("wa_sdk_account_bind_list-" + getUserId(), null);
		}
	}

	/**
	 * 设置游戏沉迷
	 */
	public void saveGameAddiction(int addiction){
		mSharedPrefHelper.saveInt("sp_key_game_addiction", addiction);
	}

	/**
	 * 设置是否绑定手机号
	 */
	public void saveIsBindMobile(boolean isBind){
		mSharedPrefHelper.saveBoolean("wa_sdk_is_bind_mobile", isBind);
	}

	/**
	 * 保存上次使用的电子邮件
	 */
	public void saveLastEmail(String email){
		mSharedPrefHelper.saveString("wa_sdk_last_email", email);
	}

	/**
	 * 保存国际手机号使用历史:上次使用的国籍手机号代码bean
	 */
	public void saveLastFlag(DialingCodeBean bean){
		StringBuilder historyLabelSb = new StringBuilder();
		// Joins with commas in the order getLastFlagBean splits them: name, iso2, dialCode.
		historyLabelSb.append(bean.getName())
				.append(",")
				.append(bean.getIso2())
				.append(",")
				.append(bean.getDialCode());
		mSharedPrefHelper.saveString("wa_sdk_last_flag", historyLabelSb.toString());
	}

	/**
	 * 保存上次使用的登陆方式
	 */
	public void saveLastLoginPlatform(String lastLoginPlatform){
		mSharedPrefHelper.saveString("wa_sdk_login_cached_type", lastLoginPlatform);
	}

	/**
	 * 保存国际手机号使用历史:上次使用的手机号
	 */
	public void saveLastMobile(String mobile){
		mSharedPrefHelper.saveString("wa_sdk_last_mobile", mobile);
	}

	/**
	 * 保存登录数据
	 */
	public void saveLoginData(WALoginResult loginResult) {
		saveLoginPlatform(loginResult.getPlatform());
		// The SDK id and token are written for every platform, so getLoginData can succeed
		// whatever platform was used. For WINGA the branch writes them again; otherwise it adds
		// the platform id and token.
		saveWALoginData(loginResult.getUserId(), loginResult.getToken());
		if ("WINGA".equals(loginResult.getPlatform())) {
			saveWALoginData(loginResult.getUserId(), loginResult.getToken());
		} else {
			savePlatformLoginData(loginResult.getPlatformUserId(), loginResult.getPlatformToken());
		}

		// With the writes above, these cover every field getLoginData reads back. For WINGA
		// logins, the platform id and token keep whatever was stored before.
		saveIsBindMobile(loginResult.isBindMobile());
		saveRealNameStatus(loginResult.getUserRealNameStatus());
		saveAge(loginResult.getAge());

		saveGameAddiction(loginResult.getGameAddiction());
	}

	/**
	 * 保存登录方式
	 */
	public void saveLoginFlowType(int type) {
		mSharedPrefHelper.saveInt("wa_sdk_login_flow", type);
	}

	/**
	 * Also records the value as the last-used platform, which reset() does not clear, so it
	 * outlives a logout.
	 */
	public void saveLoginPlatform(String loginPlatform) {
		mSharedPrefHelper.saveString("wa_sdk_login_platform", loginPlatform);
		//同时记录为上次使用的登录方式
		saveLastLoginPlatform(loginPlatform);
	}

	public void savePlatformLoginData(String platformUserId, String loginToken) {
		mSharedPrefHelper.saveString("wa_sdk_login_platform_user_id", platformUserId);
		mSharedPrefHelper.saveString("wa_sdk_login_platform_token", loginToken);
	}

	/**
	 * 保存平台登录地址
	 */
	public void savePlatformLoginUrl(String platform, String url){
		// One key per platform, formed by appending the platform name to the prefix;
		// getPlatformLoginUrl reads the same key.
		mSharedPrefHelper.saveString("wa_sdk_login_url_" + platform, url);
	}

	/**
	 * 保存实名认证状态
	 */
	public void saveRealNameStatus(int status) {
		mSharedPrefHelper.saveInt("wa_sdk_real_name_status", status);
	}

	/**
	 * getLoginData needs the token written here, together with a saved platform, to return a
	 * result.
	 */
	public void saveWALoginData(String waSdkUserId, String waSdkToken) {
		mSharedPrefHelper.saveString("wa_sdk_login_wa_sdk_user_id", waSdkUserId);
		mSharedPrefHelper.saveString("wa_sdk_login_wa_token", waSdkToken);
	}

	public void saveWAUserName(String waSdkUserName) {
		mSharedPrefHelper.saveString("wa_sdk_login_wa_sdk_user_name", waSdkUserName);
	}

}
