package me.dalretia.text2voice.entity;

import cn.bmob.v3.BmobObject;

/**
 * A news item kept by Bmob: title and a short intro.
 */
public class News extends BmobObject {

    private String title;
    private String intro;

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }
}
