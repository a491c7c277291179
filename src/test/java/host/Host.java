package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** The host's part of a run: what the device and the user give the app, nothing the app makes itself. */
public final class Host {
    public static final String WHATSAPP = "com.whatsapp";
    public static final String SAMPLES = "stubs/whatsapp/statuses";

    private Host() {
    }

    /** Storage granted as a user grants it, WhatsApp installed, its status folder filled. */
    public static void device() {
        grantStorage();
        install(WHATSAPP);
        fillStatuses("WhatsApp");
    }

    public static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Copies the sample statuses into {@code <storage>/<app>/Media/.Statuses}, oldest first by name order. */
    public static File fillStatuses(String appFolder) {
        File dir = new File(Environment.getExternalStorageDirectory(), appFolder + "/Media/.Statuses");
        dir.mkdirs();
        File[] samples = new File(SAMPLES).listFiles();
        Arrays.sort(samples);
        long time = System.currentTimeMillis() - 3600_000L;
        try {
            for (File sample : samples) {
                File copy = new File(dir, sample.getName());
                Files.copy(sample.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                copy.setLastModified(time += 60_000L);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return dir;
    }
}
