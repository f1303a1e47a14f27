/*
 * Maps the numeric template id of a loaded ad to an ad type, a display name and a numeric type id.
 * The ad implementations use these values to check that a loaded ad matches the requested type and
 * to choose which activity shows it.
 */
package com.tencent.klevin.ads.impl;

public class AdTemplates {
    public static AdType toAdType(long template) {
        AdType type;
        switch ((int) template) {
            case 100:
            case 101:
                type = AdType.SPLASH_AD;
                break;
            case 102:
            case 103:
            // Templates 301 and 302 count as reward ads here, but getAdTypeId gives them their own
            // id, 10005, which RewardAdImpl uses to open InteractiveActivity.
            case 301:
            case 302:
                type = AdType.REWARD_AD;
                break;
            case 104:
            case 105:
                type = AdType.INTERSTITIAL_AD;
                break;
            case 201:
            case 202:
                type = AdType.NATIVE_AD;
                break;
            default:
                type = AdType.NONE_AD;
                break;
        }
        return type;
    }

    public static String getName(AdType adType) {
        // Unknown types such as NONE_AD fall through to an empty name, and a null argument throws
        // NullPointerException at the switch.
        String name = "";
        switch (adType) {
            case SPLASH_AD:
                name = "SplashAD";
                break;
            case REWARD_AD:
                name = "EncourageAD";
                break;
            case INTERSTITIAL_AD:
                name = "InterstitialAD";
                break;
            case NATIVE_AD:
                name = "NativeAD";
                break;
            default:
                break;
        }
        return name;
    }

    public static int getAdTypeId(long template) {
        switch ((int) template) {
            case 100:
            case 101:
                return 10001;
            case 102:
            case 103:
                return 10002;
            case 104:
            case 105:
                return 10003;
            case 201:
            case 202:
                return 10004;
            case 301:
            case 302:
                return 10005;
            default:
                return 10000;
        }
    }
}
