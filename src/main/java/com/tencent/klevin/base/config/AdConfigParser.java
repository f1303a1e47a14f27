/*
 * Holds the parsed ad configuration in one process-wide instance and answers lookups from it.
 * parseConfig reads a JSON document into three groups: global settings, per-ad-type switches, and
 * a list of strategies, each tied to a set of template ids. Per-template getters take the first
 * strategy that lists the id. They fall back to a fixed default when no strategy matches and, for
 * some getters, when the stored value is out of range. Nearly every field starts at the value
 * parseConfig uses for a missing key, so lookups give usable answers before any config has been
 * parsed.
 */
package com.tencent.klevin.base.config;

import android.text.TextUtils;

import com.tencent.klevin.ads.impl.AdType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告配置解析类
 */
public class AdConfigParser {
    /**
     * Replaced on every parse that gets past reading the JSON, with 86400 used when
     * request_interval is absent.
     */
    private long requestInterval = 86400;
    private GlobalConfig globalConfig = new GlobalConfig();
    private SiteStatus siteStatus = new SiteStatus();
    /**
     * Rebuilt from scratch by each parseConfig and searched in list order by findStrategy.
     */
    private List<StrategyItem> strategies = new ArrayList<>();

    private static volatile AdConfigParser instance;

    public static AdConfigParser getInstance() {
        if (instance == null) {
            synchronized (AdConfigParser.class) {
                if (instance == null) {
                    instance = new AdConfigParser();
                }
            }
        }
        return instance;
    }

    private AdConfigParser() {

    }

