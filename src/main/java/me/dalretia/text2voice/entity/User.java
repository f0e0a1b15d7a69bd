package me.dalretia.text2voice.entity;

import java.io.Serializable;

import cn.bmob.v3.BmobUser;

/**
 * The signed-in account as the app server returns it (getUserInfo, findUserById) and as it is
 * cached as JSON under the "users" preference. Times are epoch milliseconds; endTime 0 means no VIP.
 * It is a BmobUser because the older sign-in screens keep a Bmob user in Conf.user.
 */
public class User extends BmobUser implements Serializable {
    private static final long serialVersionUID = 1L;

    // 显示用编号
    private long id;
    private String userId;
    private String nick;
    private String photo;
    // 0 未知 1 男 2 女
    private int gender;
    private int score;
    private int vipLevel;
    private long endTime;
    private long regTime;
    private long updateTime;
    private String inviteCode;
    private String deviceId;
    // 邀请收益（元）
    private String makeMoney;
    // The Bmob-era profile (CoreUser): age, sex (true = 男), MP3 export opened
    private String age;
    private boolean sex;
    private boolean mp3;

    public long getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPhoto() {
        return photo;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getRegTime() {
        return regTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMakeMoney() {
        return makeMoney;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public boolean isSex() {
        return sex;
    }

    public void setSex(boolean sex) {
        this.sex = sex;
    }

    public boolean getMp3() {
        return mp3;
    }

    public void setMp3(boolean mp3) {
        this.mp3 = mp3;
    }
}
