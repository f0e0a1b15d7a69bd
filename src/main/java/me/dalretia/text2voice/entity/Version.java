/*
 * Read-only holder of the app server's release info. Every field is private and has only a getter,
 * so the values come from whatever builds the object.
 */
package me.dalretia.text2voice.entity;

/**
 * The app server's release info: versionCode, its notes (content), download url and isforce
 * (1 forces the update).
 */
public class Version {

    private int versionCode;
    private String content;
    private String url;
    private int isforce;
    private String mark;
    private int size;
    /**
     * freeRead and isFree are boxed, so either may be null when absent, unlike the int fields,
     * which default to 0. Unboxing either one without a check throws.
     */
    private Integer freeRead;
    private Integer isFree;

    public int getVersionCode() {
        return versionCode;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public int getIsforce() {
        return isforce;
    }

    public String getMark() {
        return mark;
    }

    public int getSize() {
        return size;
    }

    public Integer getFreeRead() {
        return freeRead;
    }

    public Integer getIsFree() {
        return isFree;
    }
}
