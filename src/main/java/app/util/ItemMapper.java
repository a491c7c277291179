/*
 * Converts favorite, download, file-record, banner-entry and card models into the shared Result
 * type. Each static method builds a fresh Result and copies only the fields its source carries,
 * leaving every other field at Result's defaults.
 */
package app.util;

import app.model.FileInfo;
import app.model.FileMeta;
import app.model.MediaEnvelope;
import app.model.Result;

import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.FavoriteInfo;

public class ItemMapper {

    public static Result fromFavorite(FavoriteInfo info) {
        Result result = new Result();
        result.setTag(info.getTag());
        result.setVideoName(info.getVideoName());
        result.setThumb(info.getThumb());
        result.setUrl(info.getUrl());
        result.setSize(info.getSize());
        result.setSource(info.getSource());
        result.setStatus(info.getStatus());
        result.setType(info.getType());

        return result;
    }

    /**
     * The download's file name becomes the video name and its download status becomes the status;
     * unlike fromFavorite, the favorite flag is copied and size is not.
     */
    public static Result fromDownload(DownloadInfo info) {
        Result result = new Result();
        result.setTag(info.getTag());
        result.setVideoName(info.getFileName());
        result.setThumb(info.getThumb());
        result.setUrl(info.getUrl());
        result.setSource(info.getSource());
        result.setStatus(info.getDownloadStatus());
        result.setType(info.getType());
        result.setFavorite(info.isFavorite());
        return result;
    }


    /**
     * Fields are remapped rather than copied by name: the extension goes into url, the meta type
     * goes into thumb, and the result type is fixed at 999.
     */
    public static Result fromRecord(FileMeta fileMeta){
        Result result = new Result();
        result.setUrl(fileMeta.getExtension());
        result.setType(999);
        result.setVideoName(fileMeta.getName());
        result.setThumb(fileMeta.getType());

        return result;
    }

    public static Result fromBannerEntry(MediaEnvelope.BannerEntry bannerEntry){
        Result result = new Result();
        result.setType(999);
        result.setVideoName(bannerEntry.getName());
        result.setAnimation(bannerEntry.getAnimation());
        // Overrides the 999 set above, so every banner result ends with type 2.
        result.setType(2);
        return result;
    }

    public static Result fromCard(FileInfo fileInfo){
        Result result = new Result();
        result.setVideoName(fileInfo.getName());
        result.setUrl(fileInfo.getPath());
        result.setThumb(fileInfo.getThumb());
        result.setType(999);
        // Same override as in fromBannerEntry: the final type is 2, not 999.
        result.setType(2);
        return result;
    }

}
