package me.dalretia.text2voice.entity;

/**
 * A background music track: en_name names its downloaded file, time its length as text.
 */
public class Music {

    private String name;
    private String en_name;
    private String info;
    private String url;
    private String time;
    private boolean select;

    public String getName() {
        return name;
    }

    public String getEn_name() {
        return en_name;
    }

    public String getInfo() {
        return info;
    }

    public String getUrl() {
        return url;
    }

    public String getTime() {
        return time;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
