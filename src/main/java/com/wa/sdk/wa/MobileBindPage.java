/*
 * Drives the mobile-binding section of an account dialog: the user picks a country dialing code
 * from a popup, enters a number, requests an SMS code and submits the bind. The chosen dialing
 * code lives in the country flag's view tag and is prefixed to the trimmed number in both
 * sendSmsCode and submitBind. Both requests go through AccountManager and return AsyncTasks kept
 * in fields so release and the loading dialog's cancel can stop them. A successful bind is
 * reported to the BindCallback given to setCallback, and release is to be called when leaving the
 * page.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.user.model.WABindResult;
import com.wa.sdk.wa.common.utils.IntlDialingCodeUtils;
import com.wa.sdk.wa.user.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机号绑定页
 */
class MobileBindPage extends BaseAccountDialog {

    private View mobilePage;
    private ImageView countryFlag;//国家flag
    private EditText mobileInput;//手机号输入框
    private EditText smsCodeInput;//验证码输入框
    private CountDownTimer countDownTimer;//发送验证码按钮的倒计时
    /**
     * Filled once in the constructor; its first entry sets the default flag and dial code, and the
     * same list feeds each popup.
     */
    private final List<DialingCodeBean> dialingCodes = new ArrayList<>();
    private AsyncTask sendSmsTask;//异步发送sms
    private AsyncTask bindTask;//异步绑定手机号
    /**
     * Called only on bind success; if unset, success just closes the loading dialog.
     */
    private BindCallback callback;//绑定成功回调

    /**
     * 退出手机号绑定界面时释放资源
     */
    public void release() {
        // countDownTimer is created by initViews during construction, so it is set by the time
        // release runs; afterwards dialog is null and the page should not be used again.
        countDownTimer.cancel();
        dismissLoading();//关闭加载框
        cancelTask(sendSmsTask);//取消sendSms
        cancelTask(bindTask);//取消bind
        dialog = null;
    }

    public interface BindCallback {
        void onBindSuccess(WABindResult result);
    }

    public MobileBindPage(Dialog dialog) {
        super(dialog, null);
        // Loaded before initViews because initViews reads the first entry to preset the flag.
        dialingCodes.addAll(IntlDialingCodeUtils.initDialingCodeData(getContext()));//获取国家区号列表
        initViews();
    }

