/*
 * Schedules work on the main thread through one shared Handler, so removeCallbacks can cancel what
 * postDelayed queued from any caller.
 */
package com.tencent.klevin.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程任务工具，所有任务共用一个主线程Handler
 */
public class ThreadUtils {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN_HANDLER.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        MAIN_HANDLER.removeCallbacks(runnable);
    }

    /**
     * 已在主线程时直接执行，否则投递到主线程
     */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells whether the caller is already on the main thread; if so, the
        // task runs synchronously before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
