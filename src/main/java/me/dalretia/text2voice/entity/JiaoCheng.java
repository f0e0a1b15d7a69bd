/*
 * Read-only holder for one tutorial: four strings with getters and no setters or constructor, so
 * all stay null unless the fields are filled directly.
 */
package me.dalretia.text2voice.entity;

/**
 * A tutorial of the app server.
 */
public class JiaoCheng {

    private String title;
    private String content;
    private String imageUrl;
    private String sourcefrom;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSourcefrom() {
        return sourcefrom;
    }
}
