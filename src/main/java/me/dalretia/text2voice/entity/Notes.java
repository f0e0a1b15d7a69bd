/*
 * Plain mutable bean for one note; each getter and setter passes the value through unchanged.
 */
package me.dalretia.text2voice.entity;

/**
 * A note, kept in table note and on the app server; time is epoch milliseconds.
 */
public class Notes {

    /**
     * Long primitive, so an unsaved note reads as id 0.
     */
    private long id;
    private String userId;
    private String title;
    private String content;
    /**
     * Epoch milliseconds: new Date(time) gives the date, and an unset time reads as 0, the epoch
     * itself.
     */
    private long time;
    private String appType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }
}
