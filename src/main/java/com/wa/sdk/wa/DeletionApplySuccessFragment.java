/*
 * Confirmation screen shown after a deletion request succeeds. The apply and delete dates arrive
 * through the fragment arguments, and the buffer-day count comes from the online client
 * parameters. All three are highlighted in the two text blocks. Finish sets RESULT_OK and exits.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wa.sdk.wa.common.utils.SpannableUtils;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.core.model.WAParameterResult;

/**
 * 账号注销：申请成功
 */
public class DeletionApplySuccessFragment extends BaseFragment {

    public static DeletionApplySuccessFragment newInstance(String applyDate, String deleteDate) {
        Bundle args = new Bundle();
        // These keys must match the ones read in initViews.
        args.putString("applyDate", applyDate);
        args.putString("deleteDate", deleteDate);
        DeletionApplySuccessFragment fragment = new DeletionApplySuccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public DeletionApplySuccessFragment() {
    }

    private void initViews(View rootView) {
        TextView tvContent2 = rootView.findViewById(R.id.wa_sdk_tv_content2);
        TextView tvContent3 = rootView.findViewById(R.id.wa_sdk_tv_content3);
        Bundle args = getArguments();
        // The bundle set by newInstance supplies these values, and the framework restores the same
        // arguments when it recreates the fragment.
        String applyDate = args.getString("applyDate");
        String deleteDate = args.getString("deleteDate");
        WAParameterResult parameterResult = WASdkOnlineParameter.getInstance().getClientParameter();
        int deleteDays = parameterResult.getAccountDeleteBufferDays();
        // The format arguments go in the order apply date, delete date, then the day count twice.
        String content2 = getString(R.string.wasdk_ad_finished_content2, applyDate, deleteDate, deleteDays, deleteDays);
        String content3 = getString(R.string.wasdk_ad_finished_content3, deleteDays);

        // The day count and both dates are drawn red in the first block; in the second, the day
        // count alone is blue.
        SpannableUtils.with(tvContent2, content2)
                .setColor(deleteDays + "", Color.RED)
                .setColor(applyDate, Color.RED)
                .setColor(deleteDate, Color.RED)
                .complete();
        SpannableUtils.with(tvContent3, content3).setColor(deleteDays + "", Color.BLUE).complete();
        rootView.findViewById(R.id.wa_sdk_tv_finish).setOnClickListener(v -> onFinishClicked(v));
    }

    private void onFinishClicked(View view) {
        // RESULT_OK is set before exitApp is called.
        setResultCode(Activity.RESULT_OK);
        exitApp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wa_sdk_fragment_deletion_apply_success, container, false);
        initViews(root);
        return root;
    }
}
