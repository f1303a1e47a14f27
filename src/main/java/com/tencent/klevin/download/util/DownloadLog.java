/*
 * Routes download-module logs to ARMLog at DEBUG priority.
 */
package com.tencent.klevin.download.util;

import com.tencent.klevin.base.log.ARMLog;

/**
 * 下载模块日志
 */
public class DownloadLog {
    public static void log(String tag, String msg) {
        ARMLog.d(tag, msg);
    }
}
