/*
 * Turns one download's stream into EventBus posts of its DownloadInfo. Each item is posted as
 * "download", completion as "over", and a failure as "error" or "pause".
 */
package app.download;

import app.download.queue.QueuedDownloadManager;

import com.pririrel.statussaver.model.DownloadInfo;

import io.reactivex.Observer;

import org.greenrobot.eventbus.EventBus;

public class DownloadObserver implements Observer<DownloadInfo> {

    /**
     * Holds the latest info. It stays null until the first onNext, so a failure before any item
     * posts nothing.
     */
    public DownloadInfo downloadInfo;

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable d) {

    }

    @Override
    public void onNext(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        downloadInfo.setDownloadStatus("download");
        EventBus.getDefault().post(this.downloadInfo);
    }

    @Override
    public void onError(Throwable e) {
        if (downloadInfo != null) {
            // If either manager still holds the URL, the failure is treated as a real error.
            // Calling cancel frees that entry, and the queued manager's cancel also starts the
            // next waiting download.
            if (DownloadManager.getInstance().isDownloading(downloadInfo.getUrl()) || QueuedDownloadManager.getInstance().isActive(downloadInfo.getUrl())) {
                //取消下载

                DownloadManager.getInstance().cancel(downloadInfo.getUrl());
                QueuedDownloadManager.getInstance().cancel(downloadInfo.getUrl());
                downloadInfo.setDownloadStatus("error");

                EventBus.getDefault().post(downloadInfo);

            } else {
                downloadInfo.setDownloadStatus("pause");
                EventBus.getDefault().post(downloadInfo);
            }
        }


    }

    @Override
    public void onComplete() {

        if (downloadInfo != null) {
            downloadInfo.setDownloadStatus("over");
            EventBus.getDefault().post(downloadInfo);


            DownloadManager.getInstance().removeCall(downloadInfo.getUrl());
        }

    }
}
