/*
 * Task states; a task's status stays null until it first runs.
 */
package com.tencent.klevin.download;

/**
 * 下载任务状态
 */
public enum DownloadStatus {
    DOWNLOADING,
    COMPLETE,
    FAILED
}