    private void initViews() {
        mobilePage = findView(R.id.wa_layout_page_mobile);
        countryFlag = (ImageView) findView(R.id.wa_iv_country_flag);
        final View arrow = findView(R.id.iv_arrow);//尖角：收起或放出
        // With an empty list the flag gets no tag, so no dial code is set until the user picks
        // one.
        if (dialingCodes.size() > 0) {
            DialingCodeBean firstBean = dialingCodes.get(0);
            countryFlag.setImageResource(IntlDialingCodeUtils.getFlagResId(getContext(), firstBean.getIso2()));
            countryFlag.setTag(firstBean.getDialCode());
        }

        //arrow尖角，dialingCodeButton国码按钮，按钮一点：出现popup
        final View dialingCodeButton = findView(R.id.wa_btn_dialing_code);

        dialingCodeButton.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View v) {
                // A new popup is built on each click, sized to the button's parent width; picking
                // an entry swaps the flag image and stores the dial code in the tag that both
                // requests read.
                ViewGroup parent = (ViewGroup) dialingCodeButton.getParent();
                CountryCodePopup popup = new CountryCodePopup(getContext(), dialingCodes, parent.getWidth());
                popup.setListener((bean, resId) -> {
                    countryFlag.setImageResource(resId);
                    countryFlag.setTag(bean.getDialCode());
                });
                //弹窗关闭时重置尖角arrow
                popup.setOnDismissListener(() -> arrow.setSelected(false));
                popup.setOutsideTouchable(true);
                popup.showAsDropDownCentered(dialingCodeButton, parent);
                // The arrow stays selected while the popup shows and is cleared by the dismiss
                // listener.
                arrow.setSelected(true);
            }
        });

        mobileInput = (EditText) findView(R.id.wa_edt_mobile);
        smsCodeInput = (EditText) findView(R.id.wa_edt_sms_code);
        Button btnSendSmsCode = (Button) findView(R.id.wa_btn_send_sms_code);

        //发送验证码按钮
        btnSendSmsCode.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View v) {
                sendSmsCode();
            }
        });

        Button btnBind = (Button) findView(R.id.wa_btn_bind_mobile);
        btnBind.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View v) {
                submitBind();
            }
        });

        // The number field uses the SEND action and its listener is given the send button; the
        // code field uses DONE and is given the bind button.
        mobileInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mobileInput.setOnEditorActionListener(new ViewListeners.EditorActionListener(btnSendSmsCode));

        smsCodeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        smsCodeInput.setOnEditorActionListener(new ViewListeners.EditorActionListener(btnBind));

        // The countdown is bound to the send button; sendSmsCode starts it and the error and
        // cancel paths stop it.
        countDownTimer = new ViewListeners.CodeCountdownTimer(btnSendSmsCode);
    }

    /**
     * 提交绑定。被btnBind调用
     */
    private void submitBind() {
        String mobile = mobileInput.getText().toString().trim();
        String code = smsCodeInput.getText().toString().trim();
        String dialCode = (String) countryFlag.getTag();
        LogUtil.d(LogTags.TAG, "区号：" + dialCode + "，手机号：" + mobile);

        // Checks run in order, phone first and then the six-digit code; the first failure shows
        // its toast and returns before any request.
        if (!isValidPhone(mobile)){
            showToast(R.string.wa_sdk_please_input_correct_mobile);
            return;
        }

        if (!isSixDigitCode(code)) {
            showToast(R.string.wa_sdk_Please_input_correct_verification_code);
            return;
        }


        // Cancelling the loading dialog cancels bindTask through onCancelBind.
        showLoading(new DialogInterface.OnCancelListener() {
            @Override//取消加载框时取消绑定
            public void onCancel(DialogInterface dialog) {
                onCancelBind(dialog);
            }
        });

        // The dial code is joined without a separator: a tag "44" and input " 7700900123 "
        // (trimmed) give "447700900123", which is also the mobile reported on success.
        final String phone = dialCode + mobile;
        // Besides phone, code and callback the arguments are fixed; the 7 is the same value
        // sendSmsCode passes.
        bindTask = AccountManager.getInstance().bind(null, phone, null, null, code,
                7, false, new WACallback() {
                    public void handleSuccess(int resultCode, String msg, WAResult data) {
                        // The loading dialog is closed before the callback runs.
                        dismissLoading();

                        if (callback != null) {
                            // The result is built from fixed values plus the phone, not from the
                            // response data.
                            WABindResult bindInfo = new WABindResult();
                            bindInfo.setCode(200);
                            bindInfo.setMessage("success");
                            bindInfo.setPlatform("WINGA");

                            bindInfo.setMobile(phone);
                            callback.onBindSuccess(bindInfo);
                        }
                    }

                    public void handleError(int resultCode, String msg, WAResult data, Throwable throwable) {
                        dismissLoading();
                        showBindError(resultCode, msg, data, throwable);
                    }

                    @Override
                    public void onCancel() {
                        dismissLoading();
                    }

                    // onError and onSuccess cast data to WAResult and delegate to handleError and
                    // handleSuccess.
                    @Override
                    public void onError(int code, String msg, Object data, Throwable throwable) {
                        handleError(code, msg, (WAResult) data, throwable);
                    }

                    @Override
                    public void onSuccess(int code, String msg, Object data) {
                        handleSuccess(code, msg, (WAResult) data);
                    }
                });

    }

    /**
     * 发送验证码
     */
    private void sendSmsCode() {
        String dialCode = (String) countryFlag.getTag();//国家区号
        String mobile = mobileInput.getText().toString().trim();//trim去空格

        // Only the number is checked here; the code field is not needed yet.
        if (!isValidPhone(mobile)) {
            showToast(R.string.wa_sdk_please_input_correct_mobile);
            return;
        }

        // The countdown starts before the request completes, so it runs while the send is in
        // flight.
        countDownTimer.start();
        sendSmsTask = AccountManager.getInstance().sendVerifyCode(dialCode + mobile,
                7, new WACallback() {
                    public void handleSuccess(int code, String msg, WAResult data) {//成功发送
                        showToast(R.string.wa_sdk_verification_code_has_sent_to_phone);//提示验证码已发送
                        // On success focus moves to the code field for the next step.
                        smsCodeInput.setFocusable(true);
                        smsCodeInput.requestFocus();
                    }

                    public void handleError(int code, String msg, WAResult data, Throwable throwable) {
                        // CountDownTimer.cancel does not call onFinish, so onFinish is called by
                        // hand to run the timer's finish handling at once.
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                        showSendCodeError(code, msg, data, throwable);
                    }

                    @Override
                    public void onCancel() {
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                    }

                    @Override
                    public void onError(int code, String msg, Object data, Throwable throwable) {
                        handleError(code, msg, (WAResult) data, throwable);
                    }

                    @Override
                    public void onSuccess(int code, String msg, Object data) {
                        handleSuccess(code, msg, (WAResult) data);
                    }
                });
    }

    /**
     * 加载框被取消时取消绑定任务
     * @param dialog
     */
    private void onCancelBind(DialogInterface dialog) {
        // Only the bind task is cancelled; a pending send-code request keeps running.
        cancelTask(bindTask);
    }

    /**
     * 设置绑定成功回调
     * @param callback
     */
    public void setCallback(BindCallback callback) {
        this.callback = callback;
    }

    /**
     * 显示或隐藏手机号绑定页
     * @param visible
     */
    public void setPageVisible(boolean visible) {
        mobilePage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
