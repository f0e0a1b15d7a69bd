/*
 * Shared static configuration: storage paths, file names, paging codes, login and VIP flags. The
 * paths call BaseApplication.getContext() while Conf is first initialised, so Conf must not be
 * touched before the application context exists.
 */
package me.dalretia.voiceread.base;

import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.voiceread.entity.Version;

public class Conf {
    public static final String PREFER_NAME = "me.dalretia.voiceread.setting";
    public static Version version = new Version();

    public static String XKey = "";

    public static boolean huodong = false;
    /**
     * getExternalFilesDir(null) returns null when shared storage is unavailable, which would make
     * this initialiser throw; the trailing slash lets names such as VOICE_NAME be appended
     * directly.
     */
    public static String VOICE_PATH = BaseApplication.getContext().getExternalFilesDir(null).getPath() + "/Voice/";
    public static String VOICE_NAME = "voiceread.wav";
    public static long currentTime = 0;

    public static String baiduttsData = BaseApplication.getContext().getExternalFilesDir(null).getPath() + "/data";
    public static String yunzhishengttsData = BaseApplication.getContext().getExternalFilesDir(null).getPath() + "/tts";

    public static String TIPS = "ACTION_TIPS";
    public static int REFRESH = 22;
    public static int LOADMORE = 7;
    public static String SOUND_NAME = "soundchange_.wav";
    public static String SOUNDCHANGE_NAME = "soundchange.wav";
    public static String MUSIC_NAME = "bg_music_temp.wav";
    public static String province = "";

    public static String editVideoUrl = "https://files.example/apk/watermark.apk";

    public static String TOKEN = "";
    public static boolean login =false;
    /**
     * Captured once at class initialisation and not refreshed here.
     */
    public static long CURRENT_TIME = System.currentTimeMillis();

    public static boolean VIP = false;

    public static boolean AppStore =false;//是否是应用市场
}
