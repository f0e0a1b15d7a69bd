package me.dalretia.text2voice.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.entity.WxFile;

/**
 * The app's helpers: those of the read-aloud app's Utils, plus media-store, WeChat-file,
 * check-in, date-range and playback-speed helpers of its own.
 */
public class Utils extends me.dalretia.voiceread.utils.Utils {

    /** Playback speeds of the players' speed lists; index 2 is normal speed. */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    private static final String[] SPEED_TEXTS = {"0.5X", "0.75X", "1.0X", "1.25X", "1.5X", "2.0X"};
    /** Characters read aloud per second, for reading-time estimates. */
    private static final int CHARS_PER_SECOND = 4;
    /** Where the granted Android/data document tree starts (see WxFragment). */
    private static final String DATA_TREE_URI = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";

    /** Makes a saved audio file known to the media store, so players and pickers list it. */
    public static void insertAudio(Context context, String path, boolean isMp3) {
        scanFile(context, path, isMp3 ? "audio/mpeg" : "audio/x-wav");
    }

    /** After a saved audio file has changed: the media store reads it again. */
    public static void updateAudio(Context context, String path, boolean isMp3) {
        insertAudio(context, path, isMp3);
    }

    public static void insertVideo(Context context, String path) {
        scanFile(context, path, "video/mp4");
    }

    public static void insertImage(Context context, String path) {
        scanFile(context, path, "image/png");
    }

    private static void scanFile(Context context, String path, String mimeType) {
        if (context == null || TextUtils.isEmpty(path) || !new File(path).exists()) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, new String[]{mimeType}, null);
    }

    /** The id that the speech SDKs are given: ANDROID_ID, else an id made once and kept. */
    public static String getDeviceId() {
        Context context = BaseApplication.getInstance();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = getString(context, "device_id");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString().replace("-", "");
                putString(context, "device_id", id);
            }
        }
        return id;
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The document of a WeChat file under the granted Android/data tree; dir is the file's
     * copyDir, e.g. "/com.tencent.mm/MicroMsg/x/voice2/ab".
     */
    public static DocumentFile getDocumentFileFromPath(Context context, String dir, String name) {
        String documentId = "primary:Android/data" + (dir.startsWith("/") ? "" : "/") + dir + "/" + name;
        return DocumentFile.fromSingleUri(context, Uri.parse(DATA_TREE_URI + "/document/" + Uri.encode(documentId)));
    }

    /** Copies a WeChat file, reached through the document tree, to destPath. */
    public static boolean copyToSdcard(Context context, String copyDir, String name, String destPath) {
        DocumentFile source = getDocumentFileFromPath(context, copyDir, name);
        if (source == null) {
            return false;
        }
        File dest = new File(destPath);
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        try (InputStream in = context.getContentResolver().openInputStream(source.getUri());
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Whether the text holds a Chinese character. */
    public static boolean isChinese(String text) {
        return text != null && Pattern.compile("[\u4e00-\u9fa5]").matcher(text).find();
    }

    public static void putLastCheckinTime(Context context, long time) {
        SharedPreferences p = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        p.edit().putLong("lastCheckinTime", time).apply();
    }

    /** 0 when no check-in has been kept on this device. */
    public static long getLastCheckinTime(Context context) {
        SharedPreferences p = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        return p.getLong("lastCheckinTime", 0L);
    }

    /** Now: the upper bound of the today, week and month filters. */
    public static long getTodayDateMills() {
        return System.currentTimeMillis();
    }

    /** 00:00 of today. */
    public static long getTodayEndDateMills() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Seven days ago. */
    public static long getWeekDateMills() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        return calendar.getTimeInMillis();
    }

    /** One month ago. */
    public static long getMonthDateMills() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTimeInMillis();
    }

    public static String getGeneralDate2(long date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(date));
    }

    public static void openAPP(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Toast.makeText(context, "未安装该应用", Toast.LENGTH_SHORT).show();
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens QQ's join-group page for the group key; false when QQ is not installed. */
    public static boolean joinQQGroup(Context context, String key) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未安装手机QQ或版本不支持", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /** The speed at an index of the players' speed list; out of range gives 1.0. */
    public static float getSpeed(int index) {
        return index >= 0 && index < SPEEDS.length ? SPEEDS[index] : 1.0f;
    }

    public static String getSpeedString(int index) {
        return index >= 0 && index < SPEED_TEXTS.length ? SPEED_TEXTS[index] : "1.0X";
    }

    /** Seconds to read count characters aloud, at least 1 for any text. */
    public static String getMillsText(int count) {
        if (count <= 0) {
            return "0";
        }
        return String.valueOf(Math.max(1, Math.round(count / (float) CHARS_PER_SECOND)));
    }

    /** Copies of the files, so changes to them leave the originals as they were. */
    public static List<WxFile> deepCopy(List<WxFile> src) {
        List<WxFile> copy = new ArrayList<>();
        for (WxFile file : src) {
            Parcel parcel = Parcel.obtain();
            try {
                file.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                copy.add(WxFile.CREATOR.createFromParcel(parcel));
            } finally {
                parcel.recycle();
            }
        }
        return copy;
    }
}
