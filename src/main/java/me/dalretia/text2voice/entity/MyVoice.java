/*
 * Mutable record of one shared synthesis, saved through BmobObject. Most fields are set-only here;
 * only content, fileUrl, fileSize and duration have getters.
 */
package me.dalretia.text2voice.entity;

import cn.bmob.v3.BmobObject;

/**
 * A synthesis shared to the zone, kept by Bmob. fileSize is bytes as text, duration "m:s".
 */
public class MyVoice extends BmobObject {

    private String authorId;
    private User user;
    private String content;
    private String fileName;
    private String fileUrl;
    private String fileTime;
    private String fileSize;
    /**
     * Held as "m:s" text rather than a number, so sorting or summing needs the minute and second
     * parts parsed first.
     */
    private String duration;
    /**
     * Primitive int that defaults to 0, unlike the string fields, which default to null.
     */
    private int fileLength;

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setFileTime(String fileTime) {
        this.fileTime = fileTime;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }
}
