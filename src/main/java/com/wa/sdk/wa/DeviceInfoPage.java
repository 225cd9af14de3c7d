/*
 * Fragment that shows device and SDK identifiers with copy-to-clipboard buttons, plus build and
 * locale details, and edits a persisted UMP test configuration. bindViews fills each identifier
 * row synchronously except the advertising id, which is fetched on a WAExecutor task and posted
 * back to the UI thread. Each copy button carries its value in its view tag and is disabled when
 * the value is empty; onClick copies that tag. The three toggles and the device-id field are read
 * from and written to the "wa_sdk_ump_test_config" preferences.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.WASharedPrefHelper;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WACoreProxy;
import com.wa.sdk.firebase.WAPushProxy;

public class DeviceInfoPage extends BaseFragment {

  /**
   * Kept as fields so saveUmpConfig can read the current state whenever any toggle changes.
   */
  private ToggleButton umpDebugToggle;
  private ToggleButton umpEeaToggle;
  private ToggleButton umpResetToggle;
  private EditText deviceIdInput;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.wa_sdk_fragment_device, container, false);
    bindViews(root);
    return root;
  }

  private void bindViews(View root) {
    TextView cliTv = root.findViewById(R.id.wa_sdk_tv_client_id);
    Button cliCopyBtn = root.findViewById(R.id.wa_sdk_btn_get_client_id);
    cliCopyBtn.setOnClickListener(this);
    String cliId = WACoreProxy.getClientId(getActivity());
    // The id is stored as the button's tag so onClick can copy it without querying again; the
    // button is disabled when StringUtil.isEmpty reports the id empty.
    cliCopyBtn.setEnabled(!StringUtil.isEmpty(cliId));
    cliCopyBtn.setTag(cliId);
    cliTv.setText(StringUtil.isEmpty(cliId) ? "" : cliId);

    final TextView adsIdTv = root.findViewById(R.id.wa_sdk_tv_imei);
    final Button adsIdCopyBtn = root.findViewById(R.id.wa_sdk_btn_get_imei);
    adsIdCopyBtn.setOnClickListener(this);
    // The advertising id lookup runs off the main thread; the button and text stay as inflated
    // until loadAdsId posts the value.
    WAExecutor.getInstance().addExecTask(() -> loadAdsId(adsIdCopyBtn, adsIdTv));

    TextView androidIdTv = root.findViewById(R.id.wa_sdk_tv_android_id);
    Button androidIdCopyBtn = root.findViewById(R.id.wa_sdk_btn_get_android_id);
    androidIdCopyBtn.setOnClickListener(this);
    String androidId = WAUtil.getAndroidId(getActivity());
    androidIdCopyBtn.setEnabled(!StringUtil.isEmpty(androidId));
    androidIdCopyBtn.setTag(androidId);
    androidIdTv.setText(StringUtil.isEmpty(androidId) ? "" : androidId);

    TextView firebaseIdTv = root.findViewById(R.id.wa_sdk_tv_firebase_token);
    Button firebaseIdCopyBtn = root.findViewById(R.id.wa_sdk_btn_get_firebase_token);
    firebaseIdCopyBtn.setOnClickListener(this);
    String firebaseId = WAPushProxy.getFireabseDeviceToken();
    firebaseIdCopyBtn.setEnabled(!StringUtil.isEmpty(firebaseId));
    firebaseIdCopyBtn.setTag(firebaseId);
    firebaseIdTv.setText(StringUtil.isEmpty(firebaseId) ? "" : firebaseId);

    umpDebugToggle = root.findViewById(R.id.tbtn_ump_debug);
    umpEeaToggle = root.findViewById(R.id.tbtn_ump_eea);
    umpResetToggle = root.findViewById(R.id.tbtn_ump_reset);
    deviceIdInput = root.findViewById(R.id.edt_ump_device_id);
    // State is loaded before the listeners are attached, so the setChecked calls made while
    // loading do not trigger a save.
    loadUmpConfig();
    // One listener serves all three toggles; any change saves the whole config, including the
    // current device-id text, so edits to that field alone are stored only on the next toggle
    // change.
    CompoundButton.OnCheckedChangeListener toggleChangeListener = this::onToggleChanged;
    umpDebugToggle.setOnCheckedChangeListener(toggleChangeListener);
    umpEeaToggle.setOnCheckedChangeListener(toggleChangeListener);
    umpResetToggle.setOnCheckedChangeListener(toggleChangeListener);

    TextView buildInfoView = root.findViewById(R.id.wa_sdk_tv_simulate_client_id_first_16_chars_params);
    buildInfoView.append("Version\n");
    buildInfoView.append("Build.VERSION.SDK_INT: " + WAUtil.getClientOsVersion() + "\n");
    buildInfoView.append("Build.VERSION.RELEASE: " + WAUtil.getClientOsVersionName() + "\n");
    buildInfoView.append("\nHardware\n");
    buildInfoView.append("Build.BOARD: " + WAUtil.getClientBoard() + "\n");
    buildInfoView.append("Build.DEVICE: " + WAUtil.getClientDevice() + "\n");
    buildInfoView.append("Build.ID: " + WAUtil.getClientBuildId() + "\n");
    buildInfoView.append("Build.BRAND: " + WAUtil.getClientBrand() + "\n");
    buildInfoView.append("Build.MODEL: " + WAUtil.getClientModel() + "\n");
    buildInfoView.append("\nStorage\n");
    buildInfoView.append("Storage Size: " + WAUtil.getStorageSize(getActivity()) + "\n");

    TextView localeInfoView = root.findViewById(R.id.wa_sdk_tv_simulate_client_id_last_16_chars_params);
    localeInfoView.append("Build.TIME：" + WAUtil.getClientBuildTime() + "\n");
    localeInfoView.append("Country Code：" + WAUtil.getCurrentCountryCode() + "\n");
    localeInfoView.append("Language：" + WAUtil.getCurrentLanguage(getActivity()) + "\n");
    localeInfoView.append("Device Name：" + WAUtil.getDeviceName() + "\n");
    String simOperator = "";
    // Any exception here, such as a missing telephony service, is logged and the SIM operator line
    // shows an empty value.
    try {
      //SIM卡运营商编码
      TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
      simOperator = telephonyManager.getSimOperator();
    } catch (Exception e) {
      LogUtil.e(LogTags.TAG, LogUtil.getStackTrace(e));
    }
    localeInfoView.append("SIM Operator：" + simOperator + "\n");
  }

  /**
   * Runs on the executor thread. If the fragment is detached by then, nothing is fetched or shown;
   * otherwise the value is applied on the UI thread, since views may only be changed there.
   */
  private void loadAdsId(Button btn, TextView tvAdsId) {
    Activity act = getActivity();
    if (act != null) {
      String adsId = WAUtil.getGoogleAdsId(act);
      act.runOnUiThread(() -> fillValueView(btn, adsId, tvAdsId));
    }
  }

  /**
   * Same enable, tag and text rule that bindViews applies inline to the other rows.
   */
  private static void fillValueView(Button btn, String value, TextView tv) {
    btn.setEnabled(!StringUtil.isEmpty(value));
    btn.setTag(value);
    tv.setText(StringUtil.isEmpty(value) ? "" : value);
  }

  @Override
  public void onClick(View v) {
    Object tag = v.getTag();
    // A null tag is ignored; the four branches copy the same way and differ only in which button
    // was pressed.
    if (tag == null) {
      return;
    }
    if (R.id.wa_sdk_btn_get_client_id == v.getId()) {
      copyToClipboard(String.valueOf(tag));
    } else if (R.id.wa_sdk_btn_get_imei == v.getId()) {
      copyToClipboard(String.valueOf(tag));
    } else if (R.id.wa_sdk_btn_get_android_id == v.getId()) {
      copyToClipboard(String.valueOf(tag));
    } else if (R.id.wa_sdk_btn_get_firebase_token == v.getId()) {
      copyToClipboard(String.valueOf(tag));
    }
  }

  private void onToggleChanged(CompoundButton buttonView, boolean isChecked) {
    saveUmpConfig();
  }

  private void copyToClipboard(CharSequence text) {
    // Requires the fragment to be attached; the clip is labelled "text" and a toast confirms the
    // copy.
    ClipboardManager cbm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData cd = ClipData.newPlainText("text", text);
    cbm.setPrimaryClip(cd);
    showShortToastRes(R.string.wa_sdk_already_copy_to_clipboard);
  }

  /**
   * Missing keys default to false and to an empty device id.
   */
  private void loadUmpConfig() {
    WASharedPrefHelper pref = WASharedPrefHelper.newInstance(getContext(), "wa_sdk_ump_test_config");
    boolean debug = pref.getBoolean("wa_sdk_ump_test_debug", false);
    boolean eea = pref.getBoolean("wa_sdk_ump_test_eea", false);
    boolean reset = pref.getBoolean("wa_sdk_ump_test_reset", false);
    String deviceId = pref.getString("wa_sdk_ump_test_device_id", "");
    umpDebugToggle.setChecked(debug);
    umpEeaToggle.setChecked(eea);
    umpResetToggle.setChecked(reset);
    deviceIdInput.setText(deviceId);
  }

  /**
   * Each call writes all four values under their own keys, so the stored config matches the whole
   * screen.
   */
  private void saveUmpConfig() {
    boolean debug = umpDebugToggle.isChecked();
    boolean eea = umpEeaToggle.isChecked();
    boolean reset = umpResetToggle.isChecked();
    String deviceId = deviceIdInput.getText().toString();
    WASharedPrefHelper pref = WASharedPrefHelper.newInstance(getContext(), "wa_sdk_ump_test_config");
    pref.saveBoolean("wa_sdk_ump_test_debug", debug);
    pref.saveBoolean("wa_sdk_ump_test_eea", eea);
    pref.saveBoolean("wa_sdk_ump_test_reset", reset);
    pref.saveString("wa_sdk_ump_test_device_id", deviceId);
  }
}
