/*
 * Requests one runtime permission at a time and reports the outcome through a
 * WAPermissionCallback, optionally showing a rationale dialog or one that leads to the app's
 * settings page. requestPermission records per-permission options and a callback keyed by request
 * code, then asks the system. The host activity must forward the system's answer to
 * onRequestPermissionsResult, which then reports, asks again or shows a dialog. Stored callbacks
 * are removed when taken, so each is invoked at most once, and the option maps are overwritten on
 * every request for the same permission.
 */
package com.wa.sdk.wa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.wa.sdk.common.model.WACallbackManagerImpl;
import com.wa.sdk.common.model.WAPermissionCallback;
import com.wa.sdk.common.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class PermissionManager {
    /**
     * Pending callbacks keyed by request code; every access goes through putCallback or
     * takeCallback under this map's lock.
     */
    private final Map<Integer, WAPermissionCallback> callbacks;
    /**
     * Per permission: whether a denial may lead to a dialog, plus the rationale and settings
     * texts. An empty text means that dialog is skipped.
     */
    private final Map<String, Boolean> showRationaleFlags;
    private final Map<String, String> rationaleMessages;
    private final Map<String, String> settingsMessages;

    private static PermissionManager instance = null;

    /**
     * Lazily creates the instance inside a class-level lock, so concurrent first calls receive the
     * same object.
     */
    public static PermissionManager getInstance() {
        synchronized (PermissionManager.class) {
            if (instance == null) {
                instance = new PermissionManager();
            }
            return instance;
        }
    }

    private PermissionManager() {
        callbacks = new HashMap<>();
        showRationaleFlags = new HashMap<>();
        rationaleMessages = new HashMap<>();
        settingsMessages = new HashMap<>();
    }

    public boolean hasPermission(Activity activity, String permission) {
        int permissionStatus = ContextCompat.checkSelfPermission(activity, permission);
        return (PackageManager.PERMISSION_GRANTED == permissionStatus);
    }

    /**
     * A permission that is already granted is reported at once as granted, without storing
     * anything or asking the system. Otherwise the flag and texts (null or empty stored as "") are
     * saved before the request, so they are in place when the result arrives.
     */
    public void requestPermission(Activity activity, String permission, boolean flag, String hint, String tip, WAPermissionCallback callback) {
        if (hasPermission(activity, permission)) {
            if (callback != null) {
                String[] permissions = {permission};
                boolean[] granteds = {true};
                callback.onRequestPermissionResult(permissions, granteds);
            }
            return;
        }
        showRationaleFlags.put(permission, flag);
        if (StringUtil.isEmpty(hint)) {
            hint = "";
        }
        rationaleMessages.put(permission, hint);
        if (StringUtil.isEmpty(tip)) {
            tip = "";
        }
        settingsMessages.put(permission, tip);
        // Request codes are fixed per permission. Two pending requests for permissions that share
        // the default code 105 therefore overwrite each other's callback.
        int requestCode = getRequestCode(permission);
        putCallback(requestCode, callback);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Returns true when a result was reported or a settings dialog was shown. Returns false for
     * empty input, for multi-permission results, and when the rationale dialog was shown and the
     * callback is still pending.
     */
    public boolean onRequestPermissionsResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {
        // On empty input the stored callback is left in place and nothing is reported.
        if (permissions == null || permissions.length <= 0 || grantResults == null || grantResults.length <= 0) {
            return false;
        }
        // Only single-permission requests are handled; a result for more than one permission takes
        // the callback and reports onCancel.
        if (permissions.length > 1 || grantResults.length > 1) {
            WAPermissionCallback callback = takeCallback(requestCode);
            if (callback != null) {
                callback.onCancel();
            }
            return false;
        }

        // Any status other than PERMISSION_DENIED is reported, with granted decided by comparing
        // it to PERMISSION_GRANTED.
        if (PackageManager.PERMISSION_DENIED != grantResults[0]) {
            WAPermissionCallback callback = takeCallback(requestCode);
            if (callback != null) {
                boolean[] granteds = {PackageManager.PERMISSION_GRANTED == grantResults[0]};
                callback.onRequestPermissionResult(permissions, granteds);
            }
            return true;
        }

        String permission = permissions[0];
        // Without the flag from requestPermission, a denial is reported straight away with no
        // dialog. A permission never requested here counts as having no flag.
        if (!shouldShowRationale(permission)) {
            WAPermissionCallback callback = takeCallback(requestCode);
            if (callback != null) {
                boolean[] isGranteds = {false};
                callback.onRequestPermissionResult(permissions, isGranteds);
            }
            return true;
        }

        // When the system says a rationale should be shown, the rationale text is used; otherwise
        // the settings text is used.
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        if (shouldShowRationale) {
            String rationale = getRationaleMessage(permission);
            if (StringUtil.isEmpty(rationale)) {
                WAPermissionCallback callback = takeCallback(requestCode);
                if (callback != null) {
                    boolean[] isGranteds = {false};
                    callback.onRequestPermissionResult(permissions, isGranteds);
                }
                return true;
            }
            // The callback stays stored here. The dialog either asks again with the same code,
            // whose answer comes back through this method, or reports the denial.
            showRationaleDialog(activity, permissions[0], requestCode, rationale);

        } else {
            String tip = getSettingsMessage(permission);
            if (!StringUtil.isEmpty(tip)) {
                // The cancel listener reports grantResults[0], which is PERMISSION_DENIED on this
                // path, so cancelling the settings dialog always reports not granted.
                showSettingsDialog(activity, requestCode, tip, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        WAPermissionCallback callback = takeCallback(requestCode);
                        if (callback != null) {
                            boolean[] isGranteds = {PackageManager.PERMISSION_GRANTED == grantResults[0]};
                            callback.onRequestPermissionResult(permissions, isGranteds);
                        }
                    }
                });
                return true;
            } else {
                WAPermissionCallback callback = takeCallback(requestCode);
                if (callback != null) {
                    boolean[] isGranteds = {false};
                    callback.onRequestPermissionResult(permissions, isGranteds);
                }
                return true;
            }
        }
        // Reached only after the rationale dialog has been shown.
        return false;
    }

    /**
     * A permission with no stored flag counts as false.
     */
    private boolean shouldShowRationale(String permission) {
        if (showRationaleFlags.containsKey(permission)) {
            return showRationaleFlags.get(permission);
        }
        return false;
    }

    /**
     * Null and empty stored texts both come back as "", so callers need only test for emptiness.
     */
    private String getRationaleMessage(String permission) {
        String rationale = rationaleMessages.get(permission);
        if (StringUtil.isEmpty(rationale)) {
            rationale = "";
        }
        return rationale;
    }

    private String getSettingsMessage(String permission) {
        String settingsMsg = settingsMessages.get(permission);
        if (StringUtil.isEmpty(settingsMsg)) {
            settingsMsg = "";
        }
        return settingsMsg;
    }

    /**
     * A text containing %s is formatted with the app's label. For example, "%s needs storage" with
     * the label Demo becomes "Demo needs storage". "App" is used when there is no application
     * info.
     */
    private void showRationaleDialog(final Activity activity, final String permission, final int requestCode, String rationale) {
        PackageItemInfo applicationInfo = activity.getApplicationInfo();
        String appName = applicationInfo == null ? "App" : applicationInfo.loadLabel(activity.getPackageManager()).toString();
        String message = rationale;
        if (rationale.contains("%s")) {
            message = String.format(rationale, appName);
        }

        Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)

                .setNegativeButton(R.string.wa_sdk_permission_return, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The return button asks again with the same request code, keeping the
                        // callback pending for the next result.
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                }).setPositiveButton(R.string.wa_sdk_permission_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm button ends the request: it takes the callback and reports
                        // the permission as not granted.
                        WAPermissionCallback callback = takeCallback(requestCode);
                        if (callback != null) {
                            String[] permissions = {permission};
                            boolean[] isGranteds = {false};
                            callback.onRequestPermissionResult(permissions, isGranteds);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back-cancel behaves like the return button and asks again; touching
                        // outside cannot cancel because of the setting below.
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showSettingsDialog(final Activity activity, final int requestCode, String tip, DialogInterface.OnCancelListener onCancelListener) {
        PackageItemInfo applicationInfo = activity.getApplicationInfo();
        String appName = applicationInfo == null ? "App" : applicationInfo.loadLabel(activity.getPackageManager()).toString();
        String message = tip;
        if (tip.contains("%s")) {
            message = String.format(tip, appName);
        }

        // Built with the BottomFillDialog style and shown before its window is adjusted, then
        // stretched to full width and pinned to the bottom.
        Dialog dialog = new AlertDialog.Builder(activity, R.style.BottomFillDialog)
                .setMessage(message)
                .setPositiveButton(R.string.wa_sdk_permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Going to settings ends the request: the callback is taken and told
                        // onCancel before the settings screen opens, so a grant made there is not
                        // reported through it.
                        WAPermissionCallback callback = takeCallback(requestCode);
                        if (callback != null) {
                            callback.onCancel();
                        }
                        openAppSettings(activity);
                    }
                })
                .show();

        // Unlike the rationale dialog, this one cancels on an outside touch, which reaches the
        // caller's listener installed next and reports the denial.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(onCancelListener);
        WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
        dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogParams.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(dialogParams);

    }

    private void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        // Opened for result with the ApplicationSettings request code from WACallbackManagerImpl,
        // so the activity result carries that code rather than a permission code.
        activity.startActivityForResult(intent, WACallbackManagerImpl.RequestCodeOffset.ApplicationSettings.toRequestCode());
    }

    // Request codes used for permission requests, offset by 100.
    enum PermissionRequestCode {
        /**
         * getRequestCode produces only codes 101 to 105; PermissionMultiple (100) is never
         * returned by it.
         */
        PermissionMultiple(0),
        PermissionGetAccounts(1),
        PermissionReadExternalStorage(2),
        PermissionWriteExternalStorage(3),
        PermissionReadPhoneState(4),
        PermissionDefault(5);

        private final int value;

        private PermissionRequestCode(int value) {
            this.value = value;
        }

        public int getCode() {
            return 100 + this.value;
        }
    }

    /**
     * Four permissions get their own codes (101 to 104); every other permission shares
     * PermissionDefault, which is 105.
     */
    private int getRequestCode(String permission) {
        if (Manifest.permission.GET_ACCOUNTS.equals(permission)) {
            return PermissionRequestCode.PermissionGetAccounts.getCode();
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            return PermissionRequestCode.PermissionReadPhoneState.getCode();
        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return PermissionRequestCode.PermissionWriteExternalStorage.getCode();
        } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            return PermissionRequestCode.PermissionReadExternalStorage.getCode();
        }
        return PermissionRequestCode.PermissionDefault.getCode();
    }

    private void putCallback(int requestCode, WAPermissionCallback callback) {
        synchronized (callbacks) {
            callbacks.put(requestCode, callback);
        }
    }

    /**
     * The lookup and the removal happen under one lock, so a callback can be taken only once; an
     * unknown code returns null.
     */
    private WAPermissionCallback takeCallback(int requestCode) {
        WAPermissionCallback callback = null;
        synchronized (callbacks) {
            if (callbacks.containsKey(requestCode)) {
                callback = callbacks.get(requestCode);
                callbacks.remove(requestCode);
            }
        }
        return callback;
    }

}
