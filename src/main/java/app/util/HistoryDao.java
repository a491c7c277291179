/*
 * Stores history as LitePal HistoryInfo rows, trimmed to about 80 entries and deduplicated by URL
 * on save. Results and downloads are mapped to HistoryInfo for saving, and getHistory maps pages
 * back to Result objects.
 */
package app.util;

import app.model.Result;

import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.HistoryInfo;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class HistoryDao {

    public static void saveHistory(HistoryInfo info) {
        // Trimming happens before insertion: rows past the 80 newest are deleted. For example, 85
        // rows lose indices 80 to 84, and the new row brings the total to 81.
        List<HistoryInfo> list = LitePal.order("time desc").find(HistoryInfo.class);
        if(list != null && list.size() > 80) {
            for (int i = 80; i < list.size(); i++) {
                list.get(i).delete();
            }
        }
        // A URL already present is not saved again and keeps its old time, so saving it again does
        // not move it to the top.
        if (!isInHistory(info)) {
             info.setTime(System.currentTimeMillis());
             info.save();
        }
    }

    public static HistoryInfo toHistoryInfo(Result result) {
        HistoryInfo historyInfo = new HistoryInfo();
        historyInfo.setTag(result.getTag());
        historyInfo.setVideoName(result.getVideoName());
        historyInfo.setThumb(result.getThumb());
        historyInfo.setUrl(result.getUrl());
        historyInfo.setSize(result.getSize());
        historyInfo.setSource(result.getSource());
        historyInfo.setStatus(result.getStatus());
        historyInfo.setType(result.getType());
        return historyInfo;
    }

    public static HistoryInfo fromDownloadInfo(DownloadInfo downloadInfo) {
        HistoryInfo historyInfo = new HistoryInfo();
        historyInfo.setTag(downloadInfo.getTag());
        historyInfo.setVideoName(downloadInfo.getFileName());
        historyInfo.setThumb(downloadInfo.getThumb());
        historyInfo.setUrl(downloadInfo.getUrl());
        historyInfo.setSource(downloadInfo.getSource());
        historyInfo.setStatus(downloadInfo.getDownloadStatus());
        historyInfo.setType(downloadInfo.getType());

        return historyInfo;
    }

    /**
     * Matches on URL only, like isItemInHistory, which takes a Result instead.
     */
    public static boolean isInHistory(final HistoryInfo info) {
        List<HistoryInfo> rows = LitePal.where("url = ?", info.getUrl()).find(HistoryInfo.class);
        return rows != null && rows.size() > 0;
    }

    public static boolean isItemInHistory(Result item) {
        List<HistoryInfo> rows = LitePal.where("url = ?", item.getUrl()).find(HistoryInfo.class);
        return rows != null && rows.size() > 0;
    }

    public static List<Result> getHistory(int offset) {
        // Duplicate URLs are collapsed only within this page of 20, so the same URL can still
        // appear on another page.
        List<HistoryInfo> rows = LitePal.order("time desc").offset(offset).limit(20).find(HistoryInfo.class);

        List<Result> list = new ArrayList<>();
        List<String> urlList = new ArrayList<>();

        for(HistoryInfo item : rows) {
            if(!urlList.contains(item.getUrl())) {
                urlList.add(item.getUrl());
                Result result = new Result();
                result.setTag(item.getTag());
                result.setVideoName(item.getVideoName());
                // Values that StringUtils.isEmpty reports as empty become "" here; the other
                // fields are copied as stored.
                result.setThumb(StringUtils.isEmpty(item.getThumb()) ? "" : item.getThumb());
                result.setUrl(item.getUrl());
                result.setSize(StringUtils.isEmpty(item.getSize()) ? "" : item.getSize());
                result.setSource(item.getSource());
                result.setStatus(item.getStatus());
                result.setType(item.getType());

                list.add(result);
            }
        }
        return list;
    }
}
