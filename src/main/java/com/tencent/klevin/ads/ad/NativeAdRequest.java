/*
 * Immutable native ad request created only through its Builder; it carries just the auto-download
 * policy.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

/**
 * 原生广告请求
 */
public class NativeAdRequest extends AdRequest {
    /**
     * Defaults to 0 when the builder never sets it. Values outside the documented 0 and 1 are
     * stored unchanged.
     */
    private final int autoDownloadPolicy;

    private NativeAdRequest(Builder builder) {
        this.autoDownloadPolicy = builder.autoDownloadPolicy;
    }

    @Override
    public AdType getAdType() {
        return AdType.NATIVE_AD;
    }

    /**
     * @return 自动下载策略：0 任何网络，1 仅Wi-Fi
     */
    public int getAutoDownloadPolicy() {
        return autoDownloadPolicy;
    }

    public static class Builder {
        private int autoDownloadPolicy;

        public Builder autoDownloadPolicy(int autoDownloadPolicy) {
            this.autoDownloadPolicy = autoDownloadPolicy;
            return this;
        }

        public NativeAdRequest build() {
            return new NativeAdRequest(this);
        }
    }
}
