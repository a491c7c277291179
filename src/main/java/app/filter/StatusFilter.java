/*
 * Narrows a list of results to those worth showing. It returns a new list and leaves the input
 * untouched.
 */
package app.filter;

import android.text.TextUtils;

import app.model.Result;
import app.util.HistoryDao;

import java.util.ArrayList;
import java.util.List;

public class StatusFilter implements MediaFilter<Result> {

    public static StatusFilter getInstance() {
        return FilterHolder.getInstance();
    }

    public static class FilterHolder {
        public static StatusFilter INSTANCE = new StatusFilter();

        public static StatusFilter getInstance() {
            return INSTANCE;
        }
    }

    public StatusFilter() {

    }


    @Override
    public List<Result> filter(List<Result> list) {
        List<Result> filterList = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if (list != null && list.size() > 0) {
            for (Result item : list) {
                // Items without a URL are dropped.
                if (!TextUtils.isEmpty(item.getUrl())) {
                    if (item.getUrl().contains("www.youtube.com") || item.getUrl().contains("youtu.be") || item.getVideoName().toLowerCase().contains("youtube"))
                        continue;
                } else
                    continue;
                // Items already recorded in history are dropped too.
                if (isBlocked(item)) continue;
                filterList.add(item);
            }
        }

        return filterList;
    }

    public final boolean isBlocked(Result item) {
        return HistoryDao.isItemInHistory(item);
    }
}
