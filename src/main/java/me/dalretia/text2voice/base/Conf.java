/*
 * Holds process-wide settings, storage paths, flags and shared lists as public static fields that
 * any code may read or reassign.
 */
package me.dalretia.text2voice.base;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.entity.ShareNews;
import me.dalretia.text2voice.entity.TiCi;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.entity.Version;
import me.dalretia.text2voice.entity.WxFile;

public class Conf {
    /**
     * This preference file name differs from the "text2voice" file used by TokenManager and
     * BaseApplication.
     */
    public static final String PREFER_NAME = "me.dalretia.text2voice.setting";
    public static User user = new User();
    public static Version version = new Version();
    public static boolean huodong = false;
    public static ShareNews shareNews = new ShareNews();
    /**
     * Static initialisers here call BaseApplication.getInstance(), so Conf must not be loaded
     * before the application's onCreate has set that instance.
     */
    public static String VOICE_PATH = BaseApplication.getInstance().getExternalFilesDir(null) .getPath()+"/Voice/";
    public static String VOICE_NAME = "text2voice.wav";
    public static List<WxFile> wxFileList = new ArrayList<>();
    /**
     * This path is built from the shared external storage root, not from the app-specific files
     * directory used by the paths above.
     */
    public static String baseFileShareUrl = Environment.getExternalStorageDirectory().getPath() +"/Text2Voice/files/";
    public static long currentTime = 0L;
    public static String XKey = "";
    public static String baiduttsData = BaseApplication.getInstance().getExternalFilesDir(null) .getPath()+"/data";
    public static String yunzhishengttsData = BaseApplication.getInstance().getExternalFilesDir(null) .getPath()+"/tts";
    public static String TIPS = "ACTION_TIPS";
    public static int REFRESH = 22;
    public static int LOADMORE = 7;
    public static String SOUND_NAME = "soundchange_.wav";
    public static String SOUNDCHANGE_NAME = "soundchange.wav";
    public static String MUSIC_NAME = "bg_music_temp.wav";
    public static String province = "";
    public static String waterUrl = "https://downloads.example/apk/watermark.apk";
    /**
     * The time is read once, when the class is first loaded, and not each time the field is read.
     */
    public static long CURRENT_TIME = System.currentTimeMillis();
    public static boolean VIP = false;
    public static boolean AppStore = false;
    public static boolean login = false;
    public static List<WxFile> wxList = new ArrayList<>();
    public static int position = 0;
    public static List<TiCi> ticiList = new ArrayList<>();
    public static String IPAddress = "";
    public static boolean MSG_CHECK = false;

}
