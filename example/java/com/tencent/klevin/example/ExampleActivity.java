/*
 * Example app entry that initializes the SDK with a fixed app id and, once initialization
 * succeeds, builds a splash ad directly from a local image and shows it. Control runs from
 * onCreate to the SDK's init callbacks and then to showSplash. Each SDK callback only prints to
 * standard output, so the launcher can follow the run from the log.
 */
package com.tencent.klevin.example;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.SplashAdImpl;
import com.tencent.klevin.listener.InitializationListener;

/**
 * 示例：应用初始化SDK，成功后展示一个开屏广告（素材为 "image" 所给的图片文件），并打印每个回调
 */
public class ExampleActivity extends Activity {
    public static final String APP_ID = "example_app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KlevinConfig config = new KlevinConfig.Builder().appId(APP_ID).build();
        KlevinManager.getInstance().init(this, config, new InitializationListener() {
            @Override
            public void onSuccess() {
                System.out.println("[example] onSuccess");
                // The ad is shown only after a successful init; onError shows nothing.
                showSplash();
            }

            @Override
            public void onError(int code, String msg) {
                System.out.println("[example] onError " + code + " " + msg);
            }

            @Override
            public void onIdentifier(boolean success, String oaid) {
                System.out.println("[example] onIdentifier " + success + " oaid=" + oaid);
            }
        });
    }

    private void showSplash() {
        // Template 100 is the same template the launcher later queries skip times for. The
        // creative path comes from the "image" intent extra and is null when that extra is absent.
        AdInfo adInfo = new AdInfo(100, "示例开屏广告", getIntent().getStringExtra("image"));
        SplashAdImpl splashAd = new SplashAdImpl(new SplashAdRequest(), adInfo);
        splashAd.setListener(new SplashAd.SplashAdListener() {
            @Override
            public void onAdError(int code, String msg) {
                System.out.println("[example] onAdError " + code + " " + msg);
            }
        });
        splashAd.show();
    }
}
