/*
 * Runs the download managers against a local MockWebServer. A request without Range gets the whole
 * 8192-byte VIDEO; a ranged one is logged in ranges, may wait on a per-path latch, then gets 206
 * from the range start, or the whole file, a 416, or a cut-off body if marked. The test subscribes
 * to EventBus, records each posted DownloadInfo as "name status" and awaits those strings. It
 * checks the three-slot queue, resuming partial files, ignored or refused ranges, one fetch per
 * URL and Glide image retries.
 */
package app.download;

import static host.Host.await;
import static host.Host.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.download.queue.QueuedDownloadManager;
import app.glide.ImageDownloader;
import app.model.ImageResult;
import app.model.Result;
import app.util.FileUtils;

import com.pririrel.statussaver.model.DownloadInfo;

import host.Host;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download rules the trend screens rest on, against a local server: three at once and the rest
 * wait, a failure frees its slot, a partial file resumes with a ranged request.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
    /**
     * Filled by the static block with byte i = i*31, so a byte-wise comparison of a saved file
     * catches any offset mistake in a resume.
     */
    static final byte[] VIDEO = new byte[8192];

    static {
        for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) (i * 31);
    }

    final MockWebServer server = new MockWebServer();
    /** Ranged requests (the downloads proper) wait here, by path, until released. */
    final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
    /**
     * Paths whose next ranged response is cut mid-body; the dispatcher removes the entry, so this
     * happens once per add.
     */
    final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Paths whose ranged request is answered with the whole file, or refused. */
    final Set<String> whole = ConcurrentHashMap.newKeySet();
    final Set<String> refused = ConcurrentHashMap.newKeySet();
    /** Requests under /broken/ each wait for a permit of their path, then get a 404. */
    final Map<String, Semaphore> broken = new ConcurrentHashMap<>();
    /**
     * Every path requested under /broken/, in order, so the test can count attempts per image.
     */
    final List<String> brokenRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * One "path range" entry per ranged request, which records where each download started or
     * resumed.
     */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws IOException {
        Host.grantStorage();
        Host.androidSecurityChecks();
        // A new process: no download running.
        QueuedDownloadManager.instanceRef.set(null);
        // Both managers are reset, because some tests call DownloadManager directly and others go
        // through the queue.
        DownloadManager.instanceRef.set(null);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String range = request.getHeader("Range");
                if (request.getPath().startsWith("/broken/")) {
                    brokenRequests.add(request.getPath());
                    // tryAcquire with a 10-second limit: a request nobody releases still gets its
                    // 404 after at most 10 seconds, and tearDown releases 100 permits to free any
                    // still waiting.
                    broken.get(request.getPath()).tryAcquire(10, TimeUnit.SECONDS);
                    return new MockResponse().setResponseCode(404);
                }
                if (range == null) {
                    // The size request.
                    return new MockResponse().setBody(new Buffer().write(VIDEO));
                }
                ranges.add(request.getPath() + " " + range);
                CountDownLatch latch = held.get(request.getPath());
                // Waits at most 20 seconds; tearDown counts every remaining latch down so no
                // request stays blocked.
                if (latch != null) latch.await(20, TimeUnit.SECONDS);
                if (whole.contains(request.getPath())) return new MockResponse().setBody(new Buffer().write(VIDEO));
                if (refused.contains(request.getPath())) return new MockResponse().setResponseCode(416).setBody("Range Not Satisfiable");
                // Parses N from "bytes=N-M"; for "bytes=1000-8192" the body is the remaining 7192
                // bytes starting at offset 1000.
                int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
                MockResponse response = new MockResponse().setResponseCode(206)
                        .setBody(new Buffer().write(VIDEO, from, VIDEO.length - from));
                if (failing.remove(request.getPath())) {
                    response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                return response;
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws IOException {
        EventBus.getDefault().unregister(this);
        // Opening every latch and gate before shutdown lets the server threads still held return,
        // so shutdown does not wait on them.
        for (CountDownLatch latch : held.values()) latch.countDown();
        for (Semaphore gate : broken.values()) gate.release(100);
        server.shutdown();
        idle();
    }

    /** What the screens hear of a download: its file name and status, as posted. */
    @Subscribe
    public void onDownload(DownloadInfo info) {
        // DownloadInfo itself is the event type; each posting adds one entry such as "a.mp4 wait".
        events.add(info.getFileName() + " " + info.getDownloadStatus());
    }

    String url(String name) {
        return server.url("/" + name + ".mp4").toString();
    }

    /**
     * A trend result on this server; its video name is the file name the download is saved under
     * in the app folder, as file() assumes.
     */
    Result video(String name) {
        Result result = new Result();
        result.setUrl(url(name));
        result.setVideoName(name + ".mp4");
        result.setTag("Hottest");
        result.setSource("test");
        result.setType(2);
        return result;
    }

    /**
     * Each held path blocks its ranged request until released; release removes the latch, so a
     * later request for that path goes straight through.
     */
    void hold(String... names) {
        for (String name : names) held.put("/" + name + ".mp4", new CountDownLatch(1));
    }

    void release(String name) {
        held.remove("/" + name + ".mp4").countDown();
    }

    static File file(String name) {
        return new File(FileUtils.getInstance().getAppFolder(), name + ".mp4");
    }

    /** A video of which the first 1000 bytes are on disk, as DownloadManager gets it to resume. */
    DownloadInfo partial(String name) throws IOException {
        // Writes the first 1000 VIDEO bytes to the target file; with status download and total
        // 8192, the manager then asks for bytes=1000-8192.
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(VIDEO, 0, 1000);
        }
        DownloadInfo info = new DownloadInfo();
        info.setUrl(url(name));
        info.setFileName(name + ".mp4");
        info.setTotal(VIDEO.length);
        info.setDownloadStatus("download");
        return info;
    }



    void awaitEvent(String event) {
        // Events pile up for the whole test, so an event seen once keeps satisfying this wait; a
        // test clears the list before waiting on an event it has already had.
        await(() -> events.contains(event));
    }

    /** One tap after another, each download running before the next tap. */
    void enqueue(QueuedDownloadManager queue, String... names) {
        for (String name : names) {
            queue.enqueue(video(name));
            // Waiting for each to become active fixes which three hold the slots before anything
            // else is added.
            await(() -> queue.isActive(url(name)));
        }
    }

    @Test
    public void aFourthDownloadWaitsUntilOneOfTheThreeFinishes() throws IOException {
        QueuedDownloadManager queue = QueuedDownloadManager.getInstance();
        hold("a", "b", "c", "d");
        enqueue(queue, "a", "b", "c");
        // All three slots hold blocked downloads, so d is queued, posted as wait and stored with
        // status wait.
        queue.enqueue(video("d"));
        awaitEvent("d.mp4 wait");
        assertTrue(queue.isWaiting(url("d")));
        assertEquals(3, queue.activeTasks.size());
        assertEquals("wait", LitePal.where("url = ?", url("d")).find(DownloadInfo.class).get(0).getDownloadStatus());

        // Finishing a frees a slot, and d starts from the waiting queue.
        release("a");
        awaitEvent("a.mp4 over");
        await(() -> queue.isActive(url("d")));
        for (String name : new String[]{"b", "c", "d"}) {
            release(name);
            awaitEvent(name + ".mp4 over");
            // Each saved file is compared byte for byte with VIDEO.
            assertArrayEquals(VIDEO, Files.readAllBytes(file(name).toPath()));
        }

        // A finished video that is deleted can be downloaded again.
        queue.deleteDownload(LitePal.where("url = ?", url("b")).find(DownloadInfo.class).get(0));
        // Deleting removes the file, so the new enqueue below has to fetch the full 8192 bytes
        // again.
        assertFalse(file("b").exists());
        // Cleared so the earlier "b.mp4 over" cannot satisfy the next wait.
        events.clear();
        queue.enqueue(video("b"));
        awaitEvent("b.mp4 over");
        assertEquals(VIDEO.length, file("b").length());
    }

    @Test
    public void aFailedDownloadFreesItsSlotAndResumesWhenAskedAgain() throws IOException {
        QueuedDownloadManager queue = QueuedDownloadManager.getInstance();
        hold("a", "b", "c", "d");
        // a's first ranged response is cut mid-body; its entry is removed then, so the retry gets
        // a complete body.
        failing.add("/a.mp4");
        enqueue(queue, "a", "b", "c");
        queue.enqueue(video("d"));
        awaitEvent("d.mp4 wait");
        // a has posted its download status before its latch opens.
        awaitEvent("a.mp4 download");

        release("a");
        // The cut connection ends a in error, its slot goes to d, and a is no longer active.
        awaitEvent("a.mp4 error");
        await(() -> queue.isActive(url("d")));
        assertFalse(queue.isActive(url("a")));
        for (String name : new String[]{"b", "c", "d"}) {
            release(name);
            awaitEvent(name + ".mp4 over");
        }

        // The bytes kept from the cut transfer are fewer than the whole, and the retry must resume
        // from exactly there: kept 4000 would give "bytes=4000-8192".
        long kept = file("a").length();
        assertTrue(kept < VIDEO.length);
        queue.enqueue(video("a"));
        awaitEvent("a.mp4 over");
        // The last entry is checked because a's first ranged request is also in the list.
        assertEquals("/a.mp4 bytes=" + kept + "-" + VIDEO.length, ranges.get(ranges.size() - 1));
        assertArrayEquals(VIDEO, Files.readAllBytes(file("a").toPath()));
    }

    @Test
    public void aPartialFileResumesWithARangedRequestAndReportsOver() throws IOException {
        try (FileOutputStream out = new FileOutputStream(file("clip"))) {
            out.write(VIDEO, 0, 1000);
        }
        DownloadInfo info = new DownloadInfo();
        info.setUrl(url("clip"));
        info.setFileName("clip.mp4");
        info.setTotal(VIDEO.length);
        info.setDownloadStatus("download");

        // Goes straight to DownloadManager, without the queue.
        DownloadManager.getInstance().download(info);
        awaitEvent("clip.mp4 over");
        // Exactly one ranged request, starting at the 1000 bytes already on disk.
        assertEquals(Collections.singletonList("/clip.mp4 bytes=1000-" + VIDEO.length), ranges);
        assertArrayEquals(VIDEO, Files.readAllBytes(file("clip").toPath()));
        // Once over is posted, the URL is no longer marked as downloading.
        assertFalse(DownloadManager.getInstance().isDownloading(url("clip")));
    }

    @Test
    public void aRangeTheServerIgnoresOrRefusesLeavesNoCorruptFile() throws IOException {
        whole.add("/whole.mp4");
        refused.add("/refused.mp4");
        // Holding the refused paths keeps their download event ahead of the error.
        hold("refused", "qrefused");
        DownloadManager.getInstance().download(partial("whole"));
        awaitEvent("whole.mp4 over");
        // The server answered the range with the whole file, yet the saved file equals VIDEO, so
        // the full body replaced the 1000 kept bytes instead of following them.
        assertArrayEquals(VIDEO, Files.readAllBytes(file("whole").toPath()));
        DownloadManager.getInstance().download(partial("refused"));
        awaitEvent("refused.mp4 download");
        release("refused");
        awaitEvent("refused.mp4 error");
        // After the 416 the download ends in error and the file still has its 1000 bytes.
        assertEquals(1000, file("refused").length());

        QueuedDownloadManager queue = QueuedDownloadManager.getInstance();
        whole.add("/qwhole.mp4");
        refused.add("/qrefused.mp4");
        // Only the file on disk is used here; the queue is given the Result from video().
        partial("qwhole");
        queue.enqueue(video("qwhole"));
        awaitEvent("qwhole.mp4 over");
        assertArrayEquals(VIDEO, Files.readAllBytes(file("qwhole").toPath()));
        partial("qrefused");
        queue.enqueue(video("qrefused"));
        awaitEvent("qrefused.mp4 download");
        release("qrefused");
        awaitEvent("qrefused.mp4 error");
        assertEquals(1000, file("qrefused").length());
    }

    @Test
    public void downloadsStartedTogetherMakeOneCallPerUrlAndKeepToThreeAtOnce() throws Exception {
        // The same video asked twice at once is fetched once.
        hold("twice");
        // Two infos for one URL and one file, started back to back while the request is held.
        DownloadInfo first = partial("twice");
        DownloadInfo second = partial("twice");
        DownloadManager.getInstance().download(first);
        DownloadManager.getInstance().download(second);
        await(() -> !ranges.isEmpty());
        // The 300 ms pause gives a second request time to reach the server if one were made.
        Thread.sleep(300);
        release("twice");
        awaitEvent("twice.mp4 over");
        // Only one ranged request served both calls.
        assertEquals(Collections.singletonList("/twice.mp4 bytes=1000-" + VIDEO.length), ranges);
        assertArrayEquals(VIDEO, Files.readAllBytes(file("twice").toPath()));

        // A link that can't be requested doesn't stay claimed as downloading.
        DownloadInfo broken = partial("broken");
        // "broken.mp4" has no scheme or host, so no HTTP request can be built from it.
        broken.setUrl("broken.mp4");
        broken.setTotal(0);
        DownloadManager.getInstance().download(broken);
        Thread.sleep(300);
        // The URL's downloading claim must be dropped after that failure.
        await(() -> !DownloadManager.getInstance().isDownloading("broken.mp4"));

        // Four tapped in quick succession: three run, one waits.
        ranges.clear();
        QueuedDownloadManager queue = QueuedDownloadManager.getInstance();
        hold("a", "b", "c", "d");
        // Enqueued back to back, without the waits that enqueue() adds between taps.
        for (String name : new String[]{"a", "b", "c", "d"}) queue.enqueue(video(name));
        // Three ranged requests and one waiting item; the pause then shows that no fourth request
        // slips through.
        await(() -> ranges.size() == 3 && queue.waitingQueue.size() == 1);
        Thread.sleep(300);
        assertEquals(3, ranges.size());
        for (String name : new String[]{"a", "b", "c", "d"}) release(name);
        for (String name : new String[]{"a", "b", "c", "d"}) awaitEvent(name + ".mp4 over");
    }

    @Test
    public void twoQuoteImagesDownloadedTogetherAreEachSavedUnderTheirOwnName() {
        // Two images downloaded at once; each must be saved as its data id plus .jpg.
        for (String id : new String[]{"q1", "q2"}) {
            ImageResult image = new ImageResult();
            image.setDataId(id);
            image.setThumbUrl(server.url("/" + id + ".jpg").toString());
            ImageDownloader.getInstance().downloadImage(RuntimeEnvironment.getApplication(), image);
        }
        awaitEvent("q1.jpg over");
        awaitEvent("q2.jpg over");
        assertTrue(new File(FileUtils.getInstance().getAppFolder(), "q1.jpg").exists());
        assertTrue(new File(FileUtils.getInstance().getAppFolder(), "q2.jpg").exists());
    }

    @Test
    public void twoImagesThatKeepFailingAreEachRetriedOnce() throws InterruptedException {
        // Each path's requests block on a semaphore that starts with no permits, so the test
        // decides when each attempt fails.
        String[] paths = {"/broken/a.jpg", "/broken/b.jpg"};
        for (String path : paths) {
            broken.put(path, new Semaphore(0));
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            view.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
            ImageDownloader.getInstance().loadImageWithListener(view, server.url(path).toString());
        }
        // The first request for each image has reached the server.
        await(() -> brokenRequests.size() == 2);
        // Glide asks twice for each load, once per loader of the URL. a fails and is retried, then
        // b fails and is retried, then both retries fail.
        broken.get(paths[0]).release(2);
        // Two permits let both of a's requests fail; the third request seen for a is its retry.
        await(() -> Collections.frequency(brokenRequests, paths[0]) == 3);
        broken.get(paths[1]).release(2);
        await(() -> Collections.frequency(brokenRequests, paths[1]) == 3);
        // Lets the retries of both images fail.
        broken.get(paths[0]).release(2);
        broken.get(paths[1]).release(2);
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        // 8 requests: 2 per attempt, 2 attempts per image, 2 images; no third attempt arrives
        // during the idling.
        assertEquals(8, brokenRequests.size());
    }
}
