/*
 * Robolectric tests of the native video ad. Each test places the ad's view in a plain Activity,
 * feeds it a local file or a URL on a MockWebServer, and advances the main looper clock. It then
 * checks the ordered listener events, the tracking paths the server received and the views on
 * screen. The server records every request path and answers 404 only for paths containing missing.
 */
package com.tencent.klevin.ads.nativ;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.TestSupport;
import com.tencent.klevin.ads.ad.*;
import com.tencent.klevin.ads.bean.*;
import com.tencent.klevin.ads.nativ.view.*;
import com.tencent.klevin.ads.storage.*;

import okhttp3.mockwebserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.klevin") // the SDK's System.currentTimeMillis follows the looper clock
public class NativeVideoAdTest implements NativeAd.VideoAdListener {
    private final MockWebServer server = new MockWebServer();
    /**
     * Written by MockWebServer's threads and read by the test thread, so the list is synchronized.
     * count also locks it, because streaming over the list is not covered by the wrapper's own
     * locking.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = new ArrayList<>();
    private ActivityController<Activity> feed;
    private AdInfo info;
    private String video;
    private boolean progressed;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.initSdk();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                hits.add(request.getPath());
                // Any path containing missing gets a 404, used to produce a failed fetch; every
                // other path gets 200 with a small body.
                return new MockResponse().setResponseCode(request.getPath().contains("missing") ? 404 : 200)
                        .setBody("mp4");
            }
        });
        // Port 0 lets the system pick a free port, which server.url then builds into each URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        File dir = KlevinManager.getInstance().getCacheDir();
        video = new File(dir, "v.mp4").getPath();
        // The local file must exist on disk, while the shadow MediaPlayer supplies its 8-second
        // duration. video.mp4 in the same directory is registered as well, because that name is
        // used by the download test's URL.
        new File(video).createNewFile();
        for (String path : new String[] {video, new File(dir, "video.mp4").getPath()}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 0));
        }
        feed = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private NativeVideoAd show(int downloadPolicy, String url) {
        // Template 0 with a null creative path, so the video comes only from setVideoInfo:
        // 1600x900, with a cover image served by the server.
        info = new AdInfo(0, "title", null);
        info.setVideoInfo(new AdVideoInfo(server.url("/" + url).toString(), 1600, 900,
                new NativeImage(server.url("/cover").toString())));
        // The first character of each string is the tracking type and the rest becomes the query.
        // For example, "5{PLAY_DURATION}" registers /t?5{PLAY_DURATION} under type 5, because '5'
        // - '0' is 5.
        for (String macro : new String[] {"1{WIDTH}", "5{PLAY_DURATION}", "6{PLAY_EVENT_TYPE}"}) {
            info.setTrackUrls(macro.charAt(0) - '0', Collections.singletonList(server.url("/t?" + macro).toString()));
        }
        NativeVideoAd ad = new NativeVideoAd(new NativeAdRequest.Builder().autoDownloadPolicy(downloadPolicy).build(), info);
        ad.setVideoAdListener(this);
        feed.get().setContentView(ad.getAdView());
        // 100 ms of looper time lets posted layout and visibility work run before the test
        // continues.
        idle(100);
        return ad;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits up to 10 s, draining between polls, until some recorded path contains part.
     */
    private void hit(String part) {
        TestSupport.waitFor(() -> count(part) > 0);
    }

    private long count(String part) {
        synchronized (hits) {
            return hits.stream().filter(h -> h.contains(part)).count();
        }
    }

