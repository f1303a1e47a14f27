/*
 * Runs one HTTP download as an asynchronous call, resuming from the bytes already in its temp
 * file, and reports each state through the listener it was built with. start() sets DOWNLOADING
 * and sends the request, with a Range header when the temp file is not empty. On the response,
 * save() writes the body and renames the file, after which the task is COMPLETE; any failure ends
 * in FAILED. toJson() and fromJson() carry the info, id and last status across restarts.
 */
package com.tencent.klevin.download.task;

import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpCallback;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpRequest;
import com.tencent.klevin.base.http.HttpResponse;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadListener;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.ResourceType;
import com.tencent.klevin.download.exception.DownloadException;
import com.tencent.klevin.download.util.DownloadLog;
import com.tencent.klevin.download.writer.DownloadFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One download: fetches info.url into dir/fileName + ".tmp", resuming from the temp file's length
 * with a Range header, and renames it to dir/fileName when done.
 */
public class DownloadTask {
    private static final String TAG = "KLEVINSDK_DOWNLOAD::Task";
    private final int id;
    private final DownloadInfo info;
    private final DownloadListener statusListener;
    /**
     * volatile because the HTTP callback thread writes it while other threads read it.
     */
    private volatile DownloadStatus status;

    public DownloadTask(int id, DownloadInfo info, DownloadListener statusListener) {
        this.id = id;
        this.info = info;
        this.statusListener = statusListener;
    }

    public int getId() {
        return id;
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public ResourceType getType() {
        return info.type;
    }

    public boolean needPreload() {
        return info.preload;
    }

    /**
     * Null until the task first runs.
     */
    public DownloadStatus getStatus() {
        return status;
    }

    public void start() {
        // Reported first, so the manager saves the list and listeners hear of the run before the
        // request goes out.
        setStatus(DownloadStatus.DOWNLOADING);
        final File tempFile = new File(info.dir, info.fileName + ".tmp");
        // File.length() is 0 for a missing file, so a fresh task sends no Range header.
        final long offset = tempFile.length();
        HttpRequest.Builder builder = new HttpRequest.Builder().url(info.url);
        if (offset > 0) {
            // For example, a 1000-byte temp file sends bytes=1000-, which asks for the rest of the
            // file.
            builder.header("Range", "bytes=" + offset + "-");
        }
        DownloadLog.log(TAG, "start TASK_ID=[" + id + "], url=[" + info.url + "], offset=[" + offset + "]");
        HttpClient.newCall(builder.get().build()).enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                fail(e.getMessage());
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                // Both an I/O error and a bad status code end in fail(); COMPLETE is set only when
                // save() returns normally.
                try {
                    save(response, tempFile, offset);
                } catch (IOException | DownloadException e) {
                    fail(e.getMessage());
                    return;
                }
                setStatus(DownloadStatus.COMPLETE);
            }
        });
    }

    /**
     * 206 continues at offset; 200 sends the whole file, so the temp file starts over.
     */
    private void save(HttpResponse response, File tempFile, long offset) throws IOException {
        int code = response.code();
        if (code != 200 && code != 206) {
            throw new DownloadException(code, "Http code " + code);
        }
        // With offset 1000, a 206 writes from byte 1000. A 200 means the server resends
        // everything, so position is 0 and the old temp file is deleted.
        long position = code == 206 ? offset : 0;
        if (position == 0) {
            tempFile.delete();
        }
        // Creates the target directory if needed, because a directory filled in by DownloadManager
        // may not exist yet.
        tempFile.getParentFile().mkdirs();
        DownloadFileWriter writer = new DownloadFileWriter(id);
        writer.setTempFilePath(tempFile);
        InputStream input = response.body().byteStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, length);
            while (byteBuffer.hasRemaining()) {
                // write() may take fewer bytes than remain, so the loop calls it again and
                // advances position by the count actually written until the chunk is used up.
                position += writer.write(byteBuffer, position);
            }
        }
        writer.flush();
        // Moves the finished temp file to dir/fileName.
        writer.rename(new File(info.dir, info.fileName).getAbsolutePath());
    }

    private void fail(String message) {
        DownloadLog.log(TAG, "failed TASK_ID=[" + id + "], " + message);
        setStatus(DownloadStatus.FAILED);
    }

    /**
     * The status is stored before the listener call, so getStatus() inside the callback already
     * sees the new value.
     */
    private void setStatus(DownloadStatus status) {
        this.status = status;
        statusListener.onDownloadStatusChanged(status, info);
    }

    /**
     * 任务持久化为 JSON，重启后由 fromJson 恢复
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        // A null value makes org.json drop the key, and fromJson reads a missing key back as null
        // through optString.
        json.put("status", status == null ? null : status.name());
        json.put("url", info.url);
        json.put("dir", info.dir);
        json.put("fileName", info.fileName);
        // info.type must be set, or name() throws.
        json.put("type", info.type.name());
        json.put("trackUrls", info.trackUrls == null ? null : new JSONArray(info.trackUrls));
        json.put("trackData", info.trackData);
        json.put("params", new JSONObject(info.params));
        json.put("preload", info.preload);
        return json;
    }

    /**
     * The keys url, dir, fileName, type, params, preload and id are required, and a missing one
     * throws JSONException. trackUrls, trackData and status are optional and become null.
     */
    public static DownloadTask fromJson(JSONObject json, DownloadListener statusListener) throws JSONException {
        DownloadInfo info = new DownloadInfo();
        info.url = json.getString("url");
        info.dir = json.getString("dir");
        info.fileName = json.getString("fileName");
        info.type = ResourceType.valueOf(json.getString("type"));
        JSONArray trackUrls = json.optJSONArray("trackUrls");
        if (trackUrls != null) {
            info.trackUrls = new ArrayList<>();
            for (int i = 0; i < trackUrls.length(); i++) {
                info.trackUrls.add(trackUrls.getString(i));
            }
        }
        info.trackData = json.optString("trackData", null);
        JSONObject params = json.getJSONObject("params");
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            info.params.put(key, params.getString(key));
        }
        info.preload = json.getBoolean("preload");
        DownloadTask task = new DownloadTask(json.getInt("id"), info, statusListener);
        String status = json.optString("status", null);
        // Restores the saved status without calling the listener, so loading triggers no saves or
        // events.
        task.status = status == null ? null : DownloadStatus.valueOf(status);
        return task;
    }
}
