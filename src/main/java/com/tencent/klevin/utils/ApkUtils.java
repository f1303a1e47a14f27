/*
 * Opens the system installer for an apk file through a VIEW intent that carries the apk MIME type.
 */
package com.tencent.klevin.utils;

import android.content.Intent;
import android.net.Uri;

import com.tencent.klevin.KlevinManager;

import java.io.File;

public class ApkUtils {
    /**
     * 打开系统安装界面
     *
     * @param path apk 文件路径
     */
    public static void install(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Starting an Activity from a context that is not an Activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KlevinManager.getInstance().getContext().startActivity(intent);
    }
}
