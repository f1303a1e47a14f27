/*
 * Builds one full-link log record from the caller's fields and stores it in the ad database on a
 * background executor, so the caller never waits on disk. The record is fully built before the
 * task is posted. The background task only opens the database, makes sure its tables exist and
 * inserts the record.
 */
package com.tencent.klevin.base.report;

import android.content.Context;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.storage.AdDatabase;
import com.tencent.klevin.ads.storage.ReportItem;
import com.tencent.klevin.protocol.logreport.nano.Logreport.MsgItem;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.Position;
import com.tencent.klevin.utils.TaskExecutor;

import java.util.Collections;

/**
 * 全链路日志记录：每个事件在后台线程写入 klevin_ad.db
 */
public class EventReporter {

    public static void report(String module, String requestId, String cmd, int resultCode, String errMsg,
                              String param, int logLevel, String message, String reportState,
                              Position positions, int costTime) {
        final MsgItem msgItem = new MsgItem();
        msgItem.msgTimestamp = System.currentTimeMillis();
        msgItem.module = module;
        msgItem.requestId = requestId;
        msgItem.cmd = cmd;
        // The message keeps the result code as text, so 0 becomes "0".
        msgItem.resultCode = String.valueOf(resultCode);
        msgItem.errMsg = errMsg;
        msgItem.param = param;
        msgItem.logLevel = logLevel;
        msgItem.message = message;
        msgItem.reportState = reportState;
        msgItem.positions = positions;
        msgItem.costTime = costTime;
        final ReportItem item = new ReportItem();
        item.setMsgItem(msgItem);
        // System.nanoTime is monotonic and can only be compared within one process run. It is
        // stored as text beside the wall-clock timestamp.
        item.setNanoTime(String.valueOf(System.nanoTime()));
        // The context is read on the calling thread, before the task is queued.
        final Context context = KlevinManager.getInstance().getContext();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AdDatabase database = AdDatabase.getInstance(context);
                // Runs before every insert, so the table exists even for the first event.
                database.initTables();
                database.getFullLinkTable().insertBatch(Collections.singletonList(item));
            }
        });
    }

    /**
     * 信息级事件，记录方式与{@link #report}相同
     */
    public static void reportInfo(String module, String requestId, String cmd, int resultCode, String errMsg,
                                  String param, int logLevel, String message, String reportState,
                                  Position positions, int costTime) {
        report(module, requestId, cmd, resultCode, errMsg, param, logLevel, message, reportState,
                positions, costTime);
    }
}
