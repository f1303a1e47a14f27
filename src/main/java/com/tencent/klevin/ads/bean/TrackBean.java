/*
 * Holds download tracking URLs. The list is kept as passed, without copying, so later changes the
 * caller makes show through.
 */
package com.tencent.klevin.ads.bean;

import java.util.List;

/**
 * 下载事件上报地址，由 DownloadInfo.trackData 解析而来
 */
public class TrackBean {
    private final List<String> downloadTrackUrls;

    public TrackBean(List<String> downloadTrackUrls) {
        this.downloadTrackUrls = downloadTrackUrls;
    }

    public List<String> getDownloadTrackUrls() {
        return downloadTrackUrls;
    }
}
