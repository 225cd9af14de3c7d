/*
 * Shared base for the account dialogs. It keeps the hosting Dialog and an AccountController, looks
 * up views inside that dialog, and checks phone, code, email and password input with regular
 * expressions. It turns server error codes into messages or toasts through the show helpers it
 * inherits from ViewListeners. It also decodes a Base64 picture-check image from a result's JSON
 * data. Login results are parsed into a WALoginResult, which is handed to a LoginCallback only
 * when parsing succeeds, and every outcome is posted to LoginTrack. Subclasses call these helpers
 * from their request callbacks.
 */
package com.wa.sdk.wa;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.track.LoginTrack;
import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.common.utils.WAUiUtils;
import com.wa.sdk.wa.user.AccountManager;

import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class BaseAccountDialog extends ViewListeners {
    protected Dialog dialog;
    /**
     * Starts as an empty string rather than null, so subclasses read "" until setAccount is
     * called.
     */
    protected String account = "";
    private AccountController controller;

    public BaseAccountDialog(Dialog dialog, AccountController controller) {
        // The superclass takes the dialog's context, so the dialog must be non-null when the
        // object is built.
        super(dialog.getContext());
        this.dialog = dialog;
        this.controller = controller;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    // --------------------------------------------------------------------------------------------
    // controller
    // --------------------------------------------------------------------------------------------

    protected AccountController getController() {
        return controller;
    }

    // --------------------------------------------------------------------------------------------
    // base
    // --------------------------------------------------------------------------------------------

    protected View findViewById(int id) {
        // Searches only the dialog's own view tree, so an id that is not in the dialog layout
        // returns null.
        return dialog.findViewById(id);
    }

    protected String getErrorString(int errorStringRes) {
        // Falls back to the SDK's application context when no context is available; if that is
        // also null, the method logs and returns "", and callers then show only the code part of a
        // message.
        Context context = getContext() != null ? getContext() : WASdkProperties.getInstance().getApplicationContext();
        if (context != null) {
            return context.getString(errorStringRes);
        }
        LogUtil.e(LogTags.TAG, "get string context is null");
        return "";
    }

    protected boolean isNotEmpty(String content) {
        return !TextUtils.isEmpty(content);
    }

    protected boolean isValidPhone(String phone) {
        // Accepts 1 to 15 digits and nothing else: "12345" passes, while "+12345" or "123 45"
        // fail. Pattern.matches throws on a null argument, so callers pass non-null text.
        return Pattern.matches("^\\d{1,15}$", phone);
    }

    protected boolean isSixDigitCode(String code) {
        // Exactly six digits: "012345" passes, and "12345" or "1234567" fail.
        return Pattern.matches("^\\d{6}$", code);
    }

    protected boolean isValidEmail(String email) {
        // The local part is runs of letters and digits joined by single '-', '_' or '.', so
        // doubled or trailing separators fail. The domain is one or more labels, each ending in
        // '-' or '.', followed by a final 2 to 5 character alphanumeric label.
        return Pattern.matches("^[A-Za-z0-9]+([-_.][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,5}$", email);
    }

    // 6 to 20 printable ASCII characters
    protected boolean isValidPassword(String password) {
        // The range 0x21 to 0x7E excludes the space (0x20), so any password containing a space
        // fails, as does any non-ASCII character.
        return Pattern.matches("^[\\x21-\\x7E]{6,20}$", password);
    }

    protected String buildErrorMessage(int errorStringRes, int errorCode, String errorMessage) {
        // Joins the resource text, the code in parentheses and, only when present, the server
        // message after a colon. With resource text "Send failed", code 4032 and message "bad",
        // the result is "Send failed(4032):bad"; with an empty message it is "Send failed(4032)".
        return getErrorString(errorStringRes) + "(" + errorCode + ")" + (TextUtils.isEmpty(errorMessage) ? "" : ":" + errorMessage);
    }

    // --------------------------------------------------------------------------------------------
    // graph code
    // --------------------------------------------------------------------------------------------

    protected void handleGraphCode(int code, WAResult result, View graphCodeLayout, EditText graphCodeEdit, ImageView graphCodeImageView) {
        // Runs only when the result carries non-empty data, which is parsed as a JSON object. If
        // the "graphCode" key is absent, the picture-check views are left exactly as they were.
        if (result != null && !TextUtils.isEmpty((CharSequence) result.getData())) {
            try {
                JSONObject jsonObject = new JSONObject((String) result.getData());
                if (jsonObject.has("graphCode")) {
                    String graphCode = jsonObject.optString("graphCode");
                    LogUtil.d("WA_INTERFACE_4.6.0", "graph code : " + graphCode);
                    // Base64 or JSON errors land in the catch below and are only logged.
                    // decodeByteArray returns null for bytes that are not an image, and
                    // showGraphCode then hides the layout.
                    byte[] decode = Base64.decode(graphCode, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                    showGraphCode(graphCodeLayout, graphCodeEdit, graphCodeImageView, bitmap);
                }
            } catch (Exception e) {
                LogUtil.e(LogTags.TAG, "handle graph code error:" + LogUtil.getStackTrace(e));
            }
        } else {
            LogUtil.v("WA_INTERFACE_4.6.0", "handle graph code ignore - null result: " + result);
        }
    }

    protected void showGraphCode(View graphCodeLayout, EditText graphCodeEdit, ImageView graphCodeImageView, Bitmap bitmap) {
        // All three views are required. Nothing changes if the activity behind the layout is no
        // longer alive, because touching its views then would be pointless.
        if (graphCodeLayout != null && graphCodeEdit != null && graphCodeImageView != null) {
            if (WAUiUtils.isActivityAlive(graphCodeLayout.getContext())) {
                // The layout is shown only for a non-null bitmap. The input is cleared on every
                // update, so an answer typed for the previous image is not sent with the new one.
                graphCodeLayout.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
                graphCodeEdit.getText().clear();
                graphCodeImageView.setImageBitmap(bitmap);
            } else {
                LogUtil.w("WA_INTERFACE_4.6.0", "set graph code error - activity not alive. ");
            }
        } else {
            LogUtil.w("WA_INTERFACE_4.6.0", "set graph code error - null view: " + graphCodeLayout + ", " + graphCodeEdit + ", " + graphCodeImageView);
        }
    }

    // --------------------------------------------------------------------------------------------
    // callback
    // --------------------------------------------------------------------------------------------

    protected void showSendCodeError(int code, String message, WAResult result, Throwable e) {
        // Maps send-code failures: the network (-402) and server (500) codes appear as short
        // toasts, 4032 and 4054 as messages, and any other code as "send failed" text built by
        // buildErrorMessage.
        switch (code) {
            case 4032:
                showMessageRes(R.string.wa_sdk_invalid_mobile);
                break;
            case 4054:
                showMessageRes(R.string.wa_sdk_email_already_exist);
                break;
            case -402:
                showShortToastRes(R.string.wa_sdk_network_error);
                break;
            case 500:
                showShortToastRes(R.string.wa_sdk_server_error);
                break;
            default:
                showMessage(buildErrorMessage(R.string.wa_sdk_verification_code_send_fail, code, message));
                break;
        }
    }

    protected void showLoginError(int code, String message, WAResult result, Throwable e) {
        switch (code) {
            case 4033:
                showMessageRes(R.string.wa_sdk_incorrect_verification_code);
                break;

            // codes reported as wrong account or password
            case 4036:
            case 4057:
            case 4058:
                // Unlike the default branch, the server message is dropped and only the code is
                // appended after a space, for example "<text> (4057)".
                showMessage(getErrorString(R.string.wa_sdk_incorrect_account_or_password) + " (" + code + ")");
                break;

            case -402:
                // In this method the network error is shown as a message, whereas the send-code
                // and bind handlers show it as a short toast.
                showMessageRes(R.string.wa_sdk_network_error);
                break;

            default:
                showMessage(buildErrorMessage(R.string.wa_sdk_login_failed, code, message));
                break;
        }
    }

    // --------------------------------------------------------------------------------------------
    // bind
    // --------------------------------------------------------------------------------------------

    protected void showBindError(int code, String message, WAResult result, Throwable e) {
        // Maps bind failures. Duplicate phone or email, invalid user information, network and
        // server codes become short toasts, a wrong code (4033) becomes a message, and other codes
        // get "bind failed" text with the code and message.
        switch (code) {
            case 4031:
                showShortToastRes(R.string.wa_sdk_mobile_already_exist);
                break;
            case 4054:
                showShortToastRes(R.string.wa_sdk_email_already_exist);
                break;
            case 4033:
                showMessageRes(R.string.wa_sdk_incorrect_verification_code);
                break;
            case 4037:
                showShortToastRes(R.string.wa_sdk_invalid_user_information);
                break;
            case -402:
                showShortToastRes(R.string.wa_sdk_network_error);
                break;
            case 500:
                showShortToastRes(R.string.wa_sdk_server_error);
                break;
            default:
                showMessage(buildErrorMessage(R.string.wa_sdk_bind_account_failed, code, message));
                break;
        }
    }


    protected void handleLoginResult(int code, String message, WAResult result, LoginCallback callback) {
        // Uses the generic login-failed text as the toast for both failure branches of
        // processLoginResult.
        processLoginResult(code, message, result, callback, R.string.wa_sdk_login_failed);
    }

    protected void processLoginResult(int code, String message, WAResult result, LoginCallback callback, int errorStringRes) {
        if (result != null) {
            // Parses the result's data through AccountManager under the fixed channel name
            // "WINGA". A null parse means failure.
            WALoginResult loginResult = AccountManager.getInstance().parseThirdPartyLogin("WINGA",
                    (String) result.getData());
            if (loginResult != null) {
                // On success, the "200" track event is posted before the callback runs. The
                // callback may be null, in which case only the track event happens.
                LoginTrack.getInstance().ghwPostThirdPartyLogin(getContext(), "WINGA", "200");
                if (callback != null) {
                    callback.onLoginSuccess(code, message, loginResult);
                }
            } else {
                LogUtil.e(LogTags.TAG, "Login failed, loginResult is null: " + message);
                // On either failure the caller's callback is not invoked. The user sees only the
                // toast, and the track event records "-1" with the reason, code and message.
                showShortToastRes(errorStringRes);
                LoginTrack.getInstance().ghwPostThirdPartyLogin(
                        getContext(), "WINGA", "-1", "loginResult is null. code:" + code + ", message:" + message);
            }
        } else {
            LogUtil.e(LogTags.TAG, "Login failed, result is null: " + message);
            showShortToastRes(errorStringRes);
            LoginTrack.getInstance().ghwPostThirdPartyLogin(
                    getContext(), "WINGA", "-1", "result is null. code:" + code + ", message:" + message);
        }
    }

    /**
     * Called only from processLoginResult, and only with a non-null parsed login result.
     */
    protected interface LoginCallback {
        void onLoginSuccess(int code, String message, WALoginResult loginResult);
    }
}
