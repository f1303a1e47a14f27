/*
 * Sends one native video playback stat event carrying the interval and the position, both in
 * milliseconds, packed as JSON.
 */
package com.tencent.klevin.ads.nativ;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.report.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生视频播放统计
 */
public class PlayStatReporter {

    /**
     * 记录播放统计
     *
     * @param interval 统计间隔，单位毫秒
     * @param position 当前播放位置，单位毫秒
     */
    public static void report(long interval, long position) {
        try {
            JSONObject param = new JSONObject();
            param.put("interval", interval);
            param.put("position", position);
            // The JSON text is passed as a single argument among fixed values to
            // EventReporter.report.
            EventReporter.report("ad", "", "native_play_stat", 0, "", param.toString(), 2, "", "", null, 0);
        } catch (JSONException e) {
            // A JSON failure is logged and swallowed, so callers never see an exception from here.
            ARMLog.e("KLEVINSDK_nativeAd", "play stat report failed: " + e.getMessage());
        }
    }
}
