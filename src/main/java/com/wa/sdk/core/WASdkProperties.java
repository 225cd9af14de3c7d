package com.wa.sdk.core;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Build;

import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.wa.WASdkVersion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The app's SDK settings and registered components, read from the manifest's meta-data, and the
 * session's state (user, server, role, level, nickname, session ids).
 * <p>A component is registered as meta-data named {@code com.wa.sdk.component.PLAF.MODULE} whose
 * value is the component's class name.
 */
public final class WASdkProperties {

    private static final String COMPONENT_PREFIX = "com.wa.sdk.component.";
    private static final String PREF_NAME = "wa_sdk_properties";
    private static final String KEY_CLIENT_ID = "client_id";

    private static final WASdkProperties mInstance = new WASdkProperties();

    /** module -> (plaf -> component), in the order of the registered names */
    private final Map<String, Map<String, WAComponent>> mComponents = new LinkedHashMap<>();

    private Context mAppContext;
    private String mSdkAppId = "";
    private String mSdkAppKey = "";
    private String mSdkRequestBaseUrl = "";
    private String mChannel = "";
    private boolean mDebugMode = false;
    private boolean mOfficialPackage = false;
    private int mComType = 0;

    private String mClientId;
    private String mSessionId = UUID.randomUUID().toString();
    private String mAppSessionId = UUID.randomUUID().toString();
    private String mUserId = "";
    private String mUserFlag = "";
    private String mServerId = "";
    private String mGameUserId = "";
    private String mGameUserNickname = "";
    private String mPlatformUserName = "";
    private String mCollectionInfo = "";
    private int mLevel = 0;
    private int mLoginFlowType = 0;

    private WASdkProperties() {
    }

    public static WASdkProperties getInstance() {
        return mInstance;
    }

