/*
 * Abstract reward ad; its listener adds onReward to AdListener.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.listener.AdListener;

public abstract class RewardAd {

    public abstract boolean isValid();

    public abstract void setListener(RewardAdListener listener);

    public abstract void show();

    public interface RewardAdListener extends AdListener {
        /**
         * 播放达到奖励时长（或播放完成）时回调
         */
        void onReward();
    }
}
