/*
 * Interstitial request with no options; it only reports INTERSTITIAL_AD.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.AdType;

public class InterstitialAdRequest extends AdRequest {
    @Override
    public AdType getAdType() {
        return AdType.INTERSTITIAL_AD;
    }
}
