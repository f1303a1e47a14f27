/*
 * Robolectric tests of SDK initialization. Every InitializationListener callback is recorded as a
 * string, so a single assertEquals on the list checks both which callbacks fired and their order.
 * Each test starts from reset SDK state. The config helper builds a config with an app id and a
 * custom controller that returns a chosen developer OAID, or null to leave it unset.
 */
package com.tencent.klevin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.tencent.klevin.ads.receiver.InstallBroadcastReceiver;
import com.tencent.klevin.base.config.AdConfigParser;
import com.tencent.klevin.base.http.HttpClientHolder;
import com.tencent.klevin.base.http.HttpClientImpl;
import com.tencent.klevin.base.observer.NetworkStateObserver;
import com.tencent.klevin.listener.InitializationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class KlevinManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every callback in one test and compared through toString, e.g. "[success, oaid
     * true x]".
     */
    private final List<String> calls = new ArrayList<>();
    private final InitializationListener listener = new InitializationListener() {
        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onError(int code, String msg) {
            calls.add("error " + code);
        }

        @Override
        public void onIdentifier(boolean success, String oaid) {
            calls.add("oaid " + success + " " + oaid);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private KlevinConfig config(String appId, final String devOaid) {
        return new KlevinConfig.Builder().appId(appId).customController(new KlevinCustomController() {
            @Override
            public String getDevOaid() {
                return devOaid;
            }
        }).build();
    }

    @Test
    public void initStartsEveryPartAndRepeatsSuccess() {
        // Captured so the test can require that init installs a new HTTP client rather than
        // keeping the old one.
        HttpClientImpl before = HttpClientHolder.client;
        KlevinManager.getInstance().init(app, config(TestSupport.APP_ID, null), listener);
        // Draining the background executor and the main looper lets the checks below see init's
        // deferred work already completed.
        TestSupport.drain();

        assertTrue(KlevinManager.getInstance().isInitialized());
        assertTrue(new File(app.getFilesDir(), "klevin/apk").isDirectory());
        assertTrue(new File(app.getCacheDir(), "klevin/AdConfig").isFile());
        assertEquals(3600, AdConfigParser.getInstance().getRequestInterval());
        assertNotSame(before, HttpClientHolder.client);
        // Collects the class of every registered receiver, so both required receivers can be found
        // without depending on registration order.
        List<Class<?>> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers.add(wrapper.broadcastReceiver.getClass());
        }
        assertTrue(receivers.contains(InstallBroadcastReceiver.class));
        assertTrue(receivers.contains(NetworkStateObserver.class));

        // A second init on an already initialized SDK is expected to report success again, without
        // a second OAID callback.
        KlevinManager.getInstance().init(app, config(TestSupport.APP_ID, null), listener);
        // The stand-in's ANDROID_ID arrives after init returned.
        assertEquals("[success, oaid true a1b2c3d4e5f6, success]", calls.toString());
    }

    @Test
    public void invalidCallsReportErrors() throws Exception {
        // The first init runs on a worker thread and is joined, so its error is recorded before
        // the main-thread calls and supplies the first 12001.
        Thread worker = new Thread(() -> KlevinManager.getInstance().init(app, config("id", null), listener));
        worker.start();
        worker.join();
        // A null context and a null config each add 12001, while the empty app id below adds
        // 14002.
        KlevinManager.getInstance().init(null, config("id", null), listener);
        KlevinManager.getInstance().init(app, null, listener);
        KlevinManager.getInstance().init(app, config("", null), listener);
        // Clearing the requested permissions in the package info makes the final, otherwise valid
        // call fail, giving the last 14002.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[0];
        KlevinManager.getInstance().init(app, config("id", null), listener);

        assertEquals("[error 12001, error 12001, error 12001, error 14002, error 14002]", calls.toString());
        // None of the failed calls may leave the SDK marked initialized.
        assertFalse(KlevinManager.getInstance().isInitialized());
    }

    @Test
    public void developerOaidIsKeptOnlyWhenLongEnough() throws Exception {
        // A three-character developer OAID is reported with success false but its value unchanged,
        // while the longer one is reported true. Unlike the first test, the OAID callback arrives
        // before success.
        KlevinManager.getInstance().init(app, config(TestSupport.APP_ID, "abc"), listener);
        // reset first waits for pending HTTP calls and drains queued work, so the first init's
        // callbacks are all recorded before the state is cleared.
        TestSupport.reset();
        KlevinManager.getInstance().init(app, config(TestSupport.APP_ID, "oaid-123456"), listener);
        TestSupport.reset();

        assertEquals("[oaid false abc, success, oaid true oaid-123456, success]", calls.toString());
        // getOaid must still return the accepted value even though reset has set the manager's
        // oaid field back to empty.
        assertEquals("oaid-123456", KlevinManager.getInstance().getOaid());
    }

    @Test
    public void initKeepsTheTwoNewestApks() throws Exception {
        File dir = new File(app.getExternalCacheDir(), "klevin_apkDownload");
        dir.mkdirs();
        // Modification times run from 100,000 to 400,000 ms, so 4.apk is the newest file and 1.apk
        // the oldest.
        for (int i = 1; i <= 4; i++) {
            File apk = new File(dir, i + ".apk");
            apk.createNewFile();
            apk.setLastModified(i * 100_000L);
        }
        // Init is expected to delete all but the two most recently modified files.
        TestSupport.initSdk();

        String[] left = dir.list();
        // dir.list has no defined order, so sorting keeps the comparison stable.
        java.util.Arrays.sort(left);
        assertEquals("[3.apk, 4.apk]", java.util.Arrays.toString(left));
    }
}
