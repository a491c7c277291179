package app.util;

import android.text.TextUtils;

import com.pririrel.statussaver.manager.RemoteManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteUrlResolver
{
    /**
     * Looks up the url for fileName in the remote JSON; a key without its own entry gets
     * "default".url. A missing or malformed "default" returns null even when the key has its own
     * url.
     */
    public static String getRemoteUrl(String fileName)
    {
        String images = RemoteManager.get().getmUserGroup();
        String videos = fileName;
        if (TextUtils.isEmpty(images))
            return null;

        try
        {
            JSONObject json = new JSONObject(images);
            JSONObject jsonDefault = json.getJSONObject("default");
            String defaultUrl = jsonDefault.getString("url");

            // fall back to the default url when the key has no own entry
            try
            {
                JSONObject jsonMatchedUrl = json.getJSONObject(videos);
                String matchedUrl = jsonMatchedUrl.getString("url");
                return matchedUrl;
            } catch (JSONException e)
            {
                return defaultUrl;
            }
        } catch (Exception e)
        {
            return null;
        }

    }
}
