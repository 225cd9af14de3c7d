package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows the full text of one crash log in a scrollable, selectable view. The close button
 * dismisses it.
 */
public class CrashDetailDialog extends Dialog {

    private TextView contentView;

    public CrashDetailDialog(Context context) {
        super(context, R.style.WASdkWaUiDialogTheme);
        initLayout(context);
    }

    /**
     * Replaces the text shown; may be called before or after show().
     */
    public void setContent(String content) {
        contentView.setText(content);
    }

    private void initLayout(Context context) {
        setContentView(R.layout.wa_sdk_dialog_crash_detail);

        // Nearly full screen, so long stack traces stay readable.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (int) (dm.widthPixels * 0.9f);
        params.height = (int) (dm.heightPixels * 0.8f);
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        contentView = findViewById(R.id.wa_sdk_tv_crash_detail_content);
        findViewById(R.id.wa_sdk_btn_crash_detail_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
