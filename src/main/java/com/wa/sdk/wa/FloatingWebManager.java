/*
 * Keeps one draggable floating button on each started app screen while the feature is enabled, and
 * opens a signed web page when a button is tapped or when the game is first entered. init
 * registers application-wide lifecycle callbacks that track live activities and how many are
 * started; refresh decides whether to call show or leave the buttons hidden, using the client
 * parameters, a test-device flag, the last enabled user and a server switch. show and hide walk
 * the activity map to add or remove buttons. An orientation listener, created only for
 * sensor-landscape screens, moves every button when the device turns to the other landscape side.
 * buildPageUrl reads the login session that init creates, so init must run before any page is
 * opened.
 */
package com.wa.sdk.wa;


import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.http.HttpTask;
import com.wa.sdk.common.model.WACommCallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.WACPHelper;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.user.observer.WAUserObserver;
import com.wa.sdk.wa.common.utils.WACompanyHelper;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.core.model.WAParameterResult;
import com.wa.sdk.wa.user.WALoginSession;
import com.wa.sdk.wa.user.WASdkLogin;
import com.wa.sdk.wa.user.deletion.ui.WAAccountDeletionActivity;
import com.wa.sdk.wa.user.floating.WAFloatingWebActivity;
import com.wa.sdk.wa.user.ui.activity.GameReviewDialogActivity;
import com.wa.sdk.wa.user.ui.activity.WAAccountActivity;

