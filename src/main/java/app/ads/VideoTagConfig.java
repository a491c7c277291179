package app.ads;

import android.text.TextUtils;

import app.model.SourceSwitchesLoadedEvent;
import app.util.PrefsStore;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.manager.RemoteManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTagConfig {
    public static PrefsStore prefs = new PrefsStore("videoTagConfig");
    public String[] tags;

    public VideoTagConfig() {
    }

    /**
     * Returns a new array built from loadTags() and adjusted for the device language; the stored
     * tags are not modified.
     */
    public static String[] getLocalizedTags() {
        String[] tags = VideoTagConfig.getInstance().loadTags();

        // With the default tags, this gives Hottest, Love, Funny, Sad, Attitude, Good morning,
        // Punjabi, Hindi, Friendship, Tamil before the swap below.
        if ("hi".equals(MApp.getInstance().getResources().getConfiguration().locale.getLanguage())) {
            String[] indiaTags = {"Good morning", "Punjabi", "Hindi", "Friendship", "Tamil"};
            List<String> hotTags = new ArrayList<>(Arrays.asList(tags));
            hotTags.addAll(Arrays.asList(indiaTags));
            String[] tempTags = new String[hotTags.size()];
            for (int i = 0; i < hotTags.size(); i++) {
                tempTags[i] = hotTags.get(i);
            }

            // Put "Good morning" ahead of "Attitude" when they meet at positions 4 and 5
            if ("Attitude".equals(tempTags[4]) && "Good morning".equals(tempTags[5])) {
                tempTags[4] = "Good morning";
                tempTags[5] = "Attitude";
            }

            return tempTags;
        }

        // Locale reports Indonesian with the legacy language code "in".
        if ("in".equals(MApp.getInstance().getResources().getConfiguration().locale.getLanguage())) {
            List<String> routerTags = new ArrayList<>(Arrays.asList(tags));
            // List.remove(Object) drops only the first "Hottest"; any later duplicates stay.
            routerTags.remove("Hottest");
            List<String> indiaTags = new ArrayList<>();
            indiaTags.add("Islamic");
            indiaTags.add("Jumma Mubarak");
            indiaTags.add("Islamic Dua");
            // With the default tags, the result is Islamic, Jumma Mubarak, Islamic Dua, Love,
            // Funny, Sad, Attitude, Friendship.
            routerTags.addAll(0, indiaTags);
            routerTags.add("Friendship");
            String[] tempTags = new String[routerTags.size()];
            for (int i = 0; i < routerTags.size(); i++) {
                tempTags[i] = routerTags.get(i);
            }

            return tempTags;
        }

        String[] indiaTags = {"Good morning", "Punjabi", "Hindi", "Friendship", "Tamil"};
        List<String> hotTags = new ArrayList<>(Arrays.asList(tags));
        // removeAll drops every occurrence of these five tags, so remote tags with the same names
        // never appear outside the "hi" locale.
        hotTags.removeAll(Arrays.asList(indiaTags));
        String[] tempTags = new String[hotTags.size()];
        for (int i = 0; i < hotTags.size(); i++) {
            tempTags[i] = hotTags.get(i);
        }

        return tempTags;
    }

    public static VideoTagConfig getInstance() {
        return SingletonHolder.get();
    }

    /**
     * The instance is created when this holder class is first loaded, so every caller shares one
     * config and its tags and sourceSwitches fields.
     */
    public static class SingletonHolder {
        public static VideoTagConfig instance = new VideoTagConfig();

        public static VideoTagConfig get() {
            return instance;
        }
    }

    public String[] loadTags() {
        // A stored value without a comma is treated as unusable, so a single remote tag falls back
        // to the five defaults.
        if (TextUtils.isEmpty(getStoredTags()) || !getStoredTags().contains(",")) {
            tags = "Hottest,Love,Funny,Sad,Attitude".split(",");
        } else {
            tags = getStoredTags().split(",");
        }
        return tags;
    }

    public final void saveVersion(int version) {
        if (prefs != null) {
            prefs.putInt("version", version);
        }
    }

    public final int getStoredVersion() {
        // An unset version reads as 1, so a remote config must carry version 2 or higher to
        // replace the tags.
        return prefs != null ? prefs.getInt("version", 1) : 0;
    }

    public final void saveTags(String videoTags) {
        if (prefs != null) {
            prefs.putString("video_tag", videoTags);
        }
    }

    public final String getStoredTags() {
        return prefs != null ? prefs.getString("video_tag", "Hottest,Love,Funny,Sad,Attitude") : "Hottest,Love,Funny,Sad,Attitude";
    }

    public HashMap<String, HashMap<String, Boolean>> sourceSwitches = new HashMap<>();

    /**
     * The defaults are built only while the map is empty, with every source enabled. Once filled,
     * the map is returned as is.
     */
    public HashMap<String, HashMap<String, Boolean>> getSourceSwitches() {
        if (sourceSwitches.isEmpty()) {
            String[] en = {"whatsappstatusvideo", "funnyjunk", "swagvideostatus", "statusvideohub", "whatsapvideostatus"};
            HashMap<String, Boolean> enSwitchs = new HashMap<>();
            for (String key : en) {
                enSwitchs.put(key, true);
            }
            sourceSwitches.put("en", enSwitchs);

            String[] in = {"videosongstatus", "wsduniya", "crackinfoway", "Video_Status_WA_Indonesia", "Video_Status_Songs", "Status_Video_Wa_Indonesia_Statusku", "Dua_Video_Status", "Islamic_Video", "Islamic_Video_Status_2019"};
            HashMap<String, Boolean> inSwitchs = new HashMap<>();
            for (String key : in) {
                inSwitchs.put(key, true);
            }
            sourceSwitches.put("in", inSwitchs);

            String[] hi = {"whatsapp-status-video", "mirchistatus", "beststatusvideo", "kingvideostatus", "piemp4", "sandeepvideos", "hdvidstatus", "ALL_Status"};
            HashMap<String, Boolean> hiSwitchs = new HashMap<>();
            for (String key : hi) {
                hiSwitchs.put(key, true);
            }

            sourceSwitches.put("hi", hiSwitchs);

            String[] pt = {"videosdopovo", "whatstube", "meuzapzap"};
            HashMap<String, Boolean> ptSwitchs = new HashMap<>();
            for (String key : pt) {
                ptSwitchs.put(key, true);
            }
            sourceSwitches.put("pt", ptSwitchs);

            String[] def = {"videosdopovo", "whatstube", "meuzapzap", "whatsappstatusvideo", "kingvideostatus", "whatsapp-status-video", "mirchistatus", "beststatusvideo", "videosongstatus", "swagvideostatus", "wsduniya", "piemp4", "statusvideohub", "funnyjunk", "crackinfoway", "sandeepvideos", "whatsapvideostatus"
                    , "hdvidstatus", "Video_Status_WA_Indonesia", "Video_Status_Songs", "Status_Video_Wa_Indonesia_Statusku", "Islamic_Video", "Dua_Video_Status", "Islamic_Video_Status_2019", "ALL_Status"};

            HashMap<String, Boolean> defSwitchs = new HashMap<>();
            for (String key : def) {
                defSwitchs.put(key, true);
            }
            sourceSwitches.put("default", defSwitchs);
        }

        return sourceSwitches;
    }

    public void loadSourceSwitches() {
        String sourceSwitch = RemoteManager.get().getTrendStatusSwitchConfig();
        if (TextUtils.isEmpty(sourceSwitch)) {
            return;
        }

        // The map is cleared before parsing. If a section or key is missing, the parse stops and the
        // map is cleared again, so the next getSourceSwitches() rebuilds the defaults.
        sourceSwitches.clear();
        try {
            // Every listed key is read with getBoolean, so each of the five sections must contain
            // all of its keys.
            JSONObject switches = new JSONObject(sourceSwitch).getJSONObject("sourceSwitch");
            JSONObject enSwitches = switches.getJSONObject("en");
            HashMap<String, Boolean> enSwitches1 = new HashMap<>();
            enSwitches1.put("whatsappstatusvideo", enSwitches.getBoolean("whatsappstatusvideo"));
            enSwitches1.put("funnyjunk", enSwitches.getBoolean("funnyjunk"));
            enSwitches1.put("swagvideostatus", enSwitches.getBoolean("swagvideostatus"));
            enSwitches1.put("statusvideohub", enSwitches.getBoolean("statusvideohub"));
            enSwitches1.put("whatsapvideostatus", enSwitches.getBoolean("whatsapvideostatus"));
            sourceSwitches.put("en", enSwitches1);

            JSONObject inSwitches = switches.getJSONObject("in");
            HashMap<String, Boolean> inSwitches1 = new HashMap<>();
            inSwitches1.put("videosongstatus", inSwitches.getBoolean("videosongstatus"));
            inSwitches1.put("wsduniya", inSwitches.getBoolean("wsduniya"));
            inSwitches1.put("crackinfoway", inSwitches.getBoolean("crackinfoway"));
            inSwitches1.put("Video_Status_WA_Indonesia", inSwitches.getBoolean("Video_Status_WA_Indonesia"));
            inSwitches1.put("Video_Status_Songs", inSwitches.getBoolean("Video_Status_Songs"));
            inSwitches1.put("Status_Video_Wa_Indonesia_Statusku", inSwitches.getBoolean("Status_Video_Wa_Indonesia_Statusku"));
            inSwitches1.put("Dua_Video_Status", inSwitches.getBoolean("Dua_Video_Status"));
            inSwitches1.put("Islamic_Video", inSwitches.getBoolean("Islamic_Video"));
            inSwitches1.put("Islamic_Video_Status_2019", inSwitches.getBoolean("Islamic_Video_Status_2019"));
            sourceSwitches.put("in", inSwitches1);

            JSONObject hiSwitches = switches.getJSONObject("hi");
            HashMap<String, Boolean> hiSwitches1 = new HashMap<>();
            hiSwitches1.put("whatsapp-status-video", hiSwitches.getBoolean("whatsapp-status-video"));
            hiSwitches1.put("mirchistatus", hiSwitches.getBoolean("mirchistatus"));
            hiSwitches1.put("beststatusvideo", hiSwitches.getBoolean("beststatusvideo"));
            hiSwitches1.put("kingvideostatus", hiSwitches.getBoolean("kingvideostatus"));
            hiSwitches1.put("piemp4", hiSwitches.getBoolean("piemp4"));
            hiSwitches1.put("hdvidstatus", hiSwitches.getBoolean("hdvidstatus"));
            hiSwitches1.put("sandeepvideos", hiSwitches.getBoolean("sandeepvideos"));
            hiSwitches1.put("ALL_Status", hiSwitches.getBoolean("ALL_Status"));
            sourceSwitches.put("hi", hiSwitches1);

            JSONObject ptSwitches = switches.getJSONObject("pt");
            HashMap<String, Boolean> ptSwitches1 = new HashMap<>();
            ptSwitches1.put("videosdopovo", ptSwitches.getBoolean("videosdopovo"));
            ptSwitches1.put("whatstube", ptSwitches.getBoolean("whatstube"));
            ptSwitches1.put("meuzapzap", ptSwitches.getBoolean("meuzapzap"));
            sourceSwitches.put("pt", ptSwitches1);

            JSONObject defaultSwitches = switches.getJSONObject("default");
            HashMap<String, Boolean> defaultSwitches1 = new HashMap<>();
            defaultSwitches1.put("videosdopovo", defaultSwitches.getBoolean("videosdopovo"));
            defaultSwitches1.put("whatstube", defaultSwitches.getBoolean("whatstube"));
            defaultSwitches1.put("meuzapzap", defaultSwitches.getBoolean("meuzapzap"));
            defaultSwitches1.put("whatsappstatusvideo", defaultSwitches.getBoolean("whatsappstatusvideo"));
            defaultSwitches1.put("kingvideostatus", defaultSwitches.getBoolean("kingvideostatus"));
            defaultSwitches1.put("whatsapp-status-video", defaultSwitches.getBoolean("whatsapp-status-video"));
            defaultSwitches1.put("mirchistatus", defaultSwitches.getBoolean("mirchistatus"));
            defaultSwitches1.put("beststatusvideo", defaultSwitches.getBoolean("beststatusvideo"));
            defaultSwitches1.put("videosongstatus", defaultSwitches.getBoolean("videosongstatus"));
            defaultSwitches1.put("swagvideostatus", defaultSwitches.getBoolean("swagvideostatus"));
            defaultSwitches1.put("wsduniya", defaultSwitches.getBoolean("wsduniya"));
            defaultSwitches1.put("piemp4", defaultSwitches.getBoolean("piemp4"));
            defaultSwitches1.put("statusvideohub", defaultSwitches.getBoolean("statusvideohub"));
            defaultSwitches1.put("funnyjunk", defaultSwitches.getBoolean("funnyjunk"));
            defaultSwitches1.put("crackinfoway", defaultSwitches.getBoolean("crackinfoway"));
            defaultSwitches1.put("sandeepvideos", defaultSwitches.getBoolean("sandeepvideos"));
            defaultSwitches1.put("whatsapvideostatus", defaultSwitches.getBoolean("whatsapvideostatus"));
            defaultSwitches1.put("hdvidstatus", defaultSwitches.getBoolean("hdvidstatus"));
            defaultSwitches1.put("Video_Status_WA_Indonesia", defaultSwitches.getBoolean("Video_Status_WA_Indonesia"));
            defaultSwitches1.put("Video_Status_Songs", defaultSwitches.getBoolean("Video_Status_Songs"));
            defaultSwitches1.put("Status_Video_Wa_Indonesia_Statusku", defaultSwitches.getBoolean("Status_Video_Wa_Indonesia_Statusku"));
            defaultSwitches1.put("Islamic_Video", defaultSwitches.getBoolean("Islamic_Video"));
            defaultSwitches1.put("Dua_Video_Status", defaultSwitches.getBoolean("Dua_Video_Status"));
            defaultSwitches1.put("Islamic_Video_Status_2019", defaultSwitches.getBoolean("Islamic_Video_Status_2019"));
            defaultSwitches1.put("ALL_Status", defaultSwitches.getBoolean("ALL_Status"));

            sourceSwitches.put("default", defaultSwitches1);

            // Subscribers are notified only after all five sections have parsed.
            EventBus.getDefault().post(new SourceSwitchesLoadedEvent());
        } catch (JSONException e) {
            e.printStackTrace();
            sourceSwitches.clear();
        }
    }

    /**
     * Applies the remote tag list only when its version is newer than the stored one. Otherwise it
     * reloads the stored tags into the field, using the same fallback as loadTags().
     */
    public void updateVideoTags() {
        String videoTagConfig = RemoteManager.get().getVideoTagConfig();
        if (TextUtils.isEmpty(videoTagConfig)) {
            return;
        }

        try {
            JSONObject config = new JSONObject(videoTagConfig);
            int version = config.getInt("version");
            if (getStoredVersion() >= version) {
                if (TextUtils.isEmpty(getStoredTags()) || !getStoredTags().contains(",")) {
                    tags = "Hottest,Love,Funny,Sad,Attitude".split(",");
                } else {
                    tags = getStoredTags().split(",");
                }
                return;
            }

            // The version is stored before the "tag" array is read, so a config without that array
            // still counts this version as applied.
            saveVersion(version);

            // The tags are joined with commas for storage. For example, ["Love","Sad"] is stored
            // as "Love,Sad". A tag that contains a comma is split into two tags on the next load.
            StringBuilder builder = new StringBuilder();
            JSONArray videoArray = config.getJSONArray("tag");
            tags = new String[videoArray.length()];
            for (int i = 0; i < videoArray.length(); i++) {
                String tag = videoArray.getString(i);
                tags[i] = tag;
                if (i == videoArray.length() - 1) {
                    builder.append(tag);
                } else {
                    builder.append(tag).append(",");
                }
            }

            // An empty array is stored as "", and loadTags() then falls back to the defaults.
            saveTags(builder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
