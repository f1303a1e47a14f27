/*
 * Gates SDK log calls behind a global on/off switch and a minimum android.util.Log priority, then
 * forwards them to Log.
 */
package com.tencent.klevin.base.log;

import android.util.Log;

/**
 * SDK日志，基于android.util.Log。v至e仅在开启日志且不低于日志等级时输出，s总是输出
 */
public class ARMLog {
    private static boolean enabled = false;
    // android.util.Log 优先级，默认 INFO(4)，与配置 file_log_level 一致
    private static int level = Log.INFO;

    public static void enableLog(boolean enable) {
        enabled = enable;
    }

    /**
     * Takes an android.util.Log priority constant; a lower value lets more calls through.
     */
    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    /**
     * With the default level INFO (4), d() at DEBUG (3) is dropped and w() at WARN (5) is printed,
     * but only after enableLog(true); both settings are static and shared by the whole process.
     */
    private static boolean loggable(int priority) {
        return enabled && priority >= level;
    }

    public static void v(String tag, String msg) {
        if (loggable(Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (loggable(Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (loggable(Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (loggable(Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (loggable(Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (loggable(Log.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * Ignores both the switch and the level, and always writes at INFO priority.
     */
    public static void s(String tag, String msg) {
        Log.i(tag, msg);
    }
}
