/*
 * Reports the device's OS version, brand, model and network type as one JSON env event, at most
 * once per process. The synchronized flag check means concurrent first calls still send it only
 * once.
 */
package com.tencent.klevin.base.env;

import android.content.Context;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.utils.DeviceUtils;
import com.tencent.klevin.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备环境记录，每个进程一次
 */
public class EnvInitializer {
    private static boolean initialized = false;

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // The flag is set before the work, so a JSON failure is not retried on a later call.
        initialized = true;
        try {
            JSONObject env = new JSONObject();
            env.put("os_version", DeviceUtils.getOsVersion());
            env.put("brand", DeviceUtils.getBrand());
            env.put("model", DeviceUtils.getModel());
            env.put("network_type", NetworkUtils.getNetworkType(context));
            EventReporter.reportInfo("init", "", "env", 0, "", env.toString(), 4, "", "", null, 0);
        } catch (JSONException e) {
            ARMLog.e("KLEVINSDK_env", "env json failed", e);
        }
    }
}