import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class FloatingWebManager {
    private static final String TAG = "FloatingWebManager";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FloatingWebManager instance;
    /**
     * true: 已显示
     */
    public static boolean floatingShown = false;

    /**
     * Keyed by activity.toString(), so the exclusion checks in addEntry match against that string;
     * entries stay even while the feature is disabled, so show can attach buttons later.
     */
    private final LinkedHashMap<String, Activity> activities = new LinkedHashMap<>();
    /**
     * Uses the same keys as activities and holds at most one button per screen, because addEntry
     * skips keys it already has.
     */
    private final LinkedHashMap<String, FloatingButton> floatingEntries = new LinkedHashMap<>();
    /**
     * Started but not yet stopped activities; when it reaches 0 the app is in the background and
     * the orientation listener is switched off.
     */
    private int startedActivityCount = 0;

    private WALoginSession loginSession;
    private OrientationEventListener orientationListener;
    /**
     * Last landscape side (1 or 3) the buttons were adjusted for; -1 until the first such turn.
     */
    private int currentRotation = -1;
    private boolean initialized;
    private boolean enabled;
    /**
     * User id recorded by show, which lets refresh skip the server request when the same user asks
     * again.
     */
    private String lastEnableUserId;

    public static FloatingWebManager getInstance() {
        if (instance == null) {
            synchronized (FloatingWebManager.class) {
                if (instance == null) {
                    instance = new FloatingWebManager();
                }
            }
        }
        return instance;
    }

    private FloatingWebManager() { }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A count of 0 before this start means the app is coming back to the foreground.
            if (startedActivityCount == 0) {
                LogUtil.v(LogTags.TAG, TAG, "onActivityStarted: 进入前台");
                if (orientationListener != null && orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                }
            }
            startedActivityCount++;

            // 检查并显示浮窗
            String key = activity.toString();
            // Recorded even when disabled, so a later show can add a button here.
            activities.put(key, activity);
            if (enabled) {
                // addEntry returns false for excluded screens and for screens that already have a
                // button.
                boolean add = addEntry(activity);

                // Only a screen that already had a button is re-fitted to the display cutout, with
                // no delay, when it starts again.
                if (!add && floatingEntries.containsKey(key)) {
                    FloatingButton floatingButton = floatingEntries.get(key);
                    LogUtil.v(LogTags.TAG, TAG, "回到前台，更新:" + key + "," + (floatingButton != null));
                    if (floatingButton != null) {
                        floatingButton.adjustForDisplayCutout(0);
                    }
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stopping the last started screen sends the app to the background and switches off
            // rotation tracking.
            startedActivityCount--;
            if (startedActivityCount == 0) {
                LogUtil.v(LogTags.TAG, TAG, "onActivityStopped: 进入后台");
                if (orientationListener != null && orientationListener.canDetectOrientation()) {
                    orientationListener.disable();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // 移除浮窗
            activities.remove(activity.toString());
            // Detaches the destroyed screen's button so it is not left in the window.
            removeEntry(activity);

            // 最后一个Activity，退出应用
            if (activities.size() == 0) {
                // With no screens left, reset clears initialized and enabled so the next init
                // registers everything again; lastEnableUserId is kept.
                reset();
            }
        }
    };

    private void reset() {
        LogUtil.v(LogTags.TAG, TAG, "exit and reset.");
        this.initialized = false;
        this.enabled = false;
    }

    public void hide() {
        // Clearing enabled stops onActivityStarted from adding buttons until show runs again.
        enabled = false;
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.disable();
            LogUtil.v(LogTags.TAG, TAG, "OrientationEventListener disable");
        }

        // removeEntry changes only floatingEntries, so iterating activities here is safe, and the
        // activities stay tracked for a later show.
        for (Map.Entry<String, Activity> entry : activities.entrySet()) {
            removeEntry(entry.getValue());
        }
    }

    public boolean isOfficialPackage() {
        return WASdkProperties.getInstance().isOfficialPackage();
    }

    /**
     * 控制：
     * 1、控制浮窗显示。{@link WAParameterResult#getFloatingPageSwitch()}
     * 2、首次进入游戏弹出。{@link WAUserObserver#onFirstEnterGame()}
     */
    public void refresh() {
        // Hiding first means every path below that returns without show leaves all buttons
        // removed.
        floatingShown = false;

        // 默认隐藏
        hide();

        WAParameterResult parameterResult = WASdkOnlineParameter.getInstance().getClientParameter();
        int floatingPageSwitch = parameterResult.getFloatingPageSwitch();
        // Only values 1 and 2 turn the feature on; 0 or any other value counts as off.
        boolean floatingPageEnable = floatingPageSwitch == 1 || floatingPageSwitch == 2;
        // Test devices get the buttons whatever the switch says, and a debug tip appears when the
        // switch is off.
        if (parameterResult.getIsTestDevice() == 1) {
            show();
            if (!floatingPageEnable) {
                WACPHelper.tipsDebug("未开启浮窗，当前仅对测试设备显示");
            }
            LogUtil.w(LogTags.TAG, TAG, "test devices always need to show floating entry. floatingPageSwitch:" + floatingPageSwitch);
            return;
        }

        // 不需要显示
        if (!floatingPageEnable) {
            LogUtil.w(LogTags.TAG, TAG, "disable function, floatingPageSwitch: " + floatingPageSwitch);
            return;
        }

        // 检查服务端开关
        // 防止重复请求
        String userId = WASdkProperties.getInstance().getUserId();
        // Same user as the last successful show: show again without asking the server.
        if (userId.equals(lastEnableUserId)) {
            LogUtil.w(LogTags.TAG, TAG, "enable function, userId:" + userId + " = lastEnableUser:" + lastEnableUserId);
            show();
            return;
        }

        // The request runs asynchronously, so refresh returns with the buttons hidden and show
        // happens only when the reply comes back.
        requestFloatingSwitch(new WACommCallback<WAResult>() {
            @Override
            public void onSuccess(int code, String message, WAResult result) {
                super.onSuccess(code, message, result);

                // A reply without "switch" yields 0, so the buttons stay hidden; only 1 shows
                // them.
                int serverFloatingPageSwitch = ((JSONObject)result.getData()).optInt("switch", 0);
                if (serverFloatingPageSwitch == 1) {
                    show();
                }
            }
        });
    }

    public void init(final Activity activity) {
        // Runs only once until reset clears the flag, after every screen has been destroyed.
        if (initialized) {
            return;
        }

        // 增加对Activity栈管理, 用来控制浮窗显示
        activities.put(activity.toString(), activity);

        // 监听整个Application的生命周期
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // The unregister before this register keeps the callbacks from being added twice when init
        // runs again after a reset.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // Counts the passed activity as started, because its own onActivityStarted came before
        // these callbacks were registered.
        startedActivityCount = 1;

        loginSession = new WALoginSession(WASdkProperties.getInstance().getApplicationContext());

        WASdkLogin.getInstance().registerUserObserver(new WAUserObserver() {

            @Override
            public void onFirstEnterGame() {
                // Opens the page by itself (flag true) only while the feature is enabled and the
                // checker allows a first-enter display.
                if (enabled && FloatingPageChecker.canShowOnFirstEnter()) {
                    WAFloatingWebActivity.startActivity(activity, buildPageUrl(), true);
                }
            }

            @Override
            public void onUpdateGameUserId(String gameUserId) {
                // A new game user id re-runs the whole enable check for that user.
                refresh();
            }
        });

        LogUtil.v(LogTags.TAG, TAG, "OrientationEventListener activity orientation(6):" + activity.getRequestedOrientation());

        // For any other requested orientation the listener stays null, and every enable and
        // disable call skips it.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            orientationListener = new OrientationEventListener(activity.getApplicationContext()) {
                private int lastOrientation = -1;
                @Override
                public void onOrientationChanged(int degrees) {
                    // ORIENTATION_UNKNOWN is reported when the device is flat or the angle cannot
                    // be read.
                    if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
                        return;
                    }

                    // 360度平均分为四份
                    // [340 - 20] = 0
                    // (70  - 110) = 1
                    // (160 - 200) = 2
                    // (250 - 290) = 3
                    int orientation = -1;
                    // Angles in the gaps are ignored; for example 95 gives 1, while 45 stays -1
                    // and changes nothing.
                    if (degrees > 340 || degrees < 20) {
                        orientation = 0;
                    } else if (degrees > 70 && degrees < 110) {
                        orientation = 1;
                    } else if (degrees > 160 && degrees < 200) {
                        orientation = 2;
                    } else if (degrees > 250 && degrees < 290) {
                        orientation = 3;
                    }

                    // lastOrientation only feeds the log; button moves depend on currentRotation
                    // below.
                    if (orientation != -1 && lastOrientation != orientation) {
                        LogUtil.v(LogTags.TAG, TAG, "OrientationEventListener change orientation (n*90) last:" + lastOrientation + ", now:" + orientation);
                        lastOrientation = orientation;
                    }

                    // Only the two landscape sides trigger a move: turning from 1 to 3 sets
                    // currentRotation to 3 and re-fits each button after 1000 ms, while 0 and 2
                    // are ignored.
                    if ((orientation == 1 || orientation == 3) && currentRotation != orientation) {
                        LogUtil.i(LogTags.TAG, TAG, "OrientationEventListener notify change, mCurrentRotation:" + currentRotation + ", nowRotation" + orientation);
                        currentRotation = orientation;
                        for (Map.Entry<String, FloatingButton> entry : floatingEntries.entrySet()) {
                            FloatingButton floatingButton = entry.getValue();
                            // 延时1秒更新浮窗位置
                            floatingButton.adjustForDisplayCutout(1000);
                        }
                    }
                }
            };
        }

        initialized = true;
    }

    /**
     * Returns true only when a new button was created for this screen.
     */
    private boolean addEntry(Activity activity) {
        boolean added = false;

        if (activity == null) {
            LogUtil.w(LogTags.TAG, TAG, "add entry fail, activity is null.");
            return added;
        }

        // 排除WebView，支付页面、广告。
        String key = activity.toString();
        // Skips screens that already have a button, the floating web page, review, account and
        // deletion screens, a pay screen, an ad screen, an in-app help screen, and any key
        // starting with the Play package prefix.
        if (!floatingEntries.containsKey(key)
                && !key.contains(WAFloatingWebActivity.class.getName())
                && !key.contains(GameReviewDialogActivity.class.getName())
                && !key.contains(WAAccountActivity.class.getName())
                && !key.contains(WAAccountDeletionActivity.class.getName())
                && !key.contains("com.wa.sdk.ghgp.pay.WAGhgpActivity")
                && !key.contains("com.google.android.gms.ads.AdActivity")
                && !key.startsWith("com.google.android.play")
                && !key.contains("net.aihelp.ui.HostActivity")) {
            // Uses the normal and alternate button images at 56dp; a tap opens the page and a drag
            // reports the new position.
            final FloatingButton floatingView = FloatingButton.create(activity,
                    WACompanyHelper.getFloatingButtonImage(),
                    WACompanyHelper.getFloatingButtonImage(true),
                    R.dimen.wa_sdk_dimen_size_56dp,
                    view -> onFloatingClick(activity, view),
                    (x, y) -> onEntryPositionChanged(x, y));
            floatingEntries.put(key, floatingView);
            LogUtil.v(LogTags.TAG, TAG, "add entry: " + key);
            added = true;
        }

        return added;
    }

    private void removeEntry(Activity activity) {
        if (activity == null) {
            LogUtil.w(LogTags.TAG, TAG, "remove entry fail, activity is null.");
            return;
        }

        String key = activity.toString();
        // Removing a screen with no button does nothing.
        if (floatingEntries.containsKey(key)) {
            FloatingButton floatingButton = floatingEntries.get(key);
            if (floatingButton != null) {
                floatingButton.removeFromWindow();
            }
            floatingEntries.remove(key);
            LogUtil.v(LogTags.TAG, TAG,"remove entry: " + key);
        }
    }

    private void show() {
        // floatingShown is static, so this write reaches every reader of
        // FloatingWebManager.floatingShown.
        this.enabled = true;
        this.floatingShown = FloatingPageChecker.isFloatingShown();
        this.lastEnableUserId = WASdkProperties.getInstance().getUserId();

        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
            LogUtil.v(LogTags.TAG, TAG, "OrientationEventListener enable");
        }

        // addEntry skips screens that already have a button, so calling show twice creates no
        // duplicates.
        for (Map.Entry<String, Activity> entry : activities.entrySet()) {
            addEntry(entry.getValue());
        }

        LogUtil.i(LogTags.TAG, TAG, "show success.");
    }

    private void onFloatingClick(Activity activity, View view) {
        floatingShown = false;
        // false marks the page as opened by a tap rather than by the first-enter trigger.
        WAFloatingWebActivity.startActivity(activity, buildPageUrl(), false);
    }

    private void onEntryPositionChanged(int x, int y) {
        floatingShown = false;
        // Moves every screen's button to the same x and y, so the button stays in one place across
        // screens.
        for (Map.Entry<String, FloatingButton> entry : floatingEntries.entrySet()) {
            FloatingButton floatingButton = entry.getValue();
            floatingButton.updatePosition(x, y);
        }
    }

    /**
     * Builds the floating page URL from the configured page address, with the user and game fields
     * in the query and a timestamped MD5 signature.
     */
    private String buildPageUrl() {
        WASdkProperties sdkProperties = WASdkProperties.getInstance();
        WAParameterResult parameterResult = WASdkOnlineParameter.getInstance().getClientParameter();

        int packageType = parameterResult.getPlatformPackageType();
        String gameId = parameterResult.getPlatformGameId();
        String pageUrl = parameterResult.getFloatingPageUrl();
        String key = parameterResult.getPlatformClientKey();

        String platform = sdkProperties.isOfficialPackage() ? "OFFICIAL" : "GOOGLE";
        final String loginPlatform = loginSession.getLoginPlatform();
        final boolean isGhgLogin = packageType == 0 && "GHG_INTEGRATION".equals(loginPlatform);
        final boolean isR2Login = packageType == 1 && "R2_INTEGRATION".equals(loginPlatform);
        final String platformUserId;
        // A platform user id is sent only when the package type matches the login platform: type 0
        // with GHG_INTEGRATION or type 1 with R2_INTEGRATION; otherwise the id is an empty string.
        if (isGhgLogin || isR2Login) {
            platformUserId = loginSession.getPlatformUserId();
        } else {
            platformUserId = "";
            LogUtil.d(LogTags.TAG, TAG, "no platform user id, platformPackageType:" + packageType + ", loginPlatform:" + loginPlatform + ", platformUserId:" + loginSession.getPlatformUserId());
        }

        String appId = sdkProperties.getSdkAppId();
        String userId = sdkProperties.getUserId();
        String serverId = sdkProperties.getServerId();
        String gameUserId = sdkProperties.getGameUserId();
        String gameUserName = sdkProperties.getGameUserNickname();
        // The same timestamp goes into the signature and the ts parameter, so both sides sign
        // identical input.
        String now = System.currentTimeMillis() + "";
        // The fields are joined in a fixed order with the client key last; the key itself never
        // appears in the query, so the page must rebuild this exact string to check osign.
        String signString = gameId + platformUserId + appId + platform + userId + serverId + gameUserId + gameUserName + now + key;
        String sign = "";
        try {
            sign = WAUtil.getMD5Hex(signString);
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the URL is still built, with an empty osign.
            LogUtil.e(LogTags.TAG, TAG, "sign error:" + LogUtil.getStackTrace(e));
        }

        return Uri.parse(pageUrl).buildUpon()
                .appendQueryParameter("platformGameId", gameId)
                .appendQueryParameter("platformUserId", platformUserId)
                .appendQueryParameter("appId", appId)
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("serverId", serverId)
                .appendQueryParameter("gameUserId", gameUserId)
                .appendQueryParameter("gameUserName", gameUserName)
                .appendQueryParameter("ts", now)
                .appendQueryParameter("osign", sign)
                .build()
                .toString();
    }

    /**
     * Sends the current user id to the floating page switch endpoint on the SDK's shared executor
     * and passes the reply to the callback.
     */
    private void requestFloatingSwitch(WACommCallback callback) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("userId", WASdkProperties.getInstance().getUserId());

        HttpTask httpTask = new HttpTask("/v1/floating_page_switch.do", HttpTask.getRequestParams(params), callback);
        httpTask.executeOnExecutor(WAExecutor.getInstance().getExecutorService());
    }
}
