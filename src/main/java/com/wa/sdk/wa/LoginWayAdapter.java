/*
 * List adapter that shows login-method names: an item is kept only if its platform is one of four
 * with a localized label taken from resources in the constructor. Rows reuse their views through a
 * tag-held holder, and each name is looked up by the item's platform.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.wa.user.model.WASdkLoginType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginWayAdapter extends BaseAdapter {

    private List<WASdkLoginType> items = new ArrayList<>();

    private HashMap<String, String> platformNames = new HashMap<>();
    private Context context;

    public void addItem(WASdkLoginType item, boolean refresh) {
        // Null items and platforms without a label are dropped, so every stored item has a name.
        if (item == null || !platformNames.containsKey(item.getPlatform())) {
            return;
        }

        items.add(item);
        // Passing false lets a caller add several items and notify once.
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    @Override
    public WASdkLoginType getItem(int position) {
        return items.get(position);
    }

    public LoginWayAdapter(Context context) {
        this.context = context;
        platformNames.put("WINGA", context.getString(R.string.wa_sdk_mobile_login));
        platformNames.put("GUEST", context.getString(R.string.wa_sdk_visitor_login));
        platformNames.put("WECHAT", context.getString(R.string.wa_sdk_visitor_wx));
        platformNames.put("QQ", context.getString(R.string.wa_sdk_visitor_qq));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A recycled row keeps its holder in the view tag, so findViewById runs only when a new
        // row is inflated.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.wa_sdk_item_cn_login_way, null);
            viewHolder.nameView = view.findViewById(R.id.tv_login_way_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final WASdkLoginType loginType = getItem(position);
        final String name = platformNames.get(loginType.getPlatform());
        // Shows an empty string if the stored label is empty.
        viewHolder.nameView.setText(StringUtil.isEmpty(name) ? "" : name);
        return view;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    private class ViewHolder {
        TextView nameView;
    }
}
