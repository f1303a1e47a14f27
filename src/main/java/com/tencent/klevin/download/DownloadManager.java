/*
 * Keeps the process-wide list of download tasks, stores it as one JSON array in SpUtils after
 * every status change, and decides when each task runs. init() loads the saved tasks and
 * restoreTasks() queues the unfinished ones. start() runs the queue and marks the manager started,
 * so that later download() calls run their task at once. Preload tasks skip the queue and go
 * through ApkPreloadTask. One shared status listener is handed to every task; it saves the list,
 * re-queues failures and forwards each event to outside listeners.
 */
package com.tencent.klevin.download;

import android.content.Context;
import android.net.Uri;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.preload.ApkPreloadTask;
import com.tencent.klevin.download.task.DownloadTask;
import com.tencent.klevin.utils.SpUtils;
import com.tencent.klevin.utils.StringUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 下载任务管理。任务以 JSON 保存在 SpUtils 中，每次状态变化都会保存，重启后未完成的任务可恢复。
 */
public class DownloadManager {
    private static final String TAG = "KLEVINSDK_DOWNLOAD::Manager";
    private static final String KEY_TASKS = "klevin_download_tasks";
    private static volatile DownloadManager instance;

    private Context context;
    private String defaultDir;
    /**
     * Next task id. init() raises it past the largest saved id, so saved ids 3 and 7 give 8.
     */
    private int nextId = 1;
    /** Set by start(): from then on download() runs new tasks at once. */
    private boolean started;
    /**
     * Copy-on-write lists let the status listener iterate on download threads while other threads
     * add tasks.
     */
    private final List<DownloadTask> tasks = new CopyOnWriteArrayList<>();
    /** Tasks waiting for start(). */
    private final List<DownloadTask> pendingTasks = new CopyOnWriteArrayList<>();
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Saves the tasks, queues a failed one for the next start() and tells the listeners.
     */
    private final DownloadListener statusListener = new DownloadListener() {
        @Override
        public void onDownloadStatusChanged(DownloadStatus downloadStatus, DownloadInfo downloadInfo) {
            // Every status change rewrites the whole stored list, DOWNLOADING included.
            saveTasks();
            if (downloadStatus == DownloadStatus.FAILED) {
                for (DownloadTask task : tasks) {
                    // Matches a task by the identity of its DownloadInfo object. Preload tasks are
                    // never re-queued, and the contains check keeps duplicates out.
                    if (task.getInfo() == downloadInfo && !task.needPreload() && !pendingTasks.contains(task)) {
                        pendingTasks.add(task);
                    }
                }
            }
            for (DownloadListener listener : listeners) {
                listener.onDownloadStatusChanged(downloadStatus, downloadInfo);
            }
        }
    };

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化并加载已保存的任务
     *
     * @param defaultDir 非 apk 资源的默认目录，为 null 时使用 KlevinManager 的缓存目录
     */
    public synchronized void init(Context context, String defaultDir) {
        this.context = context;
        this.defaultDir = defaultDir;
        // Only tasks is cleared; pendingTasks and nextId keep their values.
        tasks.clear();
        try {
            JSONArray array = new JSONArray(SpUtils.getString(context, KEY_TASKS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                DownloadTask task = DownloadTask.fromJson(array.getJSONObject(i), statusListener);
                tasks.add(task);
                nextId = Math.max(nextId, task.getId() + 1);
            }
        } catch (JSONException e) {
            // A bad entry stops the loop, so the tasks read before it stay loaded and the rest are
            // skipped.
            ARMLog.e(TAG, "load tasks failed: " + e.getMessage());
        }
    }

    public List<DownloadTask> getTasks() {
        // Returns the live list, not a copy.
        return tasks;
    }

    /**
     * 恢复未完成的任务，等待 start() 执行；预下载任务由 ApkPreloadTask 执行
     */
    public void restoreTasks() {
        for (DownloadTask task : tasks) {
            // A null status (never run), DOWNLOADING or FAILED all count as unfinished.
            if (task.getStatus() != DownloadStatus.COMPLETE && !task.needPreload()
                    && !pendingTasks.contains(task)) {
                pendingTasks.add(task);
            }
        }
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs the queued tasks. Called at init and when a network comes back.
     */
    public synchronized void start() {
        started = true;
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing inside the loop is
        // allowed. Each task is removed before it starts, so a failure can queue it again.
        for (DownloadTask task : pendingTasks) {
            pendingTasks.remove(task);
            task.start();
        }
    }

    /**
     * 添加下载任务：补全目录与文件名，保存后执行，start() 之前则排队等待
     */
    public synchronized void download(DownloadInfo info) {
        // For a blank dir, an APK goes to the external cache's klevin_apkDownload folder. Any
        // other type goes to defaultDir when it is set, and to the SDK cache dir otherwise.
        if (StringUtils.isEmpty(info.dir)) {
            if (info.type == ResourceType.APK) {
                info.dir = context.getExternalCacheDir().getAbsolutePath() + File.separator + "klevin_apkDownload";
            } else if (StringUtils.isNotEmpty(defaultDir)) {
                info.dir = defaultDir;
            } else {
                info.dir = KlevinManager.getInstance().getCacheDir().getAbsolutePath();
            }
        }
        if (StringUtils.isEmpty(info.fileName)) {
            // A URL ending in /files/app.apk gives the fileName app.apk; a query string is not
            // part of the path segment.
            info.fileName = Uri.parse(info.url).getLastPathSegment();
        }
        DownloadTask task = new DownloadTask(nextId++, info, statusListener);
        tasks.add(task);
        // The task is saved before it runs, so it survives a restart even if it never reports a
        // status.
        saveTasks();
        // Preload tasks take this branch whether or not start() has run.
        if (task.needPreload()) {
            new ApkPreloadTask(context, task).start();
        } else if (started) {
            task.start();
        } else {
            pendingTasks.add(task);
        }
    }

    /**
     * Synchronized on the manager, so a save from a download thread waits while init(), start() or
     * download() is running.
     */
    private synchronized void saveTasks() {
        try {
            JSONArray array = new JSONArray();
            for (DownloadTask task : tasks) {
                array.put(task.toJson());
            }
            SpUtils.putString(context, KEY_TASKS, array.toString());
        } catch (JSONException e) {
            ARMLog.e(TAG, "save tasks failed: " + e.getMessage());
        }
    }
}
