/*
 * Serializable ad data handed to ad screens: template id, title, local creative path, load time, a
 * shown flag, optional video info and tracking URLs per event type. trackingEvent fills macros
 * into the URLs stored for one type and passes the results to TrackManager for reporting.
 */
package com.tencent.klevin.ads.bean;

import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.TrackManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告信息，以"adInfo"传给广告页面
 */
public class AdInfo implements Serializable {
    private final long template;
    private final String title;
    /** 本地素材文件：图片，激励与原生广告为视频 */
    private final String creativePath;
    /**
     * Set when the object is built. Deserialization restores the stored value instead of rerunning
     * this initializer, so copies keep the original load time.
     */
    private final long loadTime = System.currentTimeMillis();
    private boolean present;
    private AdVideoInfo videoInfo;
    private final HashMap<Integer, ArrayList<String>> trackUrls = new HashMap<>();

    public AdInfo(long template, String title, String creativePath) {
        this.template = template;
        this.title = title;
        this.creativePath = creativePath;
    }

    public long getTemplate() {
        return template;
    }

    public String getTitle() {
        return title;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public boolean isPresent() {
        return present;
    }

    /**
     * One-way: nothing here clears the flag once it is set.
     */
    public void setPresent() {
        this.present = true;
    }

    public String getCreativePath() {
        return creativePath;
    }

    public boolean isCreativeFileExists() {
        return FileUtils.exists(creativePath);
    }

    public AdVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(AdVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public void setTrackUrls(int type, List<String> urls) {
        // Stores a copy, so later changes to the caller's list are not seen. A second call for the
        // same type replaces the earlier list.
        trackUrls.put(type, new ArrayList<>(urls));
    }

    /**
     * 上报某类型的监测链接，链接中的宏替换为对应的值
     *
     * @param type   监测类型
     * @param macros 宏及其值
     */
    public void trackingEvent(int type, Map<String, Object> macros) {
        // A type with no stored URLs returns without reporting.
        List<String> urls = trackUrls.get(type);
        if (urls == null) {
            return;
        }
        List<String> replaced = new ArrayList<>();
        for (String url : urls) {
            for (Map.Entry<String, Object> macro : macros.entrySet()) {
                // Each macro key is replaced literally at every occurrence. For example,
                // "w={WIDTH}" with {WIDTH} mapped to 320 becomes "w=320". Keys that do not appear
                // in a URL leave it unchanged.
                url = url.replace(macro.getKey(), String.valueOf(macro.getValue()));
            }
            replaced.add(url);
        }
        TrackManager.getInstance().report(replaced, null, null);
    }
}
