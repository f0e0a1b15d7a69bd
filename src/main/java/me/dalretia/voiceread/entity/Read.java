/*
 * A plain bean: each field is private with a matching getter and setter, and no method checks or
 * derives a value.
 */
package me.dalretia.voiceread.entity;

import java.io.Serializable;

/**
 * One reading kept in table voiceread: fileUrl is the local audio, url the audio's address (an
 * http link once it is on the server), voice the voicer, mark its display name; time is epoch
 * milliseconds.
 */
public class Read implements Serializable {
    /**
     * A fixed id keeps serialized Reads readable across rebuilds while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Text, not a number; EditActivity passes it to DBManager.updateVoiceTitle to rename the row.
     */
    private String id;
    private String title;
    /**
     * EditActivity finds its freshly saved reading by comparing this with the trimmed text it
     * read, so it has to hold that text unchanged.
     */
    private String content;
    private String fileUrl;
    private String url;
    private String voice;
    private String mark;
    /**
     * Kept as text; nothing here checks its format.
     */
    private String duration;
    private String type;
    /**
     * 0 until set.
     */
    private long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
