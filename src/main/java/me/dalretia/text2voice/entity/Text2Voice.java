/*
 * Mutable record of one synthesis, used both as a device row and, through BmobObject, as a cloud
 * object. The accessors pass values through with no checks. Several fields hold data other than
 * their names suggest, so callers must follow that mapping rather than the names. id has only a
 * setter, so this class never reads it back.
 */
package me.dalretia.text2voice.entity;

import cn.bmob.v3.BmobObject;

/**
 * One synthesis kept on the device (table voices). duration holds the title shown in lists,
 * authorId the server text id, fileSize the voicer, mark the voicer's display name; fileTime is
 * epoch milliseconds as text. Posts shared to the zone are saved as Bmob objects.
 */
public class Text2Voice extends BmobObject {
    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to load.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String content;
    private String fileName;
    private String fileUrl;
    /**
     * A second url kept apart from fileUrl. Both are plain strings, and either may be null
     * independently of the other.
     */
    private String fileMp3Url;
    private String fileSize;
    private String fileTime;
    private String duration;
    private String mark;
    private String authorId;
    private String type;
    private String des;
    // 字数
    private Integer numLetter;
    private User user;

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFileName() {
        return fileName;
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

    public String getFileMp3Url() {
        return fileMp3Url;
    }

    public void setFileMp3Url(String fileMp3Url) {
        this.fileMp3Url = fileMp3Url;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileTime() {
        return fileTime;
    }

    public void setFileTime(String fileTime) {
        this.fileTime = fileTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    /**
     * Returns a boxed Integer that is null when unset, so unboxing it into an int without a check
     * throws NullPointerException.
     */
    public Integer getNumLetter() {
        return numLetter;
    }

    public void setNumLetter(Integer numLetter) {
        this.numLetter = numLetter;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
