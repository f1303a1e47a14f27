/*
 * Plays the creative video as the whole content view and fires the reward callback once, when
 * playback passes the reward duration or completes, whichever comes first. Player callbacks drive
 * a 500 ms polling task: onStart restarts it, onPause stops it, and each tick either rewards or
 * re-posts itself. reward removes the poller and is guarded by rewarded, so later completions or
 * ticks do nothing. A player error notifies the listener and finishes the page.
 */
package com.tencent.klevin.ads.view;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdErrorCode;
import com.tencent.klevin.ads.impl.RewardAdImpl;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.VideoPlayer;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.Position;
import com.tencent.klevin.utils.ThreadUtils;

/**
 * 激励视频广告页面：播放素材视频，播放满 adRewardDuration 秒或播放完成时发放奖励
 */
public class RewardAdActivity extends Activity {
    protected AdInfo adInfo;
    protected CustomVideoView videoView;
    private int rewardDuration;   // 获得奖励所需的播放时长，单位秒
    private boolean rewarded;     // 是否已发放奖励

    // 播放进度检查，播放满奖励时长时发放奖励
    private final Runnable rewardChecker = new Runnable() {
        @Override
        public void run() {
            // Seconds are widened to milliseconds as a long. For example, a duration of 15 rewards
            // on the first tick at or past 15000 ms, and a missing extra (0) rewards on the very
            // first tick.
            if (videoView.getCurrentPosition() >= rewardDuration * 1000L) {
                reward();
            } else {
                ThreadUtils.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adInfo = (AdInfo) getIntent().getSerializableExtra("adInfo");
        rewardDuration = getIntent().getIntExtra("adRewardDuration", 0);
        videoView = new CustomVideoView(this);
        videoView.setMediaPlayerListener(new VideoPlayer.MediaPlayerListener() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onStart() {
                // Removing first keeps a single polling chain when onStart fires again after a
                // pause or a replay.
                ThreadUtils.removeCallbacks(rewardChecker);
                ThreadUtils.postDelayed(rewardChecker, 500);
            }

            @Override
            public void onCompletion() {
                // 视频短于奖励时长时，播放完成即发放奖励
                reward();
            }

            @Override
            public void onPause() {
                ThreadUtils.removeCallbacks(rewardChecker);
            }

            @Override
            public void onBufferingUpdate() {
            }

            @Override
            public void onError(int what, int extra) {
                ARMLog.e("KLEVINSDK_rewardAd", "reward video play error, what=" + what + " extra=" + extra);
                RewardAd.RewardAdListener listener = RewardAdImpl.getCurrentListener();
                if (listener != null) {
                    listener.onAdError(AdErrorCode.AD_VIDEO_PLAY_ERROR.code, AdErrorCode.AD_VIDEO_PLAY_ERROR.message);
                }
                finish();
            }
        });
        // The source is set before mute and playback, and isAutoPlay runs last so that subclasses
        // overriding it can read adInfo.
        videoView.setDataSource(adInfo.getCreativePath());
        if (getIntent().getBooleanExtra("autoMute", false)) {
            videoView.mute();
        }
        setContentView(videoView);
        if (isAutoPlay()) {
            videoView.playVideo();
        }
    }

    /**
     * 是否自动开始播放，互动广告可关闭
     */
    protected boolean isAutoPlay() {
        return true;
    }

    private void reward() {
        ThreadUtils.removeCallbacks(rewardChecker);
        if (rewarded) {
            return;
        }
        rewarded = true;
        RewardAd.RewardAdListener listener = RewardAdImpl.getCurrentListener();
        if (listener != null) {
            listener.onReward();
        }
        Position position = new Position();
        // The trigger comes from the intent extra, 0 when absent, and is carried in the reported
        // Position.
        position.adRewardTrigger = getIntent().getIntExtra("adRewardTrigger", 0);
        EventReporter.report("ad", "", "ad_reward", 0, "", "", 2, "", "", position, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThreadUtils.removeCallbacks(rewardChecker);
        // The poller is removed before the player is released, so no tick reads a released player.
        videoView.releasePlayer();
        RewardAdImpl.clearCurrentListener();
    }
}
