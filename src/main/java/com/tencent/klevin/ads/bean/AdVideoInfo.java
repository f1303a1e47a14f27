/*
 * Immutable, Serializable description of a video creative: source URL, width, height and cover
 * image. NativeImage is Serializable too, so the whole object can travel inside AdInfo.
 * BaseNativeAd reads only the URL, to start the download.
 */
package com.tencent.klevin.ads.bean;

import com.tencent.klevin.ads.ad.NativeImage;

import java.io.Serializable;

/**
 * 视频素材信息
 */
public class AdVideoInfo implements Serializable {
    private final String url;
    private final int width;
    private final int height;
    private final NativeImage coverInfo;

    public AdVideoInfo(String url, int width, int height, NativeImage coverInfo) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.coverInfo = coverInfo;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public NativeImage getCoverInfo() {
        return coverInfo;
    }
}
