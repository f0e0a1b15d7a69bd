package me.dalretia.text2voice.entity;

/**
 * The account of the older Bmob sign-up and sign-in screens: a User with the fields that only
 * sign-up sets (age, sex and mp3, which the screens also read from Conf.user, are in User).
 */
public class CoreUser extends User {
    private static final long serialVersionUID = 1L;

    private String imei;
    private String type;
    private int days;
    private boolean vip;
    private boolean music0;

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public void setMusic0(boolean music0) {
        this.music0 = music0;
    }
}
