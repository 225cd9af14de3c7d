/*
 * Tab view for a logcat screen that inflates its own layout into itself and lets callers set the
 * title from text or from a string resource ID.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.widget.TextView;

import com.wa.sdk.wa.widget.BaseTabView;

public class LogcatTabView extends BaseTabView {
    private TextView titleView;

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(int title) {
        titleView.setText(title);
    }
    public LogcatTabView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as the root adds the layout's views to the tab. titleView is then
        // bound, which the setTitle methods require.
        inflate(context, R.layout.wa_sdk_layout_logcat_tab,this);
        titleView = findViewById(R.id.wa_sdk_tv_logcat_tab_title);
    }


}
