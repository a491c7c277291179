/*
 * A LitePal record that is also Serializable, so the same object can be stored in the database and
 * passed whole as an intent extra. In sets and maps its identity rests on absolutePath alone,
 * while its database row is identified by id.
 */
package com.pririrel.statussaver.model;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;

/**
 * A saved or downloading file: a status copied to the app folder, a downloaded trend video or
 * quote image. Two infos are equal when they name the same file (absolutePath); one without a
 * path equals only itself.
 */
public class DownloadInfo extends LitePalSupport implements Serializable {

    /**
     * The LitePal row id. Unlike in the other records here it has a setter, and it plays no part
     * in equals.
     */
    private long id;
    private String url;
    private String fileName;
    private String dir;
    private String absolutePath;
    private String thumb;
    private String tag;
    private String source;
    private String downloadStatus;
    private int type;
    /**
     * 999 marks a video, as getFileTypeName reads it; any other value is an image.
     */
    private int fileType;
    private long total;
    /**
     * Both total and progress default to 0, so a ratio of progress to total must guard against
     * dividing by zero before total is set.
     */
    private long progress;
    private long startTime;
    private long completeTime;
    private boolean isPlay;
    private boolean isFavorite;
    private boolean checked;

    /**
     * LitePal builds the rows it reads back from the database through this no-argument
     * constructor.
     */
    public DownloadInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /** A row saved without a tag of its own (a status, a quote image) is tagged with its source. */
    public String getTag() {
        // If both tag and source are null, the result is null.
        return tag != null ? tag : source;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /** The media kind as the analytics events name it: 999 is a video, anything else an image. */
    public String getFileTypeName() {
        return fileType == 999 ? "视频" : "图片";
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // A null path makes this info unequal to everything except itself, even to another info
        // with a null path. If only the other info's path is null, String.equals returns false.
        if (!(o instanceof DownloadInfo) || absolutePath == null) {
            return false;
        }
        return absolutePath.equals(((DownloadInfo) o).absolutePath);
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash when there is no path, which matches equals, where such
        // an info equals only itself. Setting absolutePath while the object sits in a HashSet or
        // serves as a HashMap key changes its hash, so it can then no longer be found there.
        return absolutePath == null ? System.identityHashCode(this) : absolutePath.hashCode();
    }
}
