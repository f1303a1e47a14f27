/*
 * On a package broadcast, scans the SDK's download tasks for the first APK task whose packageName
 * parameter equals the broadcast package. It reports the install-complete event to that task's
 * tracking URLs and logs install_complete under the task's requestId. A package the SDK did not
 * download produces no report.
 */
package com.tencent.klevin.ads.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.ads.bean.TrackBean;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.ResourceType;
import com.tencent.klevin.download.task.DownloadTask;
import com.tencent.klevin.utils.ReportUtils;
import com.tencent.klevin.utils.TrackManager;
import com.tencent.klevin.utils.TrackUtils;

/**
 * 监听应用安装，上报由本SDK下载的apk的安装完成事件
 */
public class InstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // For a package: URI, the scheme-specific part is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        for (DownloadTask task : DownloadManager.getInstance().getTasks()) {
            DownloadInfo info = task.getInfo();
            if (info.type == ResourceType.APK && packageName.equals(info.params.get("packageName"))) {
                // 与下载完成的上报相同：trackUrls 为 null 时使用 trackData 中的地址
                if (info.trackUrls == null) {
                    TrackBean trackBean = TrackUtils.getTrackBean(context, info.trackData);
                    if (trackBean != null) {
                        TrackManager.getInstance().report(trackBean.getDownloadTrackUrls(),
                                "ad_apk_install_complete", "{DOWNLOAD_EVENT_TYPE}");
                    }
                } else {
                    TrackManager.getInstance().report(info.trackUrls, "ad_apk_install_complete", "{DOWNLOAD_EVENT_TYPE}");
                }
                ReportUtils.reportEvent(info.params.get("requestId"), "install_complete");
                // Stops at the first match, so several tasks for one package still yield a single
                // report.
                break;
            }
        }
    }
}
