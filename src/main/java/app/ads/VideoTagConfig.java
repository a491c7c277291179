/*
 * Builds the list of video tags for the device language and holds on/off switches for video
 * sources, keyed by language. Both come from remote config strings. updateVideoTags parses the
 * remote tag JSON and, when its version is newer, stores the tags as one comma-joined string along
 * with the version. loadTags reads that string back and falls back to five built-in tags, and
 * getLocalizedTags reshapes the result for Hindi, Indonesian or any other language.
 * getSourceSwitches lazily fills an all-true map, and loadSourceSwitches replaces it from remote
 * JSON and posts an event once every section has parsed. State lives in the static prefs store and
 * on the one instance that getInstance returns.
 */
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
    /**
     * Shared by every instance and holds two keys, "version" and "video_tag". It is public and not
     * final, so each accessor checks it for null and then falls back to a fixed value.
     */
    public static PrefsStore prefs = new PrefsStore("videoTagConfig");
    /**
     * Holds the last tag array that loadTags or updateVideoTags produced. Each of those calls
     * overwrites it.
     */
    public String[] tags;

    /**
     * The constructor is public, so instances other than the shared one can be made. They share
     * prefs but have their own tags and sourceSwitches.
     */
    public VideoTagConfig() {
    }

    /**
     * Reads the tags from prefs through loadTags on every call, not from the in-memory tags field,
     * and returns a new array without touching the stored list.
     */
    public static String[] getLocalizedTags() {
        String[] tags = VideoTagConfig.getInstance().loadTags();

        // For Hindi, the five regional tags are appended to the loaded tags. With the default list
        // this gives Hottest, Love, Funny, Sad, Attitude, Good morning, Punjabi, and so on.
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
                // With the default list, index 4 is "Attitude" and index 5 is the first appended
                // tag, so the swap yields Hottest, Love, Funny, Sad, Good morning, Attitude,
                // Punjabi, Hindi, Friendship, Tamil.
                tempTags[4] = "Good morning";
                tempTags[5] = "Attitude";
            }

            return tempTags;
        }

        if ("in".equals(MApp.getInstance().getResources().getConfiguration().locale.getLanguage())) {
            List<String> hotTags = new ArrayList<>(Arrays.asList(tags));
            // List.remove(Object) drops only the first "Hottest". The three Islamic tags then go
            // to the front and "Friendship" to the end. The defaults become Islamic, Jumma
            // Mubarak, Islamic Dua, Love, Funny, Sad, Attitude, Friendship.
            hotTags.remove("Hottest");
            List<String> indonesiaTags = new ArrayList<>();
            indonesiaTags.add("Islamic");
            indonesiaTags.add("Jumma Mubarak");
            indonesiaTags.add("Islamic Dua");
            hotTags.addAll(0, indonesiaTags);
            hotTags.add("Friendship");
            String[] tempTags = new String[hotTags.size()];
            for (int i = 0; i < hotTags.size(); i++) {
                tempTags[i] = hotTags.get(i);
            }

            return tempTags;
        }

        String[] indiaTags = {"Good morning", "Punjabi", "Hindi", "Friendship", "Tamil"};
        List<String> hotTags = new ArrayList<>(Arrays.asList(tags));
        // For every other language, removeAll strips each occurrence of the five regional tags, so
        // a remote list that contains them still shows none here. The defaults pass through
        // unchanged.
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
     * The holder creates the single instance when the class is first initialized, which happens on
     * the first getInstance call. The field is public and not final, so assigning it changes what
     * getInstance returns.
     */
    public static class SingletonHolder {
        public static VideoTagConfig instance = new VideoTagConfig();

        public static VideoTagConfig get() {
            return instance;
        }
    }

    public String[] loadTags() {
        // A stored value with no comma counts as unset. A remote list holding a single tag
        // therefore reads back as the five defaults, even though updateVideoTags saved that one
        // tag.
        if (TextUtils.isEmpty(getStoredTags()) || !getStoredTags().contains(",")) {
            tags = "Hottest,Love,Funny,Sad,Attitude".split(",");
        } else {
            // String.split drops trailing empty strings, so "Love,Funny," yields two tags.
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
        // Returns 1 when the key was never written and 0 when prefs is null. A remote version must
        // therefore exceed 1 before updateVideoTags applies it on a fresh install.
        return prefs != null ? prefs.getInt("version", 1) : 0;
    }

    public final void saveTags(String videoTags) {
        if (prefs != null) {
            prefs.putString("video_tag", videoTags);
        }
    }

    public final String getStoredTags() {
        // Both the missing-key default and the null-prefs default are the same five built-in tags
        // that loadTags uses.
        return prefs != null ? prefs.getString("video_tag", "Hottest,Love,Funny,Sad,Attitude") : "Hottest,Love,Funny,Sad,Attitude";
    }

    /**
     * Maps a language code ("en", "in", "hi", "pt" or "default") to a map from source key to
     * enabled flag. An empty outer map means nothing is loaded yet.
     */
    public HashMap<String, HashMap<String, Boolean>> sourceSwitches = new HashMap<>();

    /**
     * Returns the live map, not a copy, so changes made by callers persist. Defaults are built
     * only while the map is empty, which includes the state left by a failed remote parse.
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

            // The "default" group is the union of the four language groups: 5 + 9 + 8 + 3 = 25
            // keys, each listed once.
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

    /**
     * Replaces the switches with values from the remote config. It expects a "sourceSwitch" object
     * with five sections whose keys match the defaults. Extra keys are ignored.
     */
    public void loadSourceSwitches() {
        String sourceSwitch = RemoteManager.get().getTrendStatusSwitchConfig();
        // An empty remote value returns before the map is cleared, so the current switches,
        // default or remote, stay in place.
        if (TextUtils.isEmpty(sourceSwitch)) {
            return;
        }

        // The map is cleared before parsing. If a section or key is missing, the parse stops and the
        // map is cleared again, so the next getSourceSwitches() rebuilds the defaults.
        sourceSwitches.clear();
        try {
            // Throws JSONException when the text is not JSON or "sourceSwitch" is missing. The
            // catch below handles this.
            JSONObject switches = new JSONObject(sourceSwitch).getJSONObject("sourceSwitch");
            JSONObject enJson = switches.getJSONObject("en");
            HashMap<String, Boolean> enSwitches = new HashMap<>();
            // getBoolean throws for a missing key. A single absent flag therefore discards the
            // whole config and not just its section.
            enSwitches.put("whatsappstatusvideo", enJson.getBoolean("whatsappstatusvideo"));
            enSwitches.put("funnyjunk", enJson.getBoolean("funnyjunk"));
            enSwitches.put("swagvideostatus", enJson.getBoolean("swagvideostatus"));
            enSwitches.put("statusvideohub", enJson.getBoolean("statusvideohub"));
            enSwitches.put("whatsapvideostatus", enJson.getBoolean("whatsapvideostatus"));
            sourceSwitches.put("en", enSwitches);

            JSONObject inJson = switches.getJSONObject("in");
            HashMap<String, Boolean> inSwitches = new HashMap<>();
            inSwitches.put("videosongstatus", inJson.getBoolean("videosongstatus"));
            inSwitches.put("wsduniya", inJson.getBoolean("wsduniya"));
            inSwitches.put("crackinfoway", inJson.getBoolean("crackinfoway"));
            inSwitches.put("Video_Status_WA_Indonesia", inJson.getBoolean("Video_Status_WA_Indonesia"));
            inSwitches.put("Video_Status_Songs", inJson.getBoolean("Video_Status_Songs"));
            inSwitches.put("Status_Video_Wa_Indonesia_Statusku", inJson.getBoolean("Status_Video_Wa_Indonesia_Statusku"));
            inSwitches.put("Dua_Video_Status", inJson.getBoolean("Dua_Video_Status"));
            inSwitches.put("Islamic_Video", inJson.getBoolean("Islamic_Video"));
            inSwitches.put("Islamic_Video_Status_2019", inJson.getBoolean("Islamic_Video_Status_2019"));
            sourceSwitches.put("in", inSwitches);

            JSONObject hiJson = switches.getJSONObject("hi");
            HashMap<String, Boolean> hiSwitches = new HashMap<>();
            hiSwitches.put("whatsapp-status-video", hiJson.getBoolean("whatsapp-status-video"));
            hiSwitches.put("mirchistatus", hiJson.getBoolean("mirchistatus"));
            hiSwitches.put("beststatusvideo", hiJson.getBoolean("beststatusvideo"));
            hiSwitches.put("kingvideostatus", hiJson.getBoolean("kingvideostatus"));
            hiSwitches.put("piemp4", hiJson.getBoolean("piemp4"));
            hiSwitches.put("hdvidstatus", hiJson.getBoolean("hdvidstatus"));
            hiSwitches.put("sandeepvideos", hiJson.getBoolean("sandeepvideos"));
            hiSwitches.put("ALL_Status", hiJson.getBoolean("ALL_Status"));
            sourceSwitches.put("hi", hiSwitches);

            JSONObject ptJson = switches.getJSONObject("pt");
            HashMap<String, Boolean> ptSwitches = new HashMap<>();
            ptSwitches.put("videosdopovo", ptJson.getBoolean("videosdopovo"));
            ptSwitches.put("whatstube", ptJson.getBoolean("whatstube"));
            ptSwitches.put("meuzapzap", ptJson.getBoolean("meuzapzap"));
            sourceSwitches.put("pt", ptSwitches);

            JSONObject defaultJson = switches.getJSONObject("default");
            HashMap<String, Boolean> defaultSwitches = new HashMap<>();
            defaultSwitches.put("videosdopovo", defaultJson.getBoolean("videosdopovo"));
            defaultSwitches.put("whatstube", defaultJson.getBoolean("whatstube"));
            defaultSwitches.put("meuzapzap", defaultJson.getBoolean("meuzapzap"));
            defaultSwitches.put("whatsappstatusvideo", defaultJson.getBoolean("whatsappstatusvideo"));
            defaultSwitches.put("kingvideostatus", defaultJson.getBoolean("kingvideostatus"));
            defaultSwitches.put("whatsapp-status-video", defaultJson.getBoolean("whatsapp-status-video"));
            defaultSwitches.put("mirchistatus", defaultJson.getBoolean("mirchistatus"));
            defaultSwitches.put("beststatusvideo", defaultJson.getBoolean("beststatusvideo"));
            defaultSwitches.put("videosongstatus", defaultJson.getBoolean("videosongstatus"));
            defaultSwitches.put("swagvideostatus", defaultJson.getBoolean("swagvideostatus"));
            defaultSwitches.put("wsduniya", defaultJson.getBoolean("wsduniya"));
            defaultSwitches.put("piemp4", defaultJson.getBoolean("piemp4"));
            defaultSwitches.put("statusvideohub", defaultJson.getBoolean("statusvideohub"));
            defaultSwitches.put("funnyjunk", defaultJson.getBoolean("funnyjunk"));
            defaultSwitches.put("crackinfoway", defaultJson.getBoolean("crackinfoway"));
            defaultSwitches.put("sandeepvideos", defaultJson.getBoolean("sandeepvideos"));
            defaultSwitches.put("whatsapvideostatus", defaultJson.getBoolean("whatsapvideostatus"));
            defaultSwitches.put("hdvidstatus", defaultJson.getBoolean("hdvidstatus"));
            defaultSwitches.put("Video_Status_WA_Indonesia", defaultJson.getBoolean("Video_Status_WA_Indonesia"));
            defaultSwitches.put("Video_Status_Songs", defaultJson.getBoolean("Video_Status_Songs"));
            defaultSwitches.put("Status_Video_Wa_Indonesia_Statusku", defaultJson.getBoolean("Status_Video_Wa_Indonesia_Statusku"));
            defaultSwitches.put("Islamic_Video", defaultJson.getBoolean("Islamic_Video"));
            defaultSwitches.put("Dua_Video_Status", defaultJson.getBoolean("Dua_Video_Status"));
            defaultSwitches.put("Islamic_Video_Status_2019", defaultJson.getBoolean("Islamic_Video_Status_2019"));
            defaultSwitches.put("ALL_Status", defaultJson.getBoolean("ALL_Status"));

            sourceSwitches.put("default", defaultSwitches);

            // The event is posted only after all five sections are in the map, so a receiver can
            // read any language group. A failed parse posts nothing.
            EventBus.getDefault().post(new SourceSwitchesLoadedEvent());
        } catch (JSONException e) {
            e.printStackTrace();
            sourceSwitches.clear();
        }
    }

    /**
     * Applies the remote tag config only when its "version" is greater than the stored one. For a
     * stored 1 and a remote {"version":3,"tag":["A","B","C"]}, tags becomes [A, B, C], prefs get
     * version 3 and "A,B,C", and a later call with version 3 just reloads.
     */
    public void updateVideoTags() {
        String videoTagConfig = RemoteManager.get().getVideoTagConfig();
        if (TextUtils.isEmpty(videoTagConfig)) {
            return;
        }

        try {
            JSONObject config = new JSONObject(videoTagConfig);
            int version = config.getInt("version");
            // Same version or older: the stored tags are reloaded into the field, following the
            // rules of loadTags, and nothing is written.
            if (getStoredVersion() >= version) {
                if (TextUtils.isEmpty(getStoredTags()) || !getStoredTags().contains(",")) {
                    tags = "Hottest,Love,Funny,Sad,Attitude".split(",");
                } else {
                    tags = getStoredTags().split(",");
                }
                return;
            }

            // The version is written before the tag array is read or saved.
            saveVersion(version);

            StringBuilder builder = new StringBuilder();
            JSONArray videoArray = config.getJSONArray("tag");
            tags = new String[videoArray.length()];
            for (int i = 0; i < videoArray.length(); i++) {
                String tag = videoArray.getString(i);
                tags[i] = tag;
                // The last tag gets no trailing comma, so the joined string splits back into the
                // same array, unless a tag itself contains a comma and so splits into two on
                // reload.
                if (i == videoArray.length() - 1) {
                    builder.append(tag);
                } else {
                    builder.append(tag).append(",");
                }
            }

            saveTags(builder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
