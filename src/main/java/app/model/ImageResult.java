package app.model;

import java.util.List;

/**
 * POJO class (plain old java object), holding the information of an image result.
 */

public class ImageResult {

    /**
     * Url of the thumbnail-preview of the image result.
     */
    public String thumbUrl;

    /**
     * Id of the image result.
     */
    public String dataId;


    /**
     * Image name.
     */
    public String imageName;

    /**
     * The host the image came from.
     */
    public String host;


    /**
     * Url of the original source.
     */
    public String sourceUrl;

    /**
     * Provider.
     */
    public String source = "Google";

    /**
     * Free-form status text, null until setDownloadStatus is called.
     */
    public String downloadStatus;

    /**
     * Nested results, null until setList is called.
     */
    public List<ImageResult> list;

    /**
     * Constructs the {@link ImageResult}
     *
     */
    public ImageResult() {
    }


    /**
     * Returns the value of {@link #dataId}
     *
     */
    public String getDataId() {
        return dataId;
    }

    /**
     * Returns the value of {@link #downloadStatus}
     *
     */
    public String getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * Returns the value of {@link #host}
     *
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the value of {@link #imageName}
     *
     */
    public String getImageName() {
        return imageName;
    }

    /**
     * Sets the {@link #sourceUrl}
     *
     * @param url
     */
    public void setSourceUrl(String url) {
        this.sourceUrl = url;
    }

    /**
     * Sets the Url of the thumbnail preview of the image result.
     *
     */
    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * Returns the Url of the thumbnail preview of the image result.
     *
     */
    public String getThumbUrl() {
        return thumbUrl;
    }

    /**
     * Returns the pojo as a string
     *
     */
    @Override
    public String toString() {
        // The list is printed with its own toString, so each nested ImageResult expands in full. A
        // list that contains this object would recurse without end.
        return "ImageResult{" +
                "thumbUrl='" + thumbUrl + '\'' +
                ", dataId='" + dataId + '\'' +
                ", imageName='" + imageName + '\'' +
                ", host='" + host + '\'' +
                ", sourceUrl='" + sourceUrl + '\'' +
                ", source='" + source + '\'' +
                ", downloadStatus='" + downloadStatus + '\'' +
                ", list=" + list +
                '}';
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public List<ImageResult> getList() {
        return list;
    }

    public void setList(List<ImageResult> list) {
        this.list = list;
    }

    /**
     * Returns the value of {@link #sourceUrl}
     *
     */
    public String getSource() {
        return sourceUrl;
    }
}
