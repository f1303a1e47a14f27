/*
 * Row object for the full_link_log table. It holds the log message, its nanoTime kept as a String
 * to match the TEXT column, and a saved flag; the row id comes from DbEntity.
 */
package com.tencent.klevin.ads.storage;

import com.tencent.klevin.base.db.DbEntity;
import com.tencent.klevin.protocol.logreport.nano.Logreport.MsgItem;

/**
 * 全链路日志表的一行
 */
public class ReportItem extends DbEntity {
    private MsgItem msgItem;
    private String nanoTime;
    private boolean saved;

    public MsgItem getMsgItem() {
        return msgItem;
    }

    public void setMsgItem(MsgItem msgItem) {
        this.msgItem = msgItem;
    }

    public String getNanoTime() {
        return nanoTime;
    }

    public void setNanoTime(String nanoTime) {
        this.nanoTime = nanoTime;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
