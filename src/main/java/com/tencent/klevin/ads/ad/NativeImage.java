/*
 * Serializable holder of one image URL, so it can travel inside Serializable ad data.
 */
package com.tencent.klevin.ads.ad;

import java.io.Serializable;

/**
 * 原生广告图片
 */
public class NativeImage implements Serializable {
    private final String url;

    public NativeImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
