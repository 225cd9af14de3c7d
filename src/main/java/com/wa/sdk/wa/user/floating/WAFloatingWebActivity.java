/*
 * Shows a full-screen, portrait-only web page taken from the WebUrl extra. It has close, back and
 * side-tap controls, a do-not-remind checkbox kept in preferences, and an optional five-second
 * auto-close that any touch cancels. The static IS_SHOWING flag is set in onCreate and cleared in
 * onDestroy, and startActivity checks it to refuse a second launch while a page is open. Page
 * scripts reach the app through JsBridge to open help, open external links, report downloads with
 * up to three tries, and show ads. Results go back by first asking whether the page's receiver
 * function exists, then calling it with a JSON object.
 */
package com.wa.sdk.wa.user.floating;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.wa.sdk.admob.WAIAdMob;
import com.wa.sdk.admob.model.WAAdMobAdsCallback;
import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.csc.WACscProxy;
import com.wa.sdk.wa.user.AccountManager;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.R;
import com.wa.sdk.wa.base.BaseActivity;
import com.wa.sdk.wa.common.utils.WAUiUtils;
import com.wa.sdk.wa.core.sdkadid.WASdkAdIdHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WAFloatingWebActivity extends BaseActivity {
    /**
     * Process-wide flag, true from onCreate until onDestroy; startActivity reads it to block a
     * second window.
     */
    public static boolean IS_SHOWING = false;

    private ImageView backButton;
    private WebView webView;
    private ProgressBar progressBar;
    /** The page that the web view shows, set as each page starts; the bridge reads it. */
    private volatile String pageUrl;

    /**
     * Copied from the AutoClose extra; dispatchTouchEvent checks it before cancelling a pending
     * close.
     */
    private boolean autoClose;
    /**
     * Runs on the main looper and closes the page on any message. Only message 100 is sent, 5000
     * ms after start, and a touch or onDestroy removes it.
     */
    private final Handler autoCloseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.d(LogTags.TAG, "FloatingWebActivity", "自动关闭");
            closeActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WAUiUtils.enableEdge2Edge(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wa_floating_web);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Back closes the whole page rather than stepping back in web history; history is reached
        // only through the back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closeActivity();
            }
        });
        WAUiUtils.setInsetsFullScreen(getWindow(), null);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        // Set before the URL check, so even a launch with an empty URL holds the flag until
        // onDestroy clears it.
        IS_SHOWING = true;

        // On each open, copies the value stored under the page refresh key into the local key; a
        // missing value is stored as an empty string.
        WASharedPrefHelper preferences = WASharedPrefHelper.newInstance(this, "wa_sdk_config");
        String refresh = preferences.getString("sp_key_floating_page_refresh_auto_open", "");
        preferences.saveString("sp_key_floating_local_refresh_auto_open", refresh);

        String url = getIntent().getStringExtra("WebUrl");
        // On a null or empty URL it logs and closes before any view is bound, so webView stays
        // null and getWebView returns null.
        if (TextUtils.isEmpty(url)) {
            LogUtil.e(LogTags.TAG, "FloatingWebActivity", "init error: WebUrl is empty.");
            closeActivity();
            return;
        }

        ImageView closeImg = findViewById(R.id.wa_sdk_iv_close);
        closeImg.setOnClickListener(this::onCloseClick);
        backButton = findViewById(R.id.wa_sdk_iv_back);
        backButton.setOnClickListener(this::onBackClick);
        // Hidden until a page finishes with an earlier page in history; onPageFinished toggles it.
        backButton.setVisibility(View.GONE);
        TextView textMain = findViewById(R.id.wa_sdk_tv_title);
        View sideView = findViewById(R.id.wa_sdk_view_side);
        sideView.setOnClickListener(this::onSideClick);

        progressBar = findViewById(R.id.wa_sdk_progress);
        webView = findViewById(R.id.wa_sdk_webview);
        CheckBox cbNotRemind = findViewById(R.id.cb_not_remind);
        // The box starts from the stored flag, false if unset, and each change writes it back.
        // Tapping the surrounding row flips the box, which fires the same listener.
        cbNotRemind.setChecked(preferences.getBoolean("sp_key_floating_do_not_remind", false));
        cbNotRemind.setOnCheckedChangeListener((button, isChecked) -> saveRemindState(preferences, button, isChecked));
        View viewNotRemind = findViewById(R.id.ll_not_remind);
        viewNotRemind.setOnClickListener(v -> toggleCheckBox(cbNotRemind, v));

        configureWebView(webView);
        webView.loadUrl(url);
        LogUtil.d(LogTags.TAG, "FloatingWebActivity", "open url:" + url);
        // Read after loading starts; the delayed message closes the page 5000 ms later unless a
        // touch comes first.
        autoClose = getIntent().getBooleanExtra("AutoClose", false);
        if (autoClose) {
            autoCloseHandler.sendEmptyMessageDelayed(100, 5000);
        }
    }

    private static void toggleCheckBox(CheckBox cbNotRemind, View v) {
        cbNotRemind.setChecked(!cbNotRemind.isChecked());
    }

    private static void saveRemindState(WASharedPrefHelper preferences, CompoundButton button, boolean isChecked) {
        preferences.saveBoolean("sp_key_floating_do_not_remind", isChecked);
    }

    /**
     * A null view is left untouched. Otherwise it enables JavaScript, DOM storage and zoom without
     * on-screen controls, and blocks file access. Then it attaches the progress and page listeners
     * and the bridge.
     */
    private void configureWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the URL of every page that starts loading, including links the user
                // follows, so openUrl can compare its host with the host of the launch URL.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after each load, so the back button shows only while web history has an
                // earlier page.
                backButton.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
            }
        });
        // Page scripts can call the @JavascriptInterface methods under this name. These methods
        // run on a WebView thread, not the UI thread, so the ad calls post their work through
        // runOnUiThread.
        webView.addJavascriptInterface(new JsBridge(this), "WingSDK");
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Steps one page back in web history; it does nothing at the first page or before the view
     * exists.
     */
    private void goBack() {
        if (webView == null) {
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Shared by the close icon, the side tap, system back, auto-close and the help bridge call;
     * uses the same slide-left animation pair as startActivity.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.wa_sdk_anim_in_from_left, R.anim.wa_sdk_anim_out_to_left);
    }

    private void onCloseClick(View v) {
        closeActivity();
    }

    private void onBackClick(View v) {
        goBack();
    }

    private void onSideClick(View v) {
        closeActivity();
    }

    /**
     * Returns false without launching while an instance is marked showing. Otherwise it passes url
     * and autoClose as extras and returns true.
     */
    public static boolean startActivity(Activity activity, String url, boolean autoClose) {
        if (IS_SHOWING) {
            LogUtil.w(LogTags.TAG, "FloatingWebActivity", "WAFloatingWebActivity is showing , it will not show again.");
            return false;
        }
        Intent intent = new Intent(activity, WAFloatingWebActivity.class);
        intent.putExtra("WebUrl", url);
        intent.putExtra("AutoClose", autoClose);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.wa_sdk_anim_in_from_left, R.anim.wa_sdk_anim_out_to_left);
        return true;
    }

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Shows the bar while progress is below 100 and hides it at 100; for example, 40 shows
            // it filled to 40.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag so startActivity can launch again, and drops any pending auto-close so
        // the handler does not close a destroyed activity.
        IS_SHOWING = false;
        autoCloseHandler.removeMessages(100);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The first touch of any kind, including one on the close icon, cancels a pending
        // auto-close; later touches find no message and pass straight through.
        if (autoClose && autoCloseHandler.hasMessages(100)) {
            LogUtil.d(LogTags.TAG, "FloatingWebActivity", "取消自动关闭");
            autoCloseHandler.removeMessages(100);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Holds the activity itself, so every call reads pageUrl, the intent and the web view as they
     * are at that moment.
     */
    static class JsBridge {
        private final WAFloatingWebActivity activity;

        public JsBridge(WAFloatingWebActivity activity) {
            this.activity = activity;
        }

        /**
         * Opens the help screen, then closes this page.
         */
        @JavascriptInterface
        public void openAiHelp() {
            LogUtil.d(LogTags.TAG, "FloatingWebActivity", "JS call - openAiHelp");
            WACscProxy.openAiHelpV2();
            if (activity != null) {
                activity.closeActivity();
            }
        }

        @JavascriptInterface
        public void clickCopy(String channelId, String campaignId, String adsetId, String siteId, String targetAppId, String extra) {
            LogUtil.d(LogTags.TAG, "FloatingWebActivity", "JS call - openBrowserDownload:"
                    + "channelId=" + channelId + ","
                    + "campaignId=" + campaignId + ","
                    + "adsetId=" + adsetId + ","
                    + "siteId=" + siteId + ","
                    + "targetAppId=" + targetAppId + ","
                    + "extra=" + extra);
            // channelId and targetAppId are required; if either is missing, the call logs and
            // reports nothing.
            if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(targetAppId)) {
                LogUtil.e(LogTags.TAG, "FloatingWebActivity", "clickCopy params is invalid , channelId:" + channelId + ", targetAppId:" + targetAppId);
                return;
            }

            String adId = "";

            // Starts at index 0, so up to three report requests are made in all.
            trackDownload(channelId, campaignId, adsetId, siteId, targetAppId, adId, extra, 0);
        }

        @JavascriptInterface
        public void openBrowserDownload(String url, String channelId, String campaignId, String adsetId, String siteId, String targetAppId, String extra) {
            LogUtil.d(LogTags.TAG, "FloatingWebActivity", "JS call - openBrowserDownload:"
                    + "url=" + url + ","
                    + "channelId=" + channelId + ","
                    + "campaignId=" + campaignId + ","
                    + "adsetId=" + adsetId + ","
                    + "siteId=" + siteId + ","
                    + "targetAppId=" + targetAppId + ","
                    + "extra=" + extra);
            // Requires the URL, channel and target app. It then opens the link, has the id helper
            // write and read the ad id, and sends the download report.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(channelId) || TextUtils.isEmpty(targetAppId)) {
                LogUtil.e(LogTags.TAG, "FloatingWebActivity", "openBrowserDownload params is invalid , url:" + url + ", channelId:" + channelId + ", targetAppId:" + targetAppId);
                return;
            }
            // openUrl can refuse and only log, yet the report below is still sent.
            openUrl(url);
            WASdkAdIdHelper.writeSdkAppId(activity);
            String adId = WASdkAdIdHelper.readSdkAdId(activity);

            trackDownload(channelId, campaignId, adsetId, siteId, targetAppId, adId, extra, 0);
        }

        @JavascriptInterface
        public void openPlayStore(String url, String channelId, String campaignId, String adsetId, String siteId, String targetAppId, String extra) {
            LogUtil.d(LogTags.TAG, "FloatingWebActivity", "JS call - openPlayStore:"
                    + "url=" + url + ","
                    + "channelId=" + channelId + ","
                    + "campaignId=" + campaignId + ","
                    + "adsetId=" + adsetId + ","
                    + "siteId=" + siteId + ","
                    + "targetAppId=" + targetAppId + ","
                    + "extra=" + extra);
            // Requires a non-empty URL that contains play.google.com, and a channel; this path
            // sends no download report.
            if (TextUtils.isEmpty(url) || !url.contains("play.google.com") || TextUtils.isEmpty(channelId)) {
                LogUtil.e(LogTags.TAG, "FloatingWebActivity", "openPlayStore params is invalid , url:" + url + ", channelId:" + channelId);
                return;
            }

            // Example: channel c1, campaign k2, a null adset and site s3 give
            // channelId=c1&campaignId=k2&adsetId=null&siteId=s3. That string is encoded as one
            // value, so its & and = do not split the outer query.
            String referrer = "channelId=" + channelId +
                    "&campaignId=" + campaignId +
                    "&adsetId=" + adsetId +
                    "&siteId=" + siteId;

            String updatedUrl = "";
            try {
                String encodeReferrer = URLEncoder.encode(referrer, "UTF-8");
                // Joined with &, so a URL ending ?id=x becomes
                // ?id=x&referrer=channelId%3Dc1%26campaignId%3Dk2 and so on.
                updatedUrl = url + "&referrer=" + encodeReferrer;
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(LogTags.TAG, "FloatingWebActivity", "Encode referrer error:" + e);
            }
            openUrl(updatedUrl);
        }

        private void openUrl(String updatedUrl) {
            LogUtil.d(LogTags.TAG, "FloatingWebActivity", "Open Url：" + updatedUrl);
            // Only the floating page's own site may open addresses, not a page navigated to from it.
            String host = Uri.parse(activity.getIntent().getStringExtra("WebUrl")).getHost();
            // Refuses when no page has started yet, when the launch URL has no host, or when the
            // two hosts differ. The check uses an exact string match, so a subdomain counts as
            // another host.
            if (activity.pageUrl == null || host == null || !host.equals(Uri.parse(activity.pageUrl).getHost())) {
                LogUtil.e(LogTags.TAG, "FloatingWebActivity", "Open Url refused, the page is not the floating page's: " + activity.pageUrl);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(updatedUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }

        private void trackDownload(final String channelId, final String campaignId, final String adsetId, final String siteId, final String targetAppId, final String adId, final String extra, int index) {
            // attempt counts the requests made so far: index 0 gives attempt 1. Each error with
            // attempt below 3 recurses with index set to attempt, so at most three requests run
            // and the third failure stops.
            final int attempt = index + 1;
            AccountManager.getInstance().reportDownload(channelId, campaignId, adsetId, siteId, targetAppId, adId, extra, new WACallback<WAResult>() {
                @Override
                public void onSuccess(int code, String message, WAResult result) {

                }

                @Override
                public void onError(int code, String message, WAResult result, Throwable e) {
                    LogUtil.e(LogTags.TAG, "FloatingWebActivity", "track request fail, code:" + code + ", msg:" + message + ", retry:" + attempt);
                    if (attempt < 3) {
                        trackDownload(channelId, campaignId, adsetId, siteId, targetAppId, adId, extra, attempt);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }

        @JavascriptInterface
        public void getAiHelpUnreadCount() {
            LogUtil.d(LogTags.TAG, "FloatingWebActivity", "JS call - getAiHelpUnreadCount()");
            // A count reaches the page with code 1000; errors and cancels send nothing back.
            WACscProxy.getUnreadMessageCount(new WACallback<Integer>() {
                @Override
                public void onSuccess(int code, String message, Integer unreadMessageCount) {
                    dispatchToJs(object -> {
                        object.put("code", 1000);
                        object.put("unreadMessageCount", unreadMessageCount);
                    });
                }

                @Override
                public void onError(int code, String message, Integer result, Throwable e) {

                }

                @Override
                public void onCancel() {

                }
            });
        }

        @JavascriptInterface
        public void showAds(int flag, String adUnitKey, String extInfo) {
            LogUtil.d(LogTags.TAG, "FloatingWebActivity", "JS call - showAds:type=" + flag + ", adName=" + adUnitKey + ", extInfo=" + extInfo);
            // The ad module is looked up on each call; without it the call is logged and ignored.
            WAIAdMob adMob = (WAIAdMob) WAComponentFactory.createComponent("ADMOB", "AD");
            if (adMob == null) {
                LogUtil.e("WA_INTERFACE_4.6.0", "admob module dose not supported, please implementation 'wa-sdk-admob'.");
                return;
            }

            // flag 0 shows a rewarded ad for adUnitKey and flag 1 an interstitial; any other value
            // does nothing.
            if (flag == 0) {
                runOnUiThread(() -> showRewardedAd(adMob, adUnitKey, extInfo));
            } else if (flag == 1) {
                runOnUiThread(() -> showInterstitial(adMob));
            }
        }

        private void showInterstitial(WAIAdMob adMob) {
            adMob.showInterstitialAd(activity, new AdShownCallback(this));
        }

        private void showRewardedAd(WAIAdMob adMob, String adUnitKey, String extInfo) {
            // Only the reward listener reports back: the page gets code 1001 with the item, the
            // amount and the caller's extInfo.
            adMob.showRewardedAd(activity, adUnitKey, extInfo, new WAAdMobAdsCallback(), (rewardItem, rewardAmount) -> sendRewardResult(extInfo, rewardItem, rewardAmount));
        }

        private void sendRewardResult(String tag, String rewardItem, int rewardAmount) {
            dispatchToJs(object -> {
                object.put("code", 1001);
                object.put("item", rewardItem);
                object.put("amount", rewardAmount);
                object.put("extInfo", tag);
            });
        }

        private void dispatchToJs(JsonFiller filler) {
            // Sends nothing once the activity is no longer alive, or when its web view was never
            // bound, as after an empty-URL launch.
            if (!WAUiUtils.isActivityAlive(activity) || activity.getWebView() == null) {
                LogUtil.w(LogTags.TAG, "activity is not alive. isShowing:" + IS_SHOWING);
                return;
            }

            final JSONObject object = new JSONObject();

            try {
                // A failed put is logged, and the partly filled object is still sent.
                filler.fill(object);
            } catch (JSONException jsonException) {
                LogUtil.w(LogTags.TAG, "json put error:" + LogUtil.getStackTrace(jsonException));
            }

            // Asks the page whether its receiver function exists. evaluateJavascript returns the
            // answer as JSON text, so an existing function yields the string true.
            activity.getWebView().evaluateJavascript("typeof receiveWingSDK === 'function'", jsFunctionExists -> onJsResult(object, jsFunctionExists));
        }

        private void onJsResult(JSONObject object, String jsFunctionExists) {
            if ("true".equals(jsFunctionExists)) {
                // The JSON text becomes the argument of a javascript: URL, for example
                // receiveWingSDK({"code":1002}).
                String sdkCallBackJs = "javascript:receiveWingSDK(" + object + ")";
                LogUtil.i(LogTags.TAG, sdkCallBackJs);
                activity.getWebView().loadUrl(sdkCallBackJs);
            } else {
                LogUtil.e(LogTags.TAG, "JS receiveWingSDK function does not exist. " + object);
            }
        }

        /**
         * Posts the task to the activity's UI thread; with no activity it logs and drops the task.
         */
        private void runOnUiThread(Runnable runnable) {
            if (activity == null) {
                LogUtil.e(LogTags.TAG, "activity is null.");
                return;
            }
            activity.runOnUiThread(runnable);
        }

        /**
         * Lets callers fill the payload with JSONObject.put, whose checked JSONException
         * dispatchToJs catches.
         */
        interface JsonFiller {
            void fill(JSONObject object) throws JSONException;
        }

        /**
         * Passed to the interstitial call; when the ad shows, the page receives code 1002 through
         * the bridge.
         */
        static class AdShownCallback extends WAAdMobAdsCallback {
            final JsBridge bridge;

            AdShownCallback(JsBridge bridge) {
                this.bridge = bridge;
            }

            @Override
            public void onAdShowed() {
                bridge.dispatchToJs(object -> object.put("code", 1002));
            }
        }
    }
}
