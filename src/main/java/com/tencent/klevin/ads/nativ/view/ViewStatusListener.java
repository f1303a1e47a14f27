/*
 * Callbacks that NativeMediaView fires around its attach, detach, visibility and touch handling;
 * onVisibleChanged gets true only for VISIBLE.
 */
package com.tencent.klevin.ads.nativ.view;

import android.view.MotionEvent;

/**
 * 广告视图状态回调
 */
public interface ViewStatusListener {
    void onAttached();

    void onDetached();

    void onWindowVisibilityChanged(int visibility);

    void onVisibleChanged(boolean isVisible);

    void onTouch(MotionEvent event);
}
