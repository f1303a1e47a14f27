/*
 * Shows a loaded reward ad by launching an activity chosen from the ad's template. It passes the
 * ad info plus the reward duration, mute setting and reward trigger from the request. Unlike the
 * splash and interstitial paths, it does not check that the creative file exists before launching.
 * The listener of the last ad shown sits in a static field shared by all instances.
 */
package com.tencent.klevin.ads.impl;

import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.InteractiveActivity;
import com.tencent.klevin.ads.view.RewardAdActivity;
import com.tencent.klevin.base.log.ARMLog;

public class RewardAdImpl extends RewardAd {

    private final BaseAd baseAd;
    private final RewardAdRequest request;
    /**
     * Overwritten on each successful show and reset to null through clearCurrentListener.
     */
    private static RewardAdListener currentListener;

    private RewardAdListener listener;

    public RewardAdImpl(RewardAdRequest adRequest, AdInfo adInfo) {
        baseAd = new BaseAd(adRequest, adInfo);
        request = adRequest;
    }

    public static RewardAdListener getCurrentListener() {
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
    public void setListener(RewardAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        Context context = KlevinManager.getInstance().getContext();
        if (!baseAd.checkCanShow(context, listener)) {
            return;
        }
        Intent intent = new Intent();
        long id = AdTemplates.getAdTypeId(baseAd.adInfo.getTemplate());
        // Type id 10005 comes from templates 301 and 302. The other reward templates, 102 and 103,
        // go to RewardAdActivity.
        if (id == 10005) {
            intent.setClass(context, InteractiveActivity.class);
        } else {
            intent.setClass(context, RewardAdActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("adInfo", baseAd.adInfo);
        intent.putExtra("adRewardDuration", request.getRewardTime());
        intent.putExtra("autoMute", request.isAutoMute());
        intent.putExtra("adRewardTrigger", request.getRewardTrigger());
        currentListener = listener;
        context.startActivity(intent);
        ARMLog.e("KLEVINSDK_rewardAd", "showAD startActivity" + " | template is: " + baseAd.adInfo.getTemplate());
        // Marked only after startActivity, so a show that fails the checks leaves the ad showable
        // again.
        baseAd.markPresented();
    }
}
