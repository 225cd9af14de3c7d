/*
 * List adapter over crash log files, where each row is a TextView showing only the file's name.
 * Every read or change of the backing list happens while holding its lock, and adding or clearing
 * notifies the attached list view.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CrashLogAdapter extends BaseAdapter {

    /**
     * Raw list holding only File objects that existed and were not directories when they were
     * added. It also serves as the lock object.
     */
    private final List items = new ArrayList<>();
    private Context context;

    public CrashLogAdapter(Context context) {
        // Keeps the application context, so rows are built with it rather than with the context
        // passed in.
        this.context = context.getApplicationContext();
    }

    public void addFiles(Collection files) {
        synchronized (items) {
            // A null or empty collection changes nothing and sends no notification. Null, missing
            // and directory entries are skipped, and duplicates are kept.
            if (files != null && !files.isEmpty()) {
                for (Object item : files) {
                    if (item != null && ((File) item).exists() && !((File) item).isDirectory()) {
                        items.add(item);
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        synchronized (items) {
            return items.size();
        }
    }

    @Override
    public File getItem(int position) {
        synchronized (items) {
            return (File) items.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        synchronized (items) {
            // The row id is simply the position, so ids are not stable across clears or additions.
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // A recycled row is reused as is, and only a newly made row gets the black 18sp text and
        // padding.
        if (convertView == null) {
            convertView = textView = new TextView(context);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setPadding(8, 12, 8, 12);
        } else {
            textView = (TextView) convertView;
        }
        File file = getItem(position);
        textView.setText(file.getName());
        return convertView;
    }
}
