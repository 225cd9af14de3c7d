/*
 * Runs a phone-number login: the user picks a country, requests an SMS code, then signs in with
 * that code and, when shown, a graph code. The selected country is kept as the tag of the flag
 * image, and both sendCode() and login() read it from there. A successful login saves the number
 * and country in the login session, and initViews() loads them into the form next time. release()
 * stops the countdown and any pending requests.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.track.LoginTrack;
import com.wa.sdk.wa.ViewListeners.ClickListener;
import com.wa.sdk.wa.ViewListeners.CodeCountdownTimer;
import com.wa.sdk.wa.ViewListeners.EditorActionListener;
import com.wa.sdk.wa.common.utils.IntlDialingCodeUtils;
import com.wa.sdk.wa.user.WALoginSession;
import com.wa.sdk.wa.user.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class MobileLoginDialog extends BaseAccountDialog {

    public interface LoginListener extends LoginCallback {
    }

    private AsyncTask sendCodeTask;
    private AsyncTask loginTask;

    /**
     * Filled once in the constructor and handed by reference to each country popup, so every popup
     * lists the same entries.
     */
    private final List<DialingCodeBean> dialingCodes = new ArrayList<>();
    private ImageView flagImage;
    /**
     * Tied to the send-code button. It is started before a code request and reset by hand when the
     * request fails or is cancelled.
     */
    private CountDownTimer resendTimer;

    private View mobileLayout;
    private EditText mobileEdit;
    private EditText codeEdit;

    private View graphCodeItem;
    private ImageView graphCodeImage;
    private EditText graphCodeEdit;

    private MobileLoginDialog.LoginListener loginListener;

    public MobileLoginDialog(Dialog dialog, AccountController controller) {
        super(dialog, controller);
        // This must run before initViews(), which picks the first entry as the default country and
        // builds popups from this list.
        dialingCodes.addAll(IntlDialingCodeUtils.initDialingCodeData(getContext()));
        initViews();
    }

    private void initViews() {
        mobileLayout = findViewById(R.id.wa_layout_mobile_login);

        WALoginSession loginSession = AccountManager.getInstance().getLoginSession();
        String lastMobile = loginSession.getLastMobile();
        DialingCodeBean lastFlagBean = loginSession.getLastFlagBean();
        // With no saved flag, the first dialing code is preselected. If the list is empty the tag
        // stays null and sendCode() and login() return without a message.
        if (lastFlagBean == null && dialingCodes.size() > 0) {
            lastFlagBean = dialingCodes.get(0);
        }

        flagImage = (ImageView) findViewById(R.id.wa_iv_country_flag);
        View arrow = findViewById(R.id.iv_arrow);
        if (lastFlagBean != null) {
            int flagId = IntlDialingCodeUtils.getFlagResId(getContext(), lastFlagBean.getIso2());
            flagImage.setImageResource(flagId);
            // The tag holds the selected country for the dialog; the popup listener below replaces
            // it when the user picks another one.
            flagImage.setTag(lastFlagBean);
        }
        View dialingCodeButton = findViewById(R.id.wa_btn_dialing_code);
        dialingCodeButton.setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                // The popup is as wide as the button's parent, measured on each click, so it fits
                // the current layout.
                ViewGroup popupContentView = (ViewGroup) dialingCodeButton.getParent();
                int popupWidth = popupContentView.getWidth();
                CountryCodePopup popup = new CountryCodePopup(getContext(),
                        dialingCodes, popupWidth);
                popup.setListener((DialingCodeBean item, int resId) -> {
                    flagImage.setImageResource(resId);
                    flagImage.setTag(item);
                    // The arrow is selected while the popup is open; both a pick and a dismissal
                    // clear it again.
                    arrow.setSelected(false);
                });
                popup.setOnDismissListener(() -> arrow.setSelected(false));
                popup.setOutsideTouchable(true);
                popup.showAsDropDownCentered(dialingCodeButton, popupContentView);
                arrow.setSelected(true);
            }
        });

        mobileEdit = (EditText) findViewById(R.id.wa_edt_login_mobile);
        mobileEdit.setText(lastMobile);

        codeEdit = (EditText) findViewById(R.id.wa_edt_code_mobile_login);
        Button codeButton = (Button) findViewById(R.id.wa_btn_send_code_mobile_login);
        codeButton.setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                sendCode();
            }
        });

        graphCodeItem = findViewById(R.id.wa_item_graph_code_mobile_login);
        graphCodeImage = (ImageView) findViewById(R.id.wa_iv_graph_code_mobile_login);
        graphCodeEdit = (EditText) findViewById(R.id.wa_edt_graph_code_mobile_login);

        Button loginButton = (Button) findViewById(R.id.wa_btn_login_mobile);
        loginButton.setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                login();
            }
        });

        // Each field's keyboard action is given the button for the next step: the number field
        // gets the send-code button and the code field gets the login button.
        mobileEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mobileEdit.setOnEditorActionListener(new EditorActionListener(codeButton));
        codeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeEdit.setOnEditorActionListener(new EditorActionListener(loginButton));

        resendTimer = new CodeCountdownTimer(codeButton);
    }

    private void sendCode() {
        DialingCodeBean bean = (DialingCodeBean) flagImage.getTag();
        if (bean == null) return;

        String area = bean.getDialCode();
        String mobile = mobileEdit.getText().toString().trim();
        if (!isValidPhone(mobile)) {
            showToast(R.string.wa_sdk_please_input_correct_mobile);
            return;
        }
        // The countdown starts before the request is made, so the button counts down while the
        // request is still running.
        resendTimer.start();

        // The target is the dial code joined directly to the trimmed number. For example, a dial
        // code "44" and the number "7700900123" give "447700900123".
        sendCodeTask = AccountManager.getInstance().sendMobileCode(area + mobile, 8, new WACallback() {
            @Override
            public void onSuccess(int wCode, String wMsg, Object data) {
                handleSuccess(wCode, wMsg, (WAResult) data);
            }

            @Override
            public void onError(int wCode, String wMsg, Object data, Throwable t) {
                handleError(wCode, wMsg, (WAResult) data, t);
            }

            public void handleSuccess(int wCode, String wMsg, WAResult result) {
                showToast(R.string.wa_sdk_verification_code_has_sent_to_phone);
                codeEdit.setFocusable(true);
                codeEdit.requestFocus();
            }

            public void handleError(int wCode, String wMsg, WAResult result, Throwable t) {
                resendTimer.cancel();
                // CountDownTimer.cancel() does not call onFinish(). The explicit call puts the
                // button back in its ready state at once.
                resendTimer.onFinish();
                showSendCodeError(wCode, wMsg, result, t);
            }

            @Override
            public void onCancel() {
                resendTimer.cancel();
                resendTimer.onFinish();
            }
        });
    }

    private void login() {
        // The policy check comes before any field check, so nothing else is validated until the
        // user agrees.
        if (!getController().agreedToPolicy) {
            showToast(R.string.please_agree_to_the_policy_first);
            return;
        }
        String mobile = mobileEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        DialingCodeBean bean = (DialingCodeBean) flagImage.getTag();
        if (bean == null) return;
        final String area = bean.getDialCode();
        LogUtil.d(LogTags.TAG,"区号：" + area + "，手机号：" + mobile);
        if (!isValidPhone(mobile)) {
            showToast(R.string.wa_sdk_please_input_correct_mobile);
            return;
        }
        // A missing or wrong code stops the login. The graph code is checked only while its row is
        // visible; otherwise an empty string is sent.
        if (!isSixDigitCode(code)) {
            showToast(R.string.wa_sdk_Please_input_correct_verification_code);
            return;
        }

        // check graph code
        String graphCode = "";
        if (graphCodeItem.getVisibility() == View.VISIBLE) {
            graphCode = graphCodeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(graphCode)) {
                showToast(R.string.wa_sdk_please_input_correct_graph_code);
                return;
            }
        }

        // Once a login request is under way, dismissing the dialog cancels it through
        // cancelLogin().
        setOnDismissListener(this::cancelLogin);

        // This local account is the phone target. The separate this.account field from the base
        // class is passed as its own argument.
        final String account = area + mobile;
        boolean remember = getController().remember;
        // A tracking event is posted before the request. Errors then post "400" with the code and
        // message, and cancellation posts "-100".
        LoginTrack.getInstance().ghwInitiatedPlatformLogin(getContext(),"WINGA");
        loginTask = AccountManager.getInstance().loginByMobile(account, null, code, graphCode, this.account, remember, new WACallback() {

            @Override
            public void onSuccess(int wCode, String wMsg, Object wResult) {
                handleSuccess(wCode, wMsg, (WAResult) wResult);
            }

            @Override
            public void onError(int wCode, String wMsg, Object wResult, Throwable t) {
                handleError(wCode, wMsg, (WAResult) wResult, t);
            }

            public void handleSuccess(int wCode, String wMsg, WAResult wResult) {
                dismissLoading();
                WALoginSession loginSession = AccountManager.getInstance().getLoginSession();
                // The number and country are saved only after a successful login, and initViews()
                // reads them to fill the form later.
                loginSession.saveLastMobile(mobile);
                loginSession.saveLastFlag(bean);

                // The result goes to whatever listener setLoginListener() set; if none was set,
                // null is passed.
                handleLoginResult(wCode, wMsg, wResult, loginListener);
            }

            public void handleError(int wCode, String wMsg, WAResult wResult, Throwable exception) {
                LoginTrack.getInstance().ghwPostThirdPartyLogin(getContext(),"WINGA","400", "code:"+wCode +", message:"+wMsg);
                dismissLoading();
                showLoginError(wCode, wMsg, wResult, exception);
                // The graph code views are handed over with the error code and result. login()
                // reads the row's visibility on the next attempt to decide whether a graph code is
                // needed.
                handleGraphCode(wCode, wResult, graphCodeItem, graphCodeEdit, graphCodeImage);
            }

            @Override
            public void onCancel() {
                LoginTrack.getInstance().ghwPostThirdPartyLogin(getContext(),"WINGA","-100");
                dismissLoading();
            }
        });
    }

    /**
     * Stops the countdown, hides the loading view and cancels both requests, then drops the dialog
     * reference. Call it only once the dialog is no longer used.
     */
    public void release() {
        resendTimer.cancel();
        dismissLoading();
        cancelTask(sendCodeTask);
        cancelTask(loginTask);
        dialog = null;
    }

    /**
     * Only the login request is cancelled; a pending code request and the countdown keep running.
     */
    private void cancelLogin(DialogInterface ignore) {
        cancelTask(loginTask);
    }

    public void setLoginListener(LoginListener listener) {
        this.loginListener = listener;
    }

    /**
     * GONE removes the layout from the layout pass, not just from view.
     */
    public void setMobileLayoutVisible(boolean visible) {
        mobileLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
