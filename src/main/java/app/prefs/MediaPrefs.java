/*
 * Stores the last video playback status as a long in the "media_prefer" store, with -1 returned
 * when nothing is saved or no store exists.
 */
package app.prefs;

import app.util.PrefsStore;

public class MediaPrefs {

    public static PrefsStore prefs = new PrefsStore("media_prefer");

    // 上一次播放视频的状态
    public static void setPlayVideoStatus(long status) {
        if (prefs != null) {
            prefs.putLong("play_video_status", status);
        }
    }

    public static long getPlayVideoStatus() {
        if (prefs != null) {
            return prefs.getLong("play_video_status", -1L);
        }
        return -1;
    }
}
