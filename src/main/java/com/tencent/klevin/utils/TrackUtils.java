/*
 * Parses the download_track_urls array of a JSON object into a TrackBean. Empty input gives null
 * without logging, while malformed JSON gives null and logs the parse error.
 */
package com.tencent.klevin.utils;

import android.content.Context;

import com.tencent.klevin.ads.bean.TrackBean;
import com.tencent.klevin.base.log.ARMLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackUtils {
    /**
     * 解析 TrackBean
     *
     * @param trackData TrackBean 的 JSON
     * @return 为空或无法解析时返回 null
     */
    public static TrackBean getTrackBean(Context context, String trackData) {
        if (StringUtils.isEmpty(trackData)) {
            return null;
        }
        try {
            List<String> urls = new ArrayList<>();
            // A missing or non-array key makes optJSONArray return null, so valid JSON without the
            // key still yields a TrackBean with an empty list.
            JSONArray array = new JSONObject(trackData).optJSONArray("download_track_urls");
            for (int i = 0; array != null && i < array.length(); i++) {
                urls.add(array.getString(i));
            }
            return new TrackBean(urls);
        } catch (JSONException e) {
            ARMLog.e("KLEVINSDK_track", "parse trackData failed: " + e.getMessage());
            return null;
        }
    }
}
