package me.dalretia.text2voice.entity;

/**
 * A banner page: a drawable resource and its type.
 */
public class BannerAd {

    private int imageRes;
    private String type;

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public void setType(String type) {
        this.type = type;
    }
}
