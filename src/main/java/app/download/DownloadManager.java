package app.download;

import app.util.FileUtils;

import com.pririrel.statussaver.model.DownloadInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * calls maps each URL to its in-flight call, or to null while its download is being prepared. A
 * URL counts as downloading exactly while it has an entry.
 */
public class DownloadManager {

    public OkHttpClient client;
    public static final AtomicReference<DownloadManager> instanceRef = new AtomicReference<>();

    public Map<String,okhttp3.Call> calls = Collections.synchronizedMap(new HashMap<>());

   public boolean isDownloading(String url){

        return calls.containsKey(url);
    }

    /**
     * Removing the entry matters as well as cancelling. DownloadObserver.onError then reports
     * "pause" instead of "error".
     */
    public void cancel(String url){

       okhttp3.Call call = calls.get(url);
       if (call!=null)call.cancel();
       calls.remove(url);


    }


    public DownloadManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        client = builder.build();

    }

    /**
     * Lazy singleton without locks. If two threads race, the losing thread's instance is discarded
     * and the loop returns the instance that was stored.
     */
    public static DownloadManager getInstance() {
        DownloadManager manager;
        do {
            manager = instanceRef.get();
            if (manager != null) return manager;
            else manager = new DownloadManager();
        } while (!instanceRef.compareAndSet(null, manager));
        return manager;
    }


    /**
     * Skips the download if the URL already has an entry. The entry is taken at once, with no call
     * yet, so a second download of the URL started meanwhile is skipped too, and it is given up if
     * preparing fails. An info with id 0 is saved first, so the update by id in fillDownloadInfo
     * has a row to hit.
     */
    public void download(DownloadInfo info) {
        Observable.just(info.getUrl()).filter(new io.reactivex.functions.Predicate<String>() {
            @Override
            public boolean test(String s) {
                synchronized (calls) {
                    if (calls.containsKey(info.getUrl())) return false;
                    calls.put(info.getUrl(), null);
                    return true;
                }
            }
        }).flatMap(new io.reactivex.functions.Function<String, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(String s) {

                if (info.getId() == 0)
                    info.save();

                return Observable.just(info);
            }
        }).map(new io.reactivex.functions.Function<Object, DownloadInfo>() {

            @Override
            public DownloadInfo apply(Object s) {

                s = prepareInfo(DownloadManager.this, (DownloadInfo) s);

                return (DownloadInfo) s;
            }
        }).doOnError(e -> removeCall(info.getUrl())).flatMap(new io.reactivex.functions.Function<DownloadInfo, ObservableSource<DownloadInfo>>() {
            @Override
            public ObservableSource<DownloadInfo> apply(DownloadInfo s) {
                return Observable.create(new RangeDownloadTask(s));
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new DownloadObserver());

    }

    public static DownloadInfo prepareInfo(DownloadManager downloadManager, DownloadInfo s) {
        return downloadManager.fillDownloadInfo(s);
    }

    public static Map getCalls(DownloadManager downloadManager) {
        return downloadManager.calls;
    }

    /**
     * Only the last path segment of the file name is kept, and the file goes in the app folder.
     * Progress comes from any file already there, so a partial file resumes. The total is fetched
     * only when it is 0.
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
     * "identity" encoding is asked for so the reported size matches the bytes written to disk. It
     * returns -1 when the request fails, has no body, throws IOException or reports 0.
     */
    public final long fetchContentLength(String url) {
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

    public void removeCall(String url) {
        calls.remove(url);
    }

    public class RangeDownloadTask implements io.reactivex.ObservableOnSubscribe<DownloadInfo> {


        public DownloadInfo info;

        public RangeDownloadTask(DownloadInfo downloadInfo) {

            info = downloadInfo;

        }

        /**
         * The info is emitted once before the request so observers see the start. The range starts
         * at the current progress. For example, with 1000 bytes on disk and a total of 5000, the
         * header is "bytes=1000-5000". A 206 answer is appended to the file; any other success is
         * the whole file and replaces it; an error status fails the download and leaves the file.
         */
        @Override
        public void subscribe(ObservableEmitter<DownloadInfo> emitter) throws IOException {


            String url = info.getUrl();
            long progress = info.getProgress();

            long total = info.getTotal();

            emitter.onNext(info);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("RANGE", "bytes=" + progress + "-" + total);
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            okhttp3.Call call = getClient(DownloadManager.this).newCall(request);
            // The call is registered before execute so that cancel(url) can abort it while it
            // blocks.
            calls.put(info.getUrl(),call);
            Response response = call.execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            boolean append = response.code() == 206;
            if (!append) progress = 0;

            //如果当前文件夹中没有这个文件就创建一个

            File file = new File(info.getDir(), info.getFileName());


            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = response.body().byteStream();
                fos = new FileOutputStream(file, append);

                byte[] buffer = new byte[2 * 1024];
                int len;

                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    progress += len;
                    info.setProgress(progress);
                    emitter.onNext(info);
                }
                fos.flush();
                // This entry is removed only on a normal end. After an exception it stays, which
                // makes DownloadObserver report "error".
                calls.remove(info.getUrl());
            } finally {
                StreamUtils.closeStreams(is, fos);//关闭流
            }
            emitter.onComplete();
        }


    }

    public static OkHttpClient getClient(DownloadManager downloadManager) {
        return downloadManager.client;
    }
}
