/*
 * Adapts the lines buffered by WALogcat to a list view. logType 1 reads log lines, 2 reads event
 * lines, and any other value gives an empty list. Rows are plain TextViews, built on first use and
 * then recycled through convertView.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wa.sdk.wa.common.logcat.WALogcat;

public class LogcatAdapter extends BaseAdapter {
    private Context context;
    private int logType;

    public LogcatAdapter(Context context, int logType) {
        this.context = context;
        this.logType = logType;
    }

    public CharSequence getItem(int position) {
        switch(this.logType) {
            case 1:
                return WALogcat.getInstance().getLogLine(position);
            case 2:
                return WALogcat.getInstance().getEventLine(position);
            default:
                return null;
        }
    }

    /**
     * Returns 0 for an unknown logType, so getItem's null branch is not reached through the list.
     */
    public int getCount() {
        switch(this.logType) {
            case 1:
                return WALogcat.getInstance().getLogCount();
            case 2:
                return WALogcat.getInstance().getEventCount();
            default:
                return 0;
        }
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A new TextView is styled only when it is created, with padding in pixels. A recycled view
     * keeps that styling and only has its text replaced.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = null;
        if(convertView == null) {
            tv = new TextView(this.context);
            convertView = tv;
            tv.setTextColor(Color.BLACK);
            tv.setPadding(5, 5, 5, 5);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        } else {
            tv = (TextView)convertView;
        }

        tv.setText(this.getItem(position));
        return convertView;
    }
}
