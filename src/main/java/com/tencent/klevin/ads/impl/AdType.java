/*
 * Ad kinds. Each request class returns one of them, and none of the requests here returns NONE_AD.
 */
package com.tencent.klevin.ads.impl;

/**
 * 广告类型
 */
public enum AdType {
    SPLASH_AD,
    REWARD_AD,
    INTERSTITIAL_AD,
    NATIVE_AD,
    NONE_AD
}
