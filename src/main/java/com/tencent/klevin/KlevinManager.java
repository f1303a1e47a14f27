/*
 * Sets up the ad SDK as one shared instance: init checks that it runs on the main thread and
 * validates the context and config, then doInit turns on logging, builds the shared HTTP client,
 * queues background cache and cleanup work, gets an OAID, registers install and network observers
 * and starts the downloader before it marks itself initialized. A handler on the main looper asks
 * for cloud config again and again, rescheduling message 1001 at the interval the parsed config
 * gives. All these steps share the application context, config, OAID and directory fields.
 * getContext falls back to reflection when init has not stored a context. After a successful init,
 * a later call only reports success and restarts the config refresh.
 */
package com.tencent.klevin;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.klevin.download.DownloadListener;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.ResourceType;
import com.tencent.klevin.download.task.DownloadTask;
import com.tencent.klevin.ads.impl.AdErrorCode;
import com.tencent.klevin.ads.bean.TrackBean;
import com.tencent.klevin.ads.receiver.InstallBroadcastReceiver;
import com.tencent.klevin.base.preload.ApkPreloadTask;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.config.AdConfigManager;
import com.tencent.klevin.base.config.AdConfigParser;
import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpClientHolder;
import com.tencent.klevin.base.http.HttpClientImpl;
import com.tencent.klevin.base.http.HttpEventListener;
import com.tencent.klevin.base.http.HttpHandshake;
import com.tencent.klevin.base.http.HttpRoute;
import com.tencent.klevin.base.env.EnvInitializer;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.observer.NetworkStateObserver;
import com.tencent.klevin.base.observer.ObserverManager;
import com.tencent.klevin.listener.InitializationListener;
import com.tencent.klevin.utils.ApkUtils;
import com.tencent.klevin.utils.ClassUtils;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.ReportUtils;
import com.tencent.klevin.utils.SpUtils;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.TaskExecutor;
import com.tencent.klevin.utils.ThreadUtils;
import com.tencent.klevin.utils.TrackManager;
import com.tencent.klevin.utils.TrackUtils;
import com.tencent.tgpa.lite.Callback;
import com.tencent.tgpa.lite.TGPAManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class KlevinManager {

    /**
     * Application context stored by init, or found lazily by getContext; the caller's context
     * itself is never kept, so the shared instance does not hold on to an Activity.
     */
    private Context appContext;
    private KlevinConfig config;
    /**
     * Set only when a doInit run reaches its end without an exception; doInit reads it under its
     * lock so repeat calls return early.
     */
    private boolean initialized = false;
    private File cacheDir;
    private File apkDir;
    /**
     * Empty until the developer-supplied value or the TGPA callback sets it; getOaid falls back to
     * the value saved under key OAID.
     */
    private String oaid = "";

    /**
     * Runs on TaskExecutor, off the caller's thread; all steps share one try, so an exception in
     * one step skips the rest, e.g. if initCache throws, old APKs are not cleaned.
     */
    private Runnable initTask = new Runnable() {
        @Override
        public void run() {
             try {
                initCache(getContext());
                // 初始化bugly崩溃日志上报
                initBugly(getContext());
                // 上报x5sdk版本号
                checkX5Version();
                // 清理旧的apk
                cleanOldApks();
             }  catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private KlevinManager() {

    }

    /**
     * Holder idiom: the instance is built the first time getInstance runs, and class
     * initialization makes that construction happen once even across threads.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final KlevinManager
                instance = new KlevinManager();
    }

    public static KlevinManager getInstance() {
        return KlevinManager.SingletonHolder.instance;
    }

    /**
     * Treats an OAID of at least 6 characters as valid and saves it; the listener hears the result
     * either way, so a 5-character value reports false and is not saved.
     */
    private void applyOaid(Context context, InitializationListener listener){
        boolean result = false;
        if (oaid.length() >= 6) {
            result = true;
            SpUtils.putString(context,"OAID", oaid);
        }
        if (listener != null) {
            listener.onIdentifier(result, oaid);
        }
        ARMLog.v("KLEVINSDK_ads", "oaid: " + oaid);
    }

    /**
     * Logs a timestamped event only for ad requests ending in v2/ssp/get/ads and for .mp4 or .jpg
     * assets; other URLs are ignored, and any exception is swallowed so logging cannot break a
     * network call.
     */
    private void trackNetworkEvent(HttpCall httpCall, String eventName) {
        try {
            if (null != httpCall && null != httpCall.request() && null != httpCall.request().url() && !StringUtils.isEmpty(eventName)) {
                String url = httpCall.request().url().toString();
                if (StringUtils.isNotEmpty(url)) {
                    if (url.endsWith("v2/ssp/get/ads") || url.endsWith(".mp4") || url.endsWith(".jpg")) {
                        ARMLog.i("network_track", "[" + url + "][" + System.currentTimeMillis() + "]" + eventName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void initEnvironment(Context context) {
        EnvInitializer.init(context);
    }

    /**
     * Synchronized so two concurrent calls cannot both pass the initialized check and run the
     * setup twice.
     */
    private synchronized void doInit(Context context,KlevinConfig config, InitializationListener listener) {
        try {
            if (initialized) {
                if (listener != null) {
                    listener.onSuccess();
                }
                if (config.isTestEnv()) {
                    ARMLog.s("KLEVINSDK_ads", "已切换为测试环境");
                } else {
                    ARMLog.s("KLEVINSDK_ads", "已切换为正式环境");
                }
                // Removing pending 1001 messages before sending one keeps a single refresh loop
                // running instead of starting a second periodic chain.
                handler.removeMessages(1001);
                handler.sendEmptyMessage(1001);
                return;
            }
            ARMLog.s("KLEVINSDK_ads", "开始初始化" + (config.isTestEnv() ? "-当前为测试环境" : "-当前为正式环境"));

            //Log输出
            ARMLog.enableLog(config.isDebugMode());

            //文件下载目录初始化
            initDirs();
            initHttpClient();

            // Cache init, crash-report setup, the X5 check and APK cleanup run in the background,
            // so onSuccess can fire before they finish.
            TaskExecutor.getInstance().execute(initTask);

            //获取oaid
            if (!TextUtils.isEmpty(config.getCustomController().getDevOaid())) {
                oaid = this.config.getCustomController().getDevOaid();
                applyOaid(context, listener);
            } else {
                //初始化TGPA，并获取oaid返回
                TGPAManager.init("YOUR_TGPA_APP_ID", context, new Callback() {
                    @Override
                    public void getInfo(String key, String value) {
                        // Other keys the callback reports are ignored.
                        if ("OAID".equals(key)) {
                            oaid = value;
                            applyOaid(context, listener);
                        }
                    }
                });
            }

            //监听安装事件
            registerInstallReceiver(context);

            //注册观察者
            initObservers(context);

            //初始化上报管理
            TrackManager.getInstance().init(context);

            initEnvironment(context);

            //初始化下载任务
            initDownloader(context);

            ARMLog.s("KLEVINSDK_ads", "初始化成功");
            // Set just before onSuccess; an exception in any earlier step skips it, so the next
            // init call runs the whole sequence again.
            initialized = true;
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            // Every failure is folded into SDK_INIT_EXCEPTION for the listener; the cause is only
            // printed.
            e.printStackTrace();
            if (listener != null) {
                listener.onError(AdErrorCode.SDK_INIT_EXCEPTION.code, AdErrorCode.SDK_INIT_EXCEPTION.message);
            }
            ARMLog.s("KLEVINSDK_ads", "初始化错误");
        }
    }

    /**
     * Loads the config cache, then sends the first 1001 message, which starts the refresh loop in
     * InitHandler on the main thread.
     */
    private void initCache(Context context) {
        AdConfigManager.getInstance().init(context);
        handler.sendEmptyMessage(1001);
    }

    /**
     * Acts only when the CrashReport class is on the classpath; it writes an entry into the
     * BuglySdkInfos preferences and reports has_bugly two seconds later.
     */
    private void initBugly(Context context) {
        if (ClassUtils.exists("com.tencent.bugly.crashreport.CrashReport")) {
            SharedPreferences pref = context.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("YOUR_BUGLY_APP_ID", "2.4.2.4");
            editor.apply();

            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventReporter.reportInfo("init",
                            "", "has_bugly", 0, "", "", 2, "",
                            "", null, 0);
                }
            }, 2000L);
        }
    }

    /**
     * Each call registers a new receiver for package-added broadcasts; the filter needs the
     * package data scheme because those intents carry a package: URI.
     */
    private void registerInstallReceiver(Context context) {
        InstallBroadcastReceiver installBroadcastReceiver = new InstallBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(installBroadcastReceiver, filter);
    }


    /**
     * Static so it holds no hidden reference to a manager instance; it reaches the shared instance
     * through getInstance.
     */
    private static class InitHandler extends Handler {

        public InitHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each 1001 message requests cloud config, applies its file log level and schedules
            // the next run; the interval is in seconds, e.g. 300 gives a delay of 300000 ms.
            if (msg.what == 1001) {
                AdConfigManager.getInstance().requestCloudConfig();

                ARMLog.setLogLevel(AdConfigParser.getInstance().getFileLogLevel());

                KlevinManager.getInstance().handler.sendEmptyMessageDelayed(
                        1001, AdConfigParser.getInstance().getRequestInterval() * 1000L);
            }
        }
    }

    /**
     * Bound to the main looper, so handleMessage always runs on the main thread whichever thread
     * sends 1001, including initTask's background thread.
     */
    private final InitHandler handler = new InitHandler(Looper.getMainLooper());

    private void initObservers(Context context) {
        ObserverManager.getInstance().init(context);
        NetworkStateObserver.getInstance().init(context);
    }

    /**
     * Compares threads rather than loopers, so a background thread that has its own looper still
     * counts as off the main thread.
     */
    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Installs the shared client with 10 s connect and read timeouts, a 30 s write timeout and
     * retry on connection failure; each overridden listener callback calls super before it logs,
     * so the base listener's behaviour is kept.
     */
    private void initHttpClient() {
        // 网络事件监听，记录广告请求及素材下载各阶段的时间
        HttpClientHolder.client = new HttpClientImpl.HttpClientBuilder(true)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .eventListener(new HttpEventListener() {

                    @Override
                    public void callStart(HttpCall httpCall) {
                        super.callStart(httpCall);
                        trackNetworkEvent(httpCall, "callStart");
                    }

                    @Override
                    public void secureConnectEnd(HttpCall httpCall, HttpHandshake handshake) {
                        super.secureConnectEnd(httpCall, handshake);
                        trackNetworkEvent(httpCall, "secureConnectEnd");
                    }

                    @Override
                    public void dnsStart(HttpCall httpCall, String domainName) {
                        super.dnsStart(httpCall, domainName);
                        trackNetworkEvent(httpCall, "dnsStart");
                    }

                    @Override
                    public void dnsEnd(HttpCall httpCall, String domainName, List<InetAddress> inetAddressList) {
                        super.dnsEnd(httpCall, domainName, inetAddressList);
                        trackNetworkEvent(httpCall, "dnsEnd");
                    }

                    @Override
                    public void connectStart(HttpCall httpCall, InetSocketAddress socketAddress, Proxy proxy) {
                        super.connectStart(httpCall, socketAddress, proxy);
                        trackNetworkEvent(httpCall, "connectStart");
                    }

                    @Override
                    public void connectEnd(HttpCall httpCall, InetSocketAddress socketAddress, Proxy proxy, HttpRoute route) {
                        super.connectEnd(httpCall, socketAddress, proxy, route);
                        trackNetworkEvent(httpCall, "connectEnd");
                    }

                    @Override
                    public void secureConnectStart(HttpCall httpCall) {
                        super.secureConnectStart(httpCall);
                        trackNetworkEvent(httpCall, "secureConnectStart");
                    }

                    @Override
                    public void responseHeadersStart(HttpCall httpCall) {
                        super.responseHeadersStart(httpCall);
                        trackNetworkEvent(httpCall, "responseHeadersStart");
                    }

                    @Override
                    public void responseBodyStart(HttpCall httpCall) {
                        super.responseBodyStart(httpCall);
                        trackNetworkEvent(httpCall, "responseBodyStart");
                    }

                })
                .build();

    }

    private void initDirs() {
        getApkDir();
    }

    /**
     * Rebuilds the path when it is unset or the folder was deleted, so a folder removed while the
     * app runs is created again on the next call.
     */
    private File getApkDir() {
        if (apkDir == null || !apkDir.exists()) {
            File tmpDir = FileUtils.getFilesRoot(getContext());
            File klevinDir = new File(tmpDir, "klevin");
            apkDir = new File(klevinDir, "apk");
            if (!apkDir.exists()) {
                apkDir.mkdirs();
            }
        }
        return apkDir;
    }

    /**
     * Looks up the X5 SDK through reflection; if the class or method is missing, the exception is
     * logged and nothing is reported. Otherwise the version is wrapped in JSON and reported two
     * seconds later.
     */
    private void checkX5Version() {
        try {
            Class sdkClass = Class.forName("com.tencent.smtt.sdk.QbSdk");
            Method getTbsSdkVersionMethod = sdkClass.getDeclaredMethod("getTbsSdkVersion");
            Object object = getTbsSdkVersionMethod.invoke(sdkClass);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", object.toString());

            final String report = jsonObject.toString();

            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventReporter.report("init", "", "x5sdk_msg", 0,
                            "", report, 0, "", "error", null, 0);
                }
            }, 2000L);
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_ads", "checkX5Version failed : " + e.toString());
        }
    }

    /**
     * 清理较旧的apk文件，按修改时间从旧到新删除
     */
    private void cleanOldApks() {
        try {

            // The folder sits under the external cache; if getExternalCacheDir returns null, the
            // resulting exception lands in the catch and cleanup is skipped.
            File apk = new File(getContext().getExternalCacheDir().getAbsolutePath() + File.separator + "klevin_apkDownload");
            if (apk.exists()) {
                File[] files = apk.listFiles();
                // Keeps the two newest .apk files; other entries in the folder are not counted.
                if (null != files && files.length > 2) {
                    // TreeMap orders entries by modification time, oldest first, so iteration
                    // deletes from the oldest. Files with equal timestamps share a key and only
                    // the last one put stays in the map. Example: five .apk files with distinct
                    // times give deleteCount 3, so the three oldest are deleted; two or fewer .apk
                    // files give zero or less and nothing is deleted.
                    Map<Long, File> map = new TreeMap<>();
                    for (File file : files) {
                        if (file.getName().endsWith(".apk")) {
                            map.put(file.lastModified(), file);
                        }
                    }
                    int deleteCount = map.size() - 2;
                    Set<Map.Entry<Long, File>> entrySet = map.entrySet();
                    for (Map.Entry<Long, File> entry : entrySet) {
                        if (deleteCount > 0) {
                            FileUtils.delete(entry.getValue());
                            deleteCount--;
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order of steps: the manager is set up first, preload scanning is queued, unfinished tasks
     * are restored and the completion listener is added, and only then is start called, so the
     * listener is in place before the manager starts.
     */
    public void initDownloader(Context context) {
        //初始化下载任务管理
        DownloadManager.getInstance().init(context.getApplicationContext(), null);
        //初始化预缓存任务
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<DownloadTask> taskList = DownloadManager.getInstance().getTasks();
                for (DownloadTask downloadTask : taskList) {
                    // Only APK tasks flagged for preload get an ApkPreloadTask; the scan runs on a
                    // background thread, over the task list as it stands when the scan runs.
                    if (downloadTask.getType() == ResourceType.APK && downloadTask.needPreload()) {
                        ApkPreloadTask apkPreloadTask = new ApkPreloadTask(context, downloadTask);
                        apkPreloadTask.start();
                    }
                }
            }
        });
        //恢复未完成下载任务
        DownloadManager.getInstance().restoreTasks();

        DownloadManager.getInstance().addListener(new DownloadListener() {
            @Override
            public void onDownloadStatusChanged(DownloadStatus downloadStatus, DownloadInfo downloadInfo) {
                // apk下载完成后上报并安装
                if (downloadInfo.type == ResourceType.APK
                        && downloadStatus == DownloadStatus.COMPLETE) {
                    // 下载成功的回调上报
                    if (downloadInfo.trackUrls == null) {
                        TrackBean trackBean = TrackUtils.getTrackBean(context, downloadInfo.trackData);
                        if (trackBean != null) {
                            TrackManager.getInstance().report(
                                    trackBean.getDownloadTrackUrls(),
                                    "ad_apk_download_complete",
                                    "{DOWNLOAD_EVENT_TYPE}");
                        }
                    } else {
                        TrackManager.getInstance().report(downloadInfo.trackUrls, "ad_apk_download_complete", "{DOWNLOAD_EVENT_TYPE}");
                    }

                    // Joins dir and fileName with '/', e.g. dir /data/x and fileName a.apk give
                    // /data/x/a.apk, which is logged and passed to the installer before the
                    // completion event is reported.
                    String path = downloadInfo.dir + "/" + downloadInfo.fileName;
                    ARMLog.v("KLEVINSDK_downloadApk", getContext().getString(R.string.klevin_download_complete, path));
                    ApkUtils.install(path);

                    ReportUtils.reportEvent(downloadInfo.params.get("requestId"), "download_complete");
                }
            }
        });
        DownloadManager.getInstance().start();
    }

    /**
     * Klevin初始化入口
     */
    public void init(Context context, KlevinConfig config, InitializationListener initializationListener) {

        if (!isMainThread()) {
            ARMLog.e("KLEVINSDK_ads", "is not main thread!!!");
            if (initializationListener != null) {
                initializationListener.onError(AdErrorCode.SDK_INIT_ERROR.code,
                        AdErrorCode.SDK_INIT_ERROR.message);
            }
            return;
        }

        if (context == null) {
            ARMLog.e("KLEVINSDK_ads", "context is null!!!");
            if (initializationListener != null) {
                initializationListener.onError(AdErrorCode.SDK_INIT_ERROR.code,
                        AdErrorCode.SDK_INIT_ERROR.message);
            }
            return;
        } else {
            appContext = context.getApplicationContext();
        }

        if (config == null) {
            ARMLog.e("KLEVINSDK_ads", "config is null!!!");
            if (initializationListener != null) {
                initializationListener.onError(AdErrorCode.SDK_INIT_ERROR.code,
                        AdErrorCode.SDK_INIT_ERROR.message);
            }
            return;
        } else {
            this.config = config;
        }

        if (initializationListener == null) {
            ARMLog.w("KLEVINSDK_ads", "init callback is null, will not cb!");
        }

        if (!this.config.checkValidity(context)) {
            ARMLog.e( "KLEVINSDK_ads", "please check config!!!");
            if (initializationListener != null) {
                initializationListener.onError(AdErrorCode.SDK_INIT_CONFIG_ERROR.code, AdErrorCode.SDK_INIT_CONFIG_ERROR.message);
            }
            return;
        }

        doInit(context, config, initializationListener);
    }

    public KlevinConfig getConfig() {
        return config;
    }

    /**
     * Returns the stored application context, or reads the current Application through
     * ActivityThread.currentApplication by reflection and caches it; reflection failures are only
     * printed, and a null result is logged and returned.
     */
    public Context getContext() {
        if (appContext == null) {
            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method method = activityThreadClass.getMethod("currentApplication");
                appContext = (Application) method.invoke(null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        if (appContext == null) {
            ARMLog.e("KLEVINSDK_ads", "context is null, U should init sdk first");
        }
        return appContext;
    }

    /**
     * Reads the saved OAID only while the field is empty, passing the field as the default so a
     * missing key leaves it unchanged.
     */
    public String getOaid(){
        if (TextUtils.isEmpty(oaid) && getContext() != null) {
            oaid = SpUtils.getString(getContext(), "OAID", oaid);
        }
        return oaid;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Same lazy pattern as getApkDir, which recreates the folder if it is missing, but under the
     * cache root instead of the files root.
     */
    public File getCacheDir() {
        if (cacheDir == null || !cacheDir.exists()) {
            File tmpDir = FileUtils.getCacheRoot(getContext());
            cacheDir = new File(tmpDir, "klevin");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
        return cacheDir;
    }
}
