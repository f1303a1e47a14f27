/*
 * Splash ad request with no options; it only reports SPLASH_AD.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

public class SplashAdRequest extends AdRequest {
    @Override
    public AdType getAdType() {
        return AdType.SPLASH_AD;
    }
}
