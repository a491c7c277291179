/*
 * Gathers status media from three fixed hidden Statuses folders under external storage, one per
 * messaging app, and from the app's own download folder. Scanned files become DownloadInfo records
 * tagged 888 for images (.jpg, .gif) and 999 for videos (.mp4). loadStatuses picks the folder and
 * filter, sorts newest first and logs one-time analytics counts. getSavedStatuses repeats this for
 * each installed app and drops entries already stored in LitePal. The same LitePal store backs the
 * played and unplayed queries, and the shared instance holds an in-memory list that
 * replaceDownloads refills from Result objects.
 */
package app.ads;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.download.queue.QueuedDownloadManager;
import app.model.Result;
import app.util.CommonUtils;
import app.util.DownloadQuery;
import app.util.FileUtils;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.StatusInfo;

import flags.FlagStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.litepal.LitePal;

public class StatusRepository {
    /**
     * Live list handed out by getDownloads and refilled wholesale by replaceDownloads.
     */
    public ArrayList<DownloadInfo> downloads = new ArrayList<>();

    public static StatusRepository getInstance() {
        return Holder.getInstance();
    }

    public static class Holder {
        /**
         * Built once, when Holder is first initialized.
         */
        public static StatusRepository instance = new StatusRepository();

        public static StatusRepository getInstance() {
            return instance;
        }
    }

    public StatusRepository() {
        MApp.getAppContext();
    }

    public int countUnplayed() {
        // Counts stored records that finished downloading ("over") and still have isPlay 0; a null
        // query result counts as zero.
        List<DownloadInfo> unplayed = LitePal.where("downloadStatus = ? and isPlay = ?", "over", "0").find(DownloadInfo.class);
        return unplayed != null ? unplayed.size() : 0;
    }

