/*
 * Collects purchase log entries, appends them to one file per day under the app's files directory,
 * and uploads those files one at a time. logPurchase sends an entry straight to the server when
 * the online upload setting is 1 and otherwise queues it. writeNextEntry drains the queue one
 * entry per thread, and uploadNextLog sends the newest known file on the executor and deletes it
 * after a server code of 200. The writing and uploading flags keep appends and uploads from
 * overlapping, and fileLocks maps each file name to true while it is being sent. initialize must
 * succeed before anything is written or uploaded.
 */
package com.wa.sdk.wa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.wa.sdk.common.WAExecutor;
import com.wa.sdk.common.http.HttpRequest;
import com.wa.sdk.common.http.HttpResult;
import com.wa.sdk.common.model.WAResult;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.core.model.WAParameterResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONException;
import org.json.JSONObject;

import static com.wa.sdk.wa.LogTags.TAG;

public class PurchaseLogger {

    private static PurchaseLogger instance;

    /**
     * Entries wait here until a writer takes them; an entry whose file is being uploaded goes back
     * to the tail.
     */
    private final ConcurrentLinkedQueue<PayLog> pendingLogs = new ConcurrentLinkedQueue<>();
    /**
     * Gives the daily file name, so every entry logged on the same local day goes into one file.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Millisecond timestamp written at the start of each entry.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Known log file names, kept sorted so lastKey is the lexically largest name, which with
     * yyyy-MM-dd names is the most recent day. True means the file is being uploaded and must not
     * be appended to; false means it is waiting.
     */
    private final SortedMap<String, Boolean> fileLocks = new ConcurrentSkipListMap<>();

