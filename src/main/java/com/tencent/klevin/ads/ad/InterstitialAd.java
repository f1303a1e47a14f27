/*
 * Abstract interstitial ad exposing a validity check, a listener and show; its listener adds
 * nothing to AdListener.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.listener.AdListener;

public abstract class InterstitialAd {

    public abstract boolean isValid();

    public abstract void setListener(InterstitialAdListener listener);

    public abstract void show();

    public interface InterstitialAdListener extends AdListener {
    }
}
