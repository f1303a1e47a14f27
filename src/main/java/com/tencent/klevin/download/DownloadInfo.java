package com.tencent.klevin.download;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载任务信息。dir 与 fileName 为空时由 DownloadManager.download 补全。
 */
public class DownloadInfo {
    public String url;
    public String dir;
    public String fileName;
    public ResourceType type;
    /** 下载事件上报地址；为 null 时改用 trackData 中的 TrackBean */
    public List<String> trackUrls;
    /** TrackBean 的 JSON */
    public String trackData;
    /** 如 requestId、packageName */
    public Map<String, String> params = new HashMap<>();
    /** 点击前在 Wi-Fi 下预下载的 apk */
    public boolean preload;
}
