/*
 * End-to-end Robolectric tests of the download manager against a MockWebServer on 127.0.0.1. They
 * cover status listeners, the APK written under klevin_apkDownload, track-URL macros, full-link
 * log events, the installer intent and the package-added install report. TestSupport.reset
 * followed by initSdk stands for a new process. That lets the tests check that a failed task
 * resumes with a Range request, and that a preload starts only when Wi-Fi is the active network.
 * Each test queues its server responses in the order the SDK is expected to request them.
 */
package com.tencent.klevin.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.tencent.klevin.TestSupport;
import com.tencent.klevin.ads.storage.AdDatabase;
import com.tencent.klevin.ads.storage.ReportItem;
import com.tencent.klevin.download.task.DownloadTask;
import com.tencent.klevin.utils.TrackManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * The location where a completed APK is expected and where the installer intent points.
     */
    private final File apk = new File(app.getExternalCacheDir(), "klevin_apkDownload/game.apk");

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Binding to loopback gives URLs the SDK can reach inside the test.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The request id "req1" reappears in logged events as "req1 <cmd>". The package name is what
     * the package-added broadcast must match.
     */
    private DownloadInfo apkInfo() {
        DownloadInfo info = new DownloadInfo();
        info.url = server.url("/game.apk").toString();
        info.type = ResourceType.APK;
        info.params.put("requestId", "req1");
        info.params.put("packageName", "com.demo.game");
        return info;
    }

    private String track() {
        // {DOWNLOAD_EVENT_TYPE} is replaced per event, for example by ad_apk_download_complete.
        return server.url("/track?e={DOWNLOAD_EVENT_TYPE}").toString();
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private List<String> events() {
        // Draining first lets queued log writes reach the table before it is read.
        TestSupport.drain();
        List<String> events = new ArrayList<>();
        for (ReportItem item : AdDatabase.getInstance(app).getFullLinkTable().queryAll()) {
            events.add(item.getMsgItem().requestId + " " + item.getMsgItem().cmd);
        }
        return events;
    }

    /** The download-complete listener opens the installer last, so nothing of it runs on into the next test. */
    private void waitForInstaller() {
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    private void setNetwork(int type) {
        // Makes the shadowed ConnectivityManager report a connected network of the given type.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void apkDownloadReportsAndOpensInstaller() throws Exception {
        server.enqueue(new MockResponse().setBody("APK"));
        // The second, empty response answers the track request sent on completion.
        server.enqueue(new MockResponse());
        TestSupport.initSdk();
        // The list is synchronized because the listener may be called off the test thread.
        List<DownloadStatus> statuses = Collections.synchronizedList(new ArrayList<>());
        DownloadManager.getInstance().addListener((status, info) -> statuses.add(status));
        DownloadInfo info = apkInfo();
        info.trackData = "{\"download_track_urls\":[\"" + track() + "\"]}";
        DownloadManager.getInstance().download(info);
        TestSupport.waitFor(() -> statuses.contains(DownloadStatus.COMPLETE));

        // Exactly DOWNLOADING then COMPLETE is expected, with no other status in between.
        assertEquals(Arrays.asList(DownloadStatus.DOWNLOADING, DownloadStatus.COMPLETE), statuses);
        assertEquals("APK", read(apk));
        assertEquals("/game.apk", server.takeRequest().getPath());
        assertEquals("/track?e=ad_apk_download_complete", server.takeRequest().getPath());
        // getNextStartedActivity consumes the intent, which is why waitForInstaller only peeks.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(events().contains("req1 download_complete"));
    }

    @Test
    public void serverErrorFailsWithoutInstalling() {
        // A 500 response must end in FAILED with no file, no installer and no completion event.
        server.enqueue(new MockResponse().setResponseCode(500));
        TestSupport.initSdk();
        List<DownloadStatus> statuses = Collections.synchronizedList(new ArrayList<>());
        DownloadManager.getInstance().addListener((status, info) -> statuses.add(status));
        DownloadManager.getInstance().download(apkInfo());
        TestSupport.waitFor(() -> statuses.contains(DownloadStatus.FAILED));

        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(events().contains("req1 download_complete"));
    }

    @Test
    public void restartResumesWithRange() throws Exception {
        // The first response drops the connection mid-body. The later "bytes=5-" header shows five
        // bytes were kept, and the 206 "WORLD" completes "HELLOWORLD".
        server.enqueue(new MockResponse().setBody("HELLOWORLD")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.enqueue(new MockResponse().setResponseCode(206).setBody("WORLD"));
        TestSupport.initSdk();
        DownloadManager.getInstance().download(apkInfo());
        DownloadTask task = DownloadManager.getInstance().getTasks().get(0);
        TestSupport.waitFor(() -> task.getStatus() == DownloadStatus.FAILED);
        assertNull(server.takeRequest().getHeader("Range"));

        // No new download call follows: the restarted SDK picks up the failed task by itself.
        TestSupport.reset();
        TestSupport.initSdk();
        waitForInstaller();
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));
        assertEquals("HELLOWORLD", read(apk));
    }

    @Test
    public void preloadRunsOnWifiOnlyAndNotByStart() throws Exception {
        server.enqueue(new MockResponse().setBody("APK"));
        // The network is set to mobile before the first init, so the preload is refused both now
        // and after the restart.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        TestSupport.initSdk();
        DownloadInfo info = apkInfo();
        info.preload = true;
        DownloadManager.getInstance().download(info);
        TestSupport.reset();
        TestSupport.initSdk();
        // No request within 500 ms means the preload did not start on mobile.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));

        TestSupport.reset();
        // After switching to Wi-Fi, a restart alone starts the pending preload.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        TestSupport.initSdk();
        waitForInstaller();
        assertEquals("/game.apk", server.takeRequest().getPath());
    }

    @Test
    public void packageAddedReportsInstall() throws Exception {
        server.enqueue(new MockResponse().setBody("APK"));
        server.enqueue(new MockResponse());
        // Three responses serve the APK, the download-complete track and the install-complete
        // track.
        server.enqueue(new MockResponse());
        TestSupport.initSdk();
        DownloadInfo info = apkInfo();
        info.trackUrls = Collections.singletonList(track());
        DownloadManager.getInstance().download(info);
        waitForInstaller();

        // The package in the broadcast matches the packageName given in apkInfo.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.demo.game")));
        TestSupport.waitFor(() -> server.getRequestCount() == 3);
        server.takeRequest();
        server.takeRequest();
        // The first two requests are the APK and its download track. The third must be the install
        // report.
        assertEquals("/track?e=ad_apk_install_complete", server.takeRequest().getPath());
        assertTrue(events().contains("req1 install_complete"));
    }

    @Test
    public void reportReplacesMacroInEachUrl() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        TestSupport.initSdk();
        // "$T$" is replaced by "click" wherever it sits, whether in the query or in the path.
        TrackManager.getInstance().report(Arrays.asList(server.url("/a?t=$T$").toString(),
                server.url("/b/$T$").toString()), "click", "$T$");
        TestSupport.waitFor(() -> server.getRequestCount() == 2);
        // The two reports may arrive in either order, so only membership is checked.
        List<String> paths = Arrays.asList(server.takeRequest().getPath(), server.takeRequest().getPath());
        assertTrue(paths.containsAll(Arrays.asList("/a?t=click", "/b/click")));
    }
}
