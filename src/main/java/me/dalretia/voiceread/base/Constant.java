/*
 * Static paths, sizes, paging codes and an APK URL; VOICE_PATH is computed from
 * BaseApplication.getInstance() when this class first loads.
 */
package me.dalretia.voiceread.base;

import me.dalretia.text2voice.base.BaseApplication;

public class Constant {
    public static String VOICE_PATH = BaseApplication.getInstance().getExternalFilesDir(null).getPath() + "/Voice/";
    public static String VOICE_NAME = "voiceread.wav";
    public static int screenWidth = 600;
    public static int REFRESH = 22;
    public static int LOADMORE = 7;
    public static String apkUrl="https://files.example/apk/app.apk";
}
