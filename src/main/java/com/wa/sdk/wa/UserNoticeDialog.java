/*
 * Shows a themed notice dialog with optional text plus a character id and a uid, each with a
 * button that copies it to the clipboard and shows a toast. The constructor inflates the layout,
 * sizes the window to the screen and wires the buttons. showContent and showLoading switch between
 * the content panel and the loading panel, and every dismiss notifies the optional listener.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class UserNoticeDialog extends Dialog implements View.OnClickListener{
    private View contentLayout = null;
    private ImageButton closeButton = null;
    private TextView contentText = null;
    private TextView characterIdText = null;
    private Button copyCharacterIdButton = null;
    private TextView uidText = null;
    private Button copyUidButton = null;

    private View loadingLayout = null;

    private DismissListener dismissListener = null;

    /**
     * Called after the dialog has been dismissed, whatever triggered the dismiss.
     */
    public interface DismissListener{
        void onDismiss();
    }

    public UserNoticeDialog(Context context) {
        super(context, R.style.WASdkWaUiDialogTheme);

        initView();
    }

    private void findViews(){
        contentLayout = findViewById(R.id.ll_content);
        closeButton = findViewById(R.id.ibtn_close);
        contentText = findViewById(R.id.tv_content);
        characterIdText = findViewById(R.id.tv_character_id);
        copyCharacterIdButton = findViewById(R.id.btn_copy_character_id);
        uidText = findViewById(R.id.tv_uid);
        copyUidButton = findViewById(R.id.btn_copy_uid);

        loadingLayout = findViewById(R.id.ll_loading);
    }

    private void bindListeners(){
        closeButton.setOnClickListener(this);

        copyCharacterIdButton.setOnClickListener(this);

        copyUidButton.setOnClickListener(this);
    }

    /**
     * The width is 90% of the screen width in portrait and 60% in landscape, so a 1080 px wide
     * portrait screen gives 972 px; the height wraps the content. findViews must follow
     * setContentView because it looks views up in the inflated layout.
     */
    private void initView(){
        setContentView(R.layout.wa_sdk_layout_user_notice_dialog);

        Resources rs = getContext().getResources();
        float width = rs.getDisplayMetrics().widthPixels;
        int height = rs.getDisplayMetrics().heightPixels;
        boolean isPortrait = rs.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        if (isPortrait){
            windowParams.width = (int) (width * 0.9f);
        } else {
            windowParams.width = (int) (width * 0.6f);
        }
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(windowParams);

        findViews();
        bindListeners();
    }

    /**
     * The content and loading panels are shown one at a time; each of these methods hides the
     * other.
     */
    public void showContent(){
        contentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    public void showLoading(){
        contentLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Null or empty content hides the text view; both ids are always set, and a null id shows as
     * empty text.
     */
    public void setInfo(String content, String characterId, String uid){
        if (TextUtils.isEmpty(content)){
            contentText.setVisibility(View.GONE);
        } else {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(content);
        }

        characterIdText.setText(characterId);
        uidText.setText(uid);
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id, so one listener serves all three buttons.
        if (v.getId() == R.id.ibtn_close){
            dismiss();
        } else if (v.getId() == R.id.btn_copy_character_id){
            copyToClipboard(characterIdText.getText().toString());
        } else if (v.getId() == R.id.btn_copy_uid){
            copyToClipboard(uidText.getText().toString());
        }
    }

    /**
     * Overridden so the listener fires after the close button and any other dismiss call, once the
     * base dismiss has run.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissListener != null){
            dismissListener.onDismiss();
        }
    }

    /**
     * The copied text is stored under the clip label "text".
     */
    private void copyToClipboard(String text){
        ClipboardManager cmb = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text",text);
        cmb.setPrimaryClip(clipData);
        // The toast text is looked up by name in the host app's package at runtime, not through
        // R.
        Toast.makeText(getContext(),getResourceId("wa_sdk_copied","string"),Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 0 when no resource of that name and type exists in the context's package.
     */
    private int getResourceId(String name, String type){
        return getContext().getResources().getIdentifier(name,type,getContext().getPackageName());
    }
}
