/*
 * Overlay drawn over a video: a cover image, a centered loading spinner, a centered action button
 * and a bottom progress bar, added in that order so later children draw on top. The show methods
 * switch which of these are visible and record in action what a button tap means. A tap is routed
 * to ControllerListener.onStartClicked or onPlayClicked according to action. The cover is fetched
 * on the SDK HTTP pool and applied on the UI thread. In control mode 0, the progress bar hides
 * itself 3 seconds after startAutoHide.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpCallback;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpRequest;
import com.tencent.klevin.base.http.HttpResponse;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.ThreadUtils;

import java.io.IOException;

/**
 * 视频控制层：封面、加载中、中间按钮（播放/重播/点击加载/加载失败）与底部进度条
 */
public class VideoControllerView extends FrameLayout {
    private final ImageView coverView;
    private final ProgressBar loadingView;
    private final TextView actionButton;
    private final ProgressBar progressBar;
    private ControllerListener controllerListener;
    private int controlMode;          // 控制模式，0 信息流：控制栏自动隐藏
    private int action;               // 中间按钮的动作：0 无，1 播放，2 点击加载
    private boolean completed;        // 播放完成，按钮显示“重播”

    private final Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(GONE);
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        loadingView = new ProgressBar(context);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        actionButton = new TextView(context);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setBackgroundColor(0x99000000);
        actionButton.setPadding(32, 16, 32, 16);
        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 加载失败时按钮只消费点击
                if (controllerListener == null || action == 0) {
                    return;
                }
                // Any non-zero action other than 2 is treated as play, which covers the replay
                // label too.
                if (action == 2) {
                    controllerListener.onStartClicked();
                } else {
                    controllerListener.onPlayClicked();
                }
            }
        });
        addView(actionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Horizontal style with max 100, so setProgress takes a percentage from 0 to 100. It sits
        // 8 px tall along the bottom edge.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, 8, Gravity.BOTTOM));
    }

    public void setControllerListener(ControllerListener listener) {
        this.controllerListener = listener;
    }

    public void setControlMode(int mode) {
        this.controlMode = mode;
    }

    /**
     * 通过SDK的HTTP客户端拉取封面并显示
     */
    public void setCoverUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // The request runs on the HTTP pool, and both callbacks arrive on that pool thread, not on
        // the UI thread.
        HttpClient.newCall(new HttpRequest.Builder().url(url).get().build()).enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                ARMLog.e("KLEVINSDK_videoController", "cover load failed: " + e.getMessage());
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                // The body must be read here because HttpCall closes the response as soon as
                // onResponse returns. The status code is not checked, so a non-image response just
                // fails to decode and is logged with its code.
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                if (bitmap == null) {
                    ARMLog.e("KLEVINSDK_videoController", "cover decode failed, code=" + response.code());
                    return;
                }
                // Decoding stays on the pool thread; only the view update is posted to the UI
                // thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        coverView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    public void showLoading() {
        actionButton.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
    }

    /**
     * Shared by every button state: it hides the spinner, stores the tap action and shows the
     * label. action keeps its last value after the button is hidden.
     */
    private void showButton(String text, int buttonAction) {
        loadingView.setVisibility(GONE);
        action = buttonAction;
        actionButton.setText(text);
        actionButton.setVisibility(VISIBLE);
    }

    public void showPlayButton() {
        // completed is set by showCompleted and cleared by hidePlayButton, and it picks the replay
        // label. A tap calls onPlayClicked either way.
        showButton(completed ? "重播" : "播放", 1);
    }

    public void hidePlayButton() {
        completed = false;
        loadingView.setVisibility(GONE);
        actionButton.setVisibility(GONE);
    }

    public void showLoadFailed() {
        // Action 0 makes the click handler return without notifying the listener.
        showButton("加载失败", 0);
    }

    /**
     * 视频已缓存，等待播放
     */
    public void showReadyState() {
        loadingView.setVisibility(GONE);
        actionButton.setVisibility(GONE);
    }

    /**
     * 视频未下载，显示“点击加载”
     */
    public void showPreloadState() {
        showButton("点击加载", 2);
    }

    public void setProgress(int percent) {
        progressBar.setProgress(percent);
    }

    public void showCompleted() {
        completed = true;
        // Cancels any pending auto-hide so it cannot run after playback has ended.
        ThreadUtils.removeCallbacks(autoHide);
        progressBar.setVisibility(GONE);
        coverView.setVisibility(VISIBLE);
    }

    /**
     * 播放中：隐藏封面，显示进度条
     */
    public void showControls() {
        coverView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * 信息流模式下3秒后隐藏控制栏
     */
    public void startAutoHide() {
        // Removing first means repeated calls restart the 3-second countdown instead of stacking.
        // In any mode other than 0, nothing is posted and the bar stays visible.
        ThreadUtils.removeCallbacks(autoHide);
        if (controlMode == 0) {
            ThreadUtils.postDelayed(autoHide, 3000);
        }
    }

    public interface ControllerListener {
        /** 点击“点击加载” */
        void onStartClicked();

        /** 点击播放 */
        void onPlayClicked();
    }
}
