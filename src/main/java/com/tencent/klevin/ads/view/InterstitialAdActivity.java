/*
 * Shows a full-screen interstitial image, decoded from the local creative path carried in the
 * adInfo intent extra, with a close button at the top end. If decoding fails, the current listener
 * gets AD_IMG_SHOW_ERROR and the page finishes without building a layout. Every way out, including
 * that failure, passes through onDestroy, which clears the current listener.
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

import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdErrorCode;
import com.tencent.klevin.ads.impl.InterstitialAdImpl;
import com.tencent.klevin.base.log.ARMLog;

/**
 * 插屏广告页面：展示素材图片，点击关闭按钮时关闭
 */
public class InterstitialAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdInfo adInfo = (AdInfo) getIntent().getSerializableExtra("adInfo");
        // decodeFile returns null for a missing or unreadable file, which leads into the error
        // path below.
        Bitmap bitmap = BitmapFactory.decodeFile(adInfo.getCreativePath());
        if (bitmap == null) {
            ARMLog.e("KLEVINSDK_interstitialAd", "interstitial image decode failed: " + adInfo.getCreativePath());
            InterstitialAd.InterstitialAdListener listener = InterstitialAdImpl.getCurrentListener();
            if (listener != null) {
                listener.onAdError(AdErrorCode.AD_IMG_SHOW_ERROR.code, AdErrorCode.AD_IMG_SHOW_ERROR.message);
            }
            finish();
            // Returning here skips building a layout around a bitmap that does not exist.
            return;
        }
        FrameLayout root = new FrameLayout(this);
        ImageView imageView = new ImageView(this);
        // FIT_CENTER keeps the whole image visible and letterboxes it when its ratio differs from
        // the screen's.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        root.addView(imageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        Button closeButton = new Button(this);
        closeButton.setText("关闭");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialAdImpl.clearCurrentListener();
    }
}
