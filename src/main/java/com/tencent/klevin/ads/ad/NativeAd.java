/*
 * Abstract native ad that the app places in its own layout. It exposes the title, an ad view with
 * its size, images, mute state, video callbacks, autoplay policy and play position, plus hooks for
 * skip, click and destroy.
 */
package com.tencent.klevin.ads.ad;

import android.view.View;

import java.util.List;

/**
 * 原生广告
 */
public abstract class NativeAd {

    public abstract String getTitle();

    /**
     * @return 广告视图，由应用添加到自己的界面中
     */
    public abstract View getAdView();

    public abstract int getAdViewWidth();

    public abstract int getAdViewHeight();

    public abstract List<NativeImage> getImageList();

    public abstract boolean isMute();

    public abstract void setMute(boolean muted);

    public abstract void setVideoAdListener(VideoAdListener videoAdListener);

    /**
     * @param policy 自动播放策略：0 Wi-Fi下自动播放，1 任何网络下自动播放，2 点击播放
     */
    public abstract void setAutoPlayPolicy(int policy);

    public abstract long getPlayPosition();

    /**
     * 用户跳过视频时调用
     */
    public abstract void onSkip();

    /**
     * 用户点击广告时调用，进入详情页
     */
    public abstract void handleAdClicked();

    public abstract void destroy();

    /**
     * Video playback callbacks. Most pass the ad, while onVideoError passes two integer codes and
     * onProgressUpdate passes a position and a duration.
     */
    public interface VideoAdListener {
        void onVideoCached(NativeAd ad);

        void onVideoLoad(NativeAd ad);

        void onVideoStartPlay(NativeAd ad);

        void onVideoComplete(NativeAd ad);

        void onVideoPaused(NativeAd ad);

        void onVideoError(int what, int extra);

        void onProgressUpdate(long position, long duration);
    }
}
