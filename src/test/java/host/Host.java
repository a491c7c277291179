package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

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

    /** The app store opens its app pages (https://play.google.com/store/...), as the installed store does. */
    public static void installStore() {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("play.google.com", null);
        pm.addIntentFilterForActivity(store, filter);
    }

    /** The package takes shares (SEND and SEND_MULTIPLE of any type), as WhatsApp and mail apps do. */
    public static void acceptShares(String packageName) {
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(share);
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            pm.addIntentFilterForActivity(share, filter);
        }
    }

    /** WhatsApp opens its chat links (https://api.whatsapp.com/...), as the installed app does. */
    public static void openChatLinks() {
        ComponentName chat = new ComponentName(WHATSAPP, WHATSAPP + ".ChatLinkActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        filter.addDataAuthority("api.whatsapp.com", null);
        pm.addIntentFilterForActivity(chat, filter);
    }

    /**
     * The content providers the app's manifest declares, created as Android creates them when the
     * app's process starts (Robolectric leaves them out unless asked).
     */
    public static void contentProviders() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS);
            for (android.content.pm.ProviderInfo provider : info.providers) {
                org.robolectric.Robolectric.buildContentProvider(
                        Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A page loading in a WebView as the web gives it: the client hears it start and finish, and the
     * script the client then injects ({@code javascript:window.<bridge>.<method>(html)}) hands the
     * page's HTML ({@code <head>…</head><body>…</body>}) to that JavaScript bridge. A client that
     * injects nothing gets nothing.
     */
    public static void loadPage(android.webkit.WebView view, String html) {
        org.robolectric.shadows.ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        web.getWebViewClient().onPageStarted(view, url, null);
        web.getWebViewClient().onPageFinished(view, url);
        java.util.regex.Matcher script = java.util.regex.Pattern
                .compile("^javascript:window\\.(\\w+)\\.(\\w+)\\(").matcher(web.getLastLoadedUrl());
        if (!script.find()) return;
        Object bridge = web.getJavascriptInterface(script.group(1));
        try {
            java.lang.reflect.Method method = bridge.getClass().getMethod(script.group(2), String.class);
            // A page reaches only the methods marked for JavaScript.
            if (!method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) return;
            method.setAccessible(true);
            method.invoke(bridge, html);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each test is a new device with its own storage folder, but FileProvider keeps the roots it
     * resolved in a static map for the life of the JVM: forget them so they are resolved again here.
     */
    public static void freshFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's SecurityManager lets every check pass; the JVM's asks the security policy, which
     * refuses file deletes to the app's code. Give the JVM Android's answer.
     */
    @SuppressWarnings("removal")
    public static void androidSecurityChecks() {
        java.security.Policy.setPolicy(new java.security.Policy() {
            @Override
            public boolean implies(java.security.ProtectionDomain domain, java.security.Permission permission) {
                return true;
            }
        });
    }

    /** A page that fails to load in a WebView (no connection): the client hears the main frame's error. */
    public static void failPage(android.webkit.WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onReceivedError(view, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() {
                return android.net.Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public java.util.Map<String, String> getRequestHeaders() {
                return java.util.Collections.emptyMap();
            }
        }, new android.webkit.WebResourceError() {
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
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

    /** A home launcher that takes the common badge-count broadcast, as launchers with badges do. */
    public static void launcher() {
        String pkg = "com.android.launcher3";
        android.content.ComponentName badge = new android.content.ComponentName(pkg, pkg + ".BadgeReceiver");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addReceiverIfNotPresent(badge);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForReceiver(badge, new android.content.IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The media framework's frame decoding for the videos in a folder: a blue 640x360 frame at 1 µs. */
    public static void videoFrames(File dir) {
        for (File file : dir.listFiles()) {
            if (file.getName().endsWith(".mp4")) {
                android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(640, 360, android.graphics.Bitmap.Config.ARGB_8888);
                frame.eraseColor(android.graphics.Color.BLUE);
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 1, frame);
            }
        }
    }

    /** Runs the main looper. */
    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work the condition waits for is done. */
    public static void await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Waits (a few seconds at most) for the app's background work to finish, so that none of it
     * writes into the next test's app (the database helper and the worker threads outlive a test).
     */
    public static void quiesce() {
        java.util.concurrent.ThreadPoolExecutor workers = (java.util.concurrent.ThreadPoolExecutor)
                app.util.ThreadHelper.getDeferredManager().getExecutorService();
        long end = System.currentTimeMillis() + 3000; // some of it runs for good (waits, loops): not longer
        while ((workers.getActiveCount() > 0 || !workers.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
