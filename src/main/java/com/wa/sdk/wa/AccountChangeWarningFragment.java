/*
 * Shows a warning page before an account switch, with a change button held disabled for a short
 * countdown and a bind button that works at once. onCreateView inflates the layout, and bindViews
 * wires the title bar and both buttons and then starts the countdown. A Timer ticks once a second
 * on a background thread and posts each button update to the UI thread. Either button closes this
 * page with popBack and pushes the switch or bind page with a from-mark of 1. Back only pops the
 * page, and onDestroyView cancels the timer.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 切换账号警告
 */
public class AccountChangeWarningFragment extends BaseFragment {

    // 创建 AccountChangeWarningFragment 实例
    public static AccountChangeWarningFragment newInstance(Bundle args) {
        // Arguments go through setArguments so the framework can hand them back if it recreates
        // the fragment.
        AccountChangeWarningFragment fragment = new AccountChangeWarningFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Button changeButton;  // 切换账号按钮
    private Button bindButton;  // 绑定账号按钮
    private Timer countdownTimer;  // 倒计时定时器

    /**
     * Counts down by 1000 per tick. Starting from 5000, the labels (5) through (1) appear and the
     * button is released on the sixth tick, about five seconds after start.
     */
    private int remainingMillis = 5000;  // 剩余倒计时毫秒数

    // 创建并初始化视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wa_sdk_fragment_cn_account_change_warning, container, false);
        bindViews(view);
        return view;
    }

    // 绑定视图组件并设置监听器
    private void bindViews(View view) {
        ImageButton backButton = view.findViewById(R.id.ibtn_cn_user_titlebar_back);
        backButton.setImageResource(R.drawable.wa_sdk_back);
        backButton.setOnClickListener(this);

        TextView titleTextView = view.findViewById(R.id.tv_cn_user_titlebar_title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(R.string.wa_sdk_warning);

        View logoView = view.findViewById(R.id.iv_cn_user_titlebar_logo);
        logoView.setVisibility(View.GONE);

        changeButton = view.findViewById(R.id.btn_account_change_go_change);
        changeButton.setOnClickListener(this);
        bindButton = view.findViewById(R.id.btn_account_change_go_bind);
        bindButton.setOnClickListener(this);

        // 启动倒计时
        startCountdown();
    }

    // 打开绑定页面
    private void openBindPage() {
        // popBack runs before pushing, so this page is replaced by the bind page rather than left
        // underneath it.
        popBack();
        Bundle args = new Bundle();
        args.putInt("account_bind_page_from_mark", 1);
        pushFragment(AccountBindFragment.newInstance(args));
    }

    // 打开切换账号页面
    private void openSwitchPage() {
        popBack();
        Bundle args = new Bundle();
        args.putInt("account_switch_page_from_mark", 1);
        pushFragment(AccountSwitchFragment.newInstance(args));
    }

    // 启动倒计时
    private void startCountdown() {
        // The change button stays disabled and grey until the countdown reaches zero. The bind
        // button is not gated by the countdown.
        changeButton.setEnabled(false);
        changeButton.setBackgroundColor(getColorRes(R.color.wa_sdk_user_manager_btn_disable_color));
        // The original text is captured once, so each tick rebuilds the label from it instead of
        // appending to an already suffixed label.
        final String label = changeButton.getText().toString();
        countdownTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so button changes are posted to the UI
                // thread. A tick that runs while the fragment leaves its activity is skipped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Trace from 5000: the ticks show (5), (4), (3), (2) and (1) while the
                        // value falls to 0. The next tick restores the plain label, enables the
                        // button with its normal background and cancels the timer.
                        if (remainingMillis == 0) {
                            changeButton.setText(label);
                            changeButton.setEnabled(true);
                            changeButton.setBackgroundResource(R.drawable.wa_sdk_selector_btn_cn_user);
                            countdownTimer.cancel();
                        } else {
                            // Integer division turns the remaining milliseconds into whole
                            // seconds, so 5000 shows as 5.
                            changeButton.setText(label + "(" + (remainingMillis / 1000) + ")");
                        }
                        remainingMillis -= 1000;
                    }
                });
            }
        };
        // A delay of 0 makes the first tick, and the (5) label, appear at once. Later ticks follow
        // every 1000 ms.
        countdownTimer.schedule(task, 0, 1000);
    }


    @Override
    public void refresh() {
        super.refresh();
        // Going back runs the base refresh first and then removes this page from the stack.
        popBack();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.ibtn_cn_user_titlebar_back == id) {
            refresh(); // 后退
        } else if (R.id.btn_account_change_go_change == id) {
            openSwitchPage(); // 打开切换账号页面
        } else if (R.id.btn_account_change_go_bind == id) {
            openBindPage(); // 打开绑定页面
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer exists only once bindViews has run. Cancelling it here stops ticks from
        // touching the button after the view is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

}
