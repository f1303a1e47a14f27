/*
 * Lazily created singleton that sends one GET per tracking URL, optionally substituting a macro in
 * each URL first, and only logs each outcome. init stores the application context rather than the
 * caller's, so the static instance does not keep an Activity alive. report never reads that
 * context, so it works even if init was never called.
 */
package com.tencent.klevin.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpCallback;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpRequest;
import com.tencent.klevin.base.http.HttpResponse;
import com.tencent.klevin.base.log.ARMLog;

import java.io.IOException;
import java.util.List;

/**
 * 事件上报管理：向广告的上报地址发送 GET 请求
 */
public class TrackManager {
    private static final String TAG = "KLEVINSDK_track";
    @SuppressLint("StaticFieldLeak")
    private static volatile TrackManager instance;
    private Context context;

    private TrackManager() {
    }

    public static TrackManager getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each creating an instance.
            synchronized (TrackManager.class) {
                if (instance == null) {
                    instance = new TrackManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Throws if context is null, since getApplicationContext is called on it directly.
        this.context = context.getApplicationContext();
    }

    /**
     * 上报
     *
     * @param urls  上报地址，为 null 时不上报
     * @param value 替换宏的值
     * @param macro 宏，为 null 时地址原样发送
     */
    public void report(List<String> urls, String value, String macro) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // Every occurrence of the macro is replaced; with macro "{W}" and value "720",
            // "a?w={W}" becomes "a?w=720". value must be non-null whenever macro is set, because
            // String.replace rejects a null replacement.
            String target = macro == null ? url : url.replace(macro, value);
            // One request is enqueued per URL, in list order, and each has its own callback.
            HttpClient.newCall(new HttpRequest.Builder().url(target).get().build()).enqueue(new HttpCallback() {
                @Override
                public void onFailure(HttpCall call, IOException e) {
                    ARMLog.e(TAG, "report failed: " + call.request().url() + ", " + e.getMessage());
                }

                @Override
                public void onResponse(HttpCall call, HttpResponse response) {
                    ARMLog.d(TAG, "report " + call.request().url() + ", code: " + response.code());
                }
            });
        }
    }
}
