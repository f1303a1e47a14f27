/*
 * Decides whether a view counts as visible. The view must be attached and shown, the app must
 * optionally be in the foreground, and the on-screen rectangle must cover at least minRatio of the
 * view's full area. The reserved argument is never read.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.tencent.klevin.base.observer.ObserverManager;

/**
 * 视图可见性检查
 */
public class VisibilityUtils {

    /**
     * @param context         上下文
     * @param view            要检查的视图
     * @param reserved        保留参数，检查不使用（调用方均传50）
     * @param minRatio        屏幕上可见部分占视图面积的最小比例
     * @param checkForeground 是否要求应用在前台
     * @return 视图已显示在窗口中，且可见部分达到 minRatio
     */
    public static boolean isViewVisible(Context context, View view, int reserved, double minRatio,
                                        boolean checkForeground) {
        if (view == null || !view.isAttachedToWindow() || !view.isShown()) {
            return false;
        }
        if (checkForeground && !ObserverManager.getInstance().isAppForeground()) {
            return false;
        }
        // Areas are computed as long so that large dimensions cannot overflow int. For a 1080x1920
        // view with minRatio 0.5, at least 1,036,800 visible pixels are needed.
        long area = (long) view.getWidth() * view.getHeight();
        Rect rect = new Rect();
        // A zero-sized view is never visible, even when minRatio is 0.
        if (area <= 0 || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        return (long) rect.width() * rect.height() >= minRatio * area;
    }
}
