/*
 * Video view that owns a MediaPlayer and draws into a TextureView child. Three pieces of state
 * track progress: a null mediaPlayer means there is no player, prepared marks the end of
 * asynchronous preparation, and startWhenPrepared records a play request that came earlier.
 * playVideo creates and prepares the player on demand, and onPrepared starts it if a play was
 * requested. pauseVideo, setDataSource and releasePlayer clear that request. Player events go to
 * the MediaPlayerListener, and taps show the controller.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.StringUtils;

/**
 * 视频播放View：自行驱动MediaPlayer，画面在TextureView的Surface可用后显示
 */
public class CustomVideoView extends FrameLayout implements VideoPlayer {
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private MediaPlayerListener listener;
    private VideoControllerView controller;
    private String videoPath;
    private boolean prepared;           // 播放器已准备完成
    private boolean startWhenPrepared;  // 准备完成后开始播放
    private boolean muted;
    private boolean disableChangeControllerVisibility;

    public CustomVideoView(Context context) {
        super(context);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(null);
                }
                surface.release();
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(textureView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * @param disable 为true时，点击视频不显示控制栏
     */
    public void setDisableChangeControllerVisibility(boolean disable) {
        this.disableChangeControllerVisibility = disable;
    }

    public void setMediaPlayerListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setVideoController(VideoControllerView controller) {
        this.controller = controller;
    }

    /**
     * 设置视频路径，已有的播放器随之释放
     */
    public void setDataSource(String path) {
        // Releasing first means the next playVideo prepares a fresh player for the new path.
        releasePlayer();
        this.videoPath = path;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * 播放视频，尚未准备时先准备，准备完成后开始播放
     */
    public void playVideo() {
        // A null or empty path makes this a no-op and leaves startWhenPrepared untouched.
        if (StringUtils.isEmpty(videoPath)) {
            return;
        }
        startWhenPrepared = true;
        if (mediaPlayer == null) {
            preparePlayer();
        } else if (prepared && !mediaPlayer.isPlaying()) {
            startPlayer();
        }
    }

    private void preparePlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepared is set before any listener call, so the listener can already read
                // position and duration.
                prepared = true;
                if (listener != null) {
                    listener.onLoaded();
                }
                // If pauseVideo ran during preparation the flag is false, and the video stays
                // paused.
                if (startWhenPrepared) {
                    startPlayer();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                notifyError(what, extra);
                return true;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (listener != null) {
                    listener.onBufferingUpdate();
                }
            }
        });
        // Applies any mute that was set before the player existed.
        applyVolume();
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        try {
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_videoView", "prepare failed: " + e.getMessage());
            releasePlayer();
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void startPlayer() {
        mediaPlayer.start();
        if (listener != null) {
            listener.onStart();
        }
    }

    private void notifyError(int what, int extra) {
        if (listener != null) {
            listener.onError(what, extra);
        }
    }

    public void pauseVideo() {
        // Cleared first, so a preparation still running will not start playback when it ends.
        startWhenPrepared = false;
        // prepared is true only while a player exists, so mediaPlayer is non-null here.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        // Both flags reset, so a later playVideo starts from a new preparation.
        startWhenPrepared = false;
    }

    /**
     * @return 当前播放位置，单位毫秒，没有播放器时为0
     */
    public int getCurrentPosition() {
        // Guarded by prepared, so position and duration are read only after preparation has
        // finished.
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * @return 视频时长，单位毫秒，准备完成前为0
     */
    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public boolean isMuted() {
        return muted;
    }

    public void mute() {
        muted = true;
        applyVolume();
    }

    public void unmute() {
        muted = false;
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // Sets the same volume on both channels: 0 when muted, 1 otherwise.
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 点击视频时显示控制栏，稍后自动隐藏
        if (!disableChangeControllerVisibility && controller != null) {
            // The controller shows only on ACTION_DOWN, yet every touch event is consumed while a
            // controller is set and changes are enabled.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                controller.showControls();
                controller.startAutoHide();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
