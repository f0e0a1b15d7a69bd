package me.dalretia.text2voice.entity;

/**
 * A prompter template of the app server.
 */
public class TiCiMuBan {

    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
