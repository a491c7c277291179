/*
 * Runs downloads with at most maxConcurrent (three) in flight and keeps the rest in waitingQueue
 * in arrival order. enqueue and startTask each decide, under the manager's lock, whether a URL
 * takes a slot in activeTasks, waits, or is dropped. A URL that is let through gets a database
 * row, then a file path and resume offset from fillDownloadInfo, and a QueuedDownloadTask streams
 * it to disk. A task that finishes frees its slot and calls startNext, which hands the head of
 * waitingQueue to startTask. Progress and status reach listeners through DownloadObserver and
 * EventBus posts.
 */
package app.download.queue;

import android.text.TextUtils;

import app.model.Result;
import app.util.FileUtils;
import app.download.DownloadObserver;
import app.download.StreamUtils;

import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.FavoriteInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class QueuedDownloadManager {

    public OkHttpClient client;
    public static final AtomicReference<QueuedDownloadManager> instanceRef = new AtomicReference<>();
    /**
     * enqueue adds every URL here, and it is removed when that download ends or is cancelled. A
     * repeated enqueue of a URL still in progress is therefore ignored.
     */
    public List<String> requestedUrls = new ArrayList<>();
    /**
     * Holds infos waiting for a free slot, first in first out. Within this class only startNext
     * removes entries.
     */
    public List<DownloadInfo> waitingQueue;
    /**
     * Upper bound on activeTasks size, checked by both filters. With 3, a fourth concurrent
     * download waits.
     */
    public int maxConcurrent = 3;

    /**
     * A slot is taken, with no call yet, as soon as a download is let through to start, and gets
     * its call when the request is made.
     */
    public Map<String, Call> activeTasks = Collections.synchronizedMap(new HashMap<>());

    /**
     * Scans linearly, matching by URL equality. The filters call this while holding the manager
     * lock.
     */
    public boolean isWaiting(String url) {
        for (DownloadInfo info : waitingQueue) {
            if (info.getUrl().equals(url)) return true;
        }
        return false;
    }

    /**
     * A null call means the download is still being prepared, so only its slot is dropped.
     * Clearing requestedUrls lets the URL be enqueued again, and startNext fills the freed slot. A
     * copy of the URL already sitting in waitingQueue stays there.
     */
    public void cancel(String url) {

        Call call = activeTasks.get(url);
        if (call != null) call.cancel();
        activeTasks.remove(url);
        requestedUrls.remove(url);
        startNext();

    }


    /**
     * Connect, write and read each time out after 60 seconds.
     */
    public QueuedDownloadManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        client = builder.build();
        waitingQueue = new ArrayList<>();
    }

    /**
     * Lazily creates the singleton without a lock. If two threads race, both may build a manager,
     * but compareAndSet stores only the first. The loser loops, reads the stored one and returns
     * it.
     */
    public static QueuedDownloadManager getInstance() {
        QueuedDownloadManager manager;
        do {
            manager = instanceRef.get();
            if (manager != null) return manager;
            else manager = new QueuedDownloadManager();
        } while (!instanceRef.compareAndSet(null, manager));
        return manager;
    }


    /**
     * Also true while a slot holds only its null placeholder, before the request is made.
     */
    public boolean isActive(String url) {

        return activeTasks.containsKey(url);
    }

    /**
     * Starts at most one task per call, taken from the head of the queue. This method holds the
     * manager's lock, and the filter inside startTask takes the same lock on an io thread. That
     * filter therefore runs only after the head has been removed here.
     */
    public synchronized void startNext() {//搜索空闲下载任务
        //当前活动任务
        if (activeTasks.size() < maxConcurrent && waitingQueue.size() > 0) {
            startTask(waitingQueue.get(0));
            waitingQueue.remove(0);

        }


    }

    /**
     * Returns the URL at once. The checks and the download run on an io thread and report through
     * a new DownloadObserver.
     */
    public String enqueue(Result result) {
        Observable.just(result.getUrl()).filter(new io.reactivex.functions.Predicate<String>() {
            @Override
            public boolean test(String s) {
                synchronized (QueuedDownloadManager.this) {


                // Read before the URL is marked requested. A URL that is active but not yet in
                // requestedUrls is marked and then skipped, and startNext gets a chance to use any
                // free slot.
                boolean alreadyActive = getActiveTasks(QueuedDownloadManager.this).containsKey(result.getUrl());
                // A URL that is requested and not yet finished or cancelled is ignored entirely.
                if (getRequestedUrls(QueuedDownloadManager.this).contains(result.getUrl()))
                    return false;

                getRequestedUrls(QueuedDownloadManager.this).add(result.getUrl());


                if (alreadyActive) {
                    startNext();
                    return false;
                } else if (getActiveTasks(QueuedDownloadManager.this).size() >= getMaxConcurrent(QueuedDownloadManager.this)) {
                    if (!isWaiting(result.getUrl())) {
                        //加入等待队列
                        DownloadInfo info = new DownloadInfo();
                        info.setUrl(s);
                        info.setType(2);
                        info.setSource(result.getSource());
                        info.setFileName(result.getVideoName());
                        info.setDownloadStatus("wait");
                        info.setStartTime(System.currentTimeMillis());
                        info.setFileType(999);
                        if (!TextUtils.isEmpty(result.getThumb())) {
                            info.setThumb(result.getThumb());
                        }
                        getWaitingQueue(QueuedDownloadManager.this).add(info);

                        // Saving here persists the waiting item. When startTask later picks it up,
                        // it already has an id and is not saved a second time.
                        info.save();

                        EventBus.getDefault().post(info);
                    }
                    return false;
                }

                // Done before the lock is released, so a concurrent enqueue counts this download
                // against maxConcurrent.
                getActiveTasks(QueuedDownloadManager.this).put(result.getUrl(), null);
                return true;
                }
            }
        }).flatMap(new io.reactivex.functions.Function<String, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(String s) {
                // createOrUpdateInfo makes a network request and a database query. subscribeOn
                // keeps both off the calling thread.
                return Observable.just(createInfo(QueuedDownloadManager.this, result, s));
            }
        }).map(new io.reactivex.functions.Function<Object, DownloadInfo>() {

            @Override
            public DownloadInfo apply(Object s) {
                // The total set by createOrUpdateInfo is never 0, because fetchContentLength maps
                // 0 to -1. fillDownloadInfo therefore makes no second length request here.
                s = prepareInfo(QueuedDownloadManager.this, (DownloadInfo) s);
                return (DownloadInfo) s;
            }
        }).flatMap(new io.reactivex.functions.Function<DownloadInfo, ObservableSource<DownloadInfo>>() {
            @Override
            public ObservableSource<DownloadInfo> apply(DownloadInfo s) {
                // Failures reach DownloadObserver.onError, which finds the URL active and calls
                // cancel to free its slot and start the next download.
                return Observable.create(new QueuedDownloadTask(s));
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new DownloadObserver());
        return result.getUrl();

    }

    public static DownloadInfo createInfo(QueuedDownloadManager queuedDownloadManager, Result result, String s) {
        return queuedDownloadManager.createOrUpdateInfo(result, s);
    }

    public static DownloadInfo prepareInfo(QueuedDownloadManager downloadManager, DownloadInfo s) {
        return downloadManager.fillDownloadInfo(s);
    }

    /**
     * Keeps only the last path part of the name, so "clips/a.mp4" becomes "a.mp4" in the app
     * folder. Progress becomes the length of any file already there, which is the resume offset
     * for the range request. The total is fetched only when it is 0. The row is updated by id, so
     * the info must already be saved.
     */
    public final DownloadInfo fillDownloadInfo(DownloadInfo info) {
        String name = new File(info.getFileName()).getName();
        long total = info.getTotal() == 0 ? fetchContentLength(info.getUrl()) : info.getTotal();
        info.setTotal(total);
        File folder = new File(FileUtils.getInstance().getAppFolder());
        if (!folder.exists()) folder.mkdirs();
        File file = new File(folder.getPath(), name);
        info.setProgress(file.exists() ? file.length() : 0);

        info.setFileName(file.getName());
        info.setAbsolutePath(file.getAbsolutePath());
        info.setDir(folder.getPath());
        info.update(info.getId());
        return info;
    }

    /**
     * cancel runs first, so the request is aborted and the slot freed before the file is deleted.
     * The "cancel" post with progress 0 lets listeners reset, and the database row is removed
     * last.
     */
    public void deleteDownload(DownloadInfo info) {
        cancel(info.getUrl());
        info.setProgress(0);

        info.setDownloadStatus("cancel");
        EventBus.getDefault().post(info);
        if (!TextUtils.isEmpty(info.getDir()) && !TextUtils.isEmpty(info.getFileName()))
            FileUtils.getInstance().deleteFileInDir(info.getDir(), info.getFileName());
        info.delete();
    }

    /**
     * Builds a fresh info rather than loading the stored one, and fillDownloadInfo later
     * recomputes progress and paths from disk. If rows exist for the URL, the first row's id is
     * reused and that row is updated; otherwise a new row is saved. Either way the returned info
     * has an id.
     */
    public final DownloadInfo createOrUpdateInfo(Result result, String url) {

        List<DownloadInfo> downloadInfoList = LitePal.where("url = ?", url).find(DownloadInfo.class);

        DownloadInfo info = new DownloadInfo();
        // A blocking request made before the row is written. The stored total is the server's
        // current length, or -1 when it is unknown.
        long total = fetchContentLength(url);
        info.setUrl(url);
        info.setType(2);
        info.setSource(result.getSource());
        info.setTotal(total);
        info.setStartTime(System.currentTimeMillis());
        info.setFileName(result.getVideoName());
        info.setFileType(999);
        if (result.getTag() != null) {
            info.setTag(result.getTag());
        }
        if (!TextUtils.isEmpty(result.getThumb())) {
            info.setThumb(result.getThumb());
        }
        info.setDownloadStatus("download");


        if (downloadInfoList == null || downloadInfoList.size() == 0) {
            info.save();

        } else {
            info.setId(downloadInfoList.get(0).getId());
            info.update(downloadInfoList.get(0).getId());
        }

        return info;
    }

    /**
     * Entry point for infos that are already built, such as waitingQueue heads passed in by
     * startNext. Unlike enqueue, it does not touch requestedUrls.
     */
    public void startTask(DownloadInfo info) {

        Observable.just(info.getUrl()).filter(new io.reactivex.functions.Predicate<String>() {
            @Override
            public boolean test(String s) {
                synchronized (QueuedDownloadManager.this) {

                // The URL is already running, so nothing starts for it, and another waiting item
                // gets the chance instead.
                if (getActiveTasks(QueuedDownloadManager.this).containsKey(info.getUrl())) {
                    startNext();
                    return false;
                } else if (getActiveTasks(QueuedDownloadManager.this).size() >= getMaxConcurrent(QueuedDownloadManager.this)) {
                    if (!isWaiting(info.getUrl())) {
                        //加入等待队列
                        info.setDownloadStatus("wait");
                        getWaitingQueue(QueuedDownloadManager.this).add(info);
                        EventBus.getDefault().post(info);
                    } else {
                        info.setDownloadStatus("wait");
                        EventBus.getDefault().post(info);

                    }
                    return false;

                }

                // Reserves the slot before the lock is released, just as enqueue does.
                getActiveTasks(QueuedDownloadManager.this).put(info.getUrl(), null);
                return true;
                }
            }
        }).flatMap(new io.reactivex.functions.Function<String, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(String s) {

                // Infos queued through enqueue were saved there. One arriving with id 0 is saved
                // here so the update by id in fillDownloadInfo has a row.
                if (info.getId() == 0)
                    info.save();

                return Observable.just(info);
            }
        }).map(new io.reactivex.functions.Function<Object, DownloadInfo>() {

            @Override
            public DownloadInfo apply(Object s) {

                s = prepareInfo(QueuedDownloadManager.this, (DownloadInfo) s);

                return (DownloadInfo) s;
            }
        }).flatMap(new io.reactivex.functions.Function<DownloadInfo, ObservableSource<DownloadInfo>>() {
            @Override
            public ObservableSource<DownloadInfo> apply(DownloadInfo s) {
                return Observable.create(new QueuedDownloadTask(s));
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new DownloadObserver());
    }

    /**
     * Makes a full GET only to read the length; on success the response is closed without reading
     * the body. "identity" turns off compression, which would hide the real length. Returns -1 on
     * an error status, a missing body, an IOException or a length of 0; OkHttp itself reports -1
     * when the length is unknown.
     */
    public long fetchContentLength(String url) {
        //发送请求目的是为了得到文件的大小 useTotal
        Request.Builder totalReqBuilder = new Request.Builder();
        totalReqBuilder.url(url);
        totalReqBuilder.addHeader("Accept-Encoding", "identity");
        Request totalReq = totalReqBuilder.build();

        long useTotal = -1;
        try {
            Response res = client.newCall(totalReq).execute();
            if (!res.isSuccessful() || res.body() == null) return -1;
            useTotal = res.body().contentLength();
            res.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return useTotal == 0 ? -1 : useTotal;

    }

    /**
     * Streams one download into its file. The same mutable info is emitted after each chunk, so
     * observers see progress grow.
     */
    public class QueuedDownloadTask implements io.reactivex.ObservableOnSubscribe<DownloadInfo> {


        public DownloadInfo info;

        public QueuedDownloadTask(DownloadInfo downloadInfo) {

            info = downloadInfo;

        }

        @Override
        public void subscribe(ObservableEmitter<DownloadInfo> emitter) throws IOException {


            String url = info.getUrl();
            long progress = info.getProgress();

            long total = info.getTotal();

            // Resumes from progress. For example, 2048 bytes on disk and a total of 10000 gives
            // "bytes=2048-10000", and a 206 answer is appended to the file. Any other success is
            // the whole file and replaces it; an error status fails the download and leaves the file.
            emitter.onNext(info);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("RANGE", "bytes=" + progress + "-" + total);
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            Call call = getClient(QueuedDownloadManager.this).newCall(request);
            // Replaces the null placeholder, so cancel can now abort the running request.
            activeTasks.put(info.getUrl(), call);
            Response response = call.execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            boolean append = response.code() == 206;
            // The counter restarts at 0 to match a file that is being overwritten from its start.
            if (!append) progress = 0;

            //如果当前文件夹中没有这个文件就创建一个

            File file = new File(info.getDir(), info.getFileName());


            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = response.body().byteStream();
                fos = new FileOutputStream(file, append);

                // Each read takes at most 2 KiB and triggers one onNext. A 10000-byte body
                // therefore yields at least five progress events after the initial one.
                byte[] buffer = new byte[2 * 1024];
                int len;

                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    progress += len;
                    info.setProgress(progress);
                    emitter.onNext(info);
                }
                fos.flush();
                // The slot and the requested mark are cleared before startNext, so the next
                // waiting item can take this slot. This happens only after the whole body was
                // read, and before onComplete.
                activeTasks.remove(info.getUrl());
                requestedUrls.remove(info.getUrl());
                startNext();
            } finally {
                StreamUtils.closeStreams(is, fos);//关闭流
            }
            emitter.onComplete();
        }


    }


    /**
     * These accessors return the live fields themselves, so callers read and change the manager's
     * own state.
     */
    public static List<String> getRequestedUrls(QueuedDownloadManager queuedDownloadManager) {
        return queuedDownloadManager.requestedUrls;
    }

    public static Map getActiveTasks(QueuedDownloadManager queuedDownloadManager) {
        return queuedDownloadManager.activeTasks;
    }

    public static int getMaxConcurrent(QueuedDownloadManager queuedDownloadManager) {
        return queuedDownloadManager.maxConcurrent;
    }

    public static List getWaitingQueue(QueuedDownloadManager queuedDownloadManager) {
        return queuedDownloadManager.waitingQueue;
    }

    public static OkHttpClient getClient(QueuedDownloadManager queuedDownloadManager) {
        return queuedDownloadManager.client;
    }

    /**
     * Builds an unsaved info from a result, leaving id, total and progress unset. Unlike
     * favoriteToDownloadInfo, it also copies the favorite flag.
     */
    public DownloadInfo toDownloadInfo(Result result) {

        DownloadInfo info = new DownloadInfo();
        info.setUrl(result.getUrl());
        info.setType(2);
        info.setSource(result.getSource());
        info.setStartTime(System.currentTimeMillis());
        info.setFileName(result.getVideoName());
        info.setFavorite(result.isFavorite);
        if (result.getTag() != null) info.setTag(result.getTag());
        info.setFileType(999);
        if (!TextUtils.isEmpty(result.getThumb()))
            info.setThumb(result.getThumb());
        info.setDownloadStatus("download");
        return info;
    }

    /**
     * Same mapping for a favorite, except that the favorite flag is not set.
     */
    public DownloadInfo favoriteToDownloadInfo(FavoriteInfo favorite) {

        DownloadInfo info = new DownloadInfo();
        info.setUrl(favorite.getUrl());
        info.setType(2);
        info.setSource(favorite.getSource());
        info.setStartTime(System.currentTimeMillis());
        info.setFileName(favorite.getVideoName());
        if (favorite.getTag() != null) info.setTag(favorite.getTag());
        info.setFileType(999);
        if (!TextUtils.isEmpty(favorite.getThumb()))
            info.setThumb(favorite.getThumb());
        info.setDownloadStatus("download");
        return info;
    }

}
