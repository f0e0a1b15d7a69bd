package me.dalretia.text2voice.entity;

/**
 * A file the app server made from audio (concat, mix, trim, extract): its url and name.
 */
public class FfmpegResult {

    private String url;
    private String fileName;

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }
}
