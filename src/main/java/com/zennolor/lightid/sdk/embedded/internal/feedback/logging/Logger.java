package com.zennolor.lightid.sdk.embedded.internal.feedback.logging;

import android.util.Log;

public class Logger {
    private static String FORMAT = "<<-- LightID SDK Log -->>[Thread:%s]%s";
    private static String exceptionMessage = "<<-- LightID SDK Log -->>Exception!!";

    public enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    // ERROR 以外は出力しない
    public static void writeLog(LogLevel level, String tag, String message) {
        if (Logger.LogLevel.DEBUG.equals(level)) {
        } else if (Logger.LogLevel.INFO.equals(level)) {
        } else if (Logger.LogLevel.WARN.equals(level)) {
        } else if (Logger.LogLevel.ERROR.equals(level)) {
            Log.e(tag, message);
        }
    }

    public static void log(LogLevel level, String tag, String message, Object... args) {
        try {
            // The message is formatted with args alone (a message without args is taken as it
            // is), then put into FORMAT; any format error goes only to stderr.
            message = String.format(FORMAT, Thread.currentThread().getName(),
                    args.length == 0 ? message : String.format(message, args));
            writeLog(level, tag, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always writes at error level with the stack trace, whatever LogLevel other calls use.
     */
    public static void logException(String tag, Throwable tr) {
        Log.e(tag, exceptionMessage, tr);
    }
}
