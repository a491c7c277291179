/*
 * Fetches a JSON array of video records from a remote API with OkHttp, decodes it with Gson into
 * FileMeta objects and turns each one into a Result through ItemMapper.fromRecord. loadSearch and
 * parseHottest take the same request, decode and map path. They differ in the tag stamped on each
 * Result and in which exceptions they catch. Both return null rather than an empty list when the
 * request fails or the array is empty, so callers must check for null.
 */
package app.imageparser;

import app.model.FileMeta;
import app.model.Result;

import app.util.HttpClientProvider;
import app.util.ItemMapper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SikluknesiaVideoSource extends BaseVideoParser<Result> {

    @Override
    public List<Result> loadSearch(String url, String tag, int page) {
        List<Result> videos = new ArrayList<>();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(url);
        okhttp3.Request request = builder.build();

        ArrayList<FileMeta> videoStatusList;

        try {
            // The call is synchronous: it blocks the calling thread until the whole body has been
            // read into one string.
            String jsonData = HttpClientProvider.getClient().newCall(request).execute().body().string();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // FileMeta objects rather than untyped maps.
            Type type = new TypeToken<ArrayList<FileMeta>>() {}.getType();
            videoStatusList = new Gson().fromJson(jsonData, type);

        } catch (IOException e) {
            // Only IOException is caught here. A malformed JSON body makes Gson throw a runtime
            // exception, which reaches the caller instead of producing null; parseHottest catches
            // Exception instead.
            e.printStackTrace();
            return null;
        }

        // A body of "null" or an empty array both end here with null, not with an empty list.
        if (videoStatusList == null || videoStatusList.size() == 0)
            return null;

        for (FileMeta fileMeta : videoStatusList){
            Result video = ItemMapper.fromRecord(fileMeta);
            video.setTag(tag);
            video.setSource("Video_Status_WA_Indonesia");
            // Every item gets type 2, the same value the scraping sources set on their results.
            video.setType(2);
            videos.add(video);
        }

        return videos;
    }

    @Override
    public List<Result> parseHottest(String url) {

        List<Result> videos = new ArrayList<>();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(url);
        okhttp3.Request request = builder.build();

        ArrayList<FileMeta> videoStatusList;

        try {
            // Same blocking fetch and decode as loadSearch, but both network and JSON failures are
            // caught and turned into null.
            String jsonData = HttpClientProvider.getClient().newCall(request).execute().body().string();
            Type type = new TypeToken<ArrayList<FileMeta>>() {}.getType();
            videoStatusList = new Gson().fromJson(jsonData, type);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (videoStatusList == null || videoStatusList.size() == 0)
            return null;

        for (FileMeta fileMeta : videoStatusList){
            Result video = ItemMapper.fromRecord(fileMeta);
            video.setTag("Hottest");
            video.setSource("Video_Status_WA_Indonesia");
            video.setType(2);
            videos.add(video);
        }

        return videos;
    }

    @Override
    public String getBaseUrl() {
        // The listing URL has no trailing slash, while the search URL ends with one.
        return "http://videostatus.sikluknesia.com/api/video/all/0/downloads/0/" +
                "YOUR_API_KEY/" +
                "YOUR_VIDEOSTATUS_APP_ID";
    }

    @Override
    public String getSearchUrl() {
        // %1$s is a format slot for the search text. There is no page slot, so the page number
        // never reaches this URL.
        return "http://videostatus.sikluknesia.com/api/video/" +
                "by/query/created/0/0/%1$s/" +
                "YOUR_API_KEY/" +
                "YOUR_VIDEOSTATUS_APP_ID/";
    }
}
