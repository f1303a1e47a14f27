/*
 * Player contract whose only member is the state-callback interface that the reward page passes to
 * CustomVideoView.setMediaPlayerListener.
 */
package com.tencent.klevin.ads.nativ.view;

/**
 * 视频播放器
 */
public interface VideoPlayer {

    /**
     * 播放器状态回调，均在主线程执行
     */
    interface MediaPlayerListener {
        /** 视频准备完成 */
        void onLoaded();

        /** 开始播放 */
        void onStart();

        void onCompletion();

        void onPause();

        void onBufferingUpdate();

        void onError(int what, int extra);
    }
}
