/*
 * Stored as a LitePal row and has no id field of its own. equals and hashCode agree: both read
 * only url, and both fall back to object identity when url is null, so two favourites without a
 * url are never equal even when all their fields match.
 */
package com.pririrel.statussaver.model;

import org.litepal.crud.LitePalSupport;

/**
 * A favourite trend video, keyed by its url: two favourites with the same url are equal.
 */
public class FavoriteInfo extends LitePalSupport {

    private String tag;
    private String videoName;
    private String thumb;
    private String url;
    private String size;
    private String source;
    private String status;
    private int type;
    /**
     * Stays 0 until setTime is called.
     */
    private long time;

    public FavoriteInfo() {
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Other fields such as time or status are ignored, so an updated copy of a favourite still
     * equals the stored one.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof FavoriteInfo) || url == null) {
            return false;
        }
        return url.equals(((FavoriteInfo) o).url);
    }

    @Override
    public int hashCode() {
        // Changing url while the object sits in a HashSet or serves as a HashMap key changes its
        // hash, and the object is then lost there.
        return url == null ? System.identityHashCode(this) : url.hashCode();
    }
}