    /**
     * Set by initialize; it stays null until then, which is why getLogFile checks ready first.
     */
    private File logDir = null;
    // Shared by the main thread, the writer threads and the executor, as are the queue and the map.
    private volatile boolean writing = false;
    /**
     * Set only once the log directory exists; the write, clean and upload paths all return early
     * while it is false.
     */
    private volatile boolean ready = false;
    /**
     * True from the moment a file is picked until its upload result has been handled.
     */
    private volatile boolean uploading = false;
    /**
     * Lets RetryEnqueueTask move a failed report back onto the main thread before it is queued.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Uploads one file at a time. It does nothing before initialize succeeds, while another upload
     * runs, while an entry is being appended (it could be to the file that would be sent), or when
     * uploading is switched off.
     */
    private synchronized void uploadNextLog() {
        if (!ready) {
            return;
        }
        if (uploading || writing) {
            return;
        }
        final WAParameterResult config = WASdkOnlineParameter.getInstance().getClientParameter();
        if (config == null || config.getUploadPurchaseLog() != 1) {
            return;
        }
        // The NoSuchElementException catch covers another thread emptying the map between this
        // size check and lastKey.
        if (fileLocks.size() > 0) {
            try {
                final String logName = fileLocks.lastKey();
                // Marking the file true before the task runs makes writeNextEntry requeue entries
                // for it instead of appending to a file that is being read.
                fileLocks.put(logName, true);
                uploading = true;

                WAExecutor.getInstance().addExecTask(new Runnable() {
                    @Override
                    public void run() {
                        File logFile = getLogFile(logName);
                        WAResult result = null;
                        if (logFile != null && logFile.exists()) {
                            FileInputStream fis = null;
                            ByteArrayOutputStream baos = null;
                            try {
                                // The whole file is read into memory and sent as a single logInfo
                                // string.
                                fis = new FileInputStream(logFile);
                                baos = new ByteArrayOutputStream();
                                byte[] buff = new byte[2048];
                                int n = 0;
                                while ((n = fis.read(buff)) > 0) {
                                    baos.write(buff, 0, n);
                                }
                                baos.flush();

                                result = reportLog(baos.toString(), "log file: " + logName);
                            } catch (IOException e) {
                                LogUtil.e(TAG, LogUtil.getStackTrace(e));
                                result = new WAResult(-101, "Log file not found");
                            } finally {
                                if (fis != null) {
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (baos != null) {
                                    try {
                                        baos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            LogUtil.e(TAG, "Upload pay log file failed, Log file not found: " + logName);
                            result = new WAResult(-101, "Log file not found");
                        }

                        // Writes held back during the upload resume here; this file's key still
                        // maps to true until it is removed below, so an entry for it is put back
                        // in the queue rather than appended.
                        uploading = false;
                        writeNextEntry();

                        if (result != null) {
                            if (result.getCode() != 200) {
                                LogUtil.d(TAG, "Purchase log file upload failed: " + logName);
                            } else {
                                LogUtil.d(TAG, "Purchase log file upload success: " + logName);
                                // Only a server code of 200 deletes the file; on any other result
                                // it stays on disk, and once its key is removed it is picked up
                                // again only after cleanExpiredLogs or a later append registers
                                // it.
                                if (logFile != null && logFile.exists() && logFile.delete()) {
                                    LogUtil.d(TAG, "Purchase log file delete success: " + logFile.getPath());
                                } else {
                                    LogUtil.d(TAG, "Purchase log file delete failed: " + logFile.getPath());
                                }
                            }
                        }

                        fileLocks.remove(logName);

                        // Chains to the next newest file, so files go out one after another until
                        // the map is empty or uploading is switched off.
                        uploadNextLog();
                    }
                });
            } catch (NoSuchElementException e) {
                LogUtil.e(TAG, LogUtil.getStackTrace(e));
            }
        }
    }

    /**
     * Same upload run on an AsyncTask; onPostExecute runs on the main thread. Not started:
     * uploadNextLog uploads on the executor, and a second upload would send the file twice.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadFileTask extends AsyncTask<Void, Void, WAResult> {

        private String logName;

        UploadFileTask(String logName) {
            this.logName = logName;
        }

        @Override
        protected WAResult doInBackground(Void... voids) {
            WAResult result = null;
            File logFile = getLogFile(logName);
            if (logFile != null && logFile.exists()) {
                FileInputStream fis = null;
                ByteArrayOutputStream baos = null;
                try {
                    fis = new FileInputStream(logFile);
                    baos = new ByteArrayOutputStream();
                    byte[] buff = new byte[2048];
                    int n = 0;
                    while ((n = fis.read(buff)) > 0) {
                        baos.write(buff, 0, n);
                    }

                    result = reportLog(baos.toString(), "log file: " + logName);
                } catch (IOException e) {
                    LogUtil.e(TAG, LogUtil.getStackTrace(e));
                    result = new WAResult(-101, "Log file not found");
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                LogUtil.e(TAG, "Upload pay log file failed, Log file not found: " + logName);
                result = new WAResult(-101, "Log file not found");
            }
            return result;
        }

        @Override
        protected void onPostExecute(WAResult result) {
            super.onPostExecute(result);

            // Same clean-up order as the executor path in uploadNextLog: clear the flag, resume
            // writes, handle the result, then release the key.
            uploading = false;
            writeNextEntry();

            if (!isCancelled() && result != null) {
                if (result.getCode() != 200) {
                    LogUtil.d(TAG, "Purchase log file upload failed: " + logName);
                } else {
                    LogUtil.d(TAG, "Purchase log file upload success: " + logName);
                    File logFile = getLogFile(logName);
                    if (logFile != null && logFile.exists()) {
                        if (logFile.delete()) {
                            LogUtil.d(TAG, "Purchase log file delete success: " + logFile.getPath());
                        } else {
                            LogUtil.d(TAG, "Purchase log file delete failed: " + logFile.getPath());
                        }
                    }
                }
            }


            fileLocks.remove(logName);

            uploadNextLog();
        }
    }

    /**
     * Takes one queued entry and appends it to its day's file on a new thread; that thread calls
     * back here when done, so the queue drains one entry at a time while writing stays true.
     */
    private synchronized void writeNextEntry() {
        // Before initialize succeeds there is no log file, so the entries stay queued until
        // initialize writes them.
        if (!ready) {
            writing = false;
            return;
        }
        if (writing) {
            return;
        }
        writing = true;
        final PayLog log = pendingLogs.poll();
        // Entries with no message are dropped and the next one is tried at once.
        if (log == null || StringUtil.isEmpty(log.getMessage())) {
            writing = false;
            if (!pendingLogs.isEmpty()) {
                writeNextEntry();
            }
            return;
        }


        final File logFile = getLogFile(log.getFileName());

        if (logFile == null) {
            writing = false;
            if (!pendingLogs.isEmpty()) {
                writeNextEntry();
            }
            LogUtil.e(TAG, "WAPurchaseLogger--write pay log to file error: get log file failed!");
            return;
        }

        // The key may go at any moment once its upload ends, so a missing key reads as unlocked.
        if (Boolean.TRUE.equals(fileLocks.get(logFile.getName()))) {
            LogUtil.e(TAG, "WAPurchaseLogger--write pay log to file error--file locked/" + logFile.getPath());
            // The entry goes to the tail and writing is cleared; it is tried again on a later
            // call, such as the one made when the upload finishes.
            pendingLogs.add(log);
            writing = false;
            return;
        }

        // The append runs off the caller's thread; writing stays true until its finally block, so
        // at most one append from this chain is in progress.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    // Append mode keeps the entries already written for that day.
                    fos = new FileOutputStream(logFile, true);
                    fos.write(log.getMessage().getBytes(Charset.forName("UTF-8")));
                    fos.flush();

                    // Registers a new file as waiting so uploadNextLog can find it, without
                    // replacing a value that is already there.
                    if (!fileLocks.containsKey(logFile.getName())) {
                        fileLocks.put(logFile.getName(), false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The flag must be cleared before the call below, because writeNextEntry
                    // returns at once while writing is true.
                    writing = false;
                    if (!pendingLogs.isEmpty()) {
                        writeNextEntry();
                    }
                }
            }
        }) {
            @Override
            public void interrupt() {
                super.interrupt();
                writing = false;
                if (!pendingLogs.isEmpty()) {
                    writeNextEntry();
                }
            }
        }.start();
    }

    /**
     * Starts uploading from outside; returns without work when the upload setting is not 1, a
     * check uploadNextLog repeats.
     */
    public void uploadIfEnabled() {
        final WAParameterResult config = WASdkOnlineParameter.getInstance().getClientParameter();
        if (config == null || config.getUploadPurchaseLog() != 1) {
            return;
        }
        uploadNextLog();
    }

    /**
     * Creates the single instance lazily under the class lock, so concurrent first calls get the
     * same object.
     */
    public static PurchaseLogger getInstance() {
        synchronized (PurchaseLogger.class) {
            if (instance == null) {
                instance = new PurchaseLogger();
            }
            return instance;
        }
    }

    private PurchaseLogger() {
    }

    /**
     * 初始化
     */
    public void initialize(Context context) {
        // Later calls skip the directory setup; they only prune old files, which also starts an
        // upload, and flush anything queued.
        if (ready) {
            cleanExpiredLogs();
            if (!writing && !pendingLogs.isEmpty()) {
                writeNextEntry();
            }
            return;
        }

        // getExternalFilesDir returns null when shared storage is unavailable, in which case the
        // internal files directory is used.
        File extDir = context.getExternalFilesDir(null);

        if (extDir == null) {
            logDir = new File(context.getFilesDir(), "purchase/log");
        } else {
            logDir = new File(extDir, "purchase/log");
        }

        if (!logDir.exists()) {
            // If the directory cannot be made, ready stays false, so entries keep queueing in
            // memory and nothing is written or uploaded.
            if (!logDir.mkdirs()) {
                ready = false;
                return;
            }
        }

        ready = true;
        cleanExpiredLogs();

        // Writes entries that were logged before initialize succeeded.
        if (!writing && !pendingLogs.isEmpty()) {
            writeNextEntry();
        }
    }

    /**
     * Builds one entry for today's yyyy-MM-dd.log. For example, a null prefix, tag "pay" and
     * content "ok" give "@@<time> / FILE / pay:", then "ok" and a blank line. Empty content is
     * ignored.
     */
    public void logPurchase(String prefix, String tag, String content) {
        if (StringUtil.isEmpty(content)) {
            return;
        }
        String message = "@@" + timeFormat.format(new Date(System.currentTimeMillis())) + " / " + (StringUtil.isEmpty(prefix) ? "FILE" : prefix)
                + " / " + tag + ":\n" + content + "\n\n";
        String logName = dateFormat.format(new Date(System.currentTimeMillis())) + ".log";
        final PayLog log = new PayLog(prefix, logName, message);

        final WAParameterResult config = WASdkOnlineParameter.getInstance().getClientParameter();
        // With uploading on, the entry goes straight to the server on the executor and reaches the
        // file only if that report fails; otherwise it is queued for the file.
        if (config != null && config.getUploadPurchaseLog() == 1) {
            WAExecutor.getInstance().addExecTask(new ReportRetryTask(this, log));
        } else {
            enqueue(log);
        }
    }

    /**
     * Called from logPurchase and from RetryEnqueueTask on the main thread; it starts a write only
     * when none is running, since a running chain picks the new entry up itself.
     */
    void enqueue(PayLog log) {
        if (log == null) {
            return;
        }
        synchronized (pendingLogs) {
            pendingLogs.add(log);
        }
        if (!writing) {
            writeNextEntry();
        }
    }

    /**
     * Returns null before initialize succeeds, and callers treat that as a missing file. The file
     * itself is not created here.
     */
    private File getLogFile(String logName) {
        if (!ready) {
            return null;
        }
        return new File(logDir, logName);
    }

    /**
     * 清理过期日志
     */
    private void cleanExpiredLogs() {
        if (!ready) {
            return;
        }
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // The cutoff is 7 days back: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in
        // an int.
        final Date cutoff = new Date(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // For a name like yyyy-MM-dd.log this takes the text before the first dot; a name
                // that does not parse as a date is kept.
                String dateText = name.substring(0, name.indexOf("."));
                try {
                    // The parsed date is midnight of that day, so a file is deleted once that
                    // midnight lies before the cutoff.
                    return dateFormat.parse(dateText).before(cutoff);
                } catch (ParseException e) {
                    LogUtil.e(TAG, LogUtil.getStackTrace(e));
                    return false;
                }
            }
        };
        File[] files = logDir.listFiles(filter);
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.delete()) {
                    // Deleted files leave fileLocks so uploadNextLog never picks them.
                    fileLocks.remove(f.getName());
                }
            }
        }
        // Every remaining file, including those left from earlier runs or failed uploads, is
        // registered as waiting, and uploading then starts with the newest.
        files = logDir.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (!fileLocks.containsKey(f.getName())) {
                    fileLocks.put(f.getName(), false);
                }
            }
        }
        uploadNextLog();
    }

    /**
     * Sends one log text to the server and waits for the answer, so it is called from the executor
     * or a background task. It returns the server's JSON code and message on HTTP 200, 400 for any
     * other HTTP status, and -205 for a signing, network or JSON failure.
     */
    final WAResult reportLog(String logInfo, String extInfo) {

        Long timestamp = WAUtil.getCurrentTimestamp();

        // The MD5 sign covers, in this order, SDK version, OS, client id, app id, app key, user
        // id, timestamp and log text; the app key is signed but not sent as a parameter.
        String signStr = WASdkVersion.SDK_VER + WASdkProperties.getInstance().getOS() + WASdkProperties.getInstance().getClientId() + WASdkProperties.getInstance().getSdkAppId()
                + WASdkProperties.getInstance().getSdkAppKey() + WASdkProperties.getInstance().getUserId() + timestamp + (StringUtil.isEmpty(logInfo) ? "" : logInfo);
        String sign = "";
        try {
            sign = WAUtil.getMD5Hex(signStr);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "Query products request sign error:" + LogUtil.getStackTrace(e));
            return new WAResult(-205, "Get MD5 signature failed");
        }

        // A TreeMap sends the parameters in key order.
        Map<String, Object> parameterMap = new TreeMap<>();
        parameterMap.put("sdkVer", WASdkVersion.SDK_VER);
        parameterMap.put("os", WASdkProperties.getInstance().getOS());
        parameterMap.put("clientId", WASdkProperties.getInstance().getClientId());
        parameterMap.put("appId", WASdkProperties.getInstance().getSdkAppId());
        parameterMap.put("userId", WASdkProperties.getInstance().getUserId());
        parameterMap.put("timestamp", timestamp);
        parameterMap.put("logInfo", StringUtil.isEmpty(logInfo) ? "" : logInfo);
        parameterMap.put("extInfo", StringUtil.isEmpty(extInfo) ? "" : extInfo);
        parameterMap.put("osign", sign);

        WAResult result = new WAResult<>();

        try {
            HttpResult<String> httpResult = HttpRequest.httpPostRequest(TAG, WASdkProperties.getInstance().getSdkRequestBaseUrl() + "/v1/client_purchase_log.do", parameterMap);
            String response = httpResult.getResponseData();
            if (HttpURLConnection.HTTP_OK == httpResult.getResponseCode()) {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");

                result.setCode(code);
                result.setMessage(message);
            } else {
                result.setCode(400);
                result.setMessage("Http request error");
            }
        } catch (IOException e) {
            LogUtil.d(TAG, "Report purchase log -- Exception:" + LogUtil.getStackTrace(e));
            result.setCode(-205);
            result.setMessage(LogUtil.getStackTrace(e));
        } catch (JSONException e) {
            LogUtil.d(TAG, "Report purchase log -- Exception:" + LogUtil.getStackTrace(e));
            result.setCode(-205);
            result.setMessage(LogUtil.getStackTrace(e));
        }
        return result;
    }

}
