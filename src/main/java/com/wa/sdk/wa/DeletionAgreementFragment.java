/*
 * Account deletion request screen. When the view is bound, it reads the agreement URL and the
 * buffer-day count from the online client parameters. It highlights the day count and a clickable
 * agreement link in the text, and the link opens the URL in a WebDialog. Continuing requires the
 * checkbox to be ticked. The screen then either pushes the identity check or requests deletion
 * directly and pushes the success screen with the returned dates. Cancel exits.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.wa.sdk.common.model.WACallback;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.user.WAUserProxy;
import com.wa.sdk.user.model.WADeleteResult;
import com.wa.sdk.wa.common.utils.SpannableUtils;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.core.model.WAParameterResult;

/**
 * 账号注销：申请界面
 */
public class DeletionAgreementFragment extends BaseFragment {
    /**
     * Read by onConfirmClicked to decide whether the user may continue.
     */
    private CheckBox checkBox;
    /**
     * Set in bindViews and read in openAgreement. If it is empty, tapping the link only logs.
     */
    private String url;

    /**
     * Takes no arguments, since everything the screen shows comes from the online parameters.
     */
    public static DeletionAgreementFragment newInstance() {
        return new DeletionAgreementFragment();
    }

    /**
     * Code creates instances through newInstance; the framework calls this constructor when it
     * recreates the fragment.
     */
    public DeletionAgreementFragment() {
    }

    private void bindViews(View rootView) {
        TextView tvContent = rootView.findViewById(R.id.wa_sdk_tv_content);
        checkBox = rootView.findViewById(R.id.wa_sdk_cb_id_read);
        TextView tvIRead = rootView.findViewById(R.id.wa_sdk_tv_i_read);
        TextView tvCancel = rootView.findViewById(R.id.wa_sdk_tv_cancel);
        TextView tvNext = rootView.findViewById(R.id.wa_sdk_tv_next);
        WAParameterResult clientParameter = WASdkOnlineParameter.getInstance().getClientParameter();
        url = clientParameter.getDeleteAccountProtocolURL();
        // The same day count fills three placeholders in the content text and is highlighted
        // below.
        int deleteDays = clientParameter.getAccountDeleteBufferDays();

        final String agreementText = getString(R.string.wasdk_ad_agreement_match1);
        // The agreement title text is the clickable span. The day count is turned into text for
        // setColor, so 7 becomes "7" and is drawn red.
        SpannableUtils.with(tvContent, getString(R.string.wasdk_ad_agreement_content, deleteDays, deleteDays, deleteDays))
                .setClick(agreementText, new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openAgreement();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.setColor(Color.RED);
                    }
                })
                .setColor(deleteDays + "", Color.RED)
                .complete();
        // The "have read" line reuses the same link text and click behaviour, so either line opens
        // the agreement.
        SpannableUtils.with(tvIRead, getString(R.string.wasdk_ad_agreement_haveread))
                .setClick(agreementText, new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openAgreement();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.setColor(Color.RED);
                    }
                })
                .complete();

        tvCancel.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View v) {
                exitApp();
            }
        });
        tvNext.setOnClickListener(new ViewListeners.ClickListener() {
            @Override
            public void onViewClick(View v) {
                onConfirmClicked();
            }
        });
    }

    private void onConfirmClicked() {
        // An unchecked box only shows a reminder toast, and nothing is requested.
        if (!checkBox.isChecked()) {
            showShortToastRes(R.string.wasdk_ad_agreement_readalert);
            return;
        }
        // When identity checking is available, the deletion request is left to the identity check
        // screen; otherwise it is sent from here.
        if (WAUserProxy.canCheckIdentity()) {
            pushFragment(IdentityCheckFragment.newInstance());
        } else {
            AccountDeletionManager.getInstance().requestDeletion(new WACallback<WADeleteResult>() {
                @Override
                public void onSuccess(int code, String message, WADeleteResult data) {
                    // The success screen receives the apply and delete dates returned by the
                    // server.
                    pushFragment(DeletionApplySuccessFragment.newInstance(data.getApplyDate(), data.getDeleteDate()));
                }

                @Override
                public void onError(int code, String message, WADeleteResult data, Throwable throwable) {
                    // Failures stay on this screen and show the raw code and message, for example
                    // "Error:500,<message>".
                    showShortToast("Error:" + code + "," + message);
                }

                @Override
                public void onCancel() {
                    showShortToastRes(R.string.wa_sdk_cancel);
                }
            });
        }
    }

    private void openAgreement() {
        Context context = getContext();

        // Both a context and a non-empty URL are needed; otherwise the values are logged and
        // nothing opens.
        if (context != null && !TextUtils.isEmpty(url)) {
            WebDialog webDialog = new WebDialog(context);
            // No callback is set on the web dialog, so closing it has no further effect here.
            webDialog.setCallback(null);
            String title = getString(R.string.wasdk_ad_agreement_match1);
            webDialog.showUrl(title, url);
        } else {
            LogUtil.e(LogTags.TAG, "Context:" + context + " url:" + url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wa_sdk_fragment_deletion_agreement, container, false);
        bindViews(root);
        return root;
    }
}
