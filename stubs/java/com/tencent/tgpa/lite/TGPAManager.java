/*
 * Stand-in for the vendor's device-identifier service (not available here). It answers once, on the main
 * looper after init has returned, with key "OAID" and the device's Settings.Secure.ANDROID_ID as value.
 */
package com.tencent.tgpa.lite;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class TGPAManager {
    public static void init(String appId, final Context context, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.getInfo("OAID",
                        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
        });
    }
}
