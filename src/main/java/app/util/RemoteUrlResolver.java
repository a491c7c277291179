package app.util;

import android.text.TextUtils;

import com.pririrel.statussaver.manager.RemoteManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteUrlResolver
{
    /**
     * Looks up the url for language in the remote JSON; a key without its own entry gets
     * "default".url. A missing or malformed "default" returns null even when the key has its own
     * url.
     */
    public static String getRemoteUrl(String language)
    {
        String userGroups = RemoteManager.get().getmUserGroup();
        if (TextUtils.isEmpty(userGroups))
            return null;

        try
        {
            JSONObject json = new JSONObject(userGroups);
            JSONObject jsonDefault = json.getJSONObject("default");
            String defaultUrl = jsonDefault.getString("url");

            // fall back to the default url when the key has no own entry
            try
            {
                JSONObject jsonMatchedUrl = json.getJSONObject(language);
                return jsonMatchedUrl.getString("url");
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
