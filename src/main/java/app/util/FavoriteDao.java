/*
 * Keeps favorites as LitePal FavoriteInfo rows matched by URL. Saving skips a URL already present,
 * and deleting removes every row with that URL. Result and DownloadInfo objects are converted to
 * FavoriteInfo first, and pages are read newest first by the time set at save.
 */
package app.util;

import app.model.Result;

import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.FavoriteInfo;

import java.util.List;

import org.litepal.LitePal;

public class FavoriteDao {

    /**
     * Time is set only when a new row is written. A null URL is never found by isFavorite, so such
     * an entry is saved on every call.
     */
    public static void saveFavorite(final FavoriteInfo info) {
        if (!isFavorite(info.getUrl())) {
            info.setTime(System.currentTimeMillis());
            info.save();
        }
    }

    public static FavoriteInfo toFavoriteInfo(Result result) {
        FavoriteInfo favoriteInfo = new FavoriteInfo();
        favoriteInfo.setTag(result.getTag());
        favoriteInfo.setVideoName(result.getVideoName());
        favoriteInfo.setThumb(result.getThumb());
        favoriteInfo.setUrl(result.getUrl());
        favoriteInfo.setSize(result.getSize());
        favoriteInfo.setSource(result.getSource());
        favoriteInfo.setStatus(result.getStatus());
        favoriteInfo.setType(result.getType());
        return favoriteInfo;
    }

    /**
     * The file name becomes the video name and the download status becomes the favorite status;
     * size is left unset.
     */
    public static FavoriteInfo fromDownloadInfo(DownloadInfo downloadInfo) {
        FavoriteInfo favoriteInfo = new FavoriteInfo();
        favoriteInfo.setTag(downloadInfo.getTag());
        favoriteInfo.setVideoName(downloadInfo.getFileName());
        favoriteInfo.setThumb(downloadInfo.getThumb());
        favoriteInfo.setUrl(downloadInfo.getUrl());
        favoriteInfo.setSource(downloadInfo.getSource());
        favoriteInfo.setStatus(downloadInfo.getDownloadStatus());
        favoriteInfo.setType(downloadInfo.getType());

        return favoriteInfo;
    }

    public static boolean deleteFavorite(final FavoriteInfo info) {
        // deleteAll returns the number of rows removed, so true means at least one was removed.
        int count = LitePal.deleteAll(FavoriteInfo.class, "url = ?", info.getUrl());

        return count > 0 ? true : false;
    }

    public static boolean isFavorite(final String url) {
        if (url == null) {
            return false;
        }
        List<FavoriteInfo> favorites = LitePal.where("url = ?", url).find(FavoriteInfo.class);

        return favorites != null && favorites.size() > 0;
    }

    /**
     * The conversion only supplies the URL for the delete; the other copied fields play no part.
     */
    public static boolean removeFavorite(Result result) {
        boolean removed = false;
        FavoriteInfo info = toFavoriteInfo(result);
        if (deleteFavorite(info)) {
            removed = true;
        }
        return removed;
    }

    public static List<FavoriteInfo> getFavorites(int offset) {

        // Pages of 20, newest time first; offset counts rows, not pages.
        return LitePal.order("time desc").offset(offset).limit(20).find(FavoriteInfo.class);
    }
}
