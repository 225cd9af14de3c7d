/*
 * Records uncaught exceptions as crash reports and uploads them later. The handler is installed
 * once by init, which keeps the previously installed default handler so crashes are passed on to
 * it. On a crash it collects device, app and SDK details into three sorted maps, then writes a
 * readable .log file and a JSON .cache file to the external cache directory. Each init scans the
 * .cache directory on a background task into crashFiles; sendPendingReports then posts the first
 * pending file to the crash report endpoint. The file is deleted for some result codes and kept on
 * disk for a later scan otherwise.
 */
package com.wa.sdk.wa;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.WANetworkManager;
import com.wa.sdk.common.http.HttpRequest;
import com.wa.sdk.common.http.HttpResult;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.FileUtil;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Holds the application context, not the caller's context, so an Activity passed to init is
     * not kept alive by this handler; every user checks for null before use.
     */
    private WeakReference<Context> contextRef;

    /**
     * The handler that was the process default before init replaced it; uncaughtException hands
     * each crash on to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * 崩溃设备信息
     */
    private SortedMap<String, String> deviceInfo = new TreeMap<>();
    /**
     * 崩溃应用信息
     */
    private SortedMap<String, String> appInfo = new TreeMap<>();
    /**
     * SDK信息
     */
    private SortedMap<String, String> sdkInfo = new TreeMap<>();

    /**
     * Paths of JSON crash files waiting to be uploaded. TreeSet keeps them sorted, so with the
     * timestamped names in one directory, first() gives the earliest-named file.
     */
    private SortedSet<String> crashFiles = new TreeSet<>();

    private static CrashHandler instance;

    /**
     * Set only at the end of the first init; it stops the handler from being installed twice and
     * gates sendPendingReports.
     */
    private boolean installed = false;
    /**
     * True while an upload task is queued or running, so sendPendingReports does not start a
     * second upload at the same time.
     */
    private boolean sending = false;

    /**
     * Creates the single instance lazily under the class lock, so concurrent first calls get the
     * same object.
     */
    public static CrashHandler getInstance() {
        synchronized (CrashHandler.class) {
            if (instance == null) {
                instance = new CrashHandler();
            }
        }
        return instance;
    }

    private CrashHandler() {

    }

    /**
     * Can be called more than once. Later calls only replace a context that has been collected,
     * then rescan, so the default handler is not replaced again and does not end up pointing at
     * this object.
     */
    public void init(Context context) {
        if (installed) {
            if (contextRef == null || contextRef.get() == null) {
                contextRef = new WeakReference<>(context.getApplicationContext());
            }
            scanCrashFiles();
            return;
        }
        contextRef = new WeakReference<>(context.getApplicationContext());
        // Read before installing this object as the default; reversing these two lines would make
        // the saved handler this object itself and loop on every crash.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        scanCrashFiles();
        installed = true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The reports are written to disk before the previous handler runs, because that handler
        // usually ends the process.
        handleException(ex);
        // 调用系统默认的异常处理器
        if (defaultHandler != null) {
            try {
                defaultHandler.uncaughtException(thread, ex);
                // When a previous handler returns normally, ending the process is left to it.
                return;
            } catch (Exception e) {
                LogUtil.e(LogTags.TAG, "error : " + LogUtil.getStackTrace(e));
            }
        }

        try {
            // Reached when there is no previous handler or it threw; the pause gives pending work
            // time before the process is killed.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            LogUtil.e(LogTags.TAG, "error : " + LogUtil.getStackTrace(e));
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Fills the three info maps first because both writers read them; the plain log is written
     * before the JSON file, so a failure in the JSON step still leaves the log.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        collectDeviceInfo();
        Context context = contextRef.get();
        if (context != null) {
            collectAppInfo(context);
        }
        // SDK values are stored only in the JSON file, not in the plain log.
        collectSdkInfo();

        //write crash log first
        writeCrashLog(ex);
        //write crash json
        writeCrashJson(ex);

        return true;
    }

    /**
     * Values come from the SDK properties singleton at crash time; ids and versions are turned
     * into strings so all three maps hold strings.
     */
    private void collectSdkInfo() {
        sdkInfo.put("sdkVer", WASdkVersion.SDK_VER);
        sdkInfo.put("sdkId", WASdkProperties.getInstance().getSdkId());
        sdkInfo.put("patchId", String.valueOf(WASdkProperties.getInstance().getPatchId()));
        sdkInfo.put("patchVer", String.valueOf(WASdkProperties.getInstance().getPatchVersion()));
        sdkInfo.put("clientId", WASdkProperties.getInstance().getClientId());
        sdkInfo.put("appId", WASdkProperties.getInstance().getSdkAppId());
        sdkInfo.put("appKey", WASdkProperties.getInstance().getSdkAppKey());
        sdkInfo.put("userId", WASdkProperties.getInstance().getUserId());
        sdkInfo.put("extInfo", WASdkProperties.getInstance().getSdkFingerId());
    }

    /**
     * A missing version name becomes an empty string. If the package lookup fails, the map keeps
     * whatever it already held and the crash is still written.
     */
    private void collectAppInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "" : pi.versionName;
                String versionCode = pi.versionCode + "";
                appInfo.put("packageName", pi.packageName);
                appInfo.put("versionName", versionName);
                appInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(LogTags.TAG, "an error occured when collect package info:" + LogUtil.getStackTrace(e));
        }
    }

    /**
     * The keys are the Build field names, and reportCrash reads them back by the same names, such
     * as Build.MODEL and Build.VERSION.SDK_INT.
     */
    private void collectDeviceInfo() {
        deviceInfo.put("Build.HARDWARE", Build.HARDWARE);
        deviceInfo.put("Build.MANUFACTURER", Build.MANUFACTURER);
        deviceInfo.put("Build.FINGERPRINT", Build.FINGERPRINT);
        deviceInfo.put("Build.BOARD", Build.BOARD);
        deviceInfo.put("Build.PRODUCT", Build.PRODUCT);
        deviceInfo.put("Build.DEVICE", Build.DEVICE);
        deviceInfo.put("Build.MODEL", Build.MODEL);
        deviceInfo.put("Build.BOOTLOADER", Build.BOOTLOADER);
        deviceInfo.put("Build.BRAND", Build.BRAND);
        try {
            // On platforms without this field, reading it throws NoSuchFieldError, which selects
            // the older CPU_ABI and CPU_ABI2 fields in the catch block.
            String[] SUPPORTED_ABIS = Build.SUPPORTED_ABIS;
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (String abi : SUPPORTED_ABIS) {
                sb.append(abi).append(",");
            }
            // Removes the trailing comma, so ABIs arm64-v8a and armeabi-v7a give
            // "[arm64-v8a,armeabi-v7a]".
            sb.deleteCharAt(sb.lastIndexOf(","));
            sb.append("]");
            deviceInfo.put("Build.SUPPORTED_ABIS", sb.toString());
        } catch (NoSuchFieldError e) {
            try {
                deviceInfo.put("Build.CPU_ABI", Build.CPU_ABI);
                deviceInfo.put("Build.CPU_ABI2", Build.CPU_ABI2);
            } catch (Exception ex) {
                //ignore errors for abi
            }
        }
        deviceInfo.put("Build.VERSION.RELEASE", Build.VERSION.RELEASE);
        deviceInfo.put("Build.VERSION.SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
    }

    /**
     * Writes a readable text report of device info, app info and the stack trace. It returns the
     * file name, or null when the context is gone, the directory can't be made, or writing fails.
     */
    private String writeCrashLog(Throwable ex) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        //add device info
        sb.append("Device information:").append("\n");
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        //add app info
        sb.append("\nApplication information:").append("\n");
        for (Map.Entry<String, String> entry : appInfo.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        sb.append("\nError information:").append("\n");
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // After the main trace, each cause in the chain is printed in turn.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sb.append(result);
        try {
            long timestamp = System.currentTimeMillis();
            // Names use year to milliseconds separated by underscores, so files from one device
            // sort in time order.
            String time = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSSS", Locale.getDefault()).format(new Date(timestamp));
            String crashFileName = "crash_" + time + ".log";
            // Without external storage nothing is written, but the generated name is still
            // returned.
            if (FileUtil.hasExternalStorage()) {
                File savePath = new File(FileUtil.getExternalCacheDir(context), "/log/crash");
                if (!savePath.exists() && !savePath.mkdirs()) {
                    return null;
                }
                File crashFile = new File(savePath, crashFileName);
                try (FileOutputStream fos = new FileOutputStream(crashFile)) {
                    fos.write(sb.toString().getBytes());
                }
            }
            return crashFileName;
        } catch (Exception e) {
            LogUtil.e(LogTags.TAG, "an error occur while writing file..." + LogUtil.getStackTrace(e));
        }
        return null;
    }

    /**
     * Builds the JSON record that later becomes an upload, with "device", "app" and "sdk" objects
     * plus "timestamp" and "exception"; loadCrashInfo reads back exactly these keys.
     */
    private String writeCrashJson(Throwable ex) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        JSONObject root = new JSONObject();

        FileOutputStream fos = null;
        try {
            JSONObject device = new JSONObject();
            for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
                device.putOpt(entry.getKey(), entry.getValue());
            }
            root.putOpt("device", device);

            JSONObject app = new JSONObject();
            for (Map.Entry<String, String> entry : appInfo.entrySet()) {
                app.putOpt(entry.getKey(), entry.getValue());
            }
            root.putOpt("app", app);

            JSONObject sdk = new JSONObject();
            for (Map.Entry<String, String> entry : sdkInfo.entrySet()) {
                sdk.putOpt(entry.getKey(), entry.getValue());
            }
            root.putOpt("sdk", sdk);

            // This timestamp comes from WAUtil, not from the clock value used for the file name;
            // it is the value that goes into the signature and the crashTimestamp parameter.
            root.putOpt("timestamp", WAUtil.getCurrentTimestamp());
            root.putOpt("exception", stackTraceToString(ex));

            long timestamp = System.currentTimeMillis();
            String time = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSSS", Locale.getDefault()).format(new Date(timestamp));
            // The ".cache" suffix and the "/crash/cache" directory below must match what
            // scanCrashFiles filters on, or the file is never uploaded.
            final String crashFileName = "crash_" + time + ".cache";
            if (FileUtil.hasExternalStorage()) {
                File savePath = new File(FileUtil.getExternalCacheDir(context), "/crash/cache");
                if (!savePath.exists()) {
                    savePath.mkdirs();
                }
                try {
                    File crashFile = new File(savePath, crashFileName);
                    fos = new FileOutputStream(crashFile);
                    fos.write(root.toString().getBytes());
                    fos.flush();
                } catch (FileNotFoundException e) {
                    LogUtil.e(LogTags.TAG, "an error occurred while initialed writing file..." + LogUtil.getStackTrace(e));
                }
            }
            // The name is returned even when opening the file failed and was only logged.
            return crashFileName;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            LogUtil.e(LogTags.TAG, "an error occurred while writing file..." + LogUtil.getStackTrace(e));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 异常信息写入字符串
     */
    private String stackTraceToString(Throwable ex) {
        // Builds the same trace text as writeCrashLog: the main trace followed by each cause in
        // turn.
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取崩溃信息
     */
    private CrashInfo loadCrashInfo(String crashFilePath) {
        // A null result here means the file was empty or unreadable and loadCrashJson has already
        // deleted it.
        JSONObject root = loadCrashJson(crashFilePath);
        if (root == null) {
            return null;
        }
        CrashInfo crashInfo = new CrashInfo();
        JSONObject devInfo = root.optJSONObject("device");
        if (devInfo != null) {
            Iterator<String> it = devInfo.keys();
            while (it.hasNext()) {
                String key = it.next();
                crashInfo.addDeviceInfo(key, devInfo.optString(key));
            }
        }
        JSONObject appInfo = root.optJSONObject("app");
        if (appInfo != null) {
            Iterator<String> it = appInfo.keys();
            while (it.hasNext()) {
                String key = it.next();
                crashInfo.addAppInfo(key, appInfo.optString(key));
            }
        }
        JSONObject sdkInfo = root.optJSONObject("sdk");
        if (sdkInfo != null) {
            Iterator<String> it = sdkInfo.keys();
            while (it.hasNext()) {
                String key = it.next();
                crashInfo.addSdkInfo(key, sdkInfo.optString(key));
            }
        }

        // optLong and optString give 0 and an empty string when a key is missing, so a partial
        // record still yields a CrashInfo.
        crashInfo.setTimestamp(root.optLong("timestamp"));
        crashInfo.setException(root.optString("exception"));
        // The fingerprint is read from the current SDK properties when the report is loaded, not
        // from the value stored at crash time.
        crashInfo.setExtInfo(crashInfo.formatDeviceInfo() + "\nsdkFinger:" + WASdkProperties.getInstance().getSdkFingerId());
        return crashInfo;
    }

    /**
     * 加载崩溃文件JSON
     */
    private JSONObject loadCrashJson(String filePath) {
        // An empty or unparseable file is deleted here, so a corrupt record is discarded instead
        // of being retried on every scan.
        String crashFileData = readFileText(filePath);
        if (StringUtil.isEmpty(crashFileData)) {
            FileUtil.deleteFile(new File(filePath));
            return null;
        }
        JSONObject jObject;
        try {
            jObject = new JSONObject(crashFileData);
        } catch (JSONException e) {
            e.printStackTrace();
            FileUtil.deleteFile(new File(filePath));
            jObject = null;
        }
        return jObject;
    }

    /**
     * 读取文件数据，返回JSON字符串
     */
    private String readFileText(String filePath) {
        // Returns null for an empty path, a missing file or a read error. Otherwise the whole file
        // is read in 8 KB chunks and decoded with the platform default charset, the same one
        // getBytes used when it was written.
        if (StringUtil.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;

        try {
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The set is emptied synchronously, but refilling it and the upload attempt happen later on
     * the executor, so callers of init don't wait for disk or network.
     */
    private void scanCrashFiles() {
        crashFiles.clear();
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        if (FileUtil.hasExternalStorage()) {
            WAExecutor.getInstance().addExecTask(new Runnable() {
                @Override
                public void run() {
                    File savePath = new File(FileUtil.getExternalCacheDir(context), "/crash/cache");
                    if (!savePath.exists()) {
                        return;
                    }
                    File[] files = savePath.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.endsWith(".cache");
                        }
                    });
                    // Each regular .cache file is queued by its full path; the set ignores a path
                    // already queued.
                    for (File file : files) {
                        if (file.isFile() && file.exists()) {
                            LogUtil.d(LogTags.TAG, "Scan a crash log file: " + file.getPath());
                            crashFiles.add(file.getPath());
                        }
                    }
                    // Sending starts only once the scan has finished filling the set.
                    sendPendingReports();
                }
            });
        }
    }

    /**
     * Stops early if an upload is already running, if init has not finished, if nothing is queued,
     * or if there is no network. One call uploads one file, the first in sorted order.
     */
    private void sendPendingReports() {
        if (sending) {
            return;
        }
        if (!installed) {
            return;
        }
        if (crashFiles.isEmpty()) {
            return;
        }
        if (WANetworkManager.getInstance().isNetworkConnected()) {
            sending = true;
            WAExecutor.getInstance().addExecTask(new Runnable() {
                @Override
                public void run() {
                    String crashFile = crashFiles.first();
                    WAResult result = reportCrash(crashFile);
                    int code = result.getCode();
                    // The file is deleted for -101 (no usable crash info), 200 and 4022. For any
                    // other code, such as 400 or -205 from reportCrash, the path is only dropped
                    // from the set and the file stays for the next scan.
                    if (code == -101 || code == 200 || code == 4022) {
                        FileUtil.deleteFile(new File(crashFile));
                        crashFiles.remove(crashFile);
                    } else {
                        crashFiles.remove(crashFile);
                    }
                    // Cleared after the result is handled, so a later call can start the next
                    // upload.
                    sending = false;
                }
            });
        }
    }

    /**
     * 上传崩溃报告
     */
    private WAResult reportCrash(String crashPath) {
        // Returns a WAResult: -101 when the file gives no crash info, -205 when signing or the
        // request fails, 400 for a non-200 HTTP status, and otherwise the code and message from
        // the JSON response body.
        final String urlSuffix = "/v1/crash_report.do";
        CrashInfo crashInfo = loadCrashInfo(crashPath);
        if (crashInfo == null) {
            return new WAResult(-101, "Can't get crash info");
        }
        StringBuilder sb = new StringBuilder();
        // The signature input is fifteen values joined in a fixed order with no separators; the
        // receiving side must concatenate the same fields in the same order to check it. appKey is
        // part of the signature but is not sent as a parameter.
        sb.append(crashInfo.getSdkInfo("sdkId"))
                .append(crashInfo.getSdkInfo("sdkVer"))
                .append(crashInfo.getSdkInfo("patchId"))
                .append(crashInfo.getSdkInfo("patchVer"))
                .append(WASdkProperties.getInstance().getOS())
                .append(crashInfo.getDeviceInfo("Build.VERSION.SDK_INT"))
                .append(crashInfo.getDeviceInfo("Build.MODEL"))
                .append(crashInfo.getAppInfo("packageName"))
                .append(crashInfo.getAppInfo("versionName"))
                .append(crashInfo.getAppInfo("versionCode"))
                .append(crashInfo.getSdkInfo("clientId"))
                .append(crashInfo.getSdkInfo("appId"))
                .append(crashInfo.getSdkInfo("appKey"))
                .append(crashInfo.getSdkInfo("userId"))
                .append(crashInfo.getTimestamp());
        String sign;
        try {
            // The MD5 hex of the concatenated string goes out as "osign".
            sign = WAUtil.getMD5Hex(sb.toString());
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(LogTags.TAG, "Query products request sign error:" + LogUtil.getStackTrace(e));
            return new WAResult(-205, "Get MD5 signature failed");
        }
        // A TreeMap keeps the form parameters sorted by name.
        Map params = new TreeMap<>();
        params.put("sdkId", crashInfo.getSdkInfo("sdkId"));
        params.put("sdkVer", crashInfo.getSdkInfo("sdkVer"));
        params.put("patchId", crashInfo.getSdkInfo("patchId"));
        params.put("patchVer", crashInfo.getSdkInfo("patchVer"));
        params.put("os", WASdkProperties.getInstance().getOS());
        params.put("osVersion", crashInfo.getDeviceInfo("Build.VERSION.SDK_INT"));
        params.put("mobileModel", crashInfo.getDeviceInfo("Build.MODEL"));
        params.put("packageId", crashInfo.getAppInfo("packageName"));
        params.put("packageVerName", crashInfo.getAppInfo("versionName"));
        params.put("packageVerCode", crashInfo.getAppInfo("versionCode"));

        params.put("clientId", crashInfo.getSdkInfo("clientId"));
        params.put("appId", crashInfo.getSdkInfo("appId"));
        params.put("userId", crashInfo.getSdkInfo("userId"));

        params.put("crashTimestamp", crashInfo.getTimestamp());
        params.put("exceptionInfo", crashInfo.getException());
        params.put("extInfo", crashInfo.getExtInfo());
        params.put("osign", sign);
        WAResult result = new WAResult();
        try {
            HttpResult<String> httpResult = HttpRequest.httpPostRequest(LogTags.TAG, WASdkProperties.getInstance().getSdkRequestBaseUrl() + urlSuffix, params);
            String response = httpResult.getResponseData();
            LogUtil.d(LogTags.TAG, "Report crash log " + crashPath + " --response data:" + response);
            // Only an HTTP 200 response body is parsed. A missing "code" in it becomes 0 through
            // optInt, and sendPendingReports then keeps the file.
            if (200 == httpResult.getResponseCode()) {
                JSONObject jOb = new JSONObject(response);
                int code = jOb.optInt("code");
                String message = jOb.optString("message");
                result.setCode(code);
                result.setMessage(message);
            } else {
                result.setCode(400);
                result.setMessage("Http request error");
            }
        } catch (IOException | JSONException e) {
            LogUtil.e(LogTags.TAG, "Report crash log " + crashPath + " IOException:" + LogUtil.getStackTrace(e));
            result.setCode(-205);
            result.setMessage(LogUtil.getStackTrace(e));
        }
        return result;
    }

}
