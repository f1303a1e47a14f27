/*
 * Shows a full-screen splash image from the local creative path and closes itself on a timer. Once
 * the layout is built, two runnables are posted: one reveals the hidden skip button and the other
 * finishes the page. Both delays come from the ad config for the ad's template. Tapping skip
 * finishes early, and onDestroy cancels both runnables and clears the current listener. A decode
 * failure reports AD_IMG_SHOW_ERROR and finishes before anything is posted.
 */
package com.tencent.klevin.ads.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdErrorCode;
import com.tencent.klevin.ads.impl.SplashAdImpl;
import com.tencent.klevin.base.config.AdConfigParser;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.ThreadUtils;

/**
 * 开屏广告页面：展示素材图片，跳过按钮在 skip_show_time 秒后出现，skip_time 秒后或点击跳过时关闭
 */
public class SplashAdActivity extends Activity {
    private Button skipButton;

    private final Runnable skipShower = new Runnable() {
        @Override
        public void run() {
            skipButton.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable closer = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdInfo adInfo = (AdInfo) getIntent().getSerializableExtra("adInfo");
        Bitmap bitmap = BitmapFactory.decodeFile(adInfo.getCreativePath());
        if (bitmap == null) {
            ARMLog.e("KLEVINSDK_splashAd", "splash image decode failed: " + adInfo.getCreativePath());
            SplashAd.SplashAdListener listener = SplashAdImpl.getCurrentListener();
            if (listener != null) {
                listener.onAdError(AdErrorCode.AD_IMG_SHOW_ERROR.code, AdErrorCode.AD_IMG_SHOW_ERROR.message);
            }
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        root.addView(imageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        skipButton = new Button(this);
        skipButton.setText("跳过");
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(skipButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        long template = adInfo.getTemplate();
        // Config values are in seconds. For example, a skip show time of 3 and a skip time of 5
        // show the button at 3000 ms and close the page at 5000 ms. If the show time exceeds the
        // skip time, the page closes before the button ever appears.
        ThreadUtils.postDelayed(skipShower, AdConfigParser.getInstance().getSkipShowTime(template) * 1000L);
        ThreadUtils.postDelayed(closer, AdConfigParser.getInstance().getSkipTime(template) * 1000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without these removals, a page closed early by skip would still receive the pending
        // runnables.
        ThreadUtils.removeCallbacks(skipShower);
        ThreadUtils.removeCallbacks(closer);
        SplashAdImpl.clearCurrentListener();
    }
}
