/*
 * Starts an apk download ahead of a click, but only on one network type, and leaves a completed
 * download alone.
 */
package com.tencent.klevin.base.preload;

import android.content.Context;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.task.DownloadTask;
import com.tencent.klevin.utils.NetworkUtils;

/**
 * apk预下载：点击之前仅在 Wi-Fi 下执行未完成的预下载任务
 */
public class ApkPreloadTask {
    private final Context context;
    private final DownloadTask downloadTask;

    public ApkPreloadTask(Context context, DownloadTask downloadTask) {
        this.context = context;
        this.downloadTask = downloadTask;
    }

    public void start() {
        if (downloadTask.getStatus() == DownloadStatus.COMPLETE) {
            return;
        }
        // Only network type 1 starts the task now. Any other type just logs the skip; the task is
        // not queued here.
        if (NetworkUtils.getNetworkType(context) == 1) {
            downloadTask.start();
        } else {
            ARMLog.d("KLEVINSDK_preload", "not wifi, skip apk preload: " + downloadTask.getInfo().url);
        }
    }
}
