/*
 * Serializable, mutable description of one voice, with a setter for every field. lan, app and
 * canShow have setters but no getters, so within this class they are only written. Only
 * serialization or reflection can read them back.
 */
package me.dalretia.text2voice.entity;

import java.io.Serializable;

/**
 * A voice of the app server's voicer list (also cached as JSON under "voicers2"). voicer is the
 * engine's voice code, company the engine, type the category tags.
 */
public class Voicer implements Serializable {
    /**
     * Version 1 for Java serialization. Adding fields keeps old data readable, but changing a
     * field's type makes reading it throw unless this value and the data agree.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive id, so an unset id reads as 0, not null.
     */
    private int id;
    private String voicer;
    private String name;
    private String info;
    private String photo;
    private String company;
    private String type;
    private String lan;
    private String audioUrl;
    private String app;
    /**
     * vip and canShow are primitives, so a missing value reads as false, never null.
     */
    private boolean vip;
    private boolean canShow;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVoicer() {
        return voicer;
    }

    public void setVoicer(String voicer) {
        this.voicer = voicer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }
}
