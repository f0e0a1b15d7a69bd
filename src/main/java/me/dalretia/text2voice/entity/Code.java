package me.dalretia.text2voice.entity;

import cn.bmob.v3.BmobObject;

/**
 * A shared QR code record kept by Bmob: key is the shared file url, time the formatted date.
 */
public class Code extends BmobObject {

    private String type;
    private String key;
    private String time;
    private String imei;
    private String content;
    private User user;

    public void setType(String type) {
        this.type = type;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
