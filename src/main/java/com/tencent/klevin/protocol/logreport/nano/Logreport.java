/*
 * Plain message class for one full-link log record, filled field by field by EventReporter. Its
 * string fields start empty rather than null.
 */
package com.tencent.klevin.protocol.logreport.nano;

import com.tencent.klevin.protocol.sspservice.nano.Sspservice.Position;

/**
 * 日志上报协议消息
 */
public interface Logreport {

    /**
     * 一条全链路日志
     */
    final class MsgItem {
        public long msgTimestamp;
        public String module = "";
        public String requestId = "";
        public String cmd = "";
        public String resultCode = "";
        public String errMsg = "";
        public String param = "";
        public int logLevel;
        public String message = "";
        public String reportState = "";
        /**
         * Null unless the caller passes a Position.
         */
        public Position positions;
        public int costTime;
    }
}
