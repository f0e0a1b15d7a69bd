/*
 * Holds process-wide mutable speech settings and related state as static fields, most of them
 * numbers or flags kept as strings; any class can read or overwrite them without locking.
 */
package me.dalretia.voiceread.base;

import android.graphics.Bitmap;

import me.dalretia.text2voice.entity.Voicer;

public class BaseVoiceInfo {
    public static String yindiao = "50";
    public static String yusu = "60";
    public static String yinliang = "60";
    public static String fayinren = "xiaoqi";
    public static Bitmap erweima;
    public static String imei = "";
    public static String type = "xunfei";
    public static String fading = "false";
    public static String yinpinliu = "3";
    public static String qinggan = "neutral";
    public static boolean isFirst = false;
    public static int jifen = 0;
    public static int invalidate = 30;
    public static boolean open = false;
    public static String miyao = "YOUR_SECRET_KEY";
    /**
     * 阿里token
     */
    public static String AliToken="";

    /**
     * A GB2312 XML template with sourceText2Voice and contentText2Voice as placeholder tokens
     * inside an environment element set to repeat with mix 40.
     */
    public static String musicXml = "<?xml version=\"1.0\" encoding=\"GB2312\"?>" +
            "<speak xml:lang=\"cn\">" +
            "<environment  repeat=\"yes\" src=\"sourceText2Voice\" mix=\"40\" >contentText2Voice</environment></speak>";

    /**
     * Null until assigned.
     */
    public static Voicer voicer;//当前选择的配音人
}
