package com.quaririo.sdrGHG;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import androidx.fragment.app.FragmentActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wa.sdk.common.WACommonProxy;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.csc.WACscProxy;
import com.wa.sdk.pay.WAPayProxy;
import com.wa.sdk.pay.model.WAPurchaseResult;
import com.wa.sdk.pay.model.WASkuResult;
import com.wa.sdk.track.model.WAEvent;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WAAccountCallback;
import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.user.model.WAGameReviewCallback;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.user.model.WAShortUrlResult;

import java.io.File;
import java.util.Locale;

import org.egret.runtime.launcherInterface.INativePlayer;

/**
 * Hosts the game engine view and relays commands between the game script and the platform SDK.
 * Script messages arrive through "pfCmd", and replies go back through sendToJs.
 */
public class MainActivity extends FragmentActivity {

    private final String TAG = MainActivity.class.getSimpleName();
    private NativeAndroid nativeAndroid;
    private long exitTime = 0;
    private JsonObject payData;
    private boolean isFirstReport = true;
    private AppUpdateManager appUpdateManager;
    private int MY_REQUEST_CODE = 1001;
    private AppUpdateInfo appUpdateInfo;
    private LoadingView loadingView;
    /**
     * Every login outcome sends exactly one "gameLogin" reply to the script. Success sends retcode
     * "0" with user id, token and device language. Error and cancel send retcode "-1" with no
     * other fields.
     */
    private WACallback<WALoginResult> mLoginCallback = new WACallback<WALoginResult>() {
        @Override
        public void onSuccess(int i, String s, WALoginResult waLoginResult) {
            JsonObject data = new JsonObject();
            data.addProperty("retcode", "0");
            data.addProperty("appid", "YOUR_APP_ID");
            data.addProperty("userid", waLoginResult.getUserId());
            data.addProperty("token", waLoginResult.getToken());
            data.addProperty("lg", Locale.getDefault().getLanguage());
            Log.d("WALoginResult", "onSuccess");
            sendToJs("gameLogin", data);
        }

        @Override
        public void onError(int i, String s, WALoginResult waLoginResult, Throwable throwable) {
            String msg = "Login failed-> code:" + i;
            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            JsonObject data = new JsonObject();
            data.addProperty("retcode", "-1");
            Log.d("WALoginResult", msg);
            sendToJs("gameLogin", data);
        }

        @Override
        public void onCancel() {
            Toast.makeText(MainActivity.this, "Login canceled", Toast.LENGTH_SHORT).show();

            JsonObject data = new JsonObject();
            data.addProperty("retcode", "-1");
            Log.d("WALoginResult", "onCancel");
            sendToJs("gameLogin", data);
        }
    };
    /**
     * Inventory is queried only after payment init succeeds. A failed init is only logged.
     */
    private WACallback<WAResult> onPayCallback = new WACallback<WAResult>() {
        @Override
        public void onSuccess(int i, String s, WAResult result) {
            Log.d("pay init", "onSuccess");
            WAPayProxy.queryInventory(onPayQueryCallback);
        }

        @Override
        public void onError(int i, String s, WAResult result, Throwable throwable) {
            Log.d("pay init", "onPayInitError " + s);
        }

        @Override
        public void onCancel() {

        }
    };
    private WACallback<WASkuResult> onPayQueryCallback = new WACallback<WASkuResult>() {
        @Override
        public void onSuccess(int i, String s, WASkuResult waSkuResult) {
            Log.d("pay Query", "onSuccess");
        }

        @Override
        public void onError(int i, String s, WASkuResult waSkuResult, Throwable throwable) {
            Log.d("pay Query", "onPayQueryError " + s);
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * On success this reads itemId, num and price from payData, which onPay set. Those three
     * fields must be present and convertible, or building the event throws.
     */
    private WACallback<WAPurchaseResult> onPayRet = new WACallback<WAPurchaseResult>() {
        @Override
        public void onSuccess(int i, String s, WAPurchaseResult waPurchaseResult) {
            new WAEvent.Builder()
                    .setDefaultEventName("ghw_purchase")
                    .addDefaultEventValue("itemName", payData.get("itemId").getAsString())
                    .addDefaultEventValue("itemAmount", payData.get("num").getAsInt())
                    .addDefaultEventValue("price", payData.get("price").getAsDouble())
                    .build()
                    .track(MainActivity.this);

        }

        @Override
        public void onError(int i, String s, WAPurchaseResult waPurchaseResult, Throwable throwable) {
            Log.d("payRet", s);
        }

        @Override
        public void onCancel() {
            Log.d("payRet", "pay onCancel");

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK gets the first look at every activity result. Results it consumes never reach
        // super.
        boolean result = WACommonProxy.onActivityResult(requestCode, resultCode, data);
        if (result) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //禁止屏幕自动锁屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        boolean success = false;
        String resPath = getFilesDir().getAbsolutePath() + "/runtime-dex.jar";
        (new File(resPath)).setReadOnly();

        nativeAndroid = new NativeAndroid(this);

        // Without GLES 2.0 the activity shows only a toast and has no content view. The SDKs are
        // not initialized either.
        if (!nativeAndroid.isSupported()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * Engine options
         * 引擎设置
         */
        nativeAndroid.options.autoStart = false;
        nativeAndroid.options.frameRate = 30;
        nativeAndroid.options.transparent = false;
        nativeAndroid.options.hideStatusBar = false;
        nativeAndroid.options.delayMillis = 0;
        nativeAndroid.options.enableCache = true;
        nativeAndroid.options.enableAudio = true;

        String dataPath = getFilesDir().getPath() + File.separator;
        nativeAndroid.options.dataPath = dataPath;

        /**
         * Add external interfaces.
         * You can add interfaces for JavaScript to call your native java.
         * 添加外部接口
         * 这里添加给JavaScript调用的Native接口
         */
        setExternalInterfaces();

        /**
         * Start the engine
         * true for success, false for failure.
         * 启动白鹭引擎
         * 启动成功返回true，失败返回false。
         */
        success = nativeAndroid.start("http://localhost/game/index.html");

        // On a failed start the jar is marked read-only again and start is tried once more. If
        // that also fails, onCreate returns before the view, loading dialog and SDK init.
        if (!success) {
            Log.d("init", "Initialize native failed.");
            resPath = getFilesDir().getAbsolutePath() + "/runtime-dex.jar";
            (new File(resPath)).setReadOnly();

            if (!nativeAndroid.start("http://localhost/game/index.html")) {
                return;
            }
        }

        /**
         * Set Egret view to your activity's content view.
         * 设置Activity视图，这样Egret才能显示出来
         */
        setContentView(nativeAndroid.getView());

        // The dialog stays up until the script sends "onInited". It is cancelable, so the user can
        // dismiss it earlier.
        showLoading();

        /**
         * Initialize your SDK
         */
        WACoreProxy.initialize(this, new WACallback<Void>() {
            @Override
            public void onSuccess(int code, String msg, Void data) {

            }

            @Override
            public void onError(int code, String msg, Void data, Throwable t) {
            }

            @Override
            public void onCancel() {

            }
        });
        /**
         * Initialize payment
         */
        WAPayProxy.initialize(this, onPayCallback);

        // The script's "checkVersion" needs the update info that this fetches
        checkUpdate();
    }

    // show loading
    private void showLoading() {
        loadingView = new LoadingView(this, R$style.loading_dlg);
        loadingView.setCancelable(true);
        loadingView.show();
    }

    // close loading
    private void closeLoading() {
        // Clearing the field makes a repeated "onInited" do nothing.
        if (loadingView != null) {
            loadingView.dismiss();
            loadingView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        nativeAndroid.resume();
    }

    // 检查版本更新
    private void checkUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Returns an intent object that you use to check for an update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(appInfo -> {
            this.appUpdateInfo = appInfo;
            // The script is told about an update only when an immediate update is allowed. The
            // script then decides the mode and replies with "checkVersion".
            if (appInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && this.appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                int sv = this.appUpdateInfo.availableVersionCode(); // 获取服务器端的最新版本
                long cv = getVersionCode(); // 获取当前版本号
                Log.d("checkupdate", "sv:" + sv + " cv:" + cv);
                JsonObject data = new JsonObject();
                data.addProperty("cv", cv);
                data.addProperty("sv", sv);

                sendToJs("checkVersion", data);
            }
        });
    }

    // 是否强制更新
    private void checkVersion(JsonObject data) {
        // Any nonzero value other than 2 starts a flexible update. This needs checkUpdate to have
        // succeeded first, since it fills appUpdateManager and appUpdateInfo.
        int force = data.get("force").getAsInt(); // 0:不更新 1:自由更新 2:强制更新

        Log.d("checkupdate", "force:" + force);

        if (force == 0) {
            // 不更新
            return;
        }

        int updateType = force == 2 ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;

        try {
            // 开始更新
            appUpdateManager.startUpdateFlowForResult(this.appUpdateInfo, updateType, this, MY_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the package lookup fails. getLongVersionCode needs API level 28.
     */
    private long getVersionCode() {
        PackageManager packageManager = getPackageManager();
        long versionCode = 0;
        try {
            versionCode = packageManager.getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second back press within 2000 ms ends the process. Because exitTime starts at 0,
            // the first press always shows the toast.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "Press again to exit the game", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 注册js回调
    private void setExternalInterfaces() {

        // Test channel that echoes the received text back through "sendToJS" with a prefix.
        nativeAndroid.addInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "Get message: " + message);
                nativeAndroid.call("sendToJS", "Get message: " + message);
            }
        });

        nativeAndroid.addInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onState: " + message);
            }
        });

        nativeAndroid.addInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });

        nativeAndroid.addInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onJSError: " + message);
            }
        });

        // Script commands are JSON of the form {"cmd":..., "data":{...}}. The message is handled
        // on the UI thread because the SDK calls show UI.
        nativeAndroid.addInterface("pfCmd", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("js to java : ", message);
                // 在UI线程中处理命令
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // "data" must be an object even for commands that ignore it. It is read
                        // unconditionally, and a missing or non-object value throws.
                        JsonObject jsonObject = (JsonObject) JsonParser.parseString(message);
                        String cmd = jsonObject.get("cmd").getAsString();
                        JsonObject data = jsonObject.get("data").getAsJsonObject();
                        pfCommand(cmd, data);
                    }
                });

            }
        });

    }

    /**
     * Dispatches one script command. Unknown commands are ignored with no reply.
     */
    private void pfCommand(String cmd, JsonObject data) {
        if (cmd.equals("gameLogin")) {
            pfLogin();
        } else if (cmd.equals("initSdk")) {
            // Replies at once with no data; this does not wait for SDK initialization.
            sendToJs("sdkinited", null);

        } else if (cmd.equals("onInited")) {
            closeLoading();
        } else if (cmd.equals("pay")) {
            onPay(data);
        } else if (cmd.equals("report")) {
            onReport(data);
        } else if (cmd.equals("gameLogout")) {
            onLogout();
        } else if (cmd.equals("showhelp")) {
            showAIHelp();
        } else if (cmd.equals("rename")) {
            Log.d("pfCommand", "rename:" + data.get("name").getAsString());
            WACoreProxy.setNickname(data.get("name").getAsString());
            new WAEvent.Builder()
                    .setDefaultEventName("ghw_user_info_update")
                    .addDefaultEventValue("nickname", data.get("name").getAsString())
                    .build()
                    .track(this);
        } else if (cmd.equals("checkVersion")) {
            checkVersion(data);
        } else if (cmd.equals("delAccount")) {

            // A successful deletion request logs out and resets reporting, the same as gameLogout.
            WAUserProxy.requestDeleteAccountUI(this, new WACallback<WAResult>() {
                @Override
                public void onSuccess(int i, String s, WAResult waResult) {
                    Log.d("", "申请账号删除成功!\nCP需要退出sdk，然后再退出游戏到登录页");
                    WAUserProxy.logout();
                    isFirstReport = true;
                    sendToJs("loginout", null);

                }

                @Override
                public void onError(int i, String s, WAResult waResult, Throwable throwable) {
                    Toast.makeText(MainActivity.this, "error：" + i + " , " + s, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {

                }
            });

        } else if (cmd.equals("getCID")) {

            WAUserProxy.getUserCenterNotice(this, new WACallback<WAShortUrlResult>() {
                @Override
                public void onSuccess(int code, String msg, WAShortUrlResult data) {
                    JsonObject result = new JsonObject();
                    result.addProperty("cid", data.getCharacterId());
                    sendToJs("getCID", result);
                }

                @Override
                public void onError(int code, String msg, WAShortUrlResult data, Throwable t) {
                    Log.d("getCID", "onError: " + msg);
                }

                @Override
                public void onCancel() {

                }
            });


        } else if (cmd.equals("copy")) {
            // Requires data.str. The clip label is fixed.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", data.get("str").getAsString());
            clipboard.setPrimaryClip(clip);
        } else if (cmd.equals("showReview")) {
            Log.d("showReview", "showReview");
            WAUserProxy.openGameReview(this, new WAGameReviewCallback() {
                @Override
                public void onOpenAiHelp() {
                    Log.d("WA_INTERFACE_4.6.0", "open ai help");
                }

                @Override
                public void onReviewComplete() {
                    Log.d("WA_INTERFACE_4.6.0", "ReviewComplete");

                    sendToJs("showReviewRet", null);
                }

                @Override
                public void onReject() {
                    Log.d("WA_INTERFACE_4.6.0", "no thanks");
                }

                @Override
                public void onError(int i, String s) {
                    Log.d("WA_INTERFACE_4.6.0", "open fail: " + i + " " + s);
                }
            });
        } else if (cmd.equals("getVersion")) {
            long vcode = getVersionCode();
            Log.d("getVersion", "vcode:" + vcode);
            JsonObject result = new JsonObject();
            result.addProperty("code", vcode);
            sendToJs("getVersion", result);
        } else if (cmd.equals("openUrl")) {
            String url = data.get("url").getAsString();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Checking for a handler first avoids ActivityNotFoundException when no app can open
            // the URL.
            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            } else {
                Toast.makeText(this, "No application can handle this URL", Toast.LENGTH_SHORT).show();
            }


        } else if (cmd.equals("getaihelpdot")) {
            getAiHelpDot();
        }

    }


    /**
     * Wraps the reply as {"cmd":cmd,"data":data}. With null data the key is left out, e.g.
     * {"cmd":"loginout"}.
     */
    private void sendToJs(String cmd, JsonObject data) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("cmd", cmd);
        if (data != null) {
            jsonObject.add("data", data);
        }
        Log.d("sendToJs : ", jsonObject.toString());
        nativeAndroid.call("callJS", jsonObject.toString());

    }

    private void pfLogin() {
        WAUserProxy.login(this, "GHG_INTEGRATION", mLoginCallback, "");
    }

    private void onPay(JsonObject data) {

        new WAEvent.Builder()
                .setDefaultEventName("ghw_initiated_purchase")
                .build()
                .track(this);

        // Kept for onPayRet's purchase event. A newer pay request overwrites it before an earlier
        // one reports back.
        payData = data;
        // SKU is "sdr_" + itemId + "_" + price as strings. For example, itemId 6 and price 0.99
        // give "sdr_6_0.99".
        String skuid = "sdr_" + data.get("itemId").getAsString() + "_" + data.get("price").getAsString(); // "sdr_6_0.99";
        Log.d("onPay ", skuid);

        // "ext" is passed as its JSON text, so a string value keeps its quotes.
        WAPayProxy.payUI(MainActivity.this, skuid, data.get("ext").toString(), onPayRet);


    }

    /**
     * Resetting isFirstReport makes the next report after login send identity again.
     */
    private void onLogout() {
        WAUserProxy.logout();
        isFirstReport = true;
        sendToJs("loginout", null);
    }


    /**
     * The first report after each login sets server, role, name and level, whatever its type. Type
     * 2 means a newly created role. Later reports handle only type 4 (level up) and type 5
     * (tutorial done). While isFirstReport is true, those types are not handled separately.
     */
    private void onReport(JsonObject data) {
        int type = data.get("type").getAsInt();
        //- 上报 角色信息
        if (isFirstReport) {
            isFirstReport = false;
            WACoreProxy.setServerId(data.get("serverId").getAsString());
            Log.d("pfCmd", "setServerId:" + data.get("serverId").getAsString());

            WACoreProxy.setGameUserId(data.get("roleId").getAsString());

            WACoreProxy.setNickname(data.get("name").getAsString());
            new WAEvent.Builder()
                    .setDefaultEventName("ghw_user_import")
                    .addDefaultEventValue("isFirstEnter", type == 2 ? 1 : 0)
                    .build()
                    .track(this);

            WACoreProxy.setLevel(data.get("level").getAsInt());
            if (type == 2) {

                new WAEvent.Builder()
                        .setDefaultEventName("ghw_user_create")
                        .addDefaultEventValue("nickname", data.get("name").getAsString())
                        .addDefaultEventValue("registerTime", data.get("ctime").getAsLong())
                        .addDefaultEventValue("ghw_user_info_update", data.get("name").getAsString())
                        .build()
                        .track(this);

            }
        } else if (type == 4) {
            int level = data.get("level").getAsInt();
            WACoreProxy.setLevel(level);
            new WAEvent.Builder()
                    .setDefaultEventName("ghw_level_achieved")
                    .addDefaultEventValue("fighting", data.get("zhanli").getAsInt())
                    .build()
                    .track(this);

            // Milestone levels also send "lv_<level>", e.g. level 30 sends "lv_30".
            if (level == 5 || level == 10 || level == 30 || level == 52 || level == 80) {
                new WAEvent.Builder()
                        .setDefaultEventName("lv_" + data.get("level").getAsString())
                        .build()
                        .track(this);
            }

        } else if (type == 5) {

            new WAEvent.Builder()
                    .setDefaultEventName("ghw_self_tutorial_completed")
                    .build()
                    .track(this);
        }

    }


    //点击浮动切换账号
    private void onSwitchAccount() {
        // Switching the login account resets reporting and tells the script to log out. Binding
        // and real-name changes are ignored.
        WAUserProxy.openAccountManager(this, new WAAccountCallback() {
            /**
             * Login account switching callback
             * 登录账号切换回调
             * @param result WALoginResult
             */
            @Override
            public void onLoginAccountChanged(WALoginResult result) {
                isFirstReport = true;
                sendToJs("loginout", null);
            }

            /**
             * Real-name authentication change callback
             */
            @Override
            public void onRealNameAuthChanged(WAResult result) {


            }

            /**
             * Binding account switching callback
             * 绑定账号切换回调
             *
             * @param isAuth whether the user has authenticated
             * @param result authentication account information
             */
            @Override
            public void onBoundAccountChanged(boolean isAuth, WABindResult result) {


            }
        });
    }

    //AI求助
    private void showAIHelp() {

        // When AI help is disabled nothing opens and the script gets no reply.
        if (WACscProxy.isOpenAiHelp()) {
            WACscProxy.openAiHelpV2();
        }
    }

    private void getAiHelpDot() {


        // Only success replies; on error or cancel the script hears nothing back.
        WACscProxy.getUnreadMessageCount(new WACallback<Integer>() {
            @Override
            public void onSuccess(int code, String msg, Integer data) {
                JsonObject result = new JsonObject();
                result.addProperty("num", data);
                sendToJs("getaihelpdot", result);
            }

            @Override
            public void onError(int code, String msg, Integer data, Throwable t) {

            }

            @Override
            public void onCancel() {

            }
        });
    }

}
