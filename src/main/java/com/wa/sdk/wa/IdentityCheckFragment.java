/*
 * Collects a real name and an identity-card number for the account-deletion flow, checks them
 * locally, verifies them with the server and then files the deletion request. Next runs
 * submitIdentity, which validates both inputs, shows a blocking loading dialog and calls
 * checkIdentity. Only when that succeeds does it call requestAccountDeletion, and the loading
 * dialog stays up across both requests until one of them ends. Failures from either step go
 * through onRequestFailed, and a cancel shows a cancel toast. A filed request pushes the page that
 * shows the apply and delete dates.
 */
package com.wa.sdk.wa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WADeleteResult;

/**
 * 实名账号注销 - 信息验证界面
 */
public class IdentityCheckFragment extends BaseFragment {
    
    /**
     * 姓名编辑框
     */
    private EditText nameEdit;
    
    /**
     * 身份证号码编辑框
     */
    private EditText idNumEdit;
    
    /**
     * Cancel leaves through exitApp instead of returning to an earlier page.
     */
    private void onCancelClick(View view) {
        exitApp();
    }
    
    protected void onRequestFailed(int code, String message) {
        // Code -402 gets the localized network-error text. Any other code is shown with its
        // message, so code 500 with message x gives 请求失败(500):x.
        if (code == -402) {
            showLongToastRes(R.string.wa_sdk_network_error);
            return;
        }
        showLongToast("请求失败(" + code + "):" + message);
    }
    
    private void onNextClick(View view) {
        submitIdentity();
    }
    
    private void submitIdentity() {
        // 姓名
        String name = nameEdit.getText().toString().trim();
        LogUtil.d(LogTags.TAG, "名字：" + name);
        // 将输入中的 "•" 替换为 "·"
        if (name.contains("•")) {
            name = name.replace("•", "·");
            LogUtil.d(LogTags.TAG, "名字修改为：" + name);
        }
        if (!IdCardValidator.isValidName(name)) {
            showShortToastRes(R.string.wa_sdk_id_card_name_hint);
            return;
        }
        
        // 身份证号码
        String idNumber = idNumEdit.getText().toString().trim();
        LogUtil.d(LogTags.TAG, "身份证：" + idNumber);
        // Empty input is checked first, so a blank field gets its own hint rather than the
        // invalid-number message.
        if (StringUtil.isEmpty(idNumber)) {
            showShortToastRes(R.string.wa_sdk_id_card_number_hint);
            return;
        }
    
        if (!IdCardValidator.isValidIdNumber(idNumber)) {
            showShortToastRes(R.string.wa_sdk_id_card_number_invalid);
            return;
        }
        
        // The success path does not dismiss this dialog. The callbacks in requestAccountDeletion
        // dismiss it, so one dialog covers both requests.
        showLoadingDialog(null, false, false, null);
        
        AccountDeletionManager.getInstance().checkIdentity(name, idNumber,
                new WACallback() {
                    public void handleSuccess(int code, String message, WAResult result) {
                        requestAccountDeletion();
                    }
                    
                    public void handleError(int code, String message, WAResult result, Throwable throwable) {
                        dismissLoading();
                        onRequestFailed(code, message);
                    }
                    
                    @Override
                    public void onCancel() {
                        dismissLoading();
                        showShortToastRes(R.string.wa_sdk_cancel);
                    }
                    
                    // The generic onError and onSuccess forward to the typed handlers by casting
                    // data to WAResult.
                    @Override
                    public void onError(int code, String message, Object data, Throwable throwable) {
                        this.handleError( code, message, (WAResult) data, throwable);
                    }
                    
                    @Override
                    public void onSuccess(int code, String message, Object data) {
                        this.handleSuccess(code, message, (WAResult) data);
                    }
                });
    }
    
    /**
     * Code creates instances through newInstance; the framework calls this constructor when it
     * recreates the fragment.
     */
    public IdentityCheckFragment() {}
    
    public static IdentityCheckFragment newInstance() {
        return new IdentityCheckFragment();
    }
    
    private void requestAccountDeletion() {
        WAUserProxy.requestDeleteAccount(new WACallback() {
            @Override
            public void onSuccess(int resultCode, String extra, Object data) {
                handleSuccess(resultCode, extra, (WADeleteResult) data);
            }
            
            @Override
            public void onCancel() {
                dismissLoading();
                showShortToastRes(R.string.wa_sdk_cancel);
            }
            
            @Override
            public void onError(int resultCode, String extra, Object data,
                  Throwable error) {
                handleError(resultCode, extra, (WADeleteResult) data, error);
            }
    
            // Success dismisses the loading dialog and opens the result page with the apply and
            // delete dates taken from the result.
            public void handleSuccess(int resultCode, String extra, WADeleteResult data) {
                dismissLoading();
                pushFragment(DeletionApplySuccessFragment.newInstance(data.getApplyDate(), data.getDeleteDate()));
            }
    
            public void handleError(int resultCode, String extra, WADeleteResult data,
                    Throwable error) {
                dismissLoading();
                onRequestFailed(resultCode, extra);
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
          ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wa_sdk_fragment_identify_check,
                container, false);
        bindViews(rootView);
        return rootView;
    }
    
    private void bindViews(View view) {
        nameEdit = view.findViewById(R.id.wa_sdk_edt_name);
        idNumEdit = view.findViewById(R.id.wa_sdk_edt_idnum);
        
        TextView cancelView = view.findViewById(R.id.wa_sdk_tv_cancel);
        TextView nextView = view.findViewById(R.id.wa_sdk_tv_next);
        
        // Method references route the two text views to cancel and next.
        cancelView.setOnClickListener(this::onCancelClick);
        nextView.setOnClickListener(this::onNextClick);
    }
    
}
