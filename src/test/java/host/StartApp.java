package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as Android would, with Robolectric as the host: Robolectric has already created the
 * Application that the manifest names; this starts the LAUNCHER activity and keeps the main looper
 * running, starts each activity and service the app asks for, and draws every screen it reaches to
 * {@code target/screens/<n>-<Activity>.png} (under {@code -Dbuild.dir} when given). It takes no
 * step of the app's or of a user's.
 *
 * <pre>mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /** The run ends once no new screen has come for this long (the splash waits up to 10 s for an ad). */
    static final long SETTLE_MILLIS = 12_000;

    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    int screens;
    int starts;

    @Test
    public void start() throws Exception {
        Host.device();
        stubweb.StubWeb.start(); // the stand-in web for the trend sources

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        startActivity(launch);

        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() - last < SETTLE_MILLIS) {
            // The main looper runs in step with the clock; work posted from worker threads is run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
            }
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(next);
                last = System.currentTimeMillis();
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
                if (c.get().isFinishing()) {
                    c.pause().stop().destroy();
                    running.remove(c);
                }
            }
        }
        System.out.println("running: " + (running.isEmpty() ? "-" : running.get(running.size() - 1).get().getLocalClassName()));
    }

    void startActivity(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            System.out.println("outside the app: " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        if (!running.isEmpty()) {
            running.get(running.size() - 1).pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup().visible();
        running.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        draw(c.get());
    }

    /** A service is created on its first start; each start runs its onStartCommand. */
    void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            c = Robolectric.buildService(type, intent).create();
            services.put(name, c);
            System.out.println("service: " + name);
        }
        c.withIntent(intent).startCommand(0, ++starts);
    }

    void draw(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File(System.getProperty("build.dir", "target"), "screens");
        dir.mkdirs();
        File png = new File(dir, (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + png.getPath());
    }
}
