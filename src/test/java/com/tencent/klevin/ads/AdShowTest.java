/*
 * Robolectric tests of showing splash, interstitial, reward and interactive ads. Each test builds
 * an ad from a template number and a creative path, calls show, opens the Activity that show
 * started, and advances the main looper clock. The test class is the listener for all three ad
 * kinds: it collects error codes in order and counts rewards, so assertions read those two fields
 * directly. Helpers write creatives into the cache dir, register media durations with the shadow
 * MediaPlayer, and reach views by their child index.
 */
package com.tencent.klevin.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tencent.klevin.TestSupport;
import com.tencent.klevin.ads.ad.*;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.*;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.storage.*;
import com.tencent.klevin.ads.view.*;
import com.tencent.klevin.base.config.AdConfigParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdShowTest implements SplashAd.SplashAdListener, InterstitialAd.InterstitialAdListener,
        RewardAd.RewardAdListener {
    /**
     * No test creates this path, so any ad built on it has no creative file on disk.
     */
    private static final String MISSING = "/sdcard/missing.png";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Error codes from every ad shown in one test, in arrival order.
     */
    private final List<Integer> errors = new ArrayList<>();
    private int rewards;

    @Override
    public void onAdError(int code, String msg) {
        errors.add(code);
    }

    @Override
    public void onReward() {
        rewards++;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Writes either a real 4x4 PNG or three bytes that are not a valid image, and returns the file
     * path for use in an AdInfo.
     */
    private String creative(String name, boolean png) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (png) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(new byte[] {1, 2, 3});
            }
        }
        return file.getPath();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // show is expected to have started exactly this Activity. Its intent is taken from the
        // shadow application and replayed through setup, which drives the Activity through create,
        // start and resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Index -1 returns the root view placed in the content frame, and other indexes return that
     * root's children, so each ad screen's layout order is relied on here.
     */
    private static View child(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        return index < 0 ? root : ((ViewGroup) root).getChildAt(index);
    }

    /**
     * Advances the main looper clock and runs every delayed task that falls due within it, such as
     * the splash timers.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private RewardAdImpl reward(long template, String path, int durationMs) {
        // Registering the path lets the shadow MediaPlayer treat it as a video of durationMs
        // without reading any real file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Every reward ad uses reward time 3, auto mute and reward trigger 7; the trigger value is
        // checked later in the stored report.
        RewardAdImpl ad = new RewardAdImpl(new RewardAdRequest.Builder().rewardTime(3).autoMute(true)
                .rewardTrigger(7).build(), new AdInfo(template, "t", path));
        ad.setListener(this);
        ad.show();
        return ad;
    }

    @Test
    public void splashShowsImageSkipsAndCloses() throws IOException {
        // Init comes first, because a show before init is rejected, as showChecksRunInOrder
        // expects.
        TestSupport.initSdk();
        SplashAdImpl ad = new SplashAdImpl(new SplashAdRequest(), new AdInfo(100, "t", creative("s.png", true)));
        ad.setListener(this);
        ad.show();
        ActivityController<SplashAdActivity> controller = open(SplashAdActivity.class);
        SplashAdActivity activity = controller.get();
        assertNotNull(((ImageView) child(activity, 0)).getDrawable());
        View skip = child(activity, 1);
        assertEquals(View.GONE, skip.getVisibility());
        // Both the skip show time and the skip time come from the loaded config for template 100,
        // so the test follows whatever values that config holds.
        int showTime = AdConfigParser.getInstance().getSkipShowTime(100);
        // The skip control starts hidden and must be visible once the show time has passed.
        idle(showTime);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertFalse(activity.isFinishing());
        // Idling for the difference lands exactly on the full skip time, at which point the
        // Activity must finish by itself.
        idle(AdConfigParser.getInstance().getSkipTime(100) - showTime);
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Destroying the Activity must clear the static listener, so a finished ad keeps no
        // reference to this test.
        assertNull(SplashAdImpl.getCurrentListener());

        // A second Activity built from the same intent checks the other path: clicking skip once
        // it is visible finishes early.
        SplashAdActivity skipped = Robolectric.buildActivity(SplashAdActivity.class, activity.getIntent()).setup().get();
        idle(showTime);
        child(skipped, 1).performClick();
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void interstitialShowsImageAndClosesOnButton() throws IOException {
        TestSupport.initSdk();
        InterstitialAdImpl ad = new InterstitialAdImpl(new InterstitialAdRequest(),
                new AdInfo(105, "t", creative("i.png", true)));
        ad.setListener(this);
        ad.show();
        ActivityController<InterstitialAdActivity> controller = open(InterstitialAdActivity.class);
        // Child 0 must hold the decoded image, and clicking child 1 must close the screen.
        assertNotNull(((ImageView) child(controller.get(), 0)).getDrawable());
        child(controller.get(), 1).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertNull(InterstitialAdImpl.getCurrentListener());
    }

    @Test
    public void rewardPlaysMutedAndRewardsOnceAfterDuration() {
        TestSupport.initSdk();
        // Uses a 10-second video. No reward has been counted after 2 s, and exactly one has been
        // counted after 14 s in total.
        reward(102, "/sdcard/r.mp4", 10000);
        ActivityController<RewardAdActivity> controller = open(RewardAdActivity.class);
        assertTrue(((CustomVideoView) child(controller.get(), -1)).isMuted());
        idle(2);
        assertEquals(0, rewards);
        idle(12);
        assertEquals(1, rewards);
        // Draining runs queued background work and main-looper tasks before the stored reports are
        // read.
        TestSupport.drain();
        int trigger = -1;
        // Scans the full-link report table for the ad_reward record; its adRewardTrigger must
        // equal the rewardTrigger of 7 from the request.
        for (ReportItem item : AdDatabase.getInstance(app).getFullLinkTable().queryAll()) {
            if ("ad_reward".equals(item.getMsgItem().cmd)) {
                trigger = item.getMsgItem().positions.adRewardTrigger;
            }
        }
        assertEquals(7, trigger);
        controller.destroy();
        assertNull(RewardAdImpl.getCurrentListener());
    }

    @Test
    public void interactiveVibratesAndPlaysOnTapUntilCompletion() {
        TestSupport.initSdk();
        // Template 301 opens the interactive screen. No reward after 5 s shows the 2-second video
        // has not played on its own, and the vibrator must have run for 500 ms.
        reward(301, "/sdcard/v.mp4", 2000);
        InteractiveActivity activity = open(InteractiveActivity.class).get();
        idle(5);
        assertEquals(0, rewards);
        assertEquals(500, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        // Tapping the root starts playback; 3 s later the 2-second video has finished and exactly
        // one reward has been counted.
        child(activity, -1).performClick();
        idle(3);
        assertEquals(1, rewards);
    }

    @Test
    public void creativeThatCannotBeShownReachesListenerAndCloses() throws IOException {
        TestSupport.initSdk();
        // Makes the shadow decoder reject data that is not an image, so the three-byte creatives
        // fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        SplashAdImpl splash = new SplashAdImpl(new SplashAdRequest(), new AdInfo(101, "t", creative("bad", false)));
        splash.setListener(this);
        splash.show();
        // Each unusable creative must finish its Activity right after setup and report an error to
        // the listener.
        assertTrue(open(SplashAdActivity.class).get().isFinishing());
        // The file named bad is rewritten with the same three bytes for the interstitial.
        InterstitialAdImpl inter = new InterstitialAdImpl(new InterstitialAdRequest(), new AdInfo(104, "t", creative("bad", false)));
        inter.setListener(this);
        inter.show();
        assertTrue(open(InterstitialAdActivity.class).get().isFinishing());
        String path = "/sdcard/bad.mp4";
        // The shadow MediaPlayer throws IOException when this path is set as the data source, so
        // the reward video cannot play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException());
        reward(103, path, 1000);
        assertTrue(open(RewardAdActivity.class).get().isFinishing());
        // Both images fail with 15014 and the video fails with 15003, in show order.
        assertEquals(Arrays.asList(15014, 15014, 15003), errors);
    }

    @Test
    public void showChecksRunInOrder() {
        // Each show is made to fail at a different stage: before init, with no active network,
        // with the ad expired, and with no creative file. The expected list fixes the order in
        // which those checks report.
        SplashAdImpl wrongType = new SplashAdImpl(new SplashAdRequest(), new AdInfo(102, "t", MISSING));
        wrongType.setListener(this);
        wrongType.show();
        TestSupport.initSdk();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network info makes the device look offline for one show; restoring
        // the saved info lets later shows see a connected network again.
        shadowOf(cm).setActiveNetworkInfo(null);
        wrongType.show();
        shadowOf(cm).setActiveNetworkInfo(network);
        wrongType.show();

        SplashAdImpl splash = new SplashAdImpl(new SplashAdRequest(), new AdInfo(100, "t", MISSING));
        splash.setListener(this);
        // An ad_expire_time of 0 turns isValid false. Parsing a config without that key makes the
        // same ad valid again.
        AdConfigParser.getInstance().parseConfig("{\"klevinsdk\":{\"ad_expire_time\":0}}");
        assertFalse(splash.isValid());
        splash.show();
        AdConfigParser.getInstance().parseConfig("{\"klevinsdk\":{}}");
        assertTrue(splash.isValid());
        splash.show();
        InterstitialAdImpl inter = new InterstitialAdImpl(new InterstitialAdRequest(), new AdInfo(104, "t", MISSING));
        inter.setListener(this);
        inter.show();
        RewardAdImpl reward = reward(103, "/sdcard/r.mp4", 1000);
        assertFalse(reward.isValid());
        reward.show();
        assertEquals(Arrays.asList(12003, 13003, 15004, 14009, 15004, 15004, 14008), errors);
    }

    @Test
    public void fromCodeFindsOnlySspCodes() {
        // 5301 resolves to SSP_NOFILLB, while 12001, a code reported during init, resolves to
        // null.
        assertEquals(AdErrorCode.SSP_NOFILLB, AdErrorCode.fromCode(5301));
        assertNull(AdErrorCode.fromCode(12001));
    }

    @Test
    public void templatesMapToTypesAndIds() {
        // Template 302 maps to a reward ad with type id 10005.
        assertEquals(AdType.REWARD_AD, AdTemplates.toAdType(302));
        assertEquals(10005, AdTemplates.getAdTypeId(302));
        // The upper 32 bits of a template do not change its mapping: 100 plus 2^32 still maps to a
        // splash ad.
        assertEquals(AdType.SPLASH_AD, AdTemplates.toAdType(100 + (1L << 32)));
        // An unknown template such as 106 maps to NONE_AD, whose name is the empty string.
        assertEquals(AdType.NONE_AD, AdTemplates.toAdType(106));
        assertEquals("EncourageAD", AdTemplates.getName(AdType.REWARD_AD));
        assertEquals("", AdTemplates.getName(AdType.NONE_AD));
    }
}
