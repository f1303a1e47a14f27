package com.tencent.klevin.download;

/**
 * Hears every status change of every download task. Called on the download thread.
 */
public interface DownloadListener {
    void onDownloadStatusChanged(DownloadStatus downloadStatus, DownloadInfo downloadInfo);
}
