/*
 * Base of the ad request types; each subclass names its AdType.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

/**
 * 广告请求基类
 */
public abstract class AdRequest {
    public abstract AdType getAdType();
}
