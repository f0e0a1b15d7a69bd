package me.dalretia.text2voice.entity;

/**
 * The url of a file uploaded to the app server.
 */
public class UploadOssResult {

    private String url;

    public String getUrl() {
        return url;
    }
}
