/*
 * Plain mutable bean for one QR code entry; every field has a matching getter and setter with no
 * checks.
 */
package me.dalretia.text2voice.entity;

/**
 * A QR code made or scanned, kept in table qrcode; time is epoch milliseconds.
 */
public class QCode {

    private String title;
    private String content;
    private String type;
    private String scanType;
    /**
     * Epoch milliseconds, 0 until set. Two entries can be ordered by comparing this value
     * directly, larger meaning newer.
     */
    private long time;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScanType() {
        return scanType;
    }

    public void setScanType(String scanType) {
        this.scanType = scanType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
