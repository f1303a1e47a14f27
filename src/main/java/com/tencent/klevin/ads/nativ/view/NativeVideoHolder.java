/*
 * Process-wide static slot that hands one native video's views, controller, size and mute flag
 * over to the detail page. Every field is static, so only one video is held at a time and a second
 * setter call replaces the first. clear resets every field to null, 0 or false.
 */
package com.tencent.klevin.ads.nativ.view;

import android.view.View;

/**
 * 将原生视频的视图交给详情页，详情页关闭时交还并清空
 */
public class NativeVideoHolder {
    private static NativeMediaView mediaView;
    private static CustomVideoView videoView;
    private static VideoControllerView controllerView;
    private static VideoControllerView.ControllerListener controllerListener;
    private static int width;
    private static int height;
    private static boolean mute;

    public static NativeMediaView getMediaView() {
        return mediaView;
    }

    public static void setMediaView(NativeMediaView view) {
        mediaView = view;
    }

    public static CustomVideoView getVideoView() {
        return videoView;
    }

    public static void setVideoView(CustomVideoView view) {
        videoView = view;
    }

    public static VideoControllerView getControllerView() {
        return controllerView;
    }

    public static void setControllerView(VideoControllerView view) {
        controllerView = view;
    }

    public static void setControllerListener(VideoControllerView.ControllerListener listener) {
        controllerListener = listener;
    }

    public static int getWidth() {
        return width;
    }

    public static void setWidth(int w) {
        width = w;
    }

    public static int getHeight() {
        return height;
    }

    public static void setHeight(int h) {
        height = h;
    }

    public static void setMute(boolean muted) {
        mute = muted;
    }

    /**
     * @return 该视频View是否正交给详情页显示
     */
    public static boolean isShowingInDetail(View view) {
        // This is an identity comparison. A null view is never reported as shown, even when no
        // video view is held.
        return view != null && view == videoView;
    }

    public static void clear() {
        mediaView = null;
        videoView = null;
        controllerView = null;
        controllerListener = null;
        width = 0;
        height = 0;
        mute = false;
    }
}
