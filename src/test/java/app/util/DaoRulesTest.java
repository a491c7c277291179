/*
 * Checks the download, favourite and history queries against the LitePal SQLite store under
 * Robolectric. Each test seeds rows, either through the models' save or through the DAO save
 * methods, and then checks newest-first paging, one row per URL, trimming, and the deletion of
 * rows whose file is absent. Every row gets a distinct time, set directly or spaced by short
 * sleeps, so the order is fixed.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.Result;

import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.FavoriteInfo;
import com.pririrel.statussaver.model.HistoryInfo;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** The rules the saved tab, favourites and history rest on, through the models on SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {

    /**
     * Gives each row a loopback URL ending in the name, so isUrlDownloaded can later be asked with
     * the same string. This helper creates no file.
     */
    private static DownloadInfo download(String name, int fileType, String status, long completeTime, String source) {
        DownloadInfo info = new DownloadInfo();
        info.setFileName(name);
        info.setUrl("http://127.0.0.1/" + name);
        info.setFileType(fileType);
        info.setDownloadStatus(status);
        info.setCompleteTime(completeTime);
        info.setSource(source);
        info.save();
        return info;
    }

    @Test
    public void completedDownloadsComePagedNewestFirstWithoutRowsWhoseFileIsGone() throws IOException {
        Host.grantStorage();
        File folder = new File(FileUtils.getInstance().getAppFolder());
        // Files img0 to img25 exist, with complete times 1000 to 1025.
        for (int i = 0; i < 26; i++) {
            String name = "img" + i + ".jpg";
            new File(folder, name).createNewFile();
            download(name, 888, "over", 1000 + i, "status");
        }
        // gone.jpg and guide.mp4 have no file, video.mp4 has type 999 and half.jpg is unfinished.
        // Only gone.jpg and guide.mp4 are completed rows of type 888, so the count is 26 + 2 = 28.
        download("gone.jpg", 888, "over", 5000, "status");
        download("guide.mp4", 888, "over", 4000, "guide");
        download("video.mp4", 999, "over", 6000, "status");
        download("half.jpg", 888, "downloading", 7000, "status");
        assertEquals(28, DownloadQuery.countCompletedDownloads(888));

        // Newest first, gone.jpg (5000) is deleted for its missing file, but guide.mp4 (4000)
        // stays. That leaves guide.mp4 followed by img25 down to img4, 1 + 22 = 23 rows, and the
        // stored count drops to 27.
        List<DownloadInfo> first = DownloadQuery.getCompletedDownloads(0, 888);
        assertEquals(23, first.size());
        assertEquals("guide.mp4", first.get(0).getFileName());
        assertEquals("img25.jpg", first.get(1).getFileName());
        assertEquals("img4.jpg", first.get(22).getFileName());
        assertEquals(27, DownloadQuery.countCompletedDownloads(888));
        assertFalse(DownloadQuery.isUrlDownloaded("http://127.0.0.1/gone.jpg"));
        assertTrue(DownloadQuery.isUrlDownloaded("http://127.0.0.1/img0.jpg"));

        // The offset counts the rows already shown. Offset 23 over the 27 remaining rows leaves
        // img3 to img0.
        List<DownloadInfo> second = DownloadQuery.getCompletedDownloads(first.size(), 888);
        assertEquals(4, second.size());
        assertEquals("img3.jpg", second.get(0).getFileName());
        assertEquals("img0.jpg", second.get(3).getFileName());
    }

    private static Result video(String url) {
        Result result = new Result();
        result.setUrl(url);
        result.setVideoName(url);
        return result;
    }

    @Test
    public void favouritesAreOnePerUrlAndPagedNewestFirst() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            FavoriteDao.saveFavorite(FavoriteDao.toFavoriteInfo(video("v" + i)));
            Thread.sleep(2);
        }
        // Saving v3 a second time must not add a row, so 25 rows remain.
        FavoriteDao.saveFavorite(FavoriteDao.toFavoriteInfo(video("v3")));
        assertEquals(25, LitePal.findAll(FavoriteInfo.class).size());
        List<FavoriteInfo> first = FavoriteDao.getFavorites(0);
        assertEquals(20, first.size());
        assertEquals("v24", first.get(0).getUrl());
        List<FavoriteInfo> second = FavoriteDao.getFavorites(20);
        assertEquals(5, second.size());
        assertEquals("v0", second.get(4).getUrl());

        // Removal reports true only while a row exists, so a second removal of v3 gives false.
        assertTrue(FavoriteDao.removeFavorite(video("v3")));
        assertFalse(FavoriteDao.isFavorite("v3"));
        assertFalse(FavoriteDao.removeFavorite(video("v3")));
        assertFalse(FavoriteDao.isFavorite(null));
    }

    private static HistoryInfo watched(String url) {
        return HistoryDao.toHistoryInfo(video(url));
    }

    @Test
    public void historyIsCappedOnePerUrlAndPagedNewestFirst() throws InterruptedException {
        // The 85 saves with trimming leave 81 rows: h0 to h3 are gone and h4 is now the oldest.
        for (int i = 0; i < 85; i++) {
            HistoryDao.saveHistory(watched("h" + i));
            Thread.sleep(2);
        }
        // Each save trims to the 80 newest before adding one.
        assertEquals(81, LitePal.findAll(HistoryInfo.class).size());
        assertFalse(HistoryDao.isItemInHistory(video("h3")));
        assertTrue(HistoryDao.isItemInHistory(video("h4")));

        // A known URL is not added again, yet the save still trims to 80.
        HistoryDao.saveHistory(watched("h50"));
        assertEquals(80, LitePal.findAll(HistoryInfo.class).size());

        List<Result> first = HistoryDao.getHistory(0);
        assertEquals(20, first.size());
        assertEquals("h84", first.get(0).getUrl());
        assertEquals("", first.get(0).getThumb());

        // A URL stored twice (rows written outside saveHistory) shows once within a page.
        HistoryInfo again = watched("h84");
        // A later time puts this duplicate first. It is collapsed into one entry, so the 20 rows
        // of the page show 19 items.
        again.setTime(System.currentTimeMillis() + 1000);
        again.save();
        first = HistoryDao.getHistory(0);
        assertEquals(19, first.size());
        assertEquals("h84", first.get(0).getUrl());
        assertEquals("h83", first.get(1).getUrl());
    }

    @Test
    public void aSavedVideoWithNoReadableFrameHasNoThumbnail() throws IOException {
        Host.grantStorage();
        File video = new File(FileUtils.getInstance().getAppFolder(), "empty.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();
        // A zero-byte file has no frame to read.
        assertNull(CommonUtils.getVideoThumbnail(video.getPath()));
    }
}
