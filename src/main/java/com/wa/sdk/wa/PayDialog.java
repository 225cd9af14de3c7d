/*
 * Shows a grid of payment channels for one product and starts payment through the channel the user
 * taps. showPayDialog stores the product id and extInfo in static fields and lets only one
 * instance show at a time. The constructor fills the grid from PayChannelManager, keeping only
 * channels with a usable PAY component. A tap routes by pay method to a named pay component, the
 * GHGP pay UI, an external handler or a sandbox. payCallback forwards each result to the caller's
 * callback and then calls finishPayment, which closes the shared static loading dialog and
 * re-enables clicks.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.core.WAComponentFactory;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.pay.WAIPay;
import com.wa.sdk.pay.model.WAPurchaseResult;
import com.wa.sdk.pay.model.WASdkPayChannel;
import com.wa.sdk.wa.common.utils.ImageUtils;
import com.wa.sdk.wa.pay.PayChannelManager;
import com.wa.sdk.wa.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PayDialog extends Dialog {
    /**
     * Shared by all instances; showLoading creates it and finishPayment closes and clears it.
     */
    private static LoadingDialog loadingDialog;
    /**
     * productId and extInfo are static and set only by showPayDialog; the click handler reads
     * them, so a dialog built directly with the constructor pays with whatever values the last
     * showPayDialog call left.
     */
    private static String productId;
    private static String extInfo;
    /**
     * The one dialog showPayDialog lets show; it is cleared by the cancel listener and
     * dismissCurrentDialog so that a later call can open a new one.
     */
    private static PayDialog currentDialog;
    /**
     * The caller's callback from showWithCallback; it may be null, and every use checks it.
     */
    private WACallback callback;
    private ChannelAdapter channelAdapter;
    /**
     * Set by startClickDelay and cleared by the delay handler after one second or by
     * finishPayment.
     */
    private boolean clickBlocked = false;
    private final ClickDelayHandler delayHandler = new ClickDelayHandler();
    private String selectedChannelName = null;
    private boolean finished = false;
    /**
     * Every outcome is forwarded to the caller first, and then finishPayment runs, so the loading
     * dialog closes only when a result arrives.
     */
    private WACallback payCallback = new WACallback() {
        public void handleSuccess(int code, String message, WAPurchaseResult result) {
            if (callback != null) {
                callback.onSuccess(code, message, result);
            }
            finishPayment();
        }

        public void handleError(int code, String message, WAPurchaseResult result, Throwable error) {
            if (callback != null) {
                callback.onError(code, message, result, error);
            }
            finishPayment();
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel();
            }
            finishPayment();
        }

        // The result is cast to WAPurchaseResult, so null passes but any other non-null type
        // throws ClassCastException.
        @Override
        public void onError(int code, String message, Object result, Throwable error) {
            handleError(code, message, (WAPurchaseResult) result, error);
        }

        @Override
        public void onSuccess(int code, String message, Object result) {
            handleSuccess(code, message, (WAPurchaseResult) result);
        }
    };

    /**
     * Acts on the static current dialog, which need not be this instance, and clears the reference
     * so showPayDialog can open another one.
     */
    private void dismissCurrentDialog() {
        if (PayDialog.currentDialog != null && PayDialog.currentDialog.isShowing()) {
            PayDialog.currentDialog.dismiss();
        }
        PayDialog.currentDialog = null;
    }

    /**
     * Does not close the picker itself; it only hides the loading dialog and lets taps through
     * again.
     */
    private void finishPayment() {
        unblockClicks();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
        finished = true;
    }

    /**
     * Uses dismiss rather than cancel, so the cancel listener from initView does not run and the
     * caller gets no onCancel.
     */
    public static void closeActiveDialog() {
        if (PayDialog.currentDialog != null) {
            PayDialog.currentDialog.finishPayment();
            PayDialog.currentDialog.dismissCurrentDialog();
        }
    }

    /**
     * Unwraps only one level of ContextWrapper; a context wrapped more deeply throws.
     */
    private Activity findActivity() {
        Context context = getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        throw new RuntimeException("Unable to get Activity.");
    }

    /**
     * Looks the style up by name at runtime; getIdentifier returns 0 when it is missing.
     */
    private static int getResourceId(Context context, String name, String resType) {
        return context.getResources().getIdentifier(name, resType, context.getPackageName());
    }

    public void showWithCallback(WACallback callback) {
        this.callback = callback;
        setCanceledOnTouchOutside(false);
        show();
    }

    // Ignore further item clicks for one second
    private void startClickDelay() {
        clickBlocked = true;
        if (delayHandler.hasMessages(0)) {
            return;
        }
        delayHandler.sendEmptyMessageDelayed(0, 1000L);
    }

    /**
     * Only one loading dialog exists at a time; cancelling it dismisses the current picker via
     * dismissCurrentDialog.
     */
    private void showLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        loadingDialog = LoadingDialog.showLoadingDialog(getContext(), null, true, false, new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissCurrentDialog();
            }
        });
    }

    private void unblockClicks() {
        clickBlocked = false;
    }

    /**
     * A call made while a dialog is showing is ignored, including its callback. The static fields
     * are set before construction because the click handler reads them.
     */
    public static void showPayDialog(Activity activity, String productId, String extInfo, WACallback callback) {
        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }
        PayDialog.productId = productId;
        PayDialog.extInfo = extInfo;
        currentDialog = new PayDialog(activity, productId);
        currentDialog.showWithCallback(callback);
    }

    /**
     * Order matters: the layout must be set before setupPayChannels looks up views, and the
     * adapter it creates must exist before loadChannels fills it.
     */
    private void initView(Context context, String productId) {
        setContentView(R.layout.wa_sdk_layout_pay_form);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
        setupPayChannels(context);
        loadChannels(productId);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling here, from the back view or the back key, frees the slot and reports
                // onCancel; outside touches do not cancel because showWithCallback disables that.
                currentDialog = null;
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    private void setupPayChannels(final Context context) {
        findViewById(R.id.wa_sdk_ghgp_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        final TextView tvRecharge = findViewById(R.id.wa_sdk_recharge);
        GridView gvPayForm = findViewById(R.id.wa_sdk_gv_pay_form);
        channelAdapter = new ChannelAdapter(getContext());
        gvPayForm.setAdapter(channelAdapter);
        gvPayForm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while blocked does nothing. Otherwise clicks are blocked and loading is
                // shown before the payment path is chosen.
                if (clickBlocked) return;
                startClickDelay();
                showLoading();
                finished = false;
                WASdkPayChannel channel = channelAdapter.getItem(position);
                if (channel == null) return;
                // Pay methods: 1 is a component named by the channel, 2 is the GHGP pay UI, 3 is
                // an external pay page, 99 is the sandbox; anything else reports error 400.
                switch (channel.getPayMethod()) {
                    case 1:
                        // Third-party pay component named by the channel
                        String channelName = channel.getChannelName();
                        selectedChannelName = channelName;
                        // The component must be both declared supported and creatable; either
                        // failure reports -102 through payCallback, which already runs
                        // finishPayment before the explicit call that follows.
                        if (WASdkProperties.getInstance().isComponentSupported(channelName, "PAY")) {
                            WAIPay payComponent = (WAIPay) WAComponentFactory.createComponent(channelName, "PAY");
                            if (payComponent == null) {
                                if (payCallback != null) {
                                    payCallback.onError(-102, "Pay api not supported for " + channelName + " platform", null, null);
                                }
                                finishPayment();
                                return;
                            }
                            // Only WECHAT schedules a delayed report on this path, while methods 2
                            // and 3 always do.
                            if ("WECHAT".equals(channelName)) {
                                PaymentReportManager.getInstance().scheduleDelayedReport();
                            }
                            // Uses the static productId and extInfo; the loading dialog stays open
                            // until the component answers through payCallback.
                            payComponent.pay(findActivity(), productId, extInfo, payCallback);
                            return;
                        }
                        if (payCallback != null) {
                            payCallback.onError(-102, "Pay api not supported for " + channelName + " platform", null, null);
                        }
                        finishPayment();
                        return;
                    case 2:
                        if (WASdkProperties.getInstance().isComponentSupported("GHGP", "PAY")) {
                            WAIPay ghgpPay = (WAIPay) WAComponentFactory.createComponent("GHGP", "PAY");
                            if (ghgpPay == null) {
                                if (payCallback != null) {
                                    payCallback.onError(-102, "GHGP is not supported", null, null);
                                }
                                finishPayment();
                                return;
                            }
                            // GHGP receives the channel rather than the product id, so extInfo
                            // travels on the channel object.
                            channel.setExtInfo(extInfo);
                            ghgpPay.payUI(findActivity(), channel, payCallback);
                            PaymentReportManager.getInstance().scheduleDelayedReport();
                            return;
                        }
                        if (payCallback != null) {
                            payCallback.onError(-102, "GHGP is not supported", null, null);
                        }
                        finishPayment();
                        return;
                    case 3:
                        ExternalPayHandler externalPayHandler = new ExternalPayHandler();
                        // The constructor's context is cast to Activity, so the dialog must be
                        // built with an Activity to use method 3. No result reaches the caller's
                        // callback on this path. The pay page takes extInfo from the channel.
                        channel.setExtInfo(extInfo);
                        externalPayHandler.startPayment((Activity) context, channel);
                        PaymentReportManager.getInstance().scheduleDelayedReport();
                        // Loading is cleared at once because no result comes back on this path;
                        // the picker stays open.
                        finishPayment();
                        return;
                    case 99:
                        // Passes the context given to the constructor, not findActivity(); loading
                        // closes when the sandbox answers through payCallback.
                        SandboxPayment.startSandboxPay(context, channel, PayDialog.extInfo, payCallback);
                        return;
                    default:
                        if (payCallback != null) {
                            payCallback.onError(400, "Unknown pay method", null, null);
                        }
                        finishPayment();
                        return;
                }
            }
        });
    }

    /**
     * Called only from initView, so when it returns early (empty product id, the manager still
     * loading, no group or an empty group) the grid stays empty for the life of this dialog.
     */
    private void loadChannels(String productId) {
        if (channelAdapter == null) {
            return;
        }
        if (StringUtil.isEmpty(productId)) {
            return;
        }
        if (PayChannelManager.getInstance().isLoading()) {
            return;
        }
        ChannelGroup group = PayChannelManager.getInstance().getChannelGroup(productId);
        if (group == null || group.getChannels().isEmpty()) {
            return;
        }
        // Clears before refilling so the grid holds only this product's channels.
        channelAdapter.clearChannels(true);
        List<WASdkPayChannel> groupChannels = group.getChannels();
        // Keyed by component name: method 1 is shown only if its own channel name has a PAY
        // component, method 2 only if GHGP has one, 3 and 99 always, and any other method is
        // dropped.
        Map availableComponents = WASdkProperties.getInstance().getComponentsByModule("PAY");
        for (WASdkPayChannel channel : groupChannels) {
            switch (channel.getPayMethod()) {
                case 1:
                    if (availableComponents.containsKey(channel.getChannelName())) {
                        channelAdapter.addChannel(channel, true);
                    }
                    break;
                case 2:
                    if (availableComponents.containsKey("GHGP")) {
                        channelAdapter.addChannel(channel, true);
                    }
                    break;
                case 3:
                case 99:
                    // Each add notifies the grid, so a group of n channels triggers n refreshes.
                    channelAdapter.addChannel(channel, true);
                    break;
            }
        }
    }

    /**
     * initView runs here, so the channels are read from PayChannelManager when the dialog is
     * built, not when it is shown.
     */
    public PayDialog(Context context, String productId) {
        super(context, getResourceId(context, "WASdkPayDialogTheme", "style"));
        initView(context, productId);
    }

    private class ChannelAdapter extends BaseAdapter {
        private Context context;
        private List<WASdkPayChannel> channels = new ArrayList();

        public ChannelAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public WASdkPayChannel getItem(int position) {
            // addChannel rejects null, so items are non-null; a position outside the list throws
            // IndexOutOfBoundsException.
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void addChannel(WASdkPayChannel channel, boolean notify) {
            if (channel == null) return;
            channels.add(channel);
            if (notify) {
                notifyDataSetChanged();
            }
        }

        public void clearChannels(boolean notify) {
            channels.clear();
            if (notify) {
                notifyDataSetChanged();
            }
        }

        @Override
        public boolean isEmpty() {
            return channels.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built with its holder in the tag only when none is recycled; reused
            // rows keep theirs.
            if (convertView == null) {
                ChannelViewHolder holder = new ChannelViewHolder();
                convertView = View.inflate(context, R.layout.wa_sdk_item_pay_form, null);
                holder.logoView = convertView.findViewById(R.id.wa_ghgp_logo);
                holder.progressBar = convertView.findViewById(R.id.wa_ghgp_progress_bar);
                holder.nameView = convertView.findViewById(R.id.wa_sdk_tv_item_pay_form_name);
                convertView.setTag(holder);
            }
            ChannelViewHolder holder = (ChannelViewHolder) convertView.getTag();
            WASdkPayChannel channel = getItem(position);
            String logoUrl = channel.getLogoUrl();
            // Without a logo the default background and the channel name are shown. With one, the
            // name is hidden on success (INVISIBLE keeps its space) or shown with the default
            // background on failure.
            if (StringUtil.isEmpty(logoUrl)) {
                holder.logoView.setImageResource(R.drawable.wa_sdk_shape_default_pay_bg);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(channel.getChannelName());
                holder.progressBar.setVisibility(View.GONE);
            } else {
                ImageUtils.ImageLoadCallback callback = new ImageUtils.ImageLoadCallback() {
                    @Override
                    public void success() {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.nameView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void fail(Exception e) {
                        holder.logoView.setImageResource(R.drawable.wa_sdk_shape_default_pay_bg);
                        holder.nameView.setVisibility(View.VISIBLE);
                        holder.nameView.setText(channel.getChannelName());
                        holder.progressBar.setVisibility(View.GONE);
                    }
                };
                ImageUtils.loadImage(context, logoUrl, holder.logoView, callback);
            }
            return convertView;
        }

        private class ChannelViewHolder {
            ProgressBar progressBar;
            ImageView logoView;
            TextView nameView;
        }
    }

    /**
     * Bound to the main looper, so unblockClicks runs on the UI thread; what 0 is the only message
     * sent.
     */
    private class ClickDelayHandler extends Handler {
        public ClickDelayHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                unblockClicks();
            }
            super.handleMessage(msg);
        }
    }
}
