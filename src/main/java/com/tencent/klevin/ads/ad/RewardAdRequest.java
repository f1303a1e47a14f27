/*
 * Immutable reward video request built through its Builder. It holds the reward time in seconds,
 * an auto-mute flag and a reward trigger value, each read from the builder once at build time.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

/**
 * 激励视频广告请求
 */
public class RewardAdRequest extends AdRequest {
    private final int rewardTime;
    private final boolean autoMute;
    private final int rewardTrigger;

    /**
     * Values are taken as given: a builder that sets nothing yields rewardTime 0, autoMute false
     * and rewardTrigger 0.
     */
    private RewardAdRequest(Builder builder) {
        this.rewardTime = builder.rewardTime;
        this.autoMute = builder.autoMute;
        this.rewardTrigger = builder.rewardTrigger;
    }

    @Override
    public AdType getAdType() {
        return AdType.REWARD_AD;
    }

    /**
     * @return 获得奖励所需的播放时长（秒）
     */
    public int getRewardTime() {
        return rewardTime;
    }

    public boolean isAutoMute() {
        return autoMute;
    }

    public int getRewardTrigger() {
        return rewardTrigger;
    }

    /**
     * No setter checks its argument, so zero or negative reward times pass through unchanged.
     */
    public static class Builder {
        private int rewardTime;
        private boolean autoMute;
        private int rewardTrigger;

        public Builder rewardTime(int rewardTime) {
            this.rewardTime = rewardTime;
            return this;
        }

        public Builder autoMute(boolean autoMute) {
            this.autoMute = autoMute;
            return this;
        }

        public Builder rewardTrigger(int rewardTrigger) {
            this.rewardTrigger = rewardTrigger;
            return this;
        }

        public RewardAdRequest build() {
            return new RewardAdRequest(this);
        }
    }
}
