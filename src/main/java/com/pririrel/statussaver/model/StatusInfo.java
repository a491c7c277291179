package com.pririrel.statussaver.model;

import org.litepal.crud.LitePalSupport;

/**
 * A status file already seen in a WhatsApp status folder; type is the file's media type (888
 * image, 999 video). Two are equal when they have the same file name.
 */
public class StatusInfo extends LitePalSupport {

    private String fileName;
    private String fileAbsolutePath;
    private int type;

    public StatusInfo() {
    }

    public StatusInfo(DownloadInfo info) {
        this.fileName = info.getFileName();
        this.fileAbsolutePath = info.getAbsolutePath();
        this.type = info.getFileType();
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileAbsolutePath() {
        return fileAbsolutePath;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof StatusInfo) || fileName == null) {
            return false;
        }
        return fileName.equals(((StatusInfo) o).fileName);
    }

    @Override
    public int hashCode() {
        return fileName == null ? System.identityHashCode(this) : fileName.hashCode();
    }
}
