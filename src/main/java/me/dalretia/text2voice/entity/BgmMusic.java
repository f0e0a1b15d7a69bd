/*
 * Mutable bean for one background music track. en_name and wavUrl have only getters here, and
 * createtime, vip and canShow have only setters, so this class never reads those three back.
 */
package me.dalretia.text2voice.entity;

/**
 * A background music track of the app server (also cached as JSON under "bgm"). duration is in
 * seconds, createtime epoch milliseconds; select marks the row chosen in a list.
 */
public class BgmMusic {

    /**
     * Primitive, so it defaults to 0 when unset.
     */
    private int id;
    private String voicer;
    private String name;
    private String en_name;
    private String info;
    /**
     * Boxed Integer, so a missing duration stays null and getDuration() must be checked before
     * unboxing. A value of 185 seconds is 3:05.
     */
    private Integer duration;
    private String type;
    private String audioUrl;
    private String wavUrl;
    private String tag;
    /**
     * Epoch milliseconds: 1000 is one second after the epoch, and new Date(long) turns it into a
     * date.
     */
    private long createtime;
    private boolean vip;
    private boolean canShow;
    /**
     * Per-row list state rather than track data, false until a list marks the row.
     */
    private boolean select;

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

    public String getEn_name() {
        return en_name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getWavUrl() {
        return wavUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
