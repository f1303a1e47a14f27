/*
 * Holds one loaded ad and its request, and provides the checks and notifications shared by the
 * splash, reward and interstitial implementations. checkValid and checkCanShow both rely on
 * isExpired and the ad's present flag. markPresented sets that flag after a show, so a second show
 * of the same ad is rejected as a repeated impression.
 */
package com.tencent.klevin.ads.impl;

import android.content.Context;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.AdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.config.AdConfigParser;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.listener.AdListener;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.ThreadUtils;

public class BaseAd {

    protected AdRequest adRequest;
    protected AdInfo adInfo;

    public BaseAd(AdRequest adRequest, AdInfo adInfo) {
        this.adRequest = adRequest;
        this.adInfo = adInfo;
    }

    /**
     * Delivers the error on the UI thread through ThreadUtils. A null listener is skipped, and an
     * exception from the listener is logged rather than rethrown.
     */
    protected void notifyError(final AdListener listener, final int code, final String msg) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onAdError(code, msg);
                    }
                } catch (Exception e) {
                    ARMLog.e("KLEVINSDK_baseAd", "ad error listener:" + e.getMessage());
                }
            }
        });
    }

    protected boolean checkValid() {
        boolean isValid = false;
        if (adInfo != null) {
            // A null adInfo is invalid. Expiry is tested before the present flag, so an ad that is
            // both expired and shown only logs the expiry.
            if (isExpired()) {
                ARMLog.s("KLEVINSDK_baseAd", "广告已过期");
            } else if (adInfo.isPresent()) {
                ARMLog.s("KLEVINSDK_baseAd", "广告已曝光");
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * The checks run in a fixed order, and the first failure sends exactly one error and returns
     * false: not initialised (12003), no network (13003), template type differing from the
     * requested type (15004), expired (14009), already shown (14008).
     */
    protected boolean checkCanShow(Context context, AdListener listener) {
        if (!KlevinManager.getInstance().isInitialized()) {
            ARMLog.s("KLEVINSDK_baseAd", "SDK未初始化");
            notifyError(listener, AdErrorCode.SDK_INIT_UNINITIALIZED.code, AdErrorCode.SDK_INIT_UNINITIALIZED.message);
            return false;
        } else if (!NetworkUtils.isNetworkAvailable(context)) {
            ARMLog.s("KLEVINSDK_baseAd", "当前网络不可用");
            notifyError(listener, AdErrorCode.SDK_NETWORK_NOTREACHABLE.code, AdErrorCode.SDK_NETWORK_NOTREACHABLE.message);
            return false;
        } else if (AdTemplates.toAdType(adInfo.getTemplate()) != adRequest.getAdType()) {
            ARMLog.s("KLEVINSDK_baseAd", "加载的广告类型与将要开启的广告不符合");
            notifyError(listener, AdErrorCode.AD_REQUEST_PARSEDATA_FAIL.code, AdErrorCode.AD_REQUEST_PARSEDATA_FAIL.message);
            return false;
        } else if (isExpired()) {
            ARMLog.s("KLEVINSDK_baseAd", "广告已过期，请重新拉取");
            notifyError(listener, AdErrorCode.AD_EXPIRE_ERROR.code, AdErrorCode.AD_EXPIRE_ERROR.message);
            return false;
        } else if (adInfo.isPresent()) {
            ARMLog.s("KLEVINSDK_baseAd", "广告已曝光，请重新拉取");
            notifyError(listener, AdErrorCode.AD_IMP_REPEAT.code, AdErrorCode.AD_IMP_REPEAT.message);
            return false;
        }
        return true;
    }

    protected boolean isExpired() {
        boolean isAdExpired = false;
        if (adInfo != null) {
            long curTime = System.currentTimeMillis();
            long loadTime = adInfo.getLoadTime();
            long expireTime = AdConfigParser.getInstance().getAdExpireTime();
            // Elapsed milliseconds are floored to whole seconds before the comparison. For
            // example, with an expire time of 1800, 1,799,999 ms elapsed gives 1799 and the ad is
            // still valid, while 1,800,000 ms gives 1800 and the ad is expired.
            if ((curTime - loadTime) / 1000 >= expireTime) {
                isAdExpired = true;
            }
        }
        return isAdExpired;
    }

    protected void markPresented() {
        if (adInfo != null) {
            adInfo.setPresent();
        }
    }
}
