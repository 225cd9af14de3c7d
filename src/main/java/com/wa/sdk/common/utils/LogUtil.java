/*
 * Static logging front that routes every level through one private method. Each public overload
 * only picks a level, and the LoggerInterface forms also take the tag and source from the object.
 * The shared method adds the source as a prefix and writes to logcat depending on the level and
 * the debug flag. In debug mode it also forwards the line to WACommonProxy. The debug flag is
 * static state changed only through setDebugMode.
 */
package com.wa.sdk.common.utils;

import android.text.TextUtils;
import android.util.Log;

import com.wa.sdk.common.WACommonProxy;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 日志工具类
 */
public class LogUtil {

    public static final String TAG = "WASDK";

    private static boolean mDebugMode = false;

    private LogUtil() {
    }

    /**
     * Renders a throwable's full stack trace into a string by printing it into an in-memory
     * writer. An error while closing that writer is printed, and the collected text is still
     * returned.
     */
    public static String getStackTrace(Throwable e) {
        String result;
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.close();
        result = writer.toString();
        try {
            writer.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * The loggable must be non-null, because its tag and source are read before anything is
     * logged.
     */
    public static void d(LoggerInterface loggable, String msg) {
        log(Log.DEBUG, loggable.getLogTag(), loggable.getLogSource(), msg);
    }
    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, null, msg);
    }
    public static void d(String tag, String source, String msg) {
        log(Log.DEBUG, tag, source, msg);
    }

    public static void e(LoggerInterface loggable, String msg) {
        log(Log.ERROR, loggable.getLogTag(), loggable.getLogSource(), msg);
    }
    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, null, msg);
    }
    public static void e(String tag, String source, String msg) {
        log(Log.ERROR, tag, source, msg);
    }

    public static void i(LoggerInterface loggable, String msg) {
        log(Log.INFO, loggable.getLogTag(), loggable.getLogSource(), msg);
    }
    public static void i(String tag, String msg) {
        log(Log.INFO, tag, null, msg);
    }
    public static void i(String tag, String source, String msg) {
        log(Log.INFO, tag, source, msg);
    }

    public static void v(LoggerInterface loggable, String msg) {
        log(Log.VERBOSE, loggable.getLogTag(), loggable.getLogSource(), msg);
    }
    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, null, msg);
    }
    public static void v(String tag, String source, String msg) {
        log(Log.VERBOSE, tag, source, msg);
    }

    public static void w(LoggerInterface loggable, String msg) {
        log(Log.WARN, loggable.getLogTag(), loggable.getLogSource(), msg);
    }
    public static void w(String tag, String msg) {
        log(Log.WARN, tag, null, msg);
    }
    public static void w(String tag, String source, String msg) {
        log(Log.WARN, tag, source, msg);
    }

    private static void log(int logLevel, String tag, String source, String msg) {
        // A null or empty source leaves the message unchanged; otherwise source "Pay" and message
        // "ok" become "Pay: ok".
        if(!TextUtils.isEmpty(source)) {
            msg = source + ": " + msg;
        }
        switch (logLevel) {
            // Verbose, debug and info reach logcat only in debug mode, while warnings and errors
            // are always written. Any other level value writes nothing to logcat.
            case Log.VERBOSE:
                if (mDebugMode) {
                    Log.v(tag, msg);
                }
                break;
            case Log.DEBUG:
                if (mDebugMode) {
                    Log.d(tag, msg);
                }
                break;
            case Log.INFO:
                if (mDebugMode) {
                    Log.i(tag, msg);
                }
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
        }

        // In debug mode each call, whatever its level, is also passed to WACommonProxy with the
        // message that already carries the prefix.
        if (mDebugMode) {
            WACommonProxy.log(tag, msg);
        }
    }

    public static boolean isDebugMode() {
        return mDebugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public interface LoggerInterface {
        public String getLogTag();

        public String getLogSource();
    }
}
