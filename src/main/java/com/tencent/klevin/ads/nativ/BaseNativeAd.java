/*
 * Shared base for native ads. It keeps the AdInfo, reports exposure through the ad's tracking
 * URLs, and downloads the video creative. Download results reach subclass hooks on the UI thread.
 * Subclasses supply the auto-download decision, video handling and load-error reporting.
 */
package com.tencent.klevin.ads.nativ;

import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdErrorCode;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadListener;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.ResourceType;
import com.tencent.klevin.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 原生广告基类：曝光上报与视频素材下载
 */
public abstract class BaseNativeAd extends NativeAd {
    protected AdInfo adInfo;
    protected int adType;

    public BaseNativeAd(NativeAdRequest request, AdInfo adInfo) {
        this.adInfo = adInfo;
        // 按请求的自动下载策略与当前网络决定是否自动下载
        isAutoDownload(request);
    }

    @Override
    public String getTitle() {
        return adInfo.getTitle();
    }

    @Override
    public void destroy() {
        ARMLog.d("KLEVINSDK_nativeAd", "native ad destroy, title=" + getTitle());
    }

    /**
     * 曝光上报，并标记广告已曝光
     */
    protected void reportExposure(int width, int height) {
        Map<String, Object> macros = new HashMap<>();
        macros.put("{WIDTH}", width);
        macros.put("{HEIGHT}", height);
        // Uses tracking type 1 with the {WIDTH} and {HEIGHT} macros; 640 and 360, for example,
        // turn "{WIDTH}x{HEIGHT}" into "640x360". The ad is marked present after the URLs are
        // handed off.
        adInfo.trackingEvent(1, macros);
        adInfo.setPresent();
    }

    /**
     * 下载视频素材，完成后回到主线程处理
     */
    protected void loadVideo() {
        // Requires adInfo's video info to be set, since its URL is read without a null check.
        final DownloadInfo info = new DownloadInfo();
        info.url = adInfo.getVideoInfo().getUrl();
        info.type = ResourceType.VIDEO;
        // The listener is registered before the download starts, so no status change is missed.
        DownloadManager.getInstance().addListener(new DownloadListener() {
            @Override
            public void onDownloadStatusChanged(final DownloadStatus downloadStatus, DownloadInfo downloadInfo) {
                // Listeners on the manager may hear about any download, so only events for this
                // exact DownloadInfo instance, compared by reference, get through.
                if (downloadInfo != info) {
                    return;
                }
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only COMPLETE and FAILED lead anywhere; other statuses are ignored. On
                        // completion the local path is built from info.dir and info.fileName,
                        // joined with "/".
                        if (downloadStatus == DownloadStatus.COMPLETE) {
                            handleVideoLoaded(info.dir + "/" + info.fileName);
                        } else if (downloadStatus == DownloadStatus.FAILED) {
                            onAdLoadError(AdErrorCode.AD_VIDEO_DOWNLOAD_ERROR.code,
                                    AdErrorCode.AD_VIDEO_DOWNLOAD_ERROR.message);
                        }
                    }
                });
            }
        });
        DownloadManager.getInstance().download(info);
    }

    public abstract void handleVideoLoaded(String url);

    public abstract void handleVideoUrl(String videoUrl);

    public abstract void onAdLoadError(int err, String errInfo);

    public abstract boolean isAutoDownload(NativeAdRequest request);
}
