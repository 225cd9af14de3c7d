/*
 * Hosts a full-screen tabbed viewer with event, log, crash and device tabs, and reports its
 * lifetime to the rest of the app through broadcasts limited to this package. onCreate inflates
 * the layout, wires the tab host to its container, stretches the window, selects the first tab,
 * registers a receiver for a close request and broadcasts that the viewer opened. exit() is the
 * closing path shared by the back key and the receiver: it finishes the activity and broadcasts
 * that the viewer closed. onDestroy removes the receiver and clears every observer of the shared
 * WALogcat instance.
 */
package com.wa.sdk.wa.common.logcat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTabHost;

import com.wa.sdk.wa.R;
import com.wa.sdk.wa.DeviceInfoPage;
import com.wa.sdk.wa.base.BaseActivity;
import com.wa.sdk.wa.common.logcat.WALogcat;
import com.wa.sdk.wa.LogcatFragment;
import com.wa.sdk.wa.LogcatTabView;
import com.wa.sdk.wa.CrashLogFragment;

public class LogcatActivity extends BaseActivity {
    private FragmentTabHost tabHost;
    private LocalReceiver receiver = new LocalReceiver();

    /**
     * Tab order fixes the indexes, so setCurrentTab(0) opens the event tab first. The event and
     * log tabs both use LogcatFragment and differ only in the "type" argument (2 and 1). The crash
     * and device tabs take no arguments.
     */
    private void addTabs() {
        LogcatTabView eventTab = new LogcatTabView(this);
        eventTab.setTitle(R.string.wa_sdk_event);
        Bundle eventArgs = new Bundle();
        eventArgs.putInt("type", 2);
        tabHost.addTab(
                tabHost
                        .newTabSpec(this.getString(R.string.wa_sdk_event))
                        .setIndicator(eventTab),
                LogcatFragment.class,
                eventArgs);

        LogcatTabView logTab = new LogcatTabView(this);
        logTab.setTitle(R.string.wa_sdk_log);
        Bundle logArgs = new Bundle();
        logArgs.putInt("type", 1);
        tabHost.addTab(
                tabHost
                        .newTabSpec(this.getString(R.string.wa_sdk_log))
                        .setIndicator(logTab),
                LogcatFragment.class,
                logArgs);

        LogcatTabView crashTab = new LogcatTabView(this);
        crashTab.setTitle(R.string.wa_sdk_crash);
        tabHost.addTab(
                tabHost
                        .newTabSpec(this.getString(R.string.wa_sdk_crash))
                        .setIndicator(crashTab),
                CrashLogFragment.class,
                null);

        LogcatTabView deviceTab = new LogcatTabView(this);
        deviceTab.setTitle(R.string.wa_sdk_device);
        tabHost.addTab(
                tabHost
                        .newTabSpec(this.getString(R.string.wa_sdk_device))
                        .setIndicator(deviceTab),
                DeviceInfoPage.class,
                null);
    }

    private void initTabHost() {
        // containerId and fragmentManager are inherited from BaseActivity. setup must run before
        // addTabs, because FragmentTabHost cannot add tabs until it knows the manager and the
        // container the fragments go into.
        containerId = R.id.wa_sdk_fl_logcat_container;
        tabHost = findViewById(R.id.wa_sdk_fth_log_main_tabs);
        tabHost.setup(this, fragmentManager, containerId);
        addTabs();
    }

    @Override
    public void exit() {
        finish();
        // setPackage restricts delivery to receivers inside this app's own package.
        Intent intent = new Intent("com.ghw.sdk.ACTION_LOGCAT_CLOSED");
        intent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        this.exit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wa_sdk_activity_logcat);
        initTabHost();
        // Makes the window fill the screen in both directions, whatever size it would otherwise
        // have.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);
        tabHost.setCurrentTab(0);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ghw.sdk.ACTION_CLOSE_LOGCAT");
        // From API 33 (TIRAMISU) a receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED accepts the close request only from inside the app. Older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, intentFilter);
        }
        Intent intent = new Intent("com.ghw.sdk.ACTION_LOGCAT_OPENED");
        intent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; skipping it would leak the receiver past the
        // activity's life.
        this.unregisterReceiver(receiver);
        // Drops observers registered on the shared logcat instance so they do not outlive the
        // viewer.
        WALogcat.getInstance().unregisterAllObservers();
    }

    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored, and only the close action leads to exit().
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.ghw.sdk.ACTION_CLOSE_LOGCAT".equals(action)) {
                exit();
            }
        }
    }
}
