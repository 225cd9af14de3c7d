/*
 * Shows a bind-mobile prompt with a countdown from 3 that the user can cut short by tapping the
 * bind button. A Handler message with what 1 carries the remaining count in arg1 and is re-sent
 * each second. When the count runs out, the login result in the arguments decides between opening
 * the real-name page and exiting the app. Tapping bind cancels the countdown and opens the bind
 * screen with verification type 3.
 */
package com.wa.sdk.wa;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wa.sdk.user.model.WALoginResult;
import com.wa.sdk.wa.common.utils.CNProtectChecker;
import com.wa.sdk.wa.core.WASdkOnlineParameter;

import java.util.Locale;

public class BindMobileTipsFragment extends BaseFragment implements Handler.Callback {
    /**
     * The Handler uses this fragment as its callback, so every countdown tick arrives in
     * handleMessage.
     */
    private Handler handler = new Handler(this);
    /**
     * Set in onCreate, which runs before onCreateView and initViews read it.
     */
    private String countFormat;

    private TextView tvCount;

    public static BindMobileTipsFragment newInstance(Bundle bundle) {
        BindMobileTipsFragment fragment = new BindMobileTipsFragment();
        if (null != bundle) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    private void initViews(View rootView) {
        tvCount = rootView.findViewById(R.id.tv_bind_mobile_time_count);
        View doBindView = rootView.findViewById(R.id.tv_bind_mobile_do_bind);
        doBindView.setOnClickListener(this);

        // The first number is shown straight away, and the first tick is queued one second later
        // with arg1 3.
        tvCount.setText(String.format(Locale.getDefault(), countFormat, String.valueOf(3)));
        handler.sendMessageDelayed(handler.obtainMessage(1, 3, 0), 1000L);
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only what 1 is a countdown tick; any other message closes this page.
        if (msg.what != 1) {
            popBack();
            return false;
        }

        int count = msg.arg1;
        count--;
        // The count goes below zero on the fourth tick. The screen shows 3, 2, 1 and 0 before that
        // tick, so the decision comes about four seconds after the page opens.
        if (count < 0) {
            Bundle data = getArguments();
            // Without arguments or a stored login result there is nothing to continue with, so the
            // app exits.
            if (null == data || !data.containsKey("extra_login_result_data")) {
                exitApp();
                return true;
            }

            WALoginResult loginResult = data.getParcelable("extra_login_result_data");
            if (null == loginResult) {
                exitApp();
                return true;
            }

            int clientRna = WASdkOnlineParameter.getInstance().getClientParameter().getLoginRna();
            // The real-name page gets the online client setting and type 1 in the same Bundle,
            // along with the login result already stored there.
            if (CNProtectChecker.isShowRealNameLogin(clientRna, loginResult.getUserRealNameStatus())) {
                data.putInt("extra_real_name_type_2", clientRna);
                data.putInt("extra_real_name_type_1", 1);
                pushFragment(PageIntentFactory.newInstance(data));
                return true;
            }

            exitApp();
        } else {
            tvCount.setText(String.format(Locale.getDefault(), countFormat, String.valueOf(count)));
            handler.sendMessageDelayed(handler.obtainMessage(1, count, 0), 1000L);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.tv_bind_mobile_do_bind == id) {
            // Pending ticks are dropped, so the countdown cannot exit or navigate after the user
            // has chosen to bind.
            handler.removeMessages(1);

            Bundle data = getArguments();
            if (null == data) {
                data = new Bundle();
            }

            data.putInt("extra_verification_type", 3);
            pushFragment(BindMobileFragment.newInstance(data));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countFormat = getString(R.string.wa_sdk_enter_game_need_time);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing pending ticks stops handleMessage from touching views or navigating once the
        // fragment is gone.
        handler.removeMessages(1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wa_sdk_fragment_cn_bind_mobile_tips, container, false);
        initViews(rootView);
        return rootView;
    }
}
