/*
 * Sends an ad event and its request id to EventReporter, filling the remaining arguments with
 * fixed values.
 */
package com.tencent.klevin.utils;

import com.tencent.klevin.base.report.EventReporter;

/**
 * 广告事件上报
 */
public class ReportUtils {
    public static void reportEvent(String requestId, String event) {
        EventReporter.report("ad", requestId, event, 0, "", "", 2, "", "", null, 0);
    }
}
