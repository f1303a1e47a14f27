/*
 * Abstract splash ad with a validity check, a listener and show; its listener adds nothing to
 * AdListener.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.listener.AdListener;

public abstract class SplashAd {

    public abstract boolean isValid();

    public abstract void setListener(SplashAdListener listener);

    public abstract void show();

    public interface SplashAdListener extends AdListener {
    }
}
