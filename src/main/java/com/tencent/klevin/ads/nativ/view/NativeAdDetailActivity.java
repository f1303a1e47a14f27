/*
 * Full-screen detail screen that borrows the native ad's video view and controller from
 * NativeVideoHolder. It shows them under the ad title on a black background and gives them back
 * when it leaves. giveBack moves both views into the holder's media view and clears the holder,
 * whether the screen ends through finish or onDestroy.
 */
package com.tencent.klevin.ads.nativ.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.klevin.ads.bean.AdInfo;

/**
 * 原生视频详情页：全屏显示交来的视频与控制层及广告标题，离开时交还给原来的广告视图
 */
public class NativeAdDetailActivity extends Activity {
    private NativeMediaView container;
    private CustomVideoView videoView;
    private VideoControllerView controllerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = NativeVideoHolder.getVideoView();
        controllerView = NativeVideoHolder.getControllerView();
        // Without both views there is nothing to show. finish then calls giveBack, which returns
        // at once because container is still null.
        if (videoView == null || controllerView == null) {
            finish();
            return;
        }
        // The title falls back to empty text when the adInfo extra is missing.
        AdInfo adInfo = (AdInfo) getIntent().getSerializableExtra("adInfo");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);

        TextView titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setPadding(24, 24, 24, 24);
        titleView.setText(adInfo != null ? adInfo.getTitle() : "");
        root.addView(titleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        container = new NativeMediaView(this);
        // Sized from the video dimensions stored in NativeVideoHolder.
        container.setVideoSize(NativeVideoHolder.getWidth(), NativeVideoHolder.getHeight());
        container.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(controllerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(root);
    }

    @Override
    public void finish() {
        // finish and onDestroy both call giveBack. The null container left by the first call makes
        // the second one a no-op.
        giveBack();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        giveBack();
        super.onDestroy();
    }

    /**
     * 将视频与控制层交还给信息流中的广告视图，并清空交接
     */
    private void giveBack() {
        if (container == null) {
            return;
        }
        NativeMediaView mediaView = NativeVideoHolder.getMediaView();
        // A view can have only one parent, so both views must leave this container before being
        // added to the media view.
        container.removeView(videoView);
        container.removeView(controllerView);
        // With no media view to receive them, the views stay detached.
        if (mediaView != null) {
            mediaView.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mediaView.addView(controllerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        NativeVideoHolder.clear();
        container = null;
    }
}