    public boolean hasStatusFiles() {
        File waDir = new File(Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses");
        File waBusinessDir = new File(Environment.getExternalStorageDirectory().toString() + "/WhatsApp Business/Media/.Statuses");
        File gbWaDir = new File(Environment.getExternalStorageDirectory().toString() + "/GBWhatsApp/Media/.Statuses");
        // True as soon as any of the three folders lists at least one entry of any kind. A missing
        // folder lists null and counts as empty, and media filtering happens only in loadStatuses.
        return (waDir.listFiles() != null && waDir.listFiles().length > 0) || (waBusinessDir.listFiles() != null && waBusinessDir.listFiles().length > 0) || (gbWaDir.listFiles() != null && gbWaDir.listFiles().length > 0);
    }

    // fileType: 777 = images and videos, 888 = images only, 999 = videos only
    public List<DownloadInfo> loadStatuses(int fileType, String source) {
        List<DownloadInfo> statuses = new ArrayList<>();
        File waDir = new File(Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses");
        File waBusinessDir = new File(Environment.getExternalStorageDirectory().toString() + "/WhatsApp Business/Media/.Statuses");
        File gbWaDir = new File(Environment.getExternalStorageDirectory().toString() + "/GBWhatsApp/Media/.Statuses");
        // source must equal one of the three folder strings exactly. Any other value, or a
        // fileType other than 777, 888 or 999, leaves the list empty. Each folder's records carry
        // their own source label.
        switch (source) {
            case "/WhatsApp/Media/.Statuses":
                File[] waFiles = waDir.listFiles();
                if (777 == fileType) {
                    statuses = collectMedia(waFiles, "whatsapp");
                } else if (888 == fileType) {
                    statuses = collectImages(waFiles, "whatsapp");
                } else if (999 == fileType) {
                    statuses = collectVideos(waFiles, "whatsapp");
                }
                break;
            case "/WhatsApp Business/Media/.Statuses":
                File[] businessFiles = waBusinessDir.listFiles();
                if (777 == fileType) {
                    statuses = collectMedia(businessFiles, "whatsapp bussiness");
                } else if (888 == fileType) {
                    statuses = collectImages(businessFiles, "whatsapp bussiness");
                } else if (999 == fileType) {
                    statuses = collectVideos(businessFiles, "whatsapp bussiness");
                }
                break;
            case "/GBWhatsApp/Media/.Statuses":
                File[] gbFiles = gbWaDir.listFiles();
                if (777 == fileType) {
                    statuses = collectMedia(gbFiles, "GB whatsapp");
                } else if (888 == fileType) {
                    statuses = collectImages(gbFiles, "GB whatsapp");
                } else if (999 == fileType) {
                    statuses = collectVideos(gbFiles, "GB whatsapp");
                }
                break;
        }
        // Sorts newest first by lastModified.
        if (statuses.size() > 1) {
            Collections.sort(statuses, new Comparator<DownloadInfo>() {
                @Override
                public int compare(DownloadInfo d1, DownloadInfo d2) {
                    // Returns 1 when d2 is newer, which places newer items first; the explicit
                    // comparison avoids the overflow that subtracting long times could cause.
                    if (d2.getCompleteTime() == d1.getCompleteTime()) {
                        return 0;
                    }
                    return d2.getCompleteTime() > d1.getCompleteTime() ? 1 : -1;
                }
            });
        }
        // The flag is set before logging, so this block runs only while the flag is unset. Later
        // calls skip it even when the first list was empty or filtered to one type.
        if (!FlagStore.isFlagSet("first_load_local_status")) {
            FlagStore.setFlag("first_load_local_status");
            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("用户分群", "本地状态数量", statuses.size() + "");
            int videoNum = 0;
            int imageNum = 0;
            // Counts by the fileType tag set during scanning: 999 for .mp4 files, 888 for .jpg and
            // .gif files.
            for (DownloadInfo down : statuses) {
                if (down.getFileType() == 999) {
                    videoNum++;
                } else if (down.getFileType() == 888) {
                    imageNum++;
                }
            }
            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("用户分群", "本地视频状态数量", videoNum + "");
            AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("用户分群", "本地图片状态数量", imageNum + "");
        }
        return statuses;
    }

    /**
     * Builds one record per .jpg, .gif or .mp4 file. Extensions match case-sensitively, so ".JPG"
     * is skipped. The file itself serves as the thumbnail, type is 2, and a null array from a
     * missing folder yields an empty list.
     */
    public final List<DownloadInfo> collectMedia(File[] files, String source) {
        List<DownloadInfo> mediaList = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") || file.getName().endsWith(".mp4")) {
                    DownloadInfo download = new DownloadInfo();
                    download.setDir(file.getParent());
                    download.setFileName(file.getName());
                    download.setAbsolutePath(file.getAbsolutePath());
                    download.setCompleteTime(file.lastModified());
                    download.setTotal(file.length());
                    download.setSource(source);
                    download.setType(2);
                    download.setThumb(file.getAbsolutePath());
                    if (file.getName().endsWith(".mp4")) {
                        download.setFileType(999);
                    } else {
                        download.setFileType(888);
                    }
                    // The duplicate check uses DownloadInfo.equals and scans the whole list on
                    // each add.
                    if (!mediaList.contains(download)) {
                        mediaList.add(download);
                    }
                }
            }
        }
        return mediaList;
    }

    /**
     * Same record layout as collectMedia, restricted to .jpg and .gif files and always tagged 888.
     */
    public final List<DownloadInfo> collectImages(File[] files, String source) {
        List<DownloadInfo> imageList = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif")) {
                    DownloadInfo download = new DownloadInfo();
                    download.setDir(file.getParent());
                    download.setFileName(file.getName());
                    download.setAbsolutePath(file.getAbsolutePath());
                    download.setCompleteTime(file.lastModified());
                    download.setTotal(file.length());
                    download.setSource(source);
                    download.setType(2);
                    download.setThumb(file.getAbsolutePath());
                    download.setFileType(888);
                    if (!imageList.contains(download)) {
                        imageList.add(download);
                    }
                }
            }
        }
        return imageList;
    }

    /**
     * Same record layout as collectMedia, restricted to .mp4 files and always tagged 999.
     */
    public final List<DownloadInfo> collectVideos(File[] files, String source) {
        List<DownloadInfo> videoList = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".mp4")) {
                    DownloadInfo download = new DownloadInfo();
                    download.setDir(file.getParent());
                    download.setFileName(file.getName());
                    download.setAbsolutePath(file.getAbsolutePath());
                    download.setCompleteTime(file.lastModified());
                    download.setTotal(file.length());
                    download.setThumb(file.getAbsolutePath());
                    download.setSource(source);
                    download.setType(2);
                    download.setFileType(999);
                    if (!videoList.contains(download)) {
                        videoList.add(download);
                    }
                }
            }
        }
        return videoList;
    }

    /**
     * Returns null, not an empty list, when the app folder does not exist, so callers must handle
     * both. Otherwise each media file becomes a finished record with source "base", and its path
     * also serves as its url.
     */
    public List<DownloadInfo> loadLocalDownloads() {
        File appFolder = new File(FileUtils.getInstance().getAppFolder());
        if (!appFolder.exists()) {
            return null;
        }
        List<DownloadInfo> downloads = new ArrayList<>();
        File[] files = appFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") || file.getName().endsWith(".mp4")) {
                    DownloadInfo download = new DownloadInfo();
                    download.setDir(file.getParent());
                    download.setFileName(file.getName());
                    download.setAbsolutePath(file.getAbsolutePath());
                    download.setUrl(file.getAbsolutePath());
                    download.setCompleteTime(file.lastModified());
                    download.setTotal(file.length());
                    download.setThumb(file.getAbsolutePath());
                    download.setType(2);
                    download.setDownloadStatus("over");
                    download.setSource("base");
                    if (file.getName().endsWith(".mp4")) {
                        download.setFileType(999);
                    } else {
                        download.setFileType(888);
                    }
                    // Skips files whose path DownloadQuery already reports as a downloaded url, so
                    // only files not yet known are returned and saved.
                    if (!downloads.contains(download) && !DownloadQuery.isUrlDownloaded(download.getUrl())) {
                        downloads.add(download);
                    }
                }
            }
        }
        // Sorts newest first by lastModified, and only when there are more than two items.
        if (downloads.size() > 2) {
            Collections.sort(downloads, new Comparator<DownloadInfo>() {
                @Override
                public int compare(DownloadInfo download1, DownloadInfo download2) {
                    return Long.compare(download2.getCompleteTime(), download1.getCompleteTime());
                }
            });
        }
        // Persists the returned records to LitePal before handing them back.
        LitePal.saveAll(downloads);
        return downloads;
    }

    /**
     * Discards the previous contents, then converts each Result in order. The Result url becomes
     * the local path, and its status string becomes the download status.
     */
    public void replaceDownloads(List<Result> statuses) {
        downloads.clear();
        for (Result status : statuses) {
            DownloadInfo download = QueuedDownloadManager.getInstance().toDownloadInfo(status);
            download.setAbsolutePath(status.getUrl());
            download.setDownloadStatus(status.getStatus());
            downloads.add(download);
        }
    }

    /**
     * Returns the live list, so later replaceDownloads calls change what holders of this reference
     * see.
     */
    public ArrayList<DownloadInfo> getDownloads() {
        return downloads;
    }

    /**
     * Copies the bundled guide file via FileUtils, then returns an unsaved, already-finished video
     * record. Its path and thumbnail are android.resource URIs in this app's package. Type 3 and
     * source "guide" set it apart from scanned files.
     */
    public static DownloadInfo createGuideVideo(Context context) {
        Context appCtx = context.getApplicationContext();
        FileUtils.getInstance().copyGuideFile(context, "video.mp4");
        DownloadInfo download = new DownloadInfo();
        download.setFileName("Guide Video.mp4");
        download.setSource("guide");
        download.setType(3);
        download.setDownloadStatus("over");
        download.setFileType(999);
        download.setAbsolutePath("android.resource://" + appCtx.getPackageName() + "/raw/2131623972");
        download.setThumb("android.resource://" + appCtx.getPackageName() + "/drawable/2131231279");
        return download;
    }

    public void markDownloadsPlayed() {
        // Same query as countUnplayed; each match is flagged as played and written back by its id.
        List<DownloadInfo> unplayed = LitePal.where("downloadStatus = ? and isPlay = ?", "over", "0").find(DownloadInfo.class);
        if (unplayed != null && unplayed.size() > 0) {
            for (DownloadInfo d : unplayed) {
                d.setPlay(true);
                d.update(d.getId());
            }
        }
    }

    public List<StatusInfo> getSavedStatuses() {
        // Stored StatusInfo rows; any scanned status equal to one of them is removed below.
        List<StatusInfo> savedList = LitePal.findAll(StatusInfo.class);
        List<StatusInfo> allStatuses = new ArrayList<>();
        // Apps are visited in getInstalledAppIds order, and each folder is sorted on its own. The
        // combined list is therefore newest-first only within each app.
        for (int resId : getInstalledAppIds(MApp.getAppContext())) {
            switch (resId) {
                case R.string.gb_whatsapp:
                    for (DownloadInfo d : getInstance().loadStatuses(777, "/GBWhatsApp/Media/.Statuses")) {
                        allStatuses.add(new StatusInfo(d));
                    }
                    break;
                case R.string.whatsapp_business:
                    for (DownloadInfo d : getInstance().loadStatuses(777, "/WhatsApp Business/Media/.Statuses")) {
                        allStatuses.add(new StatusInfo(d));
                    }
                    break;
                case R.string.whatsapp:
                    for (DownloadInfo d : getInstance().loadStatuses(777, "/WhatsApp/Media/.Statuses")) {
                        allStatuses.add(new StatusInfo(d));
                    }
                    break;
                default:
                    break;
            }
        }
        if (allStatuses.size() > 0) {
            // removeAll relies on StatusInfo.equals to match scanned entries against stored ones.
            allStatuses.removeAll(savedList);
        }
        return allStatuses;
    }

    /**
     * Ids come in fixed order: R.string.whatsapp, R.string.whatsapp_business, R.string.gb_whatsapp.
     * The array is empty when none is installed.
     */
    public int[] getInstalledAppIds(Context context) {
        List<Integer> appIds = new ArrayList();
        Context appCtx = context.getApplicationContext();
        if (CommonUtils.isPackageInstalled(appCtx, "com.whatsapp")) {
            appIds.add(Integer.valueOf(R.string.whatsapp));
        }
        if (CommonUtils.isPackageInstalled(appCtx, "com.whatsapp.w4b")) {
            appIds.add(Integer.valueOf(R.string.whatsapp_business));
        }
        if (CommonUtils.isPackageInstalled(appCtx, "com.gbwhatsapp")) {
            appIds.add(Integer.valueOf(R.string.gb_whatsapp));
        }
        // Unboxes the collected ids into an int array of matching length.
        int[] ids = new int[appIds.size()];
        for (int i = 0; i < appIds.size(); i++) {
            ids[i] = appIds.get(i);
        }
        return ids;
    }

    public boolean isDownloadComplete(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String tempPath;
        // Names without ".mp4" get it appended. For example, "abc" checks appFolder/abc.mp4 and
        // "x.jpg" checks appFolder/x.jpg.mp4.
        if (name.endsWith(".mp4")) {
            tempPath = FileUtils.getInstance().getAppFolder() + File.separator + name;
        } else {
            tempPath = FileUtils.getInstance().getAppFolder() + File.separator + name + ".mp4";
        }
        File file = new File(tempPath);
        // A zero-length file counts as not complete, so an empty placeholder file reads false.
        if (!file.exists() || file.length() <= 0) {
            return false;
        }
        return true;
    }
}
