/*
 * Shows a loaded splash ad by launching SplashAdActivity with the ad info as an extra, once
 * BaseAd's checks pass and the creative file is reported present. Before the launch, the listener
 * is copied to a static field shared by all instances. The ad is then marked presented so it
 * cannot be shown twice.
 */
package com.tencent.klevin.ads.impl;

import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.SplashAdActivity;
import com.tencent.klevin.base.log.ARMLog;

/**
 * 开屏广告接口实现
 */
public class SplashAdImpl extends SplashAd {

    private final BaseAd baseAd;
    private static SplashAdListener currentListener;

    private SplashAdListener listener;

    public SplashAdImpl(SplashAdRequest adRequest, AdInfo adInfo) {
        baseAd = new BaseAd(adRequest, adInfo);
    }

    public static SplashAdListener getCurrentListener() {
        return currentListener;
    }

    public static void clearCurrentListener() {
        currentListener = null;
    }

    @Override
    public boolean isValid() {
        return baseAd.checkValid();
    }

    @Override
    public void setListener(SplashAdListener splashAdListener) {
        this.listener = splashAdListener;
    }

    @Override
    public void show() {
        Context context = KlevinManager.getInstance().getContext();
        if (!baseAd.checkCanShow(context, listener)) {
            return;
        }
        // A missing creative is reported as a data-parse failure, code 15004, the same code used
        // for a type mismatch.
        if (!baseAd.adInfo.isCreativeFileExists()) {
            ARMLog.s("KLEVINSDK_splashAd", "无广告素材展示");
            baseAd.notifyError(listener, AdErrorCode.AD_REQUEST_PARSEDATA_FAIL.code, AdErrorCode.AD_REQUEST_PARSEDATA_FAIL.message);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, SplashAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("adInfo", baseAd.adInfo);
        // Replaces the listener of any earlier splash ad until clearCurrentListener is called.
        currentListener = listener;
        context.startActivity(intent);
        ARMLog.e("KLEVINSDK_splashAd", "showAD startActivity" + " | template is: " + baseAd.adInfo.getTemplate());
        baseAd.markPresented();
    }
}