    /**
     * Loads the settings and the registered components from the manifest, once per application;
     * a new application starts with no user, role or session.
     */
    public synchronized void initComponents(Context context) {
        if (mAppContext == context.getApplicationContext()) {
            return;
        }
        mAppContext = context.getApplicationContext();
        mClientId = null;
        mComponents.clear();
        mUserId = mServerId = mGameUserId = mGameUserNickname = "";
        mLevel = mLoginFlowType = 0;
        updateSessionId();
        updateAppSessionId();
        BaseBundle metaData = WAUtil.getMataDatasFromManifest(mAppContext);
        if (metaData == null) {
            return;
        }
        mSdkAppId = metaData.getString("com.wa.sdk.APP_ID", "");
        mSdkAppKey = metaData.getString("com.wa.sdk.APP_KEY", "");
        mSdkRequestBaseUrl = metaData.getString("com.wa.sdk.BASE_URL", "");
        mChannel = metaData.getString("com.wa.sdk.CHANNEL", "");
        mDebugMode = metaData.getBoolean("com.wa.sdk.DEBUG_MODE", false);
        mOfficialPackage = metaData.getBoolean("com.wa.sdk.OFFICIAL_PACKAGE", false);
        mComType = metaData.getInt("com.wa.sdk.COM_TYPE", 0);
        LogUtil.setDebugMode(mDebugMode);

        for (String key : new TreeSet<>(metaData.keySet())) {
            if (!key.startsWith(COMPONENT_PREFIX)) {
                continue;
            }
            // PLAF.MODULE: the module is the last part, the platform may hold dots
            String name = key.substring(COMPONENT_PREFIX.length());
            int dot = name.lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            WAComponent component = new WAComponent(name.substring(0, dot), name.substring(dot + 1),
                    metaData.getString(key));
            Map<String, WAComponent> plafs = mComponents.get(component.getModule());
            if (plafs == null) {
                plafs = new LinkedHashMap<>();
                mComponents.put(component.getModule(), plafs);
            }
            plafs.put(component.getPlaf(), component);
        }
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    public synchronized WAComponent getComponent(String plaf, String module) {
        Map<String, WAComponent> plafs = mComponents.get(module);
        return plafs == null ? null : plafs.get(plaf);
    }

    /**
     * @return the components of a module by platform; empty when none is registered
     */
    public synchronized Map<String, WAComponent> getComponentsByModule(String module) {
        Map<String, WAComponent> plafs = mComponents.get(module);
        return plafs == null ? new LinkedHashMap<>() : new LinkedHashMap<>(plafs);
    }

    public boolean isComponentSupported(String plaf, String module) {
        return getComponent(plaf, module) != null;
    }

    /**
     * A platform is served by a multi-platform module when its component's class serves another
     * platform of the same module too; such a component learns the platform from the extra data.
     */
    public synchronized boolean isMultiPlatformModule(String plaf) {
        for (Map<String, WAComponent> plafs : mComponents.values()) {
            WAComponent component = plafs.get(plaf);
            if (component == null) {
                continue;
            }
            for (WAComponent other : plafs.values()) {
                if (other != component && other.getClassName().equals(component.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isGhglPlatform(String platform) {
        return platform != null && platform.startsWith("GHGL");
    }

    /**
     * "FACEBOOK" -> "Facebook", "GHG_INTEGRATION" -> "Ghg integration".
     */
    public String getChannelDisplayName(String platform) {
        if (StringUtil.isEmpty(platform)) {
            return "";
        }
        String name = platform.replace('_', ' ').toLowerCase();
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public String getSdkAppId() {
        return mSdkAppId;
    }

    public String getSdkAppKey() {
        return mSdkAppKey;
    }

    public String getSdkRequestBaseUrl() {
        return mSdkRequestBaseUrl;
    }

    public String getChannel() {
        return mChannel;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public boolean isOfficialPackage() {
        return mOfficialPackage;
    }

    public int getComType() {
        return mComType;
    }

    public String getOS() {
        return Build.VERSION.RELEASE;
    }

    public String getSdkId() {
        return WASdkVersion.SDK_VER;
    }

    /** No patch is applied to this build. */
    public int getPatchId() {
        return 0;
    }

    public int getPatchVersion() {
        return 0;
    }

    /** The SDK build and the app it serves. */
    public String getSdkFingerId() {
        return WASdkVersion.SDK_VER + "_" + mSdkAppId;
    }

    /**
     * The id of this installation: made once and kept in the SDK's preferences.
     */
    public synchronized String getClientId() {
        if (mClientId == null && mAppContext != null) {
            WASharedPrefHelper pref = WASharedPrefHelper.newInstance(mAppContext, PREF_NAME);
            mClientId = pref.getString(KEY_CLIENT_ID, "");
            if (StringUtil.isEmpty(mClientId)) {
                mClientId = UUID.randomUUID().toString().replace("-", "");
                pref.saveString(KEY_CLIENT_ID, mClientId);
            }
        }
        return mClientId;
    }

    /**
     * "" when the device has none that the app may read, as TrackManager's osign joins it and an
     * event sends it.
     */
    public String getDeviceId() {
        String deviceId = mAppContext == null ? null : WAUtil.getDeviceId(mAppContext);
        return deviceId == null ? "" : deviceId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void updateSessionId() {
        mSessionId = UUID.randomUUID().toString();
    }

    public String getAppSessionId() {
        return mAppSessionId;
    }

    public void updateAppSessionId() {
        mAppSessionId = UUID.randomUUID().toString();
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId == null ? "" : userId;
    }

    public boolean isLogin() {
        return !StringUtil.isEmpty(mUserId);
    }

    public void logout() {
        mUserId = "";
    }

    public String getUserFlag() {
        return mUserFlag;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId == null ? "" : serverId;
    }

    public boolean isOnServer() {
        return !StringUtil.isEmpty(mServerId);
    }

    public String getGameUserId() {
        return mGameUserId;
    }

    public void setGameUserId(String gameUserId) {
        mGameUserId = gameUserId == null ? "" : gameUserId;
    }

    public String getGameUserNickname() {
        return mGameUserNickname;
    }

    public void setGameUserNickname(String nickname) {
        mGameUserNickname = nickname == null ? "" : nickname;
    }

    public String getPlatformUserName() {
        return mPlatformUserName;
    }

    public String getCollectionInfo() {
        return mCollectionInfo;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public String getLoginFlowType() {
        return String.valueOf(mLoginFlowType);
    }

    public void setLoginFlowType(int loginFlowType) {
        mLoginFlowType = loginFlowType;
    }
}
