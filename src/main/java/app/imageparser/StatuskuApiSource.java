/*
 * Loads a JSON array of status videos from a remote API, decodes it with Gson into FileInfo
 * objects and maps each one to a Result through ItemMapper.fromCard, tagged "Hottest". Only the
 * hottest listing is supported; loadSearch and getSearchUrl both return null.
 */
package app.imageparser;

import app.model.FileInfo;
import app.model.Result;

import app.util.HttpClientProvider;
import app.util.ItemMapper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StatuskuApiSource extends BaseVideoParser<Result> {

    @Override
    public List<Result> parseHottest(String url) {
        List<Result> videos = new ArrayList<>();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(url);
        okhttp3.Request request = builder.build();

        ArrayList<FileInfo> videoStatusList;

        try {
            // Blocking request. Any exception, from the network or from JSON decoding, makes the
            // method return null.
            String jsonData = HttpClientProvider.getClient().newCall(request).execute().body().string();
            Type type = new TypeToken<ArrayList<FileInfo>>() {}.getType();
            videoStatusList = new Gson().fromJson(jsonData, type);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // An empty array returns null, not an empty list.
        if (videoStatusList == null || videoStatusList.size() == 0)
            return null;

        for (FileInfo fileInfo : videoStatusList){
            // setType is never called here, so each Result keeps whatever type ItemMapper.fromCard
            // gives it.
            Result video = ItemMapper.fromCard(fileInfo);
            video.setTag("Hottest");
            video.setSource("Status_Video_Wa_Indonesia_Statusku");
            videos.add(video);
        }

        return videos;
    }

    @Override
    public List<Result> loadSearch(String url, String query, int page) {
        // Search is not supported, and callers receive null.
        return null;
    }

    @Override
    public String getBaseUrl() {
        return "http://statusku.qwersoft.com/api/status/all/0/downloads/0/" +
                "YOUR_API_KEY/" +
                "YOUR_STATUSKU_APP_ID/";
    }

    @Override
    public String getSearchUrl() {
        return null;
    }
}
