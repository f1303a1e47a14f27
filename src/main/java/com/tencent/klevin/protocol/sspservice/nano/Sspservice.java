/*
 * Plain data holder for an ad position: its id, its ad count and its reward trigger value.
 */
package com.tencent.klevin.protocol.sspservice.nano;

/**
 * SSP服务协议消息
 */
public interface Sspservice {

    /**
     * 广告位信息
     */
    final class Position {
        public long posId;
        public int adCount;
        public int adRewardTrigger;
    }
}
