/*
 * Plain mutable bean for one audio file record. Each getter and setter stores and returns the
 * value unchanged with no checks, so validation and unit conversion are up to the caller.
 */
package me.dalretia.text2voice.entity;

import java.io.Serializable;

/**
 * An audio file and its transcription, kept in table audios. duration is in milliseconds;
 * fileTime (epoch milliseconds) and fileSize (bytes) are kept as text.
 */
public class AudioFile implements Serializable {
    /**
     * A fixed version keeps a serialized instance readable after compatible class changes.
     * Changing it makes older serialized forms fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so a record whose id was never set reads as 0 rather than null.
     */
    private int id;
    private String authorId;
    private String content;
    private String fileName;
    private String fileUrl;
    private String url;
    /**
     * Stored as text, so arithmetic needs a parse first: Long.parseLong("2048") gives 2048 bytes.
     * Null or non-numeric text throws NumberFormatException.
     */
    private String fileSize;
    private String fileTime;
    /**
     * Unlike fileSize and fileTime this is numeric: 90500 is 1 minute 30.5 seconds, and dividing
     * by 1000 gives 90 whole seconds.
     */
    private long duration;
    private String mark;
    private String type;
    /**
     * Primitive int, so a status that was never set reads as 0.
     */
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
