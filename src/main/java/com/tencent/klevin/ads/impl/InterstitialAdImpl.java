/*
 * Shows a loaded interstitial ad by launching InterstitialAdActivity with the ad info as an intent
 * extra, once BaseAd confirms the SDK is ready and the ad is unexpired and unshown. The listener
 * of the last ad shown is kept in a static field shared by all instances, which the static
 * accessors can read or clear.
 */
package com.tencent.klevin.ads.impl;

import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.InterstitialAdActivity;
import com.tencent.klevin.base.log.ARMLog;

public class InterstitialAdImpl extends InterstitialAd {

    private static InterstitialAdListener currentListener;

    private InterstitialAdListener listener;
    private BaseAd baseAd;

    public InterstitialAdImpl(InterstitialAdRequest adRequest, AdInfo adInfo) {
        baseAd = new BaseAd(adRequest, adInfo);
    }

    public static InterstitialAdListener getCurrentListener() {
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
    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        Context context = KlevinManager.getInstance().getContext();
        // If no listener is set, the error from a failed check is dropped.
        if (!baseAd.checkCanShow(context, listener)) {
            return;
        }
        if (!baseAd.adInfo.isCreativeFileExists()) {
            ARMLog.s("KLEVINSDK_interstitialAd", "无广告素材展示");
            baseAd.notifyError(listener, AdErrorCode.AD_REQUEST_PARSEDATA_FAIL.code, AdErrorCode.AD_REQUEST_PARSEDATA_FAIL.message);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, InterstitialAdActivity.class);
        // Android requires this flag when an activity is started from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("adInfo", baseAd.adInfo);
        // Published before the activity starts, replacing the listener of any earlier
        // interstitial.
        currentListener = listener;
        context.startActivity(intent);
        ARMLog.e("KLEVINSDK_interstitialAd", "showAD startActivity" + " | template is: " + baseAd.adInfo.getTemplate());
        baseAd.markPresented();
    }
}
