/*
 * Loads the ad configuration at startup and refreshes it from a server, with all parsed values
 * held by the AdConfigParser singleton rather than here. init first tries the server copy cached
 * as .AdConfigCloud in the cache directory. If that file is empty, unreadable or fails to parse,
 * it falls back to a file named AdConfig in the same directory, copying it from a bundled asset
 * the first time. requestCloudConfig fetches a newer config asynchronously, overwrites the
 * .AdConfigCloud cache and passes the text to the parser, so the next init starts from that copy.
 */
package com.tencent.klevin.base.config;

import android.content.Context;
import android.content.res.AssetManager;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpCallback;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpRequest;
import com.tencent.klevin.base.http.HttpResponse;
import com.tencent.klevin.base.http.RequestPriority;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.DeviceUtils;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告配置管理类
 */
public class AdConfigManager {
    private static final String TAG = "KLEVINSDK_DefaultConfig";
    private static volatile AdConfigManager instance = null;

    private AdConfigManager() {
    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that read it without locking.
     */
    public static AdConfigManager getInstance() {
        if (instance == null) {
            synchronized (AdConfigManager.class) {
                if (instance == null) {
                    instance = new AdConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * 拷贝默认的广告配置
     *
     * @param context 上下文
     * @param confFile 配置文件
     */
    private void copyDefaultConfig(Context context, File confFile) {
        InputStream input = null;
        FileOutputStream fos = null;
        try {
            final AssetManager assetManager = context.getResources().getAssets();
            // The asset is opened before the target file is created, so a missing asset throws
            // before any empty file appears on disk.
            input = assetManager.open("klevin/AdConfig");
            // If the file cannot be created, nothing is copied and the method returns without an
            // exception.
            if (FileUtils.createFile(confFile)) {
                fos = new FileOutputStream(confFile);
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, and the loop also stops on a zero-byte read.
                while ((length = input.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
            }
        } catch (IOException e) {
            // A partial copy is removed, so the next start copies the asset again.
            FileUtils.delete(confFile);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 应用缓存的配置
     *
     * @param cachedFile 缓存文件
     * @return true if success
     */
    private boolean applyCachedConfig(File cachedFile) {
        String config = FileUtils.readString(cachedFile);
        // Null or empty content counts as failure without calling the parser, which sends init to
        // its fallback.
        if (StringUtils.isEmpty(config)) {
            return false;
        } else {
            return AdConfigParser.getInstance().parseConfig(config);
        }
    }

    /**
     * 初始化广告配置
     *
     * @param context 上下文
     */
    public void init(Context context) {
        File cloudConfig = new File(KlevinManager.getInstance().getCacheDir(), ".AdConfigCloud");
        // The cloud copy wins whenever it parses, because it is only written after a server reply
        // with code 0.
        boolean success = applyCachedConfig(cloudConfig);
        if (!success) {
            File defaultConfig = new File(KlevinManager.getInstance().getCacheDir(), "AdConfig");
            // The asset is copied only once; later starts reuse the copy already in the cache
            // directory.
            if (!defaultConfig.exists()) {
                copyDefaultConfig(context, defaultConfig);
            }
            // The result is ignored: if the default also fails, the parser keeps whatever values
            // it already holds, starting with its own field initializers.
            applyCachedConfig(defaultConfig);
        }
    }


    /**
     * 从云端请求配置
     */
    public void requestCloudConfig() {
        // 正式环境地址可由系统属性 klevin.configUrl 指定（例如指向本机的配置服务）
        String baseUrl = System.getProperty("klevin.configUrl", "https://api.adservice.example/");
        // The test environment replaces the base URL, including one supplied through the system
        // property.
        if (KlevinManager.getInstance().getConfig().isTestEnv()) {
            baseUrl = "https://test.api.adservice.example/";
        }
        final String path = "api/ad_conf/read?";
        String cloudCtrlUrl = baseUrl + path + "os=android" + "&osv=" + DeviceUtils.getOsVersion()
                + "&sdk_ver=2.4.2.4" + "&brand=" + DeviceUtils.getBrand()
                + "&model=" + DeviceUtils.getModel() + "&media_app_id="
                + KlevinManager.getInstance().getConfig().getAppId();
        ARMLog.v(TAG, "cloudCtrlUrl:" + cloudCtrlUrl);
        HttpRequest request = new HttpRequest.Builder().url(cloudCtrlUrl).get().build();
        // A negative priority is set before queuing, and enqueue runs the call asynchronously, so
        // this method returns before any config arrives.
        RequestPriority.set(request, -5);

        HttpClient.newCall(request).enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                // A network failure leaves both the current config and the cache file unchanged.
                e.printStackTrace();
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                try {
                    String config = null;
                    if (response != null && response.body() != null) {
                        config = response.body().string();
                    }
                    ARMLog.v(TAG, "config: " + config);
                    // config is null only when there is no response or no body; a body that is not
                    // JSON throws a JSONException that is caught below.
                    if (config != null) {
                        JSONObject data = new JSONObject(config);
                        int code = data.optInt("code", -1);
                        // Only code 0 counts as success; a missing code reads as -1 and takes the
                        // error-log branch.
                        if (code == 0) {
                            JSONObject adConf = data.optJSONObject("data");
                            if (adConf != null) {
                                // getString throws if match_rule, confName or conf is absent,
                                // which abandons the update before the cache is written.
                                ARMLog.s(TAG, "match_rule: " + adConf.getString("match_rule") + ", confName: " + adConf.getString("confName"));
                                String conf = adConf.getString("conf");
                                final File cacheFile = new File(KlevinManager.getInstance().getCacheDir(), ".AdConfigCloud");
                                // The cache is overwritten, not appended, and this happens before
                                // parsing, so the next init tries this same text first.
                                FileUtils.writeBytes(conf.getBytes("UTF-8"), cacheFile, false);
                                AdConfigParser.getInstance().parseConfig(conf);
                            }
                        } else {
                            ARMLog.e(TAG, "code=" + code + ", msg=" + data.optString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
