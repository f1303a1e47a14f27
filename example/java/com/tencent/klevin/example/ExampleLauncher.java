/*
 * Drives ExampleActivity as a Robolectric JUnit test and prints what happened. It starts a
 * CloudConfigServer over example/config and publishes the value that start returns as the
 * klevin.configUrl system property. It also sets the device ANDROID_ID before the activity is
 * created, so the SDK sees both during init. It then waits for the SDK to write its cloud config
 * file and reports the applied skip times. Finally it opens whatever activity the SDK started and
 * steps its clock second by second to watch the skip button and the closing.
 */
package com.tencent.klevin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.config.AdConfigParser;
import com.tencent.klevin.stubs.CloudConfigServer;
import com.tencent.klevin.utils.FileUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts {@link ExampleActivity} under Robolectric, the host here, with the stand-ins of stubs/: the cloud-config
 * server serving example/config/example_app.json and the device-id service. The creative image is the system
 * property "example.image". Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        CloudConfigServer server = new CloudConfigServer(new File("example/config"));
        System.setProperty("klevin.configUrl", server.start());
        Application app = RuntimeEnvironment.getApplication();
        // The device's ANDROID_ID, which the device-id stand-in hands back as the OAID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");

        // The absolute path goes out as the "image" extra, which ExampleActivity reads as the
        // creative path.
        String image = new File(System.getProperty("example.image", "")).getAbsolutePath();
        System.out.println("[host] starting ExampleActivity with image " + image);
        // setup() takes the activity through create, start and resume, so SDK init begins here.
        Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("image", image)).setup();

        File cloudConfig = new File(KlevinManager.getInstance().getCacheDir(), ".AdConfigCloud");
        // Polls at most 250 times with a 20 ms sleep each, at least 5 s in all, and idles the main
        // looper each round so callbacks posted to it run. The loop stops as soon as
        // .AdConfigCloud exists, and may also end without it.
        for (int i = 0; i < 250 && !cloudConfig.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // String.valueOf turns a null read into "null", and runs of whitespace collapse to single
        // spaces so the config prints on one line.
        System.out.println("[host] config the server sent: "
                + String.valueOf(FileUtils.readString(cloudConfig)).replaceAll("\\s+", " "));
        System.out.println("[host] applied: skip_time(100)=" + AdConfigParser.getInstance().getSkipTime(100)
                + " s, skip_show_time(100)=" + AdConfigParser.getInstance().getSkipShowTime(100) + " s");

        // The ad screen is the next activity started on the application; Robolectric records the
        // intent rather than launching it.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            System.out.println("[host] no ad screen was opened");
            // No ad screen means there is nothing further to observe, so the server is stopped
            // before returning.
            server.shutdown();
            return;
        }
        // Rebuilds the recorded intent into a real instance of the class it names and passes the
        // intent along, so its extras reach onCreate.
        Activity splash = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                .setup().get();
        View root = splash.getWindow().getDecorView();
        // Only the first ImageView in depth-first order is checked, and its size is printed only
        // when it holds a BitmapDrawable.
        ImageView imageView = find(root, ImageView.class);
        BitmapDrawable drawable = imageView != null && imageView.getDrawable() instanceof BitmapDrawable
                ? (BitmapDrawable) imageView.getDrawable() : null;
        System.out.println("[host] opened " + splash.getClass().getSimpleName() + (drawable != null
                ? ", showing a " + drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight()
                + " image" : ", showing no image") + (splash.isFinishing() ? ", and it closed" : ""));
        // Each round advances the main looper clock by one second and runs the tasks due in that
        // time. It makes at most 10 rounds and stops early once the splash is finishing. The first
        // Button found is reported as the skip button.
        for (int second = 1; second <= 10 && !splash.isFinishing(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Button skip = find(root, Button.class);
            System.out.println("[host] " + second + " s: skip button "
                    + (skip != null && skip.isShown() ? "shown (" + skip.getText() + ")" : "hidden")
                    + (splash.isFinishing() ? ", splash closed" : ""));
        }
        server.shutdown();
    }

    /**
     * Depth-first pre-order search: returns view itself when it matches, otherwise the first match
     * among its children from left to right, or null when none match.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
