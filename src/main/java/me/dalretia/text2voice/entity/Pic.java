package me.dalretia.text2voice.entity;

/**
 * A picture: its name and url.
 */
public class Pic {

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
