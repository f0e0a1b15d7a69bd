/*
 * Keeps process-wide settings in public static fields that any class can read or overwrite; the
 * strings start with fixed default values, the counter at zero and the bitmap as null.
 */
package com.garsavan.text2pic.tools;

import android.graphics.Bitmap;

public class BaseVoiceInfo {

    public static String fayinren = "xiaoqi";
    public static String qinggan = "neutral";
    public static String yindiao = "50";
    public static String yinliang = "50";
    public static String yinpinliu = "3";
    
    public static int jifen = 0;
    public static String imei = "";
    public static Bitmap erweima = null;//二维码
    public static boolean open = false;//积分开关
    public static String miyao = "text2voice";
}
