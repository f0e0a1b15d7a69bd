package me.dalretia.text2voice.entity;

/**
 * An announcement of the home popup; showOncePerDay 1 shows it once a day per id and version.
 */
public class PopupAnnouncement {

    private long id;
    private int version;
    private String title;
    private String content;
    private Integer showOncePerDay;

    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Integer getShowOncePerDay() {
        return showOncePerDay;
    }
}
