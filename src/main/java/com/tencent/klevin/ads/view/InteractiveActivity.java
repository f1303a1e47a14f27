/*
 * Reward page variant that vibrates in a loop while it is in the foreground and starts playback
 * when the video is tapped. The loop starts in onResume and is cancelled in onPause, so it stops
 * whenever the page leaves the foreground.
 */
package com.tencent.klevin.ads.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

import com.tencent.klevin.base.config.AdConfigParser;
import com.tencent.klevin.utils.ThreadUtils;

/**
 * 互动激励广告页面（模板301、302）：展示期间按配置周期震动，关闭自动播放时点击视频开始播放
 */
public class InteractiveActivity extends RewardAdActivity {
    private Vibrator vibrator;

    // 每隔 interactive_vibrate_interval_time 毫秒震动 interactive_vibrate_time 毫秒
    private final Runnable vibrateTask = new Runnable() {
        @Override
        public void run() {
            // Each run vibrates, then re-posts itself, re-reading both config values every time.
            // For example, a time of 200 and an interval of 1000 give a 200 ms buzz about once a
            // second.
            vibrator.vibrate(AdConfigParser.getInstance().getInteractiveVibrateTime());
            ThreadUtils.postDelayed(this, AdConfigParser.getInstance().getInteractiveVibrateIntervalTime());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // This is set after super.onCreate because that is where videoView is created. It plays on
        // tap even when autoplay is on.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.playVideo();
            }
        });
    }

    @Override
    protected boolean isAutoPlay() {
        // Called from the parent's onCreate after adInfo has been read from the intent, so adInfo
        // is already set here.
        return !AdConfigParser.getInstance().isInteractiveAutoPlayOff(adInfo.getTemplate());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThreadUtils.postDelayed(vibrateTask, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ThreadUtils.removeCallbacks(vibrateTask);
    }
}
