/*
 * Queries the LitePal DownloadInfo rows for completed downloads, meaning those with downloadStatus
 * "over", by file type. getCompletedDownloads also deletes rows whose file is gone from the app
 * folder, so reading changes the database. countCompletedDownloads counts rows as stored.
 */
package app.util;

import com.pririrel.statussaver.model.DownloadInfo;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.litepal.LitePal;

public class DownloadQuery {

    /**
     * Pages hold up to 24 rows, newest completeTime first. Pruned rows make a page shorter, and
     * because they are deleted, later offsets land on different rows.
     */
    public static List<DownloadInfo> getCompletedDownloads(int offset, int fileType) {

        List<DownloadInfo> downloads = LitePal.where("fileType = ? and downloadStatus =? ",
                String.valueOf(fileType), "over").order("completeTime desc").offset(offset).limit(24).find(DownloadInfo.class);

        Iterator<DownloadInfo> iterator = downloads.iterator();
        while (iterator.hasNext()){
            DownloadInfo info = iterator.next();
            // Rows whose source is "guide" skip the file check and are always kept.
            if(info != null && !"guide".equals(info.getSource())) {
                File file = new File(FileUtils.getInstance().getAppFolder(), info.getFileName());
                if (!file.exists()) {
                    iterator.remove();
                    info.delete();
                } else {
                    // Only the in-memory object is set; no save follows.
                    info.setDownloadStatus("over");
                }
            }
        }

        return downloads;
    }

    public static int countCompletedDownloads(int fileType) {

        return LitePal.where("fileType = ? and downloadStatus =? ",
                String.valueOf(fileType), "over").count(DownloadInfo.class);
    }

    /**
     * Matches any row with that URL, whatever its status or type.
     */
    public static boolean isUrlDownloaded(String url) {

        List<DownloadInfo> downloads = LitePal.where("url = ?", url).find(DownloadInfo.class);

        return downloads != null && downloads.size() > 0;
    }
}
