package com.pririrel.statussaver.manager;

import app.ads.UpdateChecker;
import app.ads.VideoTagConfig;

import com.pririrel.statussaver.MApp;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The remote config. Its values ship with the app in assets/remote_config.json; each getter returns
 * one entry as a JSON string, or null until init has run.
 */
public class RemoteManager {

    public static RemoteManager instance = new RemoteManager();

    public String mXAdList;
    public String mUserGroup;
    public String trendStatusSwitchConfig;
    public String videoTagConfig;
    public String updateConfig;

    public static RemoteManager get() {
        return instance;
    }

    /**
     * Loads the values, then lets their readers apply the source switches, the video tags and the
     * update config. The splash runs this on a worker thread.
     */
    public void init() {
        try {
            InputStream is = MApp.getAppContext().getAssets().open("remote_config.json");
            JSONObject json = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
            is.close();
            mXAdList = json.getJSONObject("x_ad_list").toString();
            mUserGroup = json.getJSONObject("user_group").toString();
            trendStatusSwitchConfig = json.getJSONObject("trend_status_switch").toString();
            videoTagConfig = json.getJSONObject("video_tag").toString();
            updateConfig = json.getJSONObject("update").toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        VideoTagConfig.getInstance().loadSourceSwitches();
        VideoTagConfig.getInstance().updateVideoTags();
        UpdateChecker.getInstance().fetchUpdateConfig();
    }

    public String getmXAdList() {
        return mXAdList;
    }

    public String getmUserGroup() {
        return mUserGroup;
    }

    public String getTrendStatusSwitchConfig() {
        return trendStatusSwitchConfig;
    }

    public String getVideoTagConfig() {
        return videoTagConfig;
    }

    public String getUpdateConfig() {
        return updateConfig;
    }
}
