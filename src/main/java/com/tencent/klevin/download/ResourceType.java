/*
 * Kinds of resource; APK selects the apk download directory in DownloadManager.
 */
package com.tencent.klevin.download;

/**
 * 下载资源类型
 */
public enum ResourceType {
    APK,
    VIDEO
}
