/*
 * Hosts a native video ad and, once setVideoSize has given a non-zero size, measures its height
 * from the width and the video aspect ratio. Attach, detach, window-visibility and visibility
 * changes reach the single ViewStatusListener after the framework has handled them. Touches reach
 * it before the children see them. Each forward is skipped while no listener is set, so the
 * listener can be set or replaced at any time.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 原生视频广告的容器：按视频宽高比测量，并把窗口与可见性变化交给监听者
 */
public class NativeMediaView extends FrameLayout {
    /**
     * Video dimensions in pixels. Both stay 0 until setVideoSize is called, and while either is 0
     * onMeasure falls back to plain FrameLayout measuring.
     */
    private int videoWidth;
    private int videoHeight;
    private ViewStatusListener viewStatusListener;

    public NativeMediaView(Context context) {
        super(context);
    }

    /**
     * 设置视频尺寸，测量时高度按宽度与视频宽高比计算
     */
    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        // A size change after the first layout needs this to re-run onMeasure with the new ratio.
        requestLayout();
    }

    public void setViewStatusListener(ViewStatusListener listener) {
        this.viewStatusListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The long product keeps the multiplication from overflowing int before the division.
            // For example, width 1080 with a 1920x1080 video gives 1080*1080/1920 = 607 (607.5
            // truncated), which is forced as an exact height whatever the parent asked for.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (int) ((long) width * videoHeight / videoWidth), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewStatusListener != null) {
            viewStatusListener.onAttached();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (viewStatusListener != null) {
            viewStatusListener.onDetached();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (viewStatusListener != null) {
            viewStatusListener.onWindowVisibilityChanged(visibility);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (viewStatusListener != null) {
            // INVISIBLE and GONE both arrive as false.
            viewStatusListener.onVisibleChanged(visibility == VISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (viewStatusListener != null) {
            // The listener cannot consume the event; the return value comes only from super.
            viewStatusListener.onTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 广告视图的点击监听
     */
    public interface OnMediaClickListener extends View.OnClickListener {
    }
}
