/*
 * Tests for the ad-config parser and the SDK's cloud-config fetch. Fetch tests point the system
 * property "klevin.configUrl" at a MockWebServer before initSdk. They then check the request path,
 * the ".AdConfigCloud" cache file, the applied values, the later poll, and re-application from
 * cache after a reset. The remaining tests call parseConfig directly on the shared singleton. They
 * cover range fallbacks, the master switch over per-site switches, and how a failing parse leaves
 * earlier values.
 */
package com.tencent.klevin.base.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.TestSupport;
import com.tencent.klevin.ads.impl.AdType;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.FileUtils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    /**
     * Every assertion goes through the one singleton, which both initSdk and parseConfig update.
     */
    private AdConfigParser parser() {
        return AdConfigParser.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Builds a server answer of the form {"code":…,"msg":"m","data":…}. putOpt drops data when it
     * is null, so answer(1, null) has no data field at all.
     */
    private static String answer(int code, JSONObject data) throws Exception {
        return new JSONObject().put("code", code).put("msg", "m").putOpt("data", data).toString();
    }

    @Test
    public void cloudConfigIsAppliedCachedAndPolled() throws Exception {
        // The config travels as a JSON string inside data.conf. It sets request_interval 600,
        // file_log_level 3, and skip_time 7 for template 100.
        String conf = "{\"request_interval\":600,\"klevinsdk\":{\"file_log_level\":3},"
                + "\"ad_strategy\":[{\"teamplate\":[100],\"skip_time\":7}]}";
        MockWebServer server = new MockWebServer();
        // Two responses are queued: the first applies conf, and the second, with code 1, answers
        // the later poll.
        server.enqueue(new MockResponse().setBody(answer(0, new JSONObject()
                .put("match_rule", "r").put("confName", "c").put("conf", conf))));
        server.enqueue(new MockResponse().setBody(answer(1, null)));
        server.start();
        // The property must be set before initSdk so that the SDK's first request reaches the mock
        // server.
        System.setProperty("klevin.configUrl", server.url("/").toString());
        TestSupport.initSdk();

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        // The query carries os, OS version, SDK version, brand, model and app id, in that order.
        assertEquals("/api/ad_conf/read?os=android&osv=15&sdk_ver=2.4.2.4&brand=robolectric"
                + "&model=robolectric&media_app_id=test_app", request.getPath());
        File cloud = new File(KlevinManager.getInstance().getCacheDir(), ".AdConfigCloud");
        // The cache file is written off the test thread, so the test polls for it before reading
        // it.
        TestSupport.waitFor(cloud::exists);
        assertEquals(conf, FileUtils.readString(cloud));
        assertEquals(7, parser().getSkipTime(100));
        assertEquals(600, parser().getRequestInterval());

        // Asked again after the request_interval in force when the handler ran (the bundled 3600 s), now with the
        // cloud's file_log_level (3, DEBUG) applied; a non-zero code changes nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        // Waiting on the poll before draining ensures its code-1 answer has been handled before
        // skip_time is checked again.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        TestSupport.drain();
        assertEquals(7, parser().getSkipTime(100));
        ARMLog.enableLog(true);
        ARMLog.d("KLEVINSDK_test", "debug");
        ARMLog.enableLog(false);
        // Exactly one log entry for the tag shows that the debug call was emitted once the cloud
        // log level took effect.
        assertEquals(1, ShadowLog.getLogsForTag("KLEVINSDK_test").size());
        server.shutdown();

        // A new process applies the cached copy before any request.
        TestSupport.reset();
        TestSupport.initSdk();
        assertEquals(7, parser().getSkipTime(100));
    }

    @Test
    public void answerWithoutConfChangesNothing() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(answer(0, new JSONObject().put("match_rule", "r"))));
        server.start();
        System.setProperty("klevin.configUrl", server.url("/").toString());
        TestSupport.initSdk();
        server.takeRequest(10, TimeUnit.SECONDS);
        // The sleep and drain give the answer time to be handled, so the missing file is not just
        // a matter of timing.
        Thread.sleep(300);
        TestSupport.drain();

        assertFalse(new File(KlevinManager.getInstance().getCacheDir(), ".AdConfigCloud").exists());
        // Without conf, the bundled interval of 3600 stays in force.
        assertEquals(3600, parser().getRequestInterval());
        server.shutdown();
    }

    @Test
    public void strategyValuesFallBackOutsideTheirRange() {
        // Out-of-range values fall back. click_area 3 becomes 1, skip_time 0 becomes 5, ad_info -1
        // becomes 1, and the empty ad_info_text becomes the built-in text. disable_stream_video 2
        // reads as false and ad_download_diog 2 as true. click_area_endcard 0 and skip_show_time 0
        // are in range and kept.
        assertTrue(parser().parseConfig("{\"ad_strategy\":[{\"teamplate\":[201],\"click_area\":3,"
                + "\"click_area_endcard\":0,\"skip_time\":0,\"skip_show_time\":0,\"ad_info\":-1,"
                + "\"ad_info_text\":\"\",\"disable_stream_video\":2,\"ad_download_diog\":2,"
                + "\"interactive_auto_play\":1,\"auto_download\":1}]}"));
        assertEquals(1, parser().getClickArea(201));
        assertEquals(0, parser().getClickAreaEndcard(201));
        assertEquals(5, parser().getSkipTime(201));
        assertEquals(0, parser().getSkipShowTime(201));
        assertEquals(1, parser().getAdInfo(201));
        assertEquals("点击跳转至详情页", parser().getAdInfoText(201));
        assertFalse(parser().isDisableStreamVideo(201));
        assertTrue(parser().isAdDownloadDiog(201));
        assertFalse(parser().isInteractiveAutoPlayOff(201));
        assertTrue(parser().isAutoDownload(201));
        // A template no strategy lists gets the defaults.
        assertEquals(3, parser().getSkipShowTime(999));
        assertTrue(parser().isInteractiveAutoPlayOff(999));
        assertFalse(parser().isAutoDownload(999));
    }

    @Test
    public void masterSwitchGatesSiteSwitches() {
        // Setting ad_reward to 0 turns off only REWARD_AD. Types without a site key here, such as
        // SPLASH_AD and NONE_AD, stay enabled.
        parser().parseConfig("{\"ad_site_status\":{\"ad_reward\":0,\"ad_download_diog\":1}}");
        assertTrue(parser().isAdTypeEnabled(AdType.SPLASH_AD));
        assertFalse(parser().isAdTypeEnabled(AdType.REWARD_AD));
        assertTrue(parser().isAdTypeEnabled(AdType.NONE_AD));
        assertTrue(parser().isDownloadDiogEnabled());

        // ad_total_status 0 disables every ad type and the download dialog, despite
        // ad_download_diog 1 from the previous parse. webp_status 2 reads as disabled, and the
        // request interval then reads 86400.
        parser().parseConfig("{\"klevinsdk\":{\"ad_total_status\":0,\"ad_expire_time\":60,\"webp_status\":2}}");
        assertFalse(parser().isAdTypeEnabled(AdType.SPLASH_AD));
        assertFalse(parser().isDownloadDiogEnabled());
        assertEquals(60, parser().getAdExpireTime());
        assertFalse(parser().isWebpEnabled());
        assertEquals(86400, parser().getRequestInterval());
    }

    @Test
    public void brokenConfigFailsAndKeepsWhatWasParsed() {
        parser().parseConfig("{\"ad_strategy\":[{\"teamplate\":[100],\"skip_time\":9}]}");
        // Text that is not JSON makes parseConfig return false and leaves skip_time 9 from the
        // previous parse.
        assertFalse(parser().parseConfig("not json"));
        assertEquals(9, parser().getSkipTime(100));

        // The second strategy's template is not a number, so the parse returns false. Values read
        // before it, ssp_report_interval 5 and skip_time 8, are still applied.
        assertFalse(parser().parseConfig("{\"klevinsdk\":{\"ssp_report_interval\":5},"
                + "\"ad_strategy\":[{\"teamplate\":[100],\"skip_time\":8},{\"teamplate\":[\"x\"]}]}"));
        assertEquals(5, parser().getSspReportInterval());
        assertEquals(8, parser().getSkipTime(100));
    }
}