    /**
     * Depth-first search for a shown TextView whose text equals text. Hidden matches are skipped,
     * so a control hidden in the current state does not count.
     */
    private static TextView button(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void playsInAnAppActivity() {
        NativeVideoAd ad = show(0, "v.mp4");
        ad.handleVideoUrl(video);
        idle(1500);
        // After 1.5 s the events must show caching, loading and playback start, in that order.
        assertEquals(Arrays.asList("cached", "load", "start"), events);
        View view = ad.getAdView();
        // The height follows the 16:9 ratio with integer division; for example, 1080 wide gives
        // 607 high.
        assertEquals(view.getWidth() * 9 / 16, view.getHeight());
        hit("/cover");
        // 8 s of looper time plays the 8-second video to its end.
        idle(8000);
        // Type 1's {WIDTH} macro must be replaced by the view's width, and the last check requires
        // it to be sent only once.
        hit("/t?1" + view.getWidth());
        hit("ad_apk_play_start");
        hit("ad_apk_play_one_quarter");
        hit("ad_apk_play_three_quarter");
        hit("ad_apk_play_complete");
        // Completion must also have produced progress callbacks and marked the ad as present.
        assertTrue(progressed && events.contains("complete") && info.isPresent());
        assertNotNull(button(view, "重播"));
        assertEquals(1, count("/t?1"));
    }

    @Test
    public void emptyUrlLoadsOnStartClickAndShowsAFailedFetch() {
        NativeVideoAd ad = show(1, "video.mp4");
        // With download policy 1 and an empty local path, nothing plays until the load button is
        // clicked, which fetches video.mp4 from the server.
        ad.handleVideoUrl("");
        button(ad.getAdView(), "点击加载").performClick();
        // waitFor drains between polls because the fetch completes on another thread.
        TestSupport.waitFor(() -> events.contains("start"));
        assertTrue(events.contains("cached"));

        NativeVideoAd missing = show(1, "missing.mp4");
        missing.handleVideoUrl("");
        button(missing.getAdView(), "点击加载").performClick();
        // The 404 for missing.mp4 must end with the failure label shown.
        TestSupport.waitFor(() -> button(missing.getAdView(), "加载失败") != null);
    }

    @Test
    public void pausesOffScreenAndResumesUnlessTheUserPaused() {
        NativeVideoAd ad = show(0, "v.mp4");
        ad.handleVideoUrl(video);
        View view = ad.getAdView();
        idle(1000);
        // Hiding the view pauses playback and showing it resumes; pausing and stopping the
        // Activity does the same, which gives the alternating event list.
        view.setVisibility(View.INVISIBLE);
        idle(1000);
        view.setVisibility(View.VISIBLE);
        idle(1000);
        feed.pause().stop();
        idle(1000);
        feed.start().resume();
        idle(1000);
        assertEquals(Arrays.asList("cached", "load", "start", "paused", "start", "paused", "start"), events);
        hit("ad_apk_play_pause");
        hit("ad_apk_play_resume");

        // A user click pauses playback, and that pause is kept: becoming visible again does not
        // resume, and the play button is shown.
        view.performClick();
        view.setVisibility(View.INVISIBLE);
        idle(1000);
        view.setVisibility(View.VISIBLE);
        idle(1000);
        assertEquals("paused", events.get(events.size() - 1));
        assertNotNull(button(view, "播放"));
    }

    @Test
    public void aSliverOnScreenPlaysButEarnsNoExposure() {
        NativeVideoAd ad = show(0, "v.mp4");
        // Plays but is never marked present: playback must still start while isPresent stays
        // false, with about 5.6 percent of the view's area visible.
        ad.getAdView().setTranslationY(-170); // 10 of its 180 px stay on screen
        ad.handleVideoUrl(video);
        idle(3000);
        assertTrue(events.contains("start"));
        assertFalse(info.isPresent());
    }

    @Test
    public void autoPlayPolicyDecidesWhetherItStartsUnclicked() {
        NativeVideoAd ad = show(0, "v.mp4");
        ad.setAutoPlayPolicy(0); // Wi-Fi only, and Robolectric's network is mobile
        ad.handleVideoUrl(video);
        idle(1000);
        assertFalse(events.contains("start"));
        // Clicking play starts the video by hand despite the Wi-Fi-only policy.
        button(ad.getAdView(), "播放").performClick();
        idle(1000);
        assertTrue(events.contains("start"));
    }

    @Test
    public void clickHandsTheViewsToTheDetailScreenAndBack() {
        NativeVideoAd ad = show(0, "v.mp4");
        ad.handleVideoUrl(video);
        // The click moves the video views out of the media view, leaving it empty until the detail
        // screen is closed.
        ad.handleAdClicked();
        ViewGroup mediaView = (ViewGroup) ad.getAdView();
        assertEquals(0, mediaView.getChildCount());
        // The detail screen is built from the intent the click started and must show the ad title.
        ActivityController<NativeAdDetailActivity> detail = Robolectric.buildActivity(NativeAdDetailActivity.class,
                shadowOf(feed.get().getApplication()).getNextStartedActivity()).setup();
        assertNotNull(button(detail.get().getWindow().getDecorView(), "title"));
        assertTrue(NativeVideoHolder.getVideoView().isShown());
        // Finishing the detail Activity returns both views to the media view and clears the
        // holder's media view.
        detail.get().finish();
        assertEquals(2, mediaView.getChildCount());
        assertNull(NativeVideoHolder.getMediaView());
    }

    @Test
    public void skipMuteAutoDownloadAndDestroy() {
        NativeVideoAd ad = show(1, "v.mp4");
        // Policy 1 must not auto-download, while policy 7 must.
        assertFalse(ad.isAutoDownload(new NativeAdRequest.Builder().autoDownloadPolicy(1).build()));
        assertTrue(ad.isAutoDownload(new NativeAdRequest.Builder().autoDownloadPolicy(7).build()));
        // The ad starts muted until setMute(false) is called.
        assertTrue(ad.isMute());
        ad.setMute(false);
        assertFalse(ad.isMute());
        ad.handleVideoUrl(video);
        idle(2500);
        ad.onSkip();
        // hit matches by substring, so any {PLAY_DURATION} value beginning with 2 after about 2.5
        // s of play satisfies /t?52.
        hit("/t?52");
        CustomVideoView videoView = (CustomVideoView) ((ViewGroup) ad.getAdView()).getChildAt(0);
        // After destroy and a drain, a full-link report whose param holds position 2 must exist,
        // and the released player must report a duration of 0.
        ad.destroy();
        TestSupport.drain();
        boolean recorded = false;
        for (ReportItem item : AdDatabase.getInstance(feed.get()).getFullLinkTable().queryAll()) {
            recorded |= item.getMsgItem().param.contains("\"position\":2");
        }
        assertTrue(recorded);
        assertEquals(0, videoView.getDuration());
    }

    /**
     * Each listener callback appends to events in arrival order, and the tests compare that list
     * as a whole.
     */
    @Override
    public void onVideoCached(NativeAd ad) {
        events.add("cached");
    }

    @Override
    public void onVideoLoad(NativeAd ad) {
        events.add("load");
    }

    @Override
    public void onVideoStartPlay(NativeAd ad) {
        events.add("start");
    }

    @Override
    public void onVideoComplete(NativeAd ad) {
        events.add("complete");
    }

    @Override
    public void onVideoPaused(NativeAd ad) {
        events.add("paused");
    }

    @Override
    public void onVideoError(int what, int extra) {
        events.add("error");
    }

    @Override
    public void onProgressUpdate(long position, long duration) {
        // Records only that progress was reported at least once.
        progressed = true;
    }
}
