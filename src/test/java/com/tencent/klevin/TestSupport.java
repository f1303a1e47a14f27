package com.tencent.klevin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.tencent.klevin.ads.storage.AdDatabase;
import com.tencent.klevin.base.config.AdConfigManager;
import com.tencent.klevin.base.config.AdConfigParser;
import com.tencent.klevin.base.env.EnvInitializer;
import com.tencent.klevin.base.http.HttpClientHolder;
import com.tencent.klevin.base.http.HttpClientImpl;
import com.tencent.klevin.base.observer.NetworkStateObserver;
import com.tencent.klevin.base.observer.ObserverManager;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.utils.TaskExecutor;
import com.tencent.klevin.utils.TrackManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Gives each test the SDK state of a fresh process, and waits for the SDK's background work. */
public final class TestSupport {
    public static final String APP_ID = "test_app";

    public static void reset() throws Exception {
        // Lets the last test's calls and their callbacks finish first, so none of them reaches this test's state.
        Field executor = HttpClientImpl.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(HttpClientHolder.client);
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        drain();
        KlevinManager manager = KlevinManager.getInstance();
        set(manager, KlevinManager.class, "initialized", false);
        for (String name : new String[] {"appContext", "config", "cacheDir", "apkDir"}) {
            set(manager, KlevinManager.class, name, null);
        }
        set(manager, KlevinManager.class, "oaid", "");
        Field database = AdDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((AdDatabase) database.get(null)).close();
        }
        for (Class<?> c : new Class<?>[] {AdConfigManager.class, AdConfigParser.class, AdDatabase.class,
                DownloadManager.class, TrackManager.class, ObserverManager.class, NetworkStateObserver.class}) {
            set(null, c, "instance", null);
        }
        set(null, AdDatabase.class, "needsInit", true);
        set(null, EnvInitializer.class, "initialized", false);
        // A device always has an ANDROID_ID, which the device-id stand-in answers with.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // No test reaches the production config host: a closed local port answers at once.
        System.setProperty("klevin.configUrl", "http://127.0.0.1:1/");
    }

    public static void initSdk() {
        KlevinManager.getInstance().init(RuntimeEnvironment.getApplication(),
                new KlevinConfig.Builder().appId(APP_ID).build(), null);
        drain();
    }

    /** Waits for the tasks queued on TaskExecutor, then runs the main looper's due work; twice, as each feeds the other. */
    public static void drain() {
        for (int i = 0; i < 2; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            TaskExecutor.getInstance().execute(latch::countDown);
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            drain();
        }
    }

    private static void set(Object target, Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
