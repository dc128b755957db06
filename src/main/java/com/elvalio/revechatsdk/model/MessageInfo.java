/*
 * Plain data holder that describes an attachment: a title, a URL, an optional thumbnail URL, a
 * file type and a MIME type. Each field has a getter and a setter, and no value is validated.
 */
package com.elvalio.revechatsdk.model;

public class MessageInfo {

    String title;

    String url;

    String thumbnailUrl;

    /**
     * fileType and mimeType are separate free-form strings, and nothing here keeps them consistent
     * with each other or with the URL.
     */
    String fileType;

    String mimeType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