    /**
     * 根据模板Id查找对应的广告策略
     *
     * @param templateId 模板Id
     * @return 返回广告策略
     */
    private StrategyItem findStrategy(long templateId) {
        // Linear scan in list order: if two strategies list the same template id, the earlier one
        // wins. contains compares the boxed Long by value.
        Iterator<StrategyItem> iterator = strategies.iterator();
        while (iterator.hasNext()) {
            StrategyItem item = iterator.next();
            if (item.templates.contains(templateId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 查询某个广告位的点击区域
     *
     * @param templateId 模板Id
     * @return 点击区域, 取值 0 到 2, 默认 1
     */
    public int getClickArea(long templateId) {
        StrategyItem item = findStrategy(templateId);
        if (item != null) {
            // Only 0, 1 and 2 are accepted, so a configured 3 or -1 yields the default 1, the same
            // as an unmatched template.
            if (item.clickArea >= 0 && item.clickArea <= 2) {
                return item.clickArea;
            }
        }
        return 1;
    }

    /**
     * 查询某个广告位的Endcard点击区域
     *
     * @param templateId 模板Id
     * @return Endcard点击区域, 取值 0 或 1, 默认 1
     */
    public int getClickAreaEndcard(long templateId) {
        StrategyItem item = findStrategy(templateId);
        if (item != null) {
            // The accepted range here is 0 to 1, so a click_area_endcard of 2 yields 1.
            if (item.clickAreaEndcard >= 0 && item.clickAreaEndcard <= 1) {
                return item.clickAreaEndcard;
            }
        }
        return 1;
    }

    /**
     * 广告总开关是否打开
     *
     * @return if true
     */
    public boolean isAdTotalEnabled() {
        // Any nonzero ad_total_status counts as on, not only 1.
        return globalConfig.adTotalStatus != 0;
    }

    /**
     * 查询广告跳过时间
     *
     * @param templateId 模板Id
     * @return 广告开屏跳过时间
     */
    public int getSkipTime(long templateId) {
        StrategyItem item = findStrategy(templateId);
        if (item != null) {
            // Zero and negative values are rejected, so a skip_time of 0 becomes 5.
            if (item.skipTime > 0) {
                return item.skipTime;
            }
        }
        return 5;
    }

    /**
     * 查询是否允许广告下载时弹框提示
     *
     * @return 是否允许广告下载时弹框提示
     */
    public boolean isDownloadDiogEnabled() {
        // Needs the total switch on and ad_download_diog in ad_site_status to be exactly 1; a
        // value of 2 yields false.
        return isAdTotalEnabled() && 1 == siteStatus.downloadDiog;
    }

    /**
     * 查询广告信息展示配置
     *
     * @param templateId 模板Id
     * @return 广告信息展示配置, 默认 1
     */
    public int getAdInfo(long templateId) {
        StrategyItem item = findStrategy(templateId);
        // A negative ad_info falls back to 1, while 0 is kept.
        return item != null && item.adInfo >= 0 ? item.adInfo : 1;
    }

    /**
     * 查询跳过按钮的显示时间
     *
     * @param templateId 模板Id
     * @return 跳过按钮的显示时间
     */
    public int getSkipShowTime(long templateId) {
        StrategyItem item = findStrategy(templateId);
        if (item != null) {
            // Unlike getSkipTime, 0 is accepted here, so a skip_show_time of 0 returns 0 rather
            // than 3.
            if (item.skipShowTime >= 0) {
                return item.skipShowTime;
            }
        }
        return 3;
    }

    /**
     * 配置文件请求周期间隔
     *
     * @return 配置文件请求周期间隔
     */
    public long getRequestInterval() {
        return requestInterval;
    }

    /**
     * 某个广告位开关
     *
     * @param adType 广告类型
     * @return 是否开启某广告位开关
     */
    public boolean isAdTypeEnabled(AdType adType) {
        boolean enabled = true;
        // The total switch being off overrides every per-type switch.
        if (!isAdTotalEnabled()) {
            return false;
        }
        switch (adType) {
            case SPLASH_AD:
                enabled = siteStatus.splashAd != 0;
                break;
            case REWARD_AD:
                enabled = siteStatus.rewardAd != 0;
                break;
            case INTERSTITIAL_AD:
                enabled = siteStatus.interstitialAd != 0;
                break;
            case NATIVE_AD:
                enabled = siteStatus.nativeAd != 0;
                break;
            // Ad types without their own switch are enabled whenever the total switch is on.
            default:
                break;
        }
        return enabled;
    }

    /**
     * 广告有效期
     *
     * @return 广告有效期
     */
    public long getAdExpireTime() {
        return globalConfig.adExpireTime;
    }

    /**
     * 日志记录等级
     *
     * @return 日志记录等级
     */
    public int getFileLogLevel() {
        return globalConfig.fileLogLevel;
    }

    /**
     * 查询广告标识文本
     *
     * @param templateId 模板Id
     * @return 广告标识文本
     */
    public String getAdInfoText(long templateId) {
        StrategyItem item = findStrategy(templateId);
        // An empty ad_info_text yields the default text, just as a missing strategy does.
        return item != null && !TextUtils.isEmpty(item.adInfoText) ? item.adInfoText : "点击跳转至详情页";
    }

    /**
     * 云控X5开关
     * @return true if supported
     */
    public boolean isX5Enabled() {
        // Any nonzero value means enabled, whereas isWebpEnabled requires exactly 1.
        return globalConfig.x5Enable != 0;
    }

    /**
     * 是否禁用流式视频
     * @param templateId 模板Id
     * @return true if disable
     */
    public boolean isDisableStreamVideo(long templateId) {
        StrategyItem item = findStrategy(templateId);
        // Only exactly 1 disables streaming, and an unmatched template counts as 0.
        return (item != null ? item.disableStreamVideo : 0) == 1;
    }

    /**
     * 互动广告的震动持续时间, 默认500
     * @return 互动广告震动持续时间
     */
    public int getInteractiveVibrateTime() {
        return globalConfig.interactiveVibrateTime;
    }

    /**
     * 是否允许广告下载时弹框提示
     * @param templateId 模板Id
     * @return true if show
     */
    public boolean isAdDownloadDiog(long templateId) {
        StrategyItem item = findStrategy(templateId);
        // Any nonzero value counts, so 2 returns true, unlike isDisableStreamVideo, which needs
        // exactly 1.
        return (item != null ? item.adDownloadDiog : 0) != 0;
    }

    /**
     * 互动广告的震动间隔时间, 默认500
     * @return 互动广告震动间隔时间
     */
    public int getInteractiveVibrateIntervalTime() {
        return globalConfig.interactiveVibrateIntervalTime;
    }

    /**
     * 互动广告是否允许自动播放
     * @param templateId 模板Id
     * @return true if disable auto play
     */
    public boolean isInteractiveAutoPlayOff(long templateId) {
        StrategyItem item = findStrategy(templateId);
        // The flag is inverted: true means auto play is off. An unmatched template is treated as
        // 0, so it also returns true.
        return (item != null ? item.interactiveAutoPlay : 0) == 0;
    }

    /**
     * 广告曝光结束倒数时间
     * @return 广告曝光结束倒数时间
     */
    public int getAdImpEndCountdown(){
        return globalConfig.adImpEndCountdown;
    }

    /**
     * 广告是否自动下载
     * @param templateId 模板Id
     * @return true if auto download
     */
    public boolean isAutoDownload(long templateId) {
        StrategyItem item = findStrategy(templateId);
        // Exactly 1 enables auto download, and an unmatched template gives false.
        return (item != null ? item.autoDownload : 0) == 1;
    }

    /**
     * 云控判断是否支持 webp 格式
     * @return true if enabled
     */
    public boolean isWebpEnabled() { return globalConfig.webpStatus == 1; }

    /**
     * SSP上报的时间间隔
     * @return SSP上报时间间隔
     */
    public int getSspReportInterval() { return globalConfig.sspReportInterval; }

    /**
     * 解析广告配置信息
     *
     * @param config JSON格式的广告配置
     * @return true if success
     */
    public boolean parseConfig(String config) {
        try {
            // Text that is not a JSON object throws here, returning false before any field has
            // changed.
            JSONObject configObj = new JSONObject(config);
            requestInterval = configObj.optLong("request_interval", 86400);
            // klevin 全局配置
            JSONObject klevinSDKObj = configObj.optJSONObject("klevinsdk");
            // A missing klevinsdk object leaves the global values from the previous parse in place
            // rather than resetting them; ad_site_status below behaves the same way.
            if (klevinSDKObj != null) {
                // optString without a fallback yields an empty string, not null, when config_ver
                // is absent.
                globalConfig.configVer = klevinSDKObj.optString("config_ver");
                globalConfig.adTotalStatus = klevinSDKObj.optInt("ad_total_status", 1);
                // 3 * 60 * 60 = 10800, matching the GlobalConfig initializer.
                globalConfig.adExpireTime = klevinSDKObj.optLong("ad_expire_time", 3 * 60 * 60);
                globalConfig.fileLogLevel = klevinSDKObj.optInt("file_log_level", 4);
                globalConfig.x5Enable = klevinSDKObj.optInt("x5_enable", 1);
                globalConfig.interactiveVibrateTime = klevinSDKObj.optInt("interactive_vibrate_time", 500);
                globalConfig.interactiveVibrateIntervalTime = klevinSDKObj.optInt("interactive_vibrate_interval_time", 500);
                // 5 * 1000 = 5000, matching the GlobalConfig initializer.
                globalConfig.adImpEndCountdown = klevinSDKObj.optInt("ad_imp_end_countdown", 5 * 1000);
                globalConfig.webpStatus = klevinSDKObj.optInt("webp_status", 1);
                globalConfig.sspReportInterval = klevinSDKObj.optInt("ssp_report_interval", 30);
            }
            // 广告位开关
            JSONObject adSiteObj = configObj.optJSONObject("ad_site_status");
            if (adSiteObj != null) {
                siteStatus.splashAd = adSiteObj.optInt("ad_splash", 1);
                siteStatus.rewardAd = adSiteObj.optInt("ad_reward", 1);
                siteStatus.interstitialAd = adSiteObj.optInt("ad_interstial", 1);
                siteStatus.nativeAd = adSiteObj.optInt("ad_native", 1);
                siteStatus.downloadDiog = adSiteObj.optInt("ad_download_diog", 0);
            }
            // 广告策略
            JSONArray adStrategyArr = configObj.optJSONArray("ad_strategy");
            // Cleared even when ad_strategy is absent, so such a config drops all previous
            // strategies and every per-template getter returns its default.
            strategies.clear();
            if (adStrategyArr != null && adStrategyArr.length() > 0) {
                for (int i = 0; i < adStrategyArr.length(); i++) {
                    JSONObject obj = adStrategyArr.optJSONObject(i);
                    if (obj != null) {
                        StrategyItem item = new StrategyItem();
                        // A strategy whose teamplate array is missing or empty is still added, but
                        // findStrategy can never match it.
                        JSONArray arr = obj.optJSONArray("teamplate");
                        if (arr != null && arr.length() > 0) {
                            for (int j = 0; j < arr.length(); j++) {
                                // getLong throws for an entry that is neither a number nor a
                                // numeric string, which ends the parse with false.
                                item.templates.add(arr.getLong(j));
                            }
                        }
                        item.skipTime = obj.optInt("skip_time", 5);
                        item.skipShowTime = obj.optInt("skip_show_time", 3);
                        item.adInfo = obj.optInt("ad_info", 1);
                        item.adInfoText = obj.optString("ad_info_text", "点击跳转至详情页");
                        item.autoClick = obj.optInt("auto_click", 0);
                        item.clickArea = obj.optInt("click_area", 1);
                        item.clickAreaEndcard = obj.optInt("click_area_endcard", 1);
                        item.disableStreamVideo = obj.optInt("disable_stream_video", 0);
                        item.adDownloadDiog = obj.optInt("ad_download_diog", 0);
                        item.interactiveAutoPlay = obj.optInt("interactive_auto_play", 0);
                        item.autoDownload = obj.optInt("auto_download", 0);
                        strategies.add(item);
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Global settings from the klevinsdk object, overwritten field by field by parseConfig.
     */
    private static class GlobalConfig {
        private String configVer;
        private int adTotalStatus = 1;
        private long adExpireTime = 3 * 60 * 60;
        private int fileLogLevel = 4;
        private int x5Enable = 1;
        private int interactiveVibrateTime = 500;
        private int interactiveVibrateIntervalTime = 500;
        private int adImpEndCountdown = 5 * 1000;
        private int webpStatus = 1;
        private int sspReportInterval = 30;
    }

    /**
     * Per-ad-type switches from ad_site_status: nonzero means on, except downloadDiog, which needs
     * exactly 1.
     */
    private static class SiteStatus {
        private int splashAd = 1;
        private int rewardAd = 1;
        private int interstitialAd = 1;
        private int nativeAd = 1;
        private int downloadDiog = 0;
    }

    /**
     * One entry of ad_strategy: the template ids it applies to, plus the settings the per-template
     * getters return.
     */
    private static class StrategyItem {
        private List<Long> templates = new ArrayList<>();
        private int skipTime = 5;
        private int adInfo = 1;
        private int skipShowTime = 3;
        private int autoClick = 0;
        private int clickArea = 1;
        private int clickAreaEndcard = 1;
        private String adInfoText = "点击跳转至详情页";
        private int disableStreamVideo = 0;
        private int adDownloadDiog = 0; // 是否允许广告下载时弹框提示
        private int interactiveAutoPlay = 0;
        private int autoDownload = 0;
    }
}
