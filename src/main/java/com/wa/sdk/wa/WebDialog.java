/*
 * Full-screen dialog that shows a title and a web page in a WebView, with a load progress bar and
 * a close button. The constructor inflates the layout, stretches the window and configures the
 * WebView. It also asks WAUiUtils for system insets, which applyInsets turns into title-bar
 * spacing. showUrl then sets the title, starts the load and shows the dialog. Closing dismisses
 * the dialog and then reports a cancel to the optional callback.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.wa.common.utils.WAUiUtils;

public class WebDialog extends Dialog {
    /**
     * The code calls only onCancel on it, when the close button is used.
     */
    WACallback callback;
    private ImageView closeButton;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;

    private LinearLayout titleBar;

    public static void show(Context context, String title, String url) {
        WebDialog dialog = new WebDialog(context);
        dialog.showUrl(title, url);
    }

    public void showUrl(String title, String url) {
        titleView.setText(title);
        webView.loadUrl(url);
        show();
    }

    public WebDialog(Context context) {
        this(context, R.style.WASdkCustomDialogTheme);
    }

    public WebDialog(Context context, int themeId) {
        super(context, themeId);
        this.initWindow(context);
    }

    public void setCallback(WACallback callback) {
        this.callback = callback;
    }

    private void initWindow(Context context) {
        setContentView(R.layout.wa_sdk_layout_web_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        this.initViews();
        // On API 30 and up the window may extend into the display cutout, and the title bar is
        // then shifted by the insets reported below.
        if (Build.VERSION.SDK_INT >= 30) { // Android 11 及以上允许窗口延伸到刘海区域
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }

        WAUiUtils.setInsetsFullScreen(getWindow(), (left, top, right, bottom) -> { applyInsets(left,  top,  right,  bottom); });
    }

    private void applyInsets(int left, int top, int right, int bottom) {
        // A top inset takes precedence: with top 80 the bar gets a top margin of 80 and any side
        // insets are ignored. Only when top is 0 do left or right insets become horizontal
        // padding, so left 120 gives a left padding of 120.
        if (top > 0) { //状态栏高度
            LogUtil.w(LogTags.TAG, "WebDialog", "set margin top:" + top);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
            layoutParams.topMargin = top;
            titleBar.setLayoutParams(layoutParams);
        } else if(left > 0 || right > 0) { // 适配弹窗异形屏
            titleBar.setPadding(left, 0, right, 0);
        }
    }

    private void initViews() {
        this.titleBar = this.findViewById(R.id.wa_titlebar);
        this.titleView = this.findViewById(R.id.wa_ghgp_title_recharge);
        this.webView = this.findViewById(R.id.webview);
        WebSettings localSettings = this.webView.getSettings();
        localSettings.setJavaScriptEnabled(true);
        localSettings.setUseWideViewPort(true);
        localSettings.setLoadWithOverviewMode(true);
        localSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        localSettings.setSupportZoom(true);
        localSettings.setBuiltInZoomControls(true);
        this.webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is visible while progress is under 100 and hidden once the page reports
                // 100. progressBar is assigned later in initViews, before showUrl can start any
                // load.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        this.closeButton = this.findViewById(R.id.img_close);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismisses first, then notifies the callback if one was set.
                dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        this.progressBar = this.findViewById(R.id.pb_pay_progress);
        // A max of 100 matches the 0 to 100 range that onProgressChanged reports.
        this.progressBar.setMax(100);
    }
}
