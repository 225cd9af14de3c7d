/*
 * Shows either SDK logs (type 1) or tracked events (type 2) from the WALogcat singleton in a list.
 * The type comes from the "type" argument in onCreate. The fragment registers its listener with
 * WALogcat in onCreate and unregisters it in onDestroy. The toggles store their state in WALogcat,
 * so auto-scroll and the CP-only filter persist across screens. Updates can arrive off the UI
 * thread, so list refreshes are posted to it.
 */
package com.wa.sdk.wa;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wa.sdk.wa.common.logcat.WALogcat;

public class LogcatFragment extends BaseFragment {

    private ListView logListView;
    private ToggleButton autoScrollToggle;
    private ToggleButton onlyCpEventToggle;
    private Button clearButton;
    // 类型：1 日志，2 事件
    private int logType = 1;
    private LogcatAdapter logAdapter;

    /**
     * Event updates arrive through showMessage and log updates through showError; each refreshes
     * the list only when it matches this screen's type.
     */
    private MessagePresenter logListener = new MessagePresenter() {

        @Override
        public void showMessage(CharSequence message) {
            if (2 == logType) {
                if (logAdapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logAdapter.notifyDataSetChanged();
                            if (WALogcat.getInstance().isAutoScrollEvent()) {
                                // Selecting the position equal to the item count scrolls the list
                                // to its end.
                                logListView.setSelection(logAdapter.getCount());
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void showError(CharSequence error) {
            if (1 == logType) {
                if (logAdapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logAdapter.notifyDataSetChanged();
                            if (WALogcat.getInstance().isAutoScrollLog()) {
                                logListView.setSelection(logAdapter.getCount());
                            }
                        }
                    });
                }
            }
        }
    };

    private void bindViews(View rootView) {
        logListView = rootView.findViewById(R.id.wa_sdk_lv_log);
        // The adapter survives view recreation, so coming back to the screen reuses it instead of
        // building a new one.
        if (logAdapter == null) {
            logAdapter = new LogcatAdapter(getActivity(), logType);
        }
        logListView.setAdapter(logAdapter);
        logListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // A long press on a text row copies that row's text to the clipboard as plain text
                // and always consumes the press.
                if (view instanceof TextView) {
                    CharSequence text = ((TextView) view).getText();
                    Context context = view.getContext();
                    ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("text", text);
                    cbm.setPrimaryClip(clipData);
                    Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        autoScrollToggle = rootView.findViewById(R.id.wa_sdk_tbtn_log_auto_scroll);
        onlyCpEventToggle = rootView.findViewById(R.id.wa_sdk_tbtn_log_only_cp_event);
        clearButton = rootView.findViewById(R.id.wa_sdk_btn_log_clear);

        // Sets the initial toggle states from WALogcat; the CP-only toggle exists only for events.
        switch (logType) {
            case 1:
                onlyCpEventToggle.setVisibility(View.GONE);
                autoScrollToggle.setChecked(WALogcat.getInstance().isAutoScrollLog());
                if (WALogcat.getInstance().isAutoScrollLog()) {
                    logListView.setSelection(logAdapter.getCount());
                }
                logListView.setDividerHeight(1);
                break;
            case 2:
                onlyCpEventToggle.setVisibility(View.VISIBLE);
                onlyCpEventToggle.setChecked(WALogcat.getInstance().isOnlyCp());
                autoScrollToggle.setChecked(WALogcat.getInstance().isAutoScrollEvent());
                if (WALogcat.getInstance().isAutoScrollEvent()) {
                    logListView.setSelection(logAdapter.getCount());
                }
                logListView.setDividerHeight(1);
                break;
            default:
                break;
        }

        autoScrollToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The auto-scroll setting is stored separately for logs and for events, and
                // turning it on jumps to the end at once.
                switch (logType) {
                    case 1:
                        WALogcat.getInstance().setAutoScrollLog(isChecked);
                        break;
                    case 2:
                        WALogcat.getInstance().setAutoScrollEvent(isChecked);
                        break;
                    default:
                        break;
                }
                if (isChecked) {
                    logListView.setSelection(logAdapter.getCount());
                }
            }
        });

        onlyCpEventToggle.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            onOnlyCpEventChanged(buttonView, isChecked);
        });

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears only the list for this screen's type, then refreshes the adapter so the
                // empty list shows.
                switch (logType) {
                    case 1:
                        WALogcat.getInstance().clearLogs();
                        break;
                    case 2:
                        WALogcat.getInstance().clearEvents();
                        break;
                    default:
                        break;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (logAdapter != null) {
                            logAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    private void onOnlyCpEventChanged(CompoundButton buttonView, boolean isChecked) {
        WALogcat.getInstance().setOnlyCp(isChecked);
        // Refreshes the list right away so the adapter rebuilds its rows under the new filter
        // setting.
        logAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments the screen shows logs (type 1).
            logType = arguments.getInt("type", 1);
        }
        // Registered here and removed in onDestroy, so updates are received for the whole fragment
        // lifetime, not just while a view exists.
        WALogcat.getInstance().registerObserver(logListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wa_sdk_fragment_log, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WALogcat.getInstance().unregisterObserver(logListener);
    }
}
