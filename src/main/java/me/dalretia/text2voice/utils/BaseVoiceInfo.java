/*
 * Holds app-wide settings as public static fields that any class can read or overwrite: the
 * current voice parameters, the chosen Voicer and BgmMusic, and various flags and strings. The
 * fields are not synchronized, and the class has no methods or constructors of its own.
 */
package me.dalretia.text2voice.utils;

import android.graphics.Bitmap;

import me.dalretia.text2voice.entity.BgmMusic;
import me.dalretia.text2voice.entity.Voicer;

public class BaseVoiceInfo {

    // 发音人
    public static String fayinren = "xiaoqi";
    // 情感
    public static String qinggan = "neutral";
    // 音调
    public static String yindiao = "50";
    // 音量
    public static String yinliang = "60";
    // 语速
    public static String yusu = "50";
    // 音频流
    public static String yinpinliu = "3";

    /**
     * Template in which sourceText2Voice and contentText2Voice appear as literal tokens inside an
     * environment element with repeat and mix attributes. The XML header declares GB2312 encoding.
     */
    public static String musicXml = "<?xml version=\"1.0\" encoding=\"GB2312\"?>" + "<speak xml:lang=\"cn\">"
            + "<environment  repeat=\"yes\" src=\"sourceText2Voice\" mix=\"40\" >" + "contentText2Voice"
            + "</environment>" + "</speak>";

    public static int invalidate = 30;

    public static boolean isFirst = false;

    public static int jifen = 0;

    public static String imei = "";

    public static Bitmap erweima = null;

    public static boolean open = false;

    public static String miyao = "text2voice";

    // 当前配音人，WelcomeActivity 设置
    public static Voicer voicer;
    // 当前配音人的类型（"clone" 为克隆声音）
    public static String type = "";
    // 当前背景音乐，WelcomeActivity 设置
    public static BgmMusic bgmMusic;
    // 阿里token
    public static String AliToken = "";
    // 朗读用的发音人
    public static String speaker = "xiaoqi";

}
