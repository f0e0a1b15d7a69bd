package me.dalretia.text2voice.entity;

/**
 * A video fetched by the app server: its url there and size in bytes.
 */
public class VideoWaterResult {

    private String ossUrl;
    private long fileSize;

    public String getOssUrl() {
        return ossUrl;
    }

    public long getFileSize() {
        return fileSize;
    }
}
