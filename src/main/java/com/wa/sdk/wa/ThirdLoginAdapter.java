/*
 * RecyclerView adapter for a list of third-party login types, each shown as a tile with an icon, a
 * name and a progress spinner. Items are added one at a time and kept in a list. Binding hands
 * each item and the shared click listener to its view holder. The holder picks a bundled logo for
 * known channels, loads the remote logo and switches between logo, spinner and name text as the
 * load settles. A click reports the item's login type to the listener, ignoring repeats within one
 * second.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.wa.common.utils.ImageUtils;
import com.wa.sdk.wa.user.model.WASdkLoginType;

import java.util.ArrayList;
import java.util.List;

public class ThirdLoginAdapter extends RecyclerView.Adapter {

    public interface OnLoginTypeClickListener {
        void onLoginTypeClick(WASdkLoginType loginType);
    }

    /**
     * Raw list that addItem fills only with WASdkLoginType. getItems returns this list itself, so
     * changes made through it change what the adapter shows.
     */
    private final List items = new ArrayList<>();
    private OnLoginTypeClickListener listener;

    public void setListener(OnLoginTypeClickListener listener) {
        this.listener = listener;
    }

    public void addItem(WASdkLoginType item) {
        // Null items are dropped, so no position holds null.
        if (item == null) return;
        items.add(item);
    }

    public List getItems() {
        return items;
    }

    @Override
    public LoginTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wa_sdk_item_third_login_rect, viewGroup, false);
        return new LoginTypeViewHolder(view);
    }

    public void bindItem(LoginTypeViewHolder holder, int position) {
        // The cast relies on addItem having put only WASdkLoginType into the list.
        holder.bind((WASdkLoginType) items.get(position), listener);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LoginTypeViewHolder) holder, position);
    }


    public static class LoginTypeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView logoView;
        private final TextView nameView;
        private final ProgressBar progressBar;

        public LoginTypeViewHolder(View itemView) {
            super(itemView);
            logoView = itemView.findViewById(R.id.wa_sdk_iv_icon);
            nameView = itemView.findViewById(R.id.wa_sdk_tv_name);
            progressBar = itemView.findViewById(R.id.wa_sdk_pb_progress);
        }

        public void bind(final WASdkLoginType loginType, final OnLoginTypeClickListener listener) {
            final Context context = itemView.getContext();
            String channel = loginType.getPlatform();
            String logoUrl = loginType.getLogoUrl();
            int id = getLogoResId(channel);
            // A channel with a bundled drawable shows its logo at once. Others show only the
            // spinner until the load result arrives. INVISIBLE keeps the logo's and name's space,
            // so the tile keeps its layout while loading.
            boolean customIcon = id != 0;
            if (customIcon) {
                logoView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                nameView.setVisibility(View.GONE);
            } else {
                logoView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.INVISIBLE);
            }
            nameView.setText(WASdkProperties.getInstance().getChannelDisplayName(channel));

            ImageUtils.ImageLoadCallback callback = new ImageUtils.ImageLoadCallback() {
                @Override
                public void fail(Exception e) {
                    // On failure a known channel keeps its bundled logo, while an unknown channel
                    // falls back to its display name text.
                    if (customIcon) {
                        logoView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        nameView.setVisibility(View.GONE);
                    } else {
                        logoView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        nameView.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void success() {
                    logoView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    nameView.setVisibility(View.GONE);
                }
            };
            // Known channels pass their drawable id to the loadImage overload, and others load
            // from the URL alone.
            if(customIcon){
                ImageUtils.loadImage(context, logoUrl, id, logoView, callback);
            } else {
                ImageUtils.loadImage(context,logoUrl,logoView, callback);
            }

            Drawable drawable = itemView.getResources().getDrawable(R.drawable.wa_sdk_ripple_login_dialog_btn);
            itemView.setBackground(drawable);
            itemView.setOnClickListener(new View.OnClickListener() {

                private long lastClickTime = 0;

                @Override
                public void onClick(View v) {
                    // The one-second window is measured from the last accepted click: clicks at t,
                    // t+600 and t+1100 ms fire only at t and t+1100. The first click passes
                    // because lastClickTime starts at 0 and elapsedRealtime counts from boot. Each
                    // bind installs a new listener, so a rebind resets the window.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                    lastClickTime = SystemClock.elapsedRealtime();
                    listener.onLoginTypeClick(loginType);
                }
            });

        }

        private int getLogoResId(String channel) {
            // Returns 0 for any channel without a bundled logo, and bind treats 0 as having no
            // custom icon.
            switch (channel) {
                case "GUEST":
                    return R.drawable.ic_login_guest;
                case "FACEBOOK":
                    return R.drawable.ic_login_facebook;
                case "GOOGLE":
                    return R.drawable.ic_login_google;
                default:
                    return 0;
            }
        }

    }
}
