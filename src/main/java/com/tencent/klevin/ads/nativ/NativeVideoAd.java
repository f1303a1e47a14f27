/*
 * Runs a native feed video ad: it builds a media view that holds a video view and a controller
 * overlay, then plays a locally cached video file based on on-screen visibility, the autoplay
 * policy and user taps. Once a cached path arrives through handleVideoUrl or handleVideoLoaded,
 * onVideoReady marks the ad paused and starts polling tasks scheduled with
 * ThreadUtils.postDelayed. A state poller pauses or resumes playback as the view leaves or enters
 * the screen, and a progress poller feeds the progress bar, the quarter tracking events and the
 * listener. A visibility poller reports exposure once, then hands over to an off-screen poller
 * that reports play stats. Clicking the ad moves the views into NativeVideoHolder and opens
 * NativeAdDetailActivity; while they are shown there, pause and destroy return early.
 */
package com.tencent.klevin.ads.nativ;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.ad.NativeImage;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.AdVideoInfo;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity;
import com.tencent.klevin.ads.nativ.view.NativeMediaView;
import com.tencent.klevin.ads.nativ.view.NativeVideoHolder;
import com.tencent.klevin.ads.nativ.view.VideoControllerView;
import com.tencent.klevin.ads.nativ.view.VideoPlayer;
import com.tencent.klevin.ads.nativ.view.ViewStatusListener;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.ThreadUtils;
import com.tencent.klevin.utils.VisibilityUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeVideoAd extends BaseNativeAd {
    private CustomVideoView videoView;
    private VideoControllerView controllerView;
    private NativeMediaView mediaView;
    private NativeAd.VideoAdListener videoAdListener;
    /**
     * Read only by shouldAutoPlay: 0 plays on network type 1 only, 1 plays on any network, 2 waits
     * for a tap; setAutoPlayPolicy maps out-of-range values to 1.
     */
    private int autoPlayPolicy = 1; // 自动播放策略，默认任何网络下自动播放

    private boolean autoDownload;             // 是否自动下载
    private String videoPath;                   // 视频本地缓存路径
    private String coverUrl;                  // 视频封面
    private int videoWidth;                   // 视频宽
    private int videoHeight;                  // 视频高

    /**
     * 0 before the first play, 1 playing, 2 paused, 3 completed; stateChecker only keeps polling
     * in states 1 and 2.
     */
    private int playState;    // 前台播放状态

    private long posId;
    /**
     * Time at which the view was first seen in the current visible stretch; 0 means not currently
     * visible, and any hidden check resets it.
     */
    private long visibleSince;

    /**
     * Set by any play or ad tap; it makes shouldAutoPlay ignore the network policy, unless
     * userPaused is also set.
     */
    private boolean clicked;
    /**
     * Set when handleVideoUrl receives an empty url; tryAutoPlay only reloads when this is set and
     * no local path is known.
     */
    private boolean urlEmpty; // 返回的videoUrl是否为空
    private boolean loadFailed;     // 视频下载失败，显示下载失败界面
    private boolean exposed;        // 视频曝光
    private boolean userPaused;       // 用户暂停播放
    private boolean resumed;          // 是否已经播放过
    private boolean startReported;    // 是否已经上报过开始播放
    private boolean cachedNotified;   // 视频缓存完成后是否已执行回调
    private boolean attached;        // 是否已绑定到WindowView

    /**
     * Shared with NativeVideoHolder on click, so taps on the detail screen drive this same
     * instance.
     */
    private final VideoControllerView.ControllerListener controllerListener =
            new VideoControllerView.ControllerListener() {
                @Override
                public void onStartClicked() {
                    clicked = true;
                    userPaused = false;
                    tryAutoPlay();
                }

                @Override
                public void onPlayClicked() {
                    clicked = true;
                    userPaused = false;
                    // Playback starts only when part of the view is on screen; otherwise the tap
                    // just clears the pause flag for the next state poll.
                    if (isVisibleOnScreen()) {
                        startStateCheck();
                        playOrShowController();
                    }
                }
            };

    // 播放前台状态查询
    private boolean stateScheduled;
    /**
     * Polls every 500 ms while playing or paused, so scrolling the ad away pauses it and scrolling
     * back resumes it; any other state ends the loop and clears its scheduled flag.
     */
    private final Runnable stateChecker = new Runnable() {
        @Override
        public void run() {
            switch (playState) {
                case 1: // playing
                    pauseIfHidden();
                    ThreadUtils.postDelayed(this, 500);
                    break;

                case 2: // paused
                    resumeIfVisible();
                    ThreadUtils.postDelayed(this, 500);
                    break;

                default:
                    stopStateCheck();
                    break;
            }
        }
    };

    // 播放进度
    private boolean progressScheduled;
    /**
     * Reposts itself every second until stopProgressUpdates removes it, which happens on pause,
     * completion and destroy.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            ThreadUtils.postDelayed(this, 1000);
        }
    };

    // 曝光检查
    private boolean visibilityScheduled;
    private final Runnable visibilityChecker = new Runnable() {
        @Override
        public void run() {
            // Reposted before the check so that the stopVisibilityCheck call inside
            // checkVisibility removes this pending post; in the reverse order, the loop would keep
            // running after exposure.
            ThreadUtils.postDelayed(this, 200);
            checkVisibility();
        }
    };

    // 曝光后检查视频是否离开屏幕
    private boolean playCheckScheduled;
    private final Runnable playChecker = new Runnable() {
        @Override
        public void run() {
            // Reposted first for the same reason: stopPlayCheck inside reportOffscreen must cancel
            // this post.
            ThreadUtils.postDelayed(this, 200);
            reportOffscreen();
        }
    };

    public NativeVideoAd(NativeAdRequest request, AdInfo adInfo) {
        super(request, adInfo);
        // The ad type code is fixed for video ads; the other fields stay at 0 or null when the ad
        // carries no video info.
        this.adType = 1002;
        AdVideoInfo videoInfo = adInfo.getVideoInfo();
        if (videoInfo != null) {
            this.videoWidth = videoInfo.getWidth();
            this.videoHeight = videoInfo.getHeight();
            if (videoInfo.getCoverInfo() != null) {
                this.coverUrl = videoInfo.getCoverInfo().getUrl();
            }
            ARMLog.d("KLEVINSDK_nativeAd", "native video ad title=" + getTitle());
        }
    }

    /**
     * Called once the video is known to be visible; when autoplay is not allowed, the play button
     * is shown and a tap on it goes through controllerListener.
     */
    private void playOrShowController() {
        if (shouldAutoPlay()) {
            startPlayback();
        } else {
            if (controllerView != null) {
                controllerView.showPlayButton();
            }
        }
    }

    private void updateProgress() {
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        // A negative position or a zero duration means the player is not ready; the guard also
        // avoids dividing by zero.
        if (position < 0 || duration <= 0) {
            return;
        }
        // Integer percent, e.g. position 15000 of duration 60000 gives 1500000 / 60000 = 25.
        int progress = position * 100 / duration;
        controllerView.setProgress(progress);
        reportProgressQuarter(position, duration);
        if (videoAdListener != null) {
            videoAdListener.onProgressUpdate(position, duration);
        }
    }

    /**
     * Exposure needs the view visible (or shown on the detail screen) on two ticks at least 1000
     * ms apart; with 200 ms ticks it fires after about one to 1.2 seconds, and only once because
     * of exposed.
     */
    private void checkVisibility() {
        if (exposed) {
            stopVisibilityCheck();
            return;
        }
        // The views exist only after getAdView, and destroy clears them.
        if (mediaView == null || videoView == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Uses a 0.9 argument where isVisibleOnScreen uses 0.001, so counting the exposure needs
        // more of the view shown than starting playback does.
        boolean visible = VisibilityUtils.isViewVisible(KlevinManager.getInstance().getContext(), videoView, 50, 0.9, true)
                || NativeVideoHolder.isShowingInDetail(videoView);

        if (visible) {
            if (visibleSince > 0 && now - visibleSince >= 1000) {
                // 视频可见超过1秒时进行曝光上报
                this.reportExposure(videoView.getWidth(), videoView.getHeight());
                exposed = true;
                stopVisibilityCheck();
                // From here, reportOffscreen watches for the view to leave the screen.
                startPlayCheck();
            } else if (visibleSince <= 0) {
                visibleSince = System.currentTimeMillis();
            }
        } else {
            visibleSince = 0;
        }
    }

    private void startPlayCheck() {
        if (!playCheckScheduled) {
            playCheckScheduled = true;
            ThreadUtils.postDelayed(playChecker, 200);
        }
    }

    private void stopPlayCheck() {
        ThreadUtils.removeCallbacks(playChecker);
        playCheckScheduled = false;
    }

    // 视频不可见时上报播放数据并停止检查
    private void reportOffscreen() {
        boolean visible = VisibilityUtils.isViewVisible(KlevinManager.getInstance().getContext(), videoView, 50, 0.9, true)
                || NativeVideoHolder.isShowingInDetail(videoView);

        // Reports play stats once, with the current position, the first time the view leaves the
        // screen after exposure, then stops polling.
        if (!visible) {
            if (videoView != null) {
                PlayStatReporter.report(1000L, videoView.getCurrentPosition());
            } else {
                PlayStatReporter.report(1000L, 0L);
            }
            stopPlayCheck();
        }
    }

    private void setPlayState(int state) {
        this.playState = state;
    }

    private void reportProgressQuarter(int currentTime, int totalTime) {
        // Quarter marks are in whole seconds, e.g. duration 20000 ms gives 5, 10 and 15; a
        // position of 10400 ms gives pos 10, which sends the half event. Polls land once a second,
        // so each mark normally matches one poll.
        int firstQuarter = (totalTime / 4) / 1000;
        int twoQuarter = firstQuarter * 2;
        int threeQuarter = firstQuarter * 3;

        int pos = currentTime / 1000;
        if (pos == firstQuarter) {
            trackPlayEvent("ad_apk_play_one_quarter");
        }
        if (pos == twoQuarter) {
            trackPlayEvent("ad_apk_play_one_half");
        }
        if (pos == threeQuarter) {
            trackPlayEvent("ad_apk_play_three_quarter");
        }
    }

    private void trackPlayEvent(String eventType) {
        // The placeholder key is filled into the ad's tracking url template by
        // AdInfo.trackingEvent.
        Map<String, Object> params = new HashMap<>();
        params.put("{PLAY_EVENT_TYPE}", eventType);
        adInfo.trackingEvent(6, params);
    }

    private void tryAutoPlay() {
        // Reloads only when the server gave no url and nothing is cached; with a known path, this
        // does nothing and playback goes through startPlayback.
        if (StringUtils.isEmpty(videoPath) && urlEmpty) {
            if (controllerView != null) {
                controllerView.showLoading();
            }
            loadVideo();
        }
    }

    /**
     * Marks a fresh video as paused (2) so the state poller's resumeIfVisible can start it later;
     * a completed video keeps state 3 and is not replayed automatically.
     */
    private void onVideoReady() {
        notifyVideoCached();
        if (!isCompleted()) {
            setPlayState(2);
        }
        refreshControllerState();
        if (isVisibleOnScreen()) {
            ARMLog.d("KLEVINSDK_nativeAd", "native video ad visible after downloaded, title=" + getTitle());
            playOrShowController();
            startStateCheck();
            startVisibilityCheck();
        } else if (attached) {
            ARMLog.d("KLEVINSDK_nativeAd", "native video ad attached after downloaded, title=" + getTitle());
            startStateCheck();
            startVisibilityCheck();
        }
    }

    @Override
    public void handleVideoLoaded(String url) {
        // The url is used as a local file path; a missing file is treated like a load failure and
        // shows the failure view instead of playing.
        if (!FileUtils.exists(url)) {
            ARMLog.e("KLEVINSDK_nativeAd", "handleAdLoaded file not exist, url: " + url);
            loadFailed = true;
            showFallbackView();
            return;
        }
        this.videoPath = url;
        onVideoReady();
    }

    private void showFallbackView() {
        if (loadFailed && controllerView != null) {
            controllerView.hidePlayButton();
            // 显示加载失败界面
            controllerView.showLoadFailed();
        }
    }

    /**
     * cachedNotified makes this fire at most once, whether it is reached from onVideoReady or
     * setVideoAdListener, whichever comes later with a path set.
     */
    private void notifyVideoCached() {
        if (videoAdListener != null
                && !StringUtils.isEmpty(videoPath)
                && !cachedNotified) {
            cachedNotified = true;
            videoAdListener.onVideoCached(this);
        }
    }

    private void refreshControllerState() {
        if (StringUtils.isEmpty(videoPath) || controllerView == null) {
            return;
        }
        controllerView.showReadyState();
    }

    @Override
    public void onAdLoadError(int err, String errInfo) {
        ARMLog.e("KLEVINSDK_nativeAd", "handleAdLoadError err:" + err + " msg:" + errInfo);
        this.loadFailed = true;
        showFallbackView();
    }

    @Override
    public void onSkip() {
        // Falls back to 0 when no view was ever created or the view has been released.
        int duration = 0;
        if (videoView != null) {
            // 可能出现负值
            duration = Math.max(videoView.getCurrentPosition(), 0);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("{SKIP_EVENT_TYPE}", 1);
        param.put("{PLAY_DURATION}", duration);
        adInfo.trackingEvent(5, param);
    }

    @Override
    public void setAutoPlayPolicy(int policy) {
        // Values outside 0..2 fall back to 1, e.g. 5 becomes 1.
        this.autoPlayPolicy = policy < 0 || policy > 2 ? 1 : policy;
    }

    @Override
    public void destroy() {
        // While the detail screen owns the video and controller views, destroy does nothing, so
        // that screen keeps a live player.
        if (NativeVideoHolder.isShowingInDetail(videoView)) {
            return;
        }

        super.destroy();
        // Pollers are stopped before the player is released and videoView is set to null, because
        // the pending tasks read the view; the play stat is taken before release for the same
        // reason.
        stopStateCheck();
        stopProgressUpdates();
        stopVisibilityCheck();
        videoAdListener = null;

        if (videoView != null) {
            PlayStatReporter.report(1000L, videoView.getCurrentPosition());
        } else {
            PlayStatReporter.report(1000L, 0L);
        }

        if (videoView != null) {
            videoView.releasePlayer();
            videoView = null;
        }
        if (mediaView != null) {
            mediaView.removeAllViews();
            mediaView = null;
        }

        videoPath = null;
        stopPlayCheck(); // stop schedule
    }

    private void prepareController() {
        // Without auto download, the view shows its preload state; a later refreshControllerState
        // or showFallbackView call overrides it if a path is known or loading failed.
        if (!autoDownload && controllerView != null) {
            controllerView.showPreloadState();
        }
    }

    private void createVideoViews() {
        // Views are built once; later getAdView calls return the same media view.
        if (mediaView != null) {
            return;
        }

        videoView = new CustomVideoView(KlevinManager.getInstance().getContext());
        videoView.setDisableChangeControllerVisibility(true);
        videoView.setKeepScreenOn(true);
        // Must follow the creation of videoView, since setMute does nothing while the view is
        // null.
        setMute(true);   // 视频默认静音

        videoView.setMediaPlayerListener(
                new VideoPlayer.MediaPlayerListener() {
                    @Override
                    public void onLoaded() {
                        // The start event is tracked once per ad, even though onLoaded can run
                        // again after a replay.
                        if (!startReported) {
                            startReported = true;
                            trackPlayEvent("ad_apk_play_start");
                        }

                        if (videoAdListener != null) {
                            videoAdListener.onVideoLoad(NativeVideoAd.this);
                        }
                    }

                    @Override
                    public void onStart() {
                        // Also restarts progress updates when playback begins without
                        // startPlayback, e.g. from the detail screen's controls.
                        setPlayState(1);
                        startProgressUpdates();
                        if (videoAdListener != null) {
                            videoAdListener.onVideoStartPlay(NativeVideoAd.this);
                        }
                    }

                    @Override
                    public void onCompletion() {
                        // playState = 3
                        setPlayState(3);
                        stopProgressUpdates();
                        controllerView.setProgress(100);

                        controllerView.showCompleted();
                        controllerView.showPlayButton();
                        trackPlayEvent("ad_apk_play_complete");
                        if (videoAdListener != null) {
                            videoAdListener.onVideoComplete(NativeVideoAd.this);
                        }
                    }

                    @Override
                    public void onPause() {
                        if (videoAdListener != null) {
                            videoAdListener.onVideoPaused(NativeVideoAd.this);
                        }
                    }

                    @Override
                    public void onBufferingUpdate() {
                    }

                    @Override
                    public void onError(int what, int extra) {
                        ARMLog.e("KLEVINSDK_nativeAd", "native video ad play error, title=" + getTitle()
                                + " what=" + what + " extra=" + extra);
                        if (videoAdListener != null) {
                            videoAdListener.onVideoError(what, extra);
                        }
                    }
                });

        controllerView = new VideoControllerView(KlevinManager.getInstance().getContext());
        controllerView.setControllerListener(controllerListener);
        controllerView.setControlMode(0);
        controllerView.setKeepScreenOn(true);
        controllerView.setCoverUrl(coverUrl);
        // Loading is shown first, and the next three calls switch it to preload, ready or failure
        // from the state captured before the views existed; their order decides which one wins.
        controllerView.showLoading();

        videoView.setVideoController(controllerView);
        prepareController();
        refreshControllerState();
        showFallbackView();

        mediaView = new NativeMediaView(KlevinManager.getInstance().getContext());
        mediaView.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mediaView.addView(controllerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Passes the video's own size from the ad info, so it stays 0 by 0 when that info was
        // missing.
        mediaView.setVideoSize(videoWidth, videoHeight);

        // 当视频detach时，暂停视频播放
        mediaView.setViewStatusListener(
                new ViewStatusListener() {
                    @Override
                    public void onAttached() {
                        // 将视频View绑定到WindowView上
                        attached = true;
                        ARMLog.d("KLEVINSDK_nativeAd", "native video ad attach to window, title=" + getTitle());
                        startStateCheck();
                        startVisibilityCheck();
                    }

                    @Override
                    public void onDetached() {
                        // 从windowView上移除时，停止视频播放
                        attached = false;
                        stopStateCheck();
                        stopVisibilityCheck();
                        pausePlayback();
                    }

                    @Override
                    public void onWindowVisibilityChanged(int visibility) {
                        if (visibility == View.VISIBLE) {
                            startStateCheck();
                            startVisibilityCheck();
                        } else {
                            stopStateCheck();
                            if (!NativeVideoHolder.isShowingInDetail(videoView)) {
                                stopVisibilityCheck();
                            }
                            pausePlayback();
                        }
                    }

                    @Override
                    public void onVisibleChanged(boolean isVisible) {
                    }

                    @Override
                    public void onTouch(MotionEvent event) {

                    }
                });

        mediaView.setOnClickListener(
                new NativeMediaView.OnMediaClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the playing media counts as a user pause, which blocks autoplay
                        // until a play or start tap clears it.
                        userPaused = true;
                        NativeVideoAd.this.pausePlayback();
                        if (controllerView != null) {
                            controllerView.showPlayButton();
                        }
                    }
                });
    }

    @Override
    public void handleVideoUrl(String videoUrl) {
        // A non-empty value is taken as the local cached path and checked for existence; an empty
        // one only records that no url came back.
        if (!StringUtils.isEmpty(videoUrl)) {
            handleVideoLoaded(videoUrl);
        } else {
            urlEmpty = true;
        }
    }

    private boolean isPaused() {
        return playState == 2;
    }

    private boolean isCompleted() {
        return playState == 3;
    }

    @Override
    public boolean isAutoDownload(NativeAdRequest request) {
        // No request means auto download; an out-of-range policy becomes 0, and policy 1 downloads
        // only on network type 1.
        if (request == null) {
            autoDownload = true;
        } else {
            int policy = request.getAutoDownloadPolicy();
            if (!(policy >= 0 && policy <= 1)) {
                policy = 0;
            }
            autoDownload = policy == 0
                    || NetworkUtils.getNetworkType(KlevinManager.getInstance().getContext()) == 1;
        }

        return autoDownload;
    }

    @Override
    public long getPlayPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    private void startPlayback() {
        // Needs both the view and a cached path; before getAdView or before caching, the call does
        // nothing.
        if (videoView == null || StringUtils.isEmpty(videoPath)) {
            return;
        }
        // Replaying after completion resets the progress bar first.
        if (isCompleted()) {
            controllerView.setProgress(0);
        }

        setPlayState(1);
        // The source is set only when the path changed, so a resume continues from the paused
        // position instead of reloading.
        if (!videoPath.equals(videoView.getVideoPath())) {
            videoView.setDataSource(videoPath);
        }
        videoView.playVideo();

        // Every play after the first counts as a resume.
        if (resumed) {
            trackPlayEvent("ad_apk_play_resume");
        }
        resumed = true;
        startProgressUpdates();
        ARMLog.d("KLEVINSDK_nativeAd", "native video ad play video, title=" + getTitle());
        // The controls are shown 500 ms later and then auto hide; the play button is hidden right
        // away.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                controllerView.showControls();
                controllerView.startAutoHide();
            }
        }, 500);
        controllerView.hidePlayButton();

        userPaused = false;
        ARMLog.d("KLEVINSDK_nativeAd", "native video ad play video, title=" + getTitle());
    }

    private void pausePlayback() {
        // The detail screen owns playback while it shows the video, so pauses from list scrolling
        // or window changes are ignored.
        if (NativeVideoHolder.isShowingInDetail(videoView)) {
            return;
        }

        stopProgressUpdates();

        if (videoView != null) {
            if (!isCompleted()) {
                // A pause event is tracked only on the change from not paused, and only after
                // playback has started once, so repeated polls do not send it twice.
                if (!isPaused() && resumed) {
                    trackPlayEvent("ad_apk_play_pause");
                }
                // A completed video keeps state 3, so a later resume does not treat it as paused.
                setPlayState(2);
            }
            videoView.pauseVideo();
            ARMLog.d("KLEVINSDK_nativeAd", "native video ad pause video, title=" + getTitle());
        }
    }

    /**
     * Uses a very low 0.001 argument, so nearly any visible part is enough to play; a view that is
     * null or detached is handled by VisibilityUtils.
     */
    private boolean isVisibleOnScreen() {
        return VisibilityUtils.isViewVisible(KlevinManager.getInstance().getContext(),
                videoView, 50, 0.001, true);
    }

    @Override
    public void handleAdClicked() {
        // A media view still held in NativeVideoHolder means an earlier handoff has not finished,
        // so a second rapid click is ignored.
        if (NativeVideoHolder.getMediaView() != null) {
            ARMLog.d("KLEVINSDK_nativeAd", "click video too quick");
            return;
        }

        if (videoView == null || controllerView == null) {
            ARMLog.d("KLEVINSDK_nativeAd", "click video no VideoView");
            return;
        }
        userPaused = false;
        clicked = true;

        // Starts playback unless it is already playing, so the detail screen opens with a running
        // video; tryAutoPlay then covers the case where nothing is cached yet.
        if (playState != 1) {
            startPlayback();
        }
        tryAutoPlay();

        // 将videoView交给NativeAdDetailActivity处理
        controllerView.hidePlayButton();
        // The views are detached from the list's media view before the holder hands them to the
        // detail screen, since a view can have only one parent.
        mediaView.removeView(videoView);
        mediaView.removeView(controllerView);
        NativeVideoHolder.setMediaView(mediaView);
        NativeVideoHolder.setVideoView(videoView);
        NativeVideoHolder.setControllerView(controllerView);
        NativeVideoHolder.setControllerListener(controllerListener);
        NativeVideoHolder.setWidth(getAdViewWidth());
        NativeVideoHolder.setHeight(getAdViewHeight());
        NativeVideoHolder.setMute(isMute());

        Intent intent = new Intent();
        intent.setClass(KlevinManager.getInstance().getContext(), NativeAdDetailActivity.class);
        // Needed because the launch uses the SDK's stored context and not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("adInfo", adInfo);
        intent.putExtra("path", videoPath);
        intent.putExtra("posId", posId);
        KlevinManager.getInstance().getContext().startActivity(intent);
    }

    @Override
    public View getAdView() {
        // Builds the views on first use; each later call returns the same media view.
        createVideoViews();
        return mediaView;
    }

    @Override
    public int getAdViewWidth() {
        return videoWidth;
    }

    @Override
    public int getAdViewHeight() {
        return videoHeight;
    }

    @Override
    public List<NativeImage> getImageList() {
        // A video ad has no image list and returns null.
        return null;
    }

    @Override
    public boolean isMute() {
        // Reports muted when no view exists yet, which matches the muted default applied in
        // createVideoViews.
        return videoView == null || videoView.isMuted();
    }

    @Override
    public void setMute(boolean muted) {
        if (videoView == null) {
            return;
        }
        if (muted) {
            videoView.mute();
        } else {
            videoView.unmute();
        }
    }

    @Override
    public void setVideoAdListener(NativeAd.VideoAdListener videoAdListener) {
        // If the video was cached before the listener was set, onVideoCached fires right away from
        // here.
        this.videoAdListener = videoAdListener;
        // 视频缓存完成后设置可直接命中，回调onVideoCached()
        notifyVideoCached();
    }

    private void startStateCheck() {
        // Each start method posts only when its flag is clear, so repeated attach and visibility
        // events never queue duplicate loops; each stop method clears the flag so the loop can
        // start again.
        if (!stateScheduled) {
            stateScheduled = true;
            ThreadUtils.postDelayed(stateChecker, 500);
        }
    }

    private void stopStateCheck() {
        ThreadUtils.removeCallbacks(stateChecker);
        stateScheduled = false;
    }

    private void startProgressUpdates() {
        if (!progressScheduled) {
            progressScheduled = true;
            ThreadUtils.postDelayed(progressUpdater, 1000);
        }
    }

    private void stopProgressUpdates() {
        ThreadUtils.removeCallbacks(progressUpdater);
        progressScheduled = false;
    }

    private void startVisibilityCheck() {
        if (!visibilityScheduled) {
            visibilityScheduled = true;
            ThreadUtils.postDelayed(visibilityChecker, 200);
        }
    }

    private void stopVisibilityCheck() {
        ThreadUtils.removeCallbacks(visibilityChecker);
        visibilityScheduled = false;
    }

    private void resumeIfVisible() {
        if (isVisibleOnScreen()) {
            // A completed video is not restarted by scrolling; it needs a tap.
            if (!isCompleted()) {
                playOrShowController();
            }
        }
    }

    private void pauseIfHidden() {
        if (!isVisibleOnScreen()) {
            pausePlayback();
        }
    }

    private boolean shouldAutoPlay() {
        // An explicit user pause wins over a click, and a click wins over the network policy.
        if (userPaused) {
            return false;
        }
        if (clicked) {
            return true;
        }

        // playPolicy：0，wifi下自动播放；1，任何网络下自动播放；其他，点击播放
        return autoPlayPolicy == 1
                || (autoPlayPolicy == 0
                && NetworkUtils.getNetworkType(KlevinManager.getInstance().getContext()) == 1);
    }
}
