package com.wa.sdk.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Common helpers: signing, manifest meta-data, assets and device information.
 */
public class WAUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private WAUtil() {
    }

    /**
     * MD5 of the UTF-8 bytes of str, as 32 lowercase hex digits.
     */
    public static String getMD5Hex(String str) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(str.getBytes(StandardCharsets.UTF_8));
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * @return the current time in milliseconds since the epoch
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Converts an amount in micros to whole units, e.g. 990000 gives 0.99.
     */
    public static float microsToDollar(long micros) {
        return (float) (micros / 1000000.0);
    }

    /**
     * All meta-data of the application tag in the manifest, or null when there is none.
     */
    public static Bundle getMataDatasFromManifest(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * One meta-data value of the application tag as a string (numbers and booleans are converted),
     * or null when the key is absent.
     */
    public static String getMataDataFromManifest(Context context, String key) {
        Bundle metaData = getMataDatasFromManifest(context);
        if (metaData == null) {
            return null;
        }
        Object value = metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Wraps the platform into the extra data given to a login component, e.g.
     * {"platform":"YSDK_QQ"}.
     */
    public static String extraWrapper(String platform) {
        return extraWrapper(platform, null);
    }

    /**
     * Wraps the platform and the caller's extra data into one JSON object, e.g.
     * {"platform":"YSDK_QQ","extra":"..."}. A null extra is left out.
     */
    public static String extraWrapper(String platform, String extra) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"platform\":").append(JSONObject.quote(platform));
        if (extra != null) {
            sb.append(",\"extra\":").append(JSONObject.quote(extra));
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Reads a file from the app's assets as UTF-8 text, e.g. "data/IntlDialingCode.json".
     */
    public static String loadDataFromAsset(Context context, String fileName) throws IOException {
        InputStream is = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return new String(os.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    /**
     * The resource id of a resource of this app, or 0 if it does not exist.
     */
    public static int getIdentifier(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * The user's country as an upper-case ISO 3166 code: from the SIM, else from the mobile
     * network, else from the default locale. May be "" when none of them tells.
     */
    public static String getUserCountry(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            if (StringUtil.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (StringUtil.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.US);
    }

    /**
     * @return the id of the default time zone, e.g. "Asia/Shanghai"
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * @return the total size in bytes of the storage holding the app's internal files
     */
    public static long getStorageSize(Context context) {
        StatFs statFs = new StatFs(context.getFilesDir().getAbsolutePath());
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    /**
     * The Google advertising id, read through the Play services ads identifier library when the
     * app bundles it. Returns null when the library or Play services is missing or the id cannot
     * be read. Blocks, so it must not run on the main thread.
     */
    public static String getGoogleAdsId(Context context) {
        try {
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = clientClass.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            if (info == null) {
                return null;
            }
            Object id = info.getClass().getMethod("getId").invoke(info);
            return id == null ? null : id.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the Settings.Secure.ANDROID_ID of the device
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device's IMEI/MEID, or null when it is not available or the app may not read it (the
     * case for ordinary apps since Android 10).
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 7"; the model alone when it already starts with
     * the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && manufacturer != null
                && model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * @return the language of the context's current locale, e.g. "en"
     */
    @SuppressWarnings("deprecation")
    public static String getCurrentLanguage(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }
        return locale.getLanguage();
    }

    /**
     * @return the country of the default locale, e.g. "US"; may be ""
     */
    public static String getCurrentCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * @return Build.VERSION.RELEASE, e.g. "14"
     */
    public static String getClientOsVersionName() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return Build.VERSION.SDK_INT, e.g. 34
     */
    public static int getClientOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getClientModel() {
        return Build.MODEL;
    }

    public static String getClientDevice() {
        return Build.DEVICE;
    }

    public static String getClientBrand() {
        return Build.BRAND;
    }

    public static String getClientBoard() {
        return Build.BOARD;
    }

    public static String getClientBuildId() {
        return Build.ID;
    }

    /**
     * @return Build.TIME, the time the OS build was made, in milliseconds
     */
    public static long getClientBuildTime() {
        return Build.TIME;
    }

    /**
     * Masks a mobile number for display, keeping the first 3 and last 4 characters, e.g.
     * "13812345678" gives "138****5678". Numbers of 7 characters or fewer are returned unchanged.
     */
    public static String encryptMobile(String mobile) {
        if (mobile.length() <= 7) {
            return mobile;
        }
        StringBuilder sb = new StringBuilder(mobile.substring(0, 3));
        for (int i = 3; i < mobile.length() - 4; i++) {
            sb.append('*');
        }
        sb.append(mobile.substring(mobile.length() - 4));
        return sb.toString();
    }
}
