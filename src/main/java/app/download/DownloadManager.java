package app.download;

import app.util.FileUtils;

import com.pririrel.statussaver.model.DownloadInfo;

import e.c.c_2;
import e.c.d_2;
import e.c.f_2;

import h.b0;
import h.w;
import h.z;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * calls maps each URL to its in-flight call. A URL counts as downloading exactly while it has an
 * entry.
 */
public class DownloadManager {

    public w client;
    public static final AtomicReference<DownloadManager> instanceRef = new AtomicReference<>();

    public HashMap<String,h.e_2> calls = new HashMap<>();

   public boolean isDownloading(String url){

        return calls.containsKey(url);
    }

    /**
     * Removing the entry matters as well as cancelling. DownloadObserver.onError then reports
     * "pause" instead of "error".
     */
    public void cancel(String url){

       h.e_2 call = calls.get(url);
       if (call!=null)call.cancel();
       calls.remove(url);


    }


    public DownloadManager() {
        w.b_2 builder = new w.b_2();
        builder.a(60, TimeUnit.SECONDS);
        builder.c(60, TimeUnit.SECONDS);
        builder.b(60, TimeUnit.SECONDS);
        client = builder.a();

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
     * Skips the download if the URL already has a call. An info with id 0 is saved first, so the
     * update by id in fillDownloadInfo has a row to hit.
     */
    public void download(DownloadInfo info) {
        c_2.a(info.getUrl()).a(new e.c.l.g_2<String>() {
            @Override
            public boolean a(String s) {
                return !calls.containsKey(info.getUrl());
            }
        }).a(new e.c.l.e_2<String, f_2<?>>() {
            @Override
            public f_2<?> apply(String s) {

                if (info.getId() == 0)
                    info.save();

                return c_2.a(info);
            }
        }).b(new e.c.l.e_2<Object, DownloadInfo>() {

            @Override
            public DownloadInfo apply(Object s) {

                s = prepareInfo(DownloadManager.this, (DownloadInfo) s);

                return (DownloadInfo) s;
            }
        }).a(new e.c.l.e_2<DownloadInfo, f_2<DownloadInfo>>() {
            @Override
            public f_2<DownloadInfo> apply(DownloadInfo s) {
                return c_2.a(new RangeDownloadTask(s));
            }
        }).a(e.c.i.b.a_2.a()).b(e.c.o.b_2.a()).a(new DownloadObserver());

    }

    public static DownloadInfo prepareInfo(DownloadManager downloadManager, DownloadInfo s) {
        return downloadManager.fillDownloadInfo(s);
    }

    public static HashMap getCalls(DownloadManager downloadManager) {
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
        z.a_2 totalReqBuilder = new z.a_2();
        totalReqBuilder.b(url);
        totalReqBuilder.a("Accept-Encoding", "identity");
        z totalReq = totalReqBuilder.a();

        long useTotal = -1;
        try {
            b0 res = client.a(totalReq).execute();
            if (!res.m() || res.h() == null) return -1;
            useTotal = res.h().j();
            res.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return useTotal == 0 ? -1 : useTotal;

    }

    public void removeCall(String url) {
        calls.remove(url);
    }

    public class RangeDownloadTask implements e.c.e_2<DownloadInfo> {


        public DownloadInfo info;

        public RangeDownloadTask(DownloadInfo downloadInfo) {

            info = downloadInfo;

        }

        /**
         * The info is emitted once before the request so observers see the start. The range starts
         * at the current progress and the file is opened for appending. For example, with 1000
         * bytes on disk and a total of 5000, the header is "bytes=1000-5000".
         */
        @Override
        public void a(d_2<DownloadInfo> emitter) throws IOException {


            String url = info.getUrl();
            long progress = info.getProgress();

            long total = info.getTotal();

            emitter.onNext(info);
            z.a_2 requestBuilder = new z.a_2();
            requestBuilder.a("RANGE", "bytes=" + progress + "-" + total);
            requestBuilder.b(url);
            z request = requestBuilder.a();
            h.e_2 call = getClient(DownloadManager.this).a(request);
            // The call is registered before execute so that cancel(url) can abort it while it
            // blocks.
            calls.put(info.getUrl(),call);
            b0 response = call.execute();

            //如果当前文件夹中没有这个文件就创建一个

            File file = new File(info.getDir(), info.getFileName());


            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = response.h().h();
                fos = new FileOutputStream(file, true);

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

    public static w getClient(DownloadManager downloadManager) {
        return downloadManager.client;
    }
}
