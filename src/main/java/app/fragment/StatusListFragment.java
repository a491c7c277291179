/*
 * Base for status list fragments, with two helpers that compare DownloadInfo entries by file name
 * with the StatusInfo rows stored through LitePal, skipping entries of type 3. One tells whether
 * any entry is unknown, the other counts the unknown entries.
 */
package app.fragment;

import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.model.StatusInfo;

import java.util.List;

import org.litepal.LitePal;

public abstract class StatusListFragment<T> extends BaseFragment {

    public boolean hasNewItems(List<DownloadInfo> statuses) {
        // An empty list returns at once without querying the database.
        if (statuses.size() == 0) return false;
        boolean found;
        boolean result = false;
        // All rows are loaded on each call and each entry scans them in turn, so 20 entries
        // against 100 rows take up to 2000 name comparisons.
        List<StatusInfo> currentStatuses = LitePal.order("\"type desc\"").find(StatusInfo.class);
        for (DownloadInfo temp : statuses) {
            // 跳过类型为3的条目
            if (temp.getType() == 3) {
                continue;
            }
            found = false;
            for (StatusInfo old : currentStatuses) {
                if (old.getFileName().equals(temp.getFileName())) {
                    found = true;
                    break;
                }
            }
            // Returns at the first unknown entry rather than scanning the rest.
            if (!found) {
                result = true;
                break;
            }
        }
        return result;
    }

    public int countNewItems(List<DownloadInfo> statuses) {
        if (statuses.size() == 0) return 0;
        boolean found;
        int newCount = 0;
        List<StatusInfo> currentStatuses = LitePal.order("\"type desc\"").find(StatusInfo.class);
        for (DownloadInfo tempStatus : statuses) {
            // 跳过类型为3的条目
            if (tempStatus.getType() == 3) {
                continue;
            }
            found = false;
            for (StatusInfo old : currentStatuses) {
                if (old.getFileName().equals(tempStatus.getFileName())) {
                    found = true;
                    break;
                }
            }
            // Duplicates are counted each time: two entries with the same unknown file name add 2.
            if (!found) {
                newCount++;
            }
        }
        return newCount;
    }

    public abstract T getAdapter();

    public abstract void saveSelected();

    public abstract void shareSelectedToEmail();
}
