/*
 * A themed dialog with its own title, divider, message and two buttons, inflated from
 * wa_sdk_layout_custom_dialog. Every constructor ends in initLayout, which sets the content view,
 * sizes the window to wrap its content centred on screen, and then calls bindViews to look up the
 * views. As a result, the chainable setters can be used right after construction. Button clicks
 * are forwarded with BUTTON_POSITIVE or BUTTON_NEGATIVE to the listeners given to the setters, and
 * the dialog does not dismiss itself on a click.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog extends Dialog {

    private Context context;
    private TextView titleView;
    private View dividerView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    /**
     * These stay null until the matching setter is called; clicking a button that has no listener
     * does nothing.
     */
    private DialogInterface.OnClickListener positiveListener = null;
    private DialogInterface.OnClickListener negativeListener = null;

    public CustomDialog(Context context) {
        this(context, R.style.WASdkCustomDialogTheme);
    }

    /**
     * Shows the button, labels it from a string resource and replaces any earlier listener. A null
     * listener leaves the button visible but inert.
     */
    public CustomDialog setNegativeButton(int text, DialogInterface.OnClickListener negativeListener) {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(text);
        this.negativeListener = negativeListener;
        return this;
    }


    public CustomDialog setPositiveButton(int text, DialogInterface.OnClickListener positiveListener) {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(text);
        this.positiveListener = positiveListener;
        return this;
    }

    /**
     * Both setTitle overrides route the text into titleView instead of the window title, so the
     * framework title area is not used.
     */
    @Override
    public void setTitle(CharSequence title) {
        setTitleText(title);
    }

    @Override
    public void setTitle(int resId) {
        setTitleRes(resId);
    }

    /**
     * A resource id of zero is treated as no message and leaves the message view as the layout
     * defined it.
     */
    public CustomDialog setMessageRes(int resId) {
        if (resId != 0) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(resId);
        }
        return this;
    }

    public CustomDialog setTitleText(CharSequence title) {
        // A null title leaves both the title and the divider untouched, while any non-null title,
        // even an empty one, makes both visible.
        if (title != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            dividerView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public CustomDialog setTitleRes(int resId) {
        // Same rule as setTitleText, with zero playing the role of null.
        if (resId != 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(resId);
            dividerView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        initLayout(context);
    }

    public CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The theme is resolved by name at runtime rather than through R; getIdentifier returns 0
        // if no style of that name exists in the app package.
        super(context, getResourceId(context, "WASdkCustomDialogTheme", "style"));
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        setContentView(R.layout.wa_sdk_layout_custom_dialog);

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        WindowManager.LayoutParams dialogParams = getWindow().getAttributes();
        dialogParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(dialogParams);
        bindViews();
    }

    private void bindViews() {
        titleView = findViewById(R.id.wa_sdk_tv_custom_dialog_title);
        dividerView = findViewById(R.id.wa_sdk_view_custom_dialog_divider);
        messageView = findViewById(R.id.wa_sdk_tv_custom_dialog_message);
        negativeButton = findViewById(R.id.wa_sdk_btn_custom_dialog_negative);
        positiveButton = findViewById(R.id.wa_sdk_btn_custom_dialog_positive);

        // The click only invokes the listener, so closing the dialog is left to that listener.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onClick(CustomDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(CustomDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
    }

    /**
     * Looks the name up in the calling app's package; for example, ("WASdkCustomDialogTheme",
     * "style") yields that style's id, or 0 if it is absent.
     */
    private static int getResourceId(Context context, String id, String type) {
        Resources res = context.getResources();
        return res.getIdentifier(id, type, context.getPackageName());
    }
}
