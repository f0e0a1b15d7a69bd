package me.dalretia.voiceread.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.TextString;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.utils.WavUtils;
import me.dalretia.text2voice.view.SystemBarTintManager;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.base.Constant;
import me.dalretia.voiceread.db.DBManager;
import me.dalretia.voiceread.entity.Read;
import me.dalretia.voiceread.service.FloatService;
import me.dalretia.voiceread.ui.InputActivity;
import me.dalretia.voiceread.ui.SetActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Utils {


    /**
     * Inflated float layout shared by initFloatView and removeFloatView; it is inflated once and
     * reused, and removeFloatView sets it back to null after detaching it from the window manager.
     */
    static View view;
    /**
     * Text of the current reading run. read stores its argument here so onCompleted can pass the
     * full text back to read for the next piece, and onBufferProgress builds the saved record from
     * it. In the save-only URL path, getSource stores it as the record's URL.
     */
    private static String content = "";
    /**
     * Replaced by every read call; the synthesis listener adds the finished record through it and
     * then closes it.
     */
    private static DBManager dbManager;
    /**
     * Selects what getSource does with a fetched page: true speaks it, false only stores it as a
     * Read record without audio.
     */
    private static boolean canRead;
    /**
     * Pieces of the text being spoken. It is null or empty for a single-piece run, which sends
     * onBufferProgress to its single-record branch; read fills it from splitLongText when the text
     * is longer than 3000 characters.
     */
    private static List<String> bags;// 存放的数据
    /**
     * Index into bags of the piece currently being synthesised. Callers reset it to 0 before a new
     * run, and only onCompleted advances it.
     */
    private static int position = 0;
    /**
     * Context kept for the synthesis listener and the JavaScript bridge, whose callbacks receive
     * none; read and getSource both use it to reach the database and the synthesizer.
     */
    private static Context mContext;


    private static int TYPE_NORMAL;
    /**
     * Pattern shared by getDate(), getEndDate, getEndTimeDate and getAddEndDate; getCurrentDate
     * parses the same literal pattern, so strings from these methods can be turned back into
     * milliseconds.
     */
    private static final String date = "yyyy年MM月dd日 HH时mm分ss秒";

    /**
     * ECB mode takes no IV, so cipher.init needs only the key, and equal plaintext with an equal
     * key always gives equal ciphertext. PKCS5 padding rounds the input up to whole 16-byte
     * blocks.
     */
    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";
    private static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;


    private static Notification notification;
    private static NotificationManager notificationManager;
    private static RemoteViews remoteViews;
    private static NotificationCompat.Builder builder;

    // 合成监听器
    private static SynthesizerListener mSynListener = new SynthesizerListener() {

        @Override
        public void onEvent(int eventType, int isLast, int arg2, Bundle obj) {
        }

        // Saves exactly one Read record per run once buffering reaches 100 percent. For a split
        // text only the last piece triggers it. Example: 7000 characters in three pieces; pieces 0
        // and 1 reach 100 and do nothing, and at position 2 the files "-0", "-1" and "-2" are
        // merged into the base file before the record is written.
        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {

            if (percent == 100) {
                if (bags != null && bags.size() > 0) {
                    // Earlier pieces skip saving; their audio stays in the per-piece files until
                    // the last piece completes buffering.
                    if (position == bags.size() - 1) {
                        // Text over 3000 characters was saved piece by piece; the pieces are
                        // joined into the file that the record names.
                        if (content.length() > 3000) {
                            // The "-i" suffix must match the tts_audio_path that read set for
                            // position i, or the merge would look for files that were never
                            // written.
                            List<File> pieces = new ArrayList<>();
                            for (int i = 0; i < bags.size(); i++) {
                                pieces.add(new File(Constant.VOICE_PATH + Constant.VOICE_NAME + "-" + i));
                            }
                            try {
                                // A merge failure is only printed; the record below is still saved
                                // and points at the base file path.
                                WavUtils.mergeWav(pieces, new File(Constant.VOICE_PATH + Constant.VOICE_NAME));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Read read = new Read();
                        // Html.fromHtml strips markup, so the stored content and URL check use
                        // plain text, as getSource supplies text already stripped in the speaking
                        // path.
                        String result = Html.fromHtml(content).toString();
                        // Title is the first 30 characters of the stripped text; when the stripped
                        // text is 30 characters or fewer, content is used as it stands.
                        read.setTitle(result.length() > 30 ? result.substring(0, 30) : content);
                        read.setFileUrl(Constant.VOICE_PATH + Constant.VOICE_NAME);
                        // A text that starts with "https" is recorded as its own URL; anything
                        // else gets an empty URL.
                        if (result.startsWith("https")) {
                            read.setUrl(result);
                        } else {
                            read.setUrl("");
                        }
                        read.setTime(System.currentTimeMillis());
                        read.setVoice("");
                        read.setType("wav");
                        read.setDuration("");
                        read.setContent(result);
                        read.setMark("");
                        // dbManager was created by the latest read call, so the record goes
                        // through the manager belonging to the last piece and is closed right
                        // after.
                        dbManager.add(read);
                        dbManager.closeDB();

                    }
                } else {
                    // Single-piece branch, reached when bags is null (plain text from the dialog
                    // or readDirect) or empty (short page from getSource); it builds the same
                    // record as the last-piece branch, without any merge.
                    Read read = new Read();
                    String result = Html.fromHtml(content).toString();
                    read.setTitle(result.length() > 30 ? result.substring(0, 30) : content);
                    read.setFileUrl(Constant.VOICE_PATH + Constant.VOICE_NAME);
                    if (result.startsWith("https")) {
                        read.setUrl(result);
                    } else {
                        read.setUrl("");
                    }
                    read.setTime(System.currentTimeMillis());
                    read.setVoice("");
                    read.setType("wav");
                    read.setDuration("");
                    read.setContent(result);
                    read.setMark("");
                    dbManager.add(read);
                    dbManager.closeDB();

                }
            }

        }

        @Override
        public void onSpeakBegin() {
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // Progress is only logged; nothing else depends on it.
            Log.i("info", "onSpeakProgress" + percent);
        }

        // Chains the pieces: after a piece completes without error and more remain, position moves
        // on and read is called again with the full text, which re-splits it and speaks
        // bags.get(position). Example: with three pieces, completion of piece 0 makes position 1
        // and piece 1 is written to the "-1" file. An error stops the chain, so the last-piece
        // save in onBufferProgress never runs.
        @Override
        public void onCompleted(SpeechError error) {
            if (error == null && bags != null && position < bags.size() - 1) {
                position++;
                read(mContext, content);
            }
        }
    };

    /**
     * Colours the status bar from a colour resource id. On API 19 to 20 it makes the bar
     * translucent and paints a tint view behind it; on 21 and later it sets the bar colour
     * directly. Below API 19 nothing changes.
     */
    public static void setStatusBar(Activity mContext, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT        //>=19    4.4及以上 并且小于5.0
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mContext.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(
                    mContext);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(false);
            // 使用颜色资源
            tintManager.setStatusBarTintColor(mContext.getResources().getColor(color));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //改变颜色
            Window window = mContext.getWindow();
            // setStatusBarColor only takes effect when the window draws system bar backgrounds and
            // the translucent flag is cleared, so both flag changes must come before setting the
            // colour.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(color));
            ViewGroup contentView = mContext.findViewById(android.R.id.content);
            // The first child of the content frame is the activity's own layout; setting
            // fitsSystemWindows on it keeps its content out from under the status bar. It is null
            // if setContentView has not run yet, hence the check.
            View mChildView = contentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, true);
            }
        }
    }

    /**
     * Three API ranges are handled: 19 to 20 use the tint manager for both bars, 21 to 22 colour
     * both bars and pad the activity layout, and 23 and later lay the content out behind the bars
     * while the decor view's fitsSystemWindows supplies the padding.
     */
    public static void setStatusBarWithBottom(Activity activity, int topColor, int bottomColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT        //>=19    4.4及以上 并且小于5.0
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(
                    activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(false);
            // 使用颜色资源
            tintManager.setTintColor(activity.getResources().getColor(topColor));
            tintManager.setNavigationBarTintColor(activity.getResources().getColor(bottomColor));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //改变颜色

            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(topColor));
            window.setNavigationBarColor(activity.getResources().getColor(bottomColor));
            ViewGroup contentView = activity.findViewById(android.R.id.content);
            View mChildView = contentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0及以上系统
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //让 ContentView 延伸到状态栏
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            //为获取系统分配的属性的 View 设置 fitsSystemWindows 属性
            decorView.setFitsSystemWindows(true);
            //设置状态栏和导航栏颜色
            window.setStatusBarColor(ContextCompat.getColor(activity, topColor));
            window.setNavigationBarColor(ContextCompat.getColor(activity, bottomColor));
        }
    }


    /**
     * Each character is drawn independently from the 62 letters and digits in base; a length of 0
     * or less returns an empty string.
     */
    public static String getRandomString(int length) { //length表示生成字符串的长度
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Collapses the notification shade through reflection on the "statusbar" system service,
     * choosing the method name by API level; any failure, such as a missing method or denied
     * permission, is printed and otherwise ignored.
     */
    public static void minStatusBar(Context mContext) {
        try {
            Object statusBarService = mContext.getSystemService("statusbar");
            //API 16及以下用"collapse",之后版本用"collapsePanels".
            String methodName = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) ? "collapse" : "collapsePanels";
            Method collapse = statusBarService.getClass().getMethod(methodName);
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a type key to its Chinese label; unknown keys get the generic label, and a null type
     * throws because equals is called on it.
     */
    public static String getCodeType(String type) {
        if (type.equals("text")) {
            return "文本二维码";
        } else if (type.equals("wifi")) {
            return "WIFI二维码";
        } else if (type.equals("tel")) {
            return "电话二维码";
        } else if (type.equals("image")) {
            return "图片二维码";
        } else if (type.equals("url")) {
            return "网址二维码";
        } else if (type.equals("audio")) {
            return "录音二维码";
        }
        return "二维码";
    }

    public static String getDate(long time) {
        // A new formatter is created per call, using the default locale and time zone of the
        // device.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy年MM月dd日 HH:mm:ss");
        return dateFormat.format(new Date(time));
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, or null if MD5 or UTF-8 were
     * unavailable.
     */
    public static String key2Md5(final String _key) {
        @SuppressWarnings("UnusedAssignment")
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = null;
            bytes = md5.digest(_key.getBytes("UTF-8"));
            final StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (final byte b : bytes) {
                // Masking removes the sign so every byte maps to 0 to 255; for example, byte -1
                // becomes 255 and is written as "ff".
                final int _b = b & 0xFF;
                // Values below 16 give a single hex digit, so a "0" is prepended to keep two
                // digits per byte: 10 becomes "0a".
                if (_b < 0x10) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(_b));
            }

            return builder.toString();

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
        }
        return null;
    }

    /**
     * Bitmap转Byte数组
     *
     * @param needRecycle 是否需要回收
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        // Encodes the bitmap as PNG, where the quality argument 100 has no effect because PNG is
        // lossless. Recycling comes after compress, so the pixels are read before they are
        // released; closing a ByteArrayOutputStream does nothing, so its catch never runs.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();

        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 通过当前时间生成订单号
     *
     * @return 订单号
     */
    public static String buildTransaction(final String type) {
        // The id is the optional type prefix followed by the current millisecond count, so two
        // calls within the same millisecond with the same type return the same string.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    // 获取手机屏幕宽度
    public static int getScreenWidth(Context context) {
        // Returns the width in pixels of the default display as reported by DisplayMetrics;
        // initFloatView halves it for the starting x position.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    // 获取手机屏幕高度
    public static int getScreenHeight(Context context) {
        // Returns the height in pixels of the default display; initFloatView halves it for the
        // starting y position.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Shows a dialog above other apps with settings, close, read and list actions for the given
     * text. The read and list buttons route through the shared static state: URLs go to parseText
     * and plain text is either spoken through read or saved as a text-only record.
     */
    public static void toastWindow(Context context, String text) {

        final Dialog dialog = new Dialog(context, R.style.POLICY_DIALOG);
        dialog.setContentView(R.layout.layout_dialog);
        ImageView iv_set = dialog.findViewById(R.id.iv_set);
        ImageView iv_close = dialog.findViewById(R.id.iv_close);
        TextView tv_read = dialog.findViewById(R.id.tv_read);
        TextView tv_list = dialog.findViewById(R.id.tv_list);
        // The window type must be set before show(); from API 26 only TYPE_APPLICATION_OVERLAY may
        // appear over other apps, and both types need the overlay permission that canToastSystem
        // requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY); //设置对话框置顶显示
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); //设置对话框置顶显示
        }
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // The chained assignment also stores the width in Constant.screenWidth as a side effect.
        int screenWidth = Constant.screenWidth = display.widthPixels;
        // Division happens before multiplication, so a 1080-pixel screen gives 1080 / 3 * 2 = 720.
        params.width = screenWidth / 3 * 2;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        iv_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SetActivity.class);
                // The context may not be an activity, and starting an activity from one requires a
                // new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();


            }
        });

        tv_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save-only mode. For a URL, content is set to the URL so getSource records it as
                // the page's address; plain text is stored at once with a 10-character title and
                // no audio file.
                canRead = false;

                if (text.startsWith("http")) {
                    dialog.dismiss();
                    mContext = context;
                    content = text;
                    parseText(context, text);
                } else {
                    DBManager manager = new DBManager(context);
                    Read read = new Read();
                    read.setFileUrl("");
                    read.setContent(text);
                    read.setUrl("");
                    read.setVoice("");
                    read.setTime(System.currentTimeMillis());
                    read.setType("");
                    read.setDuration("");
                    read.setMark("");
                    read.setTitle(text.length() > 10 ? text.substring(0, 10) : text);
                    manager.add(read);
                    manager.closeDB();
                    dialog.dismiss();
                }
            }
        });

        tv_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speak mode. A URL is fetched and getSource calls read with the page text; plain
                // text resets position and bags so the listener treats it as a new run.
                canRead = true;
                dialog.dismiss();
                if (text.startsWith("http")) {
                    mContext = context;
                    parseText(context, text);
                } else {
                    position = 0;
                    bags = null;
                    read(context, text);
                }
            }
        });
    }


    public static void readDirect(Context context, String text) {
        canRead = true;
        if (text.startsWith("https")) {
            mContext = context;
            parseText(context, text);
        } else {
            position = 0;
            bags = null;
            read(context, text);
        }
    }

    /**
     * Only checks on API 23 and later; when the overlay permission is missing it shows a toast and
     * opens the system page where the user can grant it, and returns without waiting for the
     * result.
     */
    public static void canToastSystem(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {//Android6.0申请权限
                Toast.makeText(context, "请开启悬浮窗权限", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Reads the whole of assets/test.txt, taking available() as its size and decoding with the
     * default charset; any failure returns an empty string.
     */
    public static String getTextFromAssets(Context context) {
        String text = "";
        try {
            InputStream is = context.getAssets().open("test.txt");
            int len = is.available();
            byte[] buffer = new byte[len];
            is.read(buffer);
            is.close();
            text = new String(buffer);
        } catch (Exception e) {

        }
        return text;
    }


    /**
     * Fetches the page with Jsoup and returns the inner HTML of the element with id "js_content",
     * or an empty string when it is missing or the fetch fails. The request blocks, and Android
     * throws on network access from the main thread.
     */
    public static String getParseHtml(String url) {
        String str = "";
        Document doc = null;
        try {
            doc = Jsoup.connect(url).get();
            Element element = doc.getElementById("js_content");
            if (element != null) {
                str = element.html();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;

    }

    /**
     * Synthesises one piece to a wav file. Every call creates a new synthesizer and DBManager and
     * applies the voice settings from BaseVoiceInfo. A text over 3000 characters is split again on
     * every call, and the piece at the current position is spoken, so the caller must set position
     * and bags before the first call of a run.
     */
    private static void read(Context context, String text) {

        dbManager = new DBManager(context);
        SpeechSynthesizer mTts = SpeechSynthesizer.createSynthesizer(context, null);
        mTts.setParameter("voice_name", BaseVoiceInfo.fayinren);
        mTts.setParameter("speed", BaseVoiceInfo.yusu);
        mTts.setParameter("emot", BaseVoiceInfo.qinggan);
        mTts.setParameter("pitch", BaseVoiceInfo.yindiao);
        mTts.setParameter("tts_fading", BaseVoiceInfo.fading);
        mTts.setParameter("volume", BaseVoiceInfo.yinliang);
        mTts.setParameter("engine_type", "cloud");
        mTts.setParameter("audio_format", "wav");
        // Each piece of a split text gets its own file, so a later piece doesn't overwrite it.
        mTts.setParameter("tts_audio_path", Constant.VOICE_PATH + Constant.VOICE_NAME + (text.length() > 3000 ? "-" + position : ""));


        // Kept so onCompleted can call read again with the full text rather than only the current
        // piece.
        content = text;
        // 将停顿标记转换为合成引擎的停顿指令
        if (text.length() > 3000) {
            // Splitting is deterministic, so the same text gives the same pieces on every call and
            // position selects the matching piece each time.
            bags = splitLongText(text, 3000);
            mTts.startSpeaking(bags.get(position).replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]").replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]").replaceAll("\\[10秒\\]", "[p10000]") + "", mSynListener);
        } else {
            mTts.startSpeaking(text.replaceAll("\\[0.5秒\\]", "[p500]")
                    .replaceAll("\\[1秒\\]", "[p1000]").replaceAll("\\[3秒\\]", "[p3000]")
                    .replaceAll("\\[5秒\\]", "[p5000]").replaceAll("\\[10秒\\]", "[p10000]") + "", mSynListener);
        }
    }


    /**
     * Loads the URL in an off-screen WebView with JavaScript enabled and exposes
     * InJavaScriptLocalObj as window.java_obj. When loading finishes, injected script passes the
     * page's full outerHTML to getSource, which decides between saving and speaking. WebView must
     * be created on the main thread.
     */
    public static void parseText(Context context, String url) {

        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new InJavaScriptLocalObj(),
                "java_obj");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view,
                                       String url) {
                // onPageFinished can fire more than once for a page, and each call sends the HTML
                // to getSource again.
                view.loadUrl("javascript:window.java_obj.getSource(document.documentElement.outerHTML);void(0)");
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(url);

    }

    /**
     * Cuts the text into fixed 3000-character pieces with no regard to sentences. Example: 7000
     * characters give 3000, 3000 and 1000; exactly 6000 give two pieces, and an empty text gives
     * an empty list.
     */
    public static List<String> getList(String text) {
        List<String> list = new ArrayList<>();
        int length = 3000;
        int len = text.length();
        while (len >= length) {
            String result = text.substring(0, length);
            list.add(result);
            text = text.substring(result.length());
            len = text.length();
        }

        if (len < length && len > 0) {
            list.add(text);
        }
        return list;
    }


    public static String getVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // getPackageInfo returns null on failure, in which case this line throws a
        // NullPointerException.
        return "V " + packageInfo.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo.versionCode;
    }


    private static PackageInfo getPackageInfo(Context context) {
        // The package info is looked up for this app's own package name; any exception is printed
        // and null is returned.
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void putInt(Context context, int count) {
        // commit() writes synchronously and blocks the calling thread until the preference file is
        // saved.
        SharedPreferences p = context.getSharedPreferences("videoVip", Context.MODE_PRIVATE);
        p.edit().putInt("count", count).commit();
    }

    public static int getInt(Context context) {
        SharedPreferences p = context.getSharedPreferences("videoVip", Context.MODE_PRIVATE);
        // Returns 0 when the count has never been stored.
        return p.getInt("count", 0);
    }


    /**
     * 判断网路是否连接
     */
    public static boolean isNetworkAvailable(final Activity activity) {
        // Returns true if any network the system reports is in the CONNECTED state, not just the
        // active one; the application context is used for the service lookup.
        final Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取网络连接管理的对象
            final NetworkInfo[] info = connectivityManager
                    .getAllNetworkInfo();

            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Cuts the string into count-sized pieces and ends the loop when substring throws. Example:
     * length 7, count 3 gives [0,3), [3,6) and [6,7), then start 9 is past the end and the
     * exception ends the loop. When the length is an exact multiple of count, substring(len, len)
     * first adds an empty string before the next call throws.
     */
    public static List<String> getListStr(String str, int count) {

        System.out.println(str);
        List<String> list = new ArrayList<>();
        int len = str.length();
        int size = count;
        int start = 0;
        while (true) {
            String result;
            try {
                if (size >= len) {
                    result = str.substring(start, len);
                } else {
                    result = str.substring(start, size);
                }
            } catch (Exception e) {
                break;
            }

            start = size;
            size += count;
            list.add(result);
            System.out.println("文本：" + result);
        }
        return list;
    }

    //str : String参数
    //substrLength ： 每段截取的数目（如需求是每6个截取一段即传递6）
    public static List<String> getStrList(String str, int substrLength) {
        //求得截取的段数
        int i = str.length() / substrLength;
        // Counts pieces by rounding up: 12 characters with substrLength 5 give 12 / 5 = 2 with
        // remainder 2, so three pieces. A substrLength of 0 throws ArithmeticException.
        if (str.length() % substrLength == 0) {
            return getStrList(str, substrLength, i);

        } else {
            return getStrList(str, substrLength, i + 1);

        }
    }

    //重载的getStrList
    public static List<String> getStrList(String str, int substringLength, int f) {

        // Each piece comes from the clamping substring helper below, so the last piece may be
        // shorter; if f asks for more pieces than the text holds, a start equal to the length adds
        // "" and a start past it adds null.
        List<String> list = new ArrayList<>();
        //以substringLength = 5，f = 3 为例，步骤如下：
        for (int i = 0; i < f; i++) {
            //第一段   0 * 5 = 0  ,  (0+1) * 5 = 5
            // 第二段   1 * 5 = 5  ,   (1+1) * 5 = 10
            // 第三段   2 * 5 = 10  ,   (2+1) * 5 = 15 .... i* substringLength,(i+1)*substringLength
            list.add(substring(str, i * substringLength, (i + 1) * substringLength));

        }
        return list;

    }

    public static String substring(String str, int f, int t) {
        // Only a start past the end gives null; a start equal to the length gives an empty string,
        // and an end past the length is clamped to it.
        if (f > str.length()) return null;
        if (t > str.length()) {
            return str.substring(f, str.length());
        } else {
            return str.substring(f, t);
        }
    }

    /**
     * Cuts pieces of at most length characters at the last space inside each window, falling back
     * to a hard cut when no space is found after position 0. Example: "ab cd ef" with length 4
     * gives "ab", then " cd", then " ef"; the space stays at the start of the next piece.
     */
    public static List<String> getStringList(String inputString, int length) {    //按空格截取字符串
        List<String> list = new ArrayList<>();

        while (inputString.length() >= length) {
            int index = inputString.substring(0, length).lastIndexOf(" ");
            String result = inputString.substring(0, index > 0 ? index : length);
            list.add(result);
            inputString = inputString.substring(result.length());

        }
        if (inputString.length() < length && inputString.length() > 0) {
            list.add(inputString);
        }
        for (int i = 0; i < list.size(); i++) {
            System.out.println("文本2：" + list.get(i));
        }
        return list;

    }


    /**
     * Splits at Chinese and ASCII punctuation, then rebuilds pieces, adding each delimiter back
     * from the original string by tracking the offset len. Example: "ab，cd。e" with length 4 gives
     * "ab，", "cd。" and "e". The +1 reserves room for the delimiter; one segment longer than length
     * is kept whole, so a piece can exceed length.
     */
    public static List<String> splitLongText(String inputString, int length) {
        String[] split = inputString.split("[、，。；？！,!\\?]");
        StringBuilder sb = new StringBuilder();
        List<String> list = new ArrayList<>();
        int len = 0;
        for (int i = 0; i < split.length; i++) {
            if (sb.length() + split[i].length() + 1 > length) {
                list.add(sb.toString());
                sb.delete(0, sb.length());
            }
            sb.append(split[i]);
            len += split[i].length();
            // len is the offset just past the current segment; the character there is the
            // delimiter that split removed, and it is appended to keep the text intact.
            if (len < inputString.length()) {
                sb.append(inputString.charAt(len));
                len++;
            }
        }
        if (sb.length() > 0) {
            list.add(sb.toString());
        }
        return list;
    }

    /**
     * Same scheme as splitLongText, with line breaks added as delimiters and each segment trimmed
     * before appending. len still adds the untrimmed segment lengths, so it stays an offset into
     * the trimmed input and picks the right delimiter character.
     */
    public static List<String> splitStringLongText(String inputString, int length) {
        inputString = inputString.trim();
        String[] split = inputString.split("[、，。；？！,!\\?\\r\\n]");
        StringBuilder sb = new StringBuilder();
        List<String> list = new ArrayList<>();
        int len = 0;
        for (int i = 0; i < split.length; i++) {
            if (sb.length() + split[i].trim().length() + 1 > length) {
                list.add(sb.toString());
                sb.delete(0, sb.length());
            }
            sb.append(split[i].trim());
            len += split[i].length();
            if (len < inputString.trim().length()) {
                sb.append(inputString.trim().charAt(len));
                len++;
            }
        }
        if (sb.length() > 0) {
            list.add(sb.toString());
        }
        return list;
    }

    /**
     * Splits input into sentences at Chinese and ASCII sentence punctuation, tabs and line breaks,
     * and appends to each piece the delimiter that ended it, found by running the matcher over the
     * same input in order. Begin and end are running character offsets. Example: "你好。再见！" gives
     * "你好。" at 0 to 3 and "再见！" at 3 to 6.
     */
    public static ArrayList<TextString> stringList(String input) {
        ArrayList<TextString> list = new ArrayList<>();
        Pattern pattern = Pattern.compile("。|！|；|？|\\.|\\!|\\;|\\?|\\t|\\r|\\n");
        Matcher matcher = pattern.matcher(input);
        String[] result = pattern.split(input);
        if (result.length > 0) {
            for (int i = 0; i < result.length; i++) {
                if (matcher.find()) {
                    result[i] = result[i] + matcher.group();
                }

            }

        }
        Log.i("info", "分割：" + result.length);
        int begin = 0;
        for (int i = 0; i < result.length; i++) {
            TextString textString = new TextString();
            textString.setIndex(i);
            textString.setText(result[i]);
            textString.setBegin(begin);
            textString.setEnd(result[i].length() + begin);
            list.add(textString);
            begin += result[i].length();
            Log.i("info", "分割：" + textString.getText());
        }
        return list;
    }


    /**
     * Produces the same pieces as splitStringLongText but without trimming, and wraps each piece
     * in a TextString with its index and character offsets in the input. Example: "ab，cd。e" with
     * length 4 gives offsets 0 to 3, 3 to 6 and 6 to 7.
     */
    public static ArrayList<TextString> getTextStringList(String inputString, int length) {

        ArrayList<TextString> arrayList = new ArrayList<>();
        String[] split = inputString.split("[、，。；？！,!\\?\\r\\n]");
        StringBuilder sb = new StringBuilder();
        List<String> list = new ArrayList<>();
        int len = 0;
        int start = 0;

        for (int i = 0; i < split.length; i++) {
            if (sb.length() + split[i].length() + 1 > length) {
                TextString textString = new TextString();
                textString.setIndex(arrayList.size());
                textString.setBegin(start);
                textString.setEnd(sb.toString().length() + start);
                textString.setText(sb.toString());
                arrayList.add(textString);
                list.add(sb.toString());
                start += sb.toString().length();
                sb.delete(0, sb.length());

            }
            sb.append(split[i]);
            len += split[i].length();
            if (len < inputString.length()) {
                sb.append(inputString.charAt(len));
                len++;
            }
        }
        if (sb.length() > 0) {
            TextString textString = new TextString();
            textString.setIndex(arrayList.size());
            // The last piece is measured back from the end of the input, because this loop does
            // not advance start for it.
            textString.setBegin(inputString.length() - sb.toString().length());
            textString.setEnd(inputString.length());
            textString.setText(sb.toString());
            arrayList.add(textString);
            list.add(sb.toString());
        }
        return arrayList;
    }



    public static String generateTime(long time) {
        // Example: 3,725,000 ms is 3725 seconds, giving 1 hour, 2 minutes, 5 seconds and the text
        // "01:02:05"; 65,000 ms gives "01:05". Locale.US keeps the digits ASCII on any device
        // locale.
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // Looks only at the active network, unlike the Activity overload, which accepts any
        // connected network.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = null;
        if (connectivityManager != null) {
            mNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected() && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return false;
    }

    /**
     * Clears the target folder (stopping at data.zip), then extracts every entry. Each entry's
     * path is checked with ensureInsideDir before anything is created, and a failed check throws
     * ZipException and aborts the rest. folderPath must end with a separator because entry names
     * are appended to it directly. It returns 0 or throws.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
        File desDir = new File(folderPath);
        deleteFile(desDir);
        ZipFile zf = new ZipFile(zipFile);
        try {
            for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                if (entry.isDirectory()) {
                    String str = folderPath + entry.getName();
                    // Only directory names are re-decoded: the ISO-8859-1 bytes are read again as
                    // GB2312. File entries keep the name the zip reader produced.
                    str = new String(str.getBytes("8859_1"), "GB2312");
                    File desFolder = new File(str);
                    ensureInsideDir(folderPath, desFolder);
                    desFolder.mkdir();
                    continue;
                }
                ensureInsideDir(folderPath, new File(folderPath + entry.getName()));
                // getRealFileName creates any missing parent folders, so a file entry can arrive
                // before its directory entry.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(getRealFileName(folderPath, entry.getName())));
                try {
                    InputStream is = new BufferedInputStream(zf.getInputStream(entry));
                    try {
                        int readLen = 0;
                        byte[] buf = new byte[1024];
                        while ((readLen = is.read(buf, 0, 1024)) != -1) {
                            os.write(buf, 0, readLen);
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zf.close();
        }
        // The archive under Conf.baiduttsData is deleted only after every entry has been written,
        // since any exception above leaves the method before this point.
        File data = new File(Conf.baiduttsData + "/data.zip");
        if (data.exists()) {
            data.delete();
        }
        return 0;
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links, so an entry such as "../x"
     * resolves outside base and throws. The separator is added to the prefix so that a sibling
     * like "dirx" does not pass as being inside "dir".
     */
    private static void ensureInsideDir(String folderPath, File target) throws IOException {
        String base = new File(folderPath).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new ZipException("Zip entry outside target dir: " + target.getPath());
        }
    }

    //递归删除文件，遇到data.zip时停止
    public static void deleteFile(File file) {
        // Deletes files only; directories themselves are left in place. Finding data.zip returns
        // from the whole current directory, so any siblings listed after it are not deleted.
        if (file.isDirectory()) {
            //取得这个目录下的所有子文件对象
            File[] files = file.listFiles();
            //遍历该目录下的文件对象
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f.getName().equals("data.zip")) {
                    return;
                }
                deleteFile(f);
            }
        } else if (file.exists()) {
            file.delete();
        }
    }

    //给定根目录，返回一个相对路径所对应的实际文件名.
    public static File getRealFileName(String baseDir, String absFileName) {
        // Creates every missing folder along a '/'-separated entry name and returns the final
        // file. Example: base "/d/" and name "a/b/c.txt" create "/d/a/" and "/d/a/b/" and return
        // "/d/a/b/c.txt". baseDir must end with "/".
        String dirs[] = absFileName.split("/");
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                baseDir = baseDir + dirs[i] + "/";
                File ret = new File(baseDir);
                if (!ret.exists())
                    ret.mkdirs();
            }
            return new File(baseDir, dirs[dirs.length - 1]);
        }
        return new File(baseDir, absFileName);
    }

    public static String getRealPathFromUri(Context context, Uri contentUri) {
        //如果是4.4及以上系统使用这个方法处理图片；
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Document Uris exist from API 19, so only that branch needs the DocumentsContract
            // handling.
            return getRealPathFromUriAboveApi19(context, contentUri);
        } else {//4.4以下系统使用这个方法处理图片；
            return getRealPathFromUriBelowAPI19(context, contentUri);
        }
    }

    private static String getRealPathFromUriBelowAPI19(Context context, Uri uri) {
        return getDataColumn(context, uri, null, null);
    }

    // 适配api19以上,根据uri获取图片的绝对路径
    private static String getRealPathFromUriAboveApi19(Context context, Uri uri) {
        // Resolves document, content and file Uris to a filesystem path, returning null when none
        // applies or the lookup fails.
        String filePath = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // 如果是document类型的 uri, 则通过document id来进行处理
            String documentId = DocumentsContract.getDocumentId(uri);
            if (isMediaDocument(uri)) {// MediaProvider
                // 使用':'分割
                String id = documentId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = {id};
                filePath = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
            } else if (isDownloadsDocument(uri)) {// DownloadsProvider
                try {
                    // A downloads document id must be numeric to be appended to the downloads Uri;
                    // a non-numeric id is caught and filePath stays null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                    filePath = getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // 如果是 content 类型的 Uri
            filePath = getDataColumn(context, uri, null, null);
        } else if ("file".equals(uri.getScheme())) {
            // 如果是 file 类型的 Uri,直接获取图片对应的路径
            filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Queries only the "_data" column and returns its value from the first row, or null on an
     * empty result or any error; the cursor is closed in finally even after the early return.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        // True only for documents from the platform's media provider authority.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        // True only for documents from the platform's downloads provider authority.
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static void saveTextFile(String fileName, String content) {
        // Uses external storage when it is mounted and the download cache directory otherwise; the
        // file is created with any missing parents and then overwritten with the text in the
        // default charset.
        String path = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory().toString()
                + File.separator
                + fileName
                : Environment.getDownloadCacheDirectory().toString()
                + File.separator + fileName;
        try {
            File checkPath = new File(path);
            if (!checkPath.exists()) {
                File parentPath = new File(checkPath.getParent());
                parentPath.mkdirs();
                checkPath.createNewFile();
            }
            FileOutputStream stream = new FileOutputStream(checkPath);
            stream.write(content.getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies an asset tree recursively. A name whose list() is empty is treated as a file and
     * opened; an empty asset folder therefore fails to open, and the error is printed.
     */
    public static void CopyAssets(Context context, String assetDir, String dir) {
        String[] files;
        try {
            // 获取assets目录下的所有文件及目录名
            files = context.getAssets().list(assetDir);
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
        if (files.length > 0) {
            File f = new File(dir);
            f.mkdirs();
            for (String file : files) {
                CopyAssets(context, assetDir + "/" + file, dir + "/" + file);
            }
        } else {
            InputStream is;
            try {
                is = context.getAssets().open(assetDir);
                FileOutputStream fos = new FileOutputStream(new File(dir));
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Overwrites newPath; both streams are closed in nested finally blocks, and any exception,
     * including a missing source, makes the result false.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        boolean isSuccess = true;
        try {
            int byteread = 0;
            InputStream inStream = new FileInputStream(oldPath); //读入原文件
            try {
                FileOutputStream fs = new FileOutputStream(newPath);
                try {
                    byte[] buffer = new byte[1024];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                    fs.flush();
                } finally {
                    fs.close();
                }
            } finally {
                inStream.close();
            }
        } catch (Exception e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    public static List<String> getDataStringList(String inputString) {
        // Fixed 320-character pieces; example: 700 characters give 320, 320 and 60, and an empty
        // string gives an empty list.
        int length = 320;
        List<String> list = new ArrayList<>();
        int size = inputString.length();
        while (size >= length) {
            String result = inputString.substring(0, length);
            list.add(result);
            inputString = inputString.substring(result.length());
            size = inputString.length();
        }

        if (size < length && size > 0) {

            list.add(inputString);
        }
        return list;
    }


    /**
     * JavaScript bridge registered by parseText as window.java_obj; getSource receives the page
     * HTML once loading finishes.
     */
    public static final class InJavaScriptLocalObj {

        @JavascriptInterface
        public void getSource(String html) {

            // Non-greedy, and "." does not match line breaks, so only paragraphs whose tag and
            // content sit on a single line are captured; each one is joined with a leading "<br>".
            Pattern p = Pattern.compile("<p.*?>(.*?)</p>");//提取规则
            Matcher m = p.matcher(html);
            StringBuffer stringBuffer = new StringBuffer();
            while (m.find()) {
                stringBuffer.append("<br>" + m.group(1));
            }

            // Save-only path: content still holds the URL set by the dialog's list button, and the
            // stored content keeps the <br> markup while the title takes 10 characters of the
            // stripped text.
            if (!canRead) {
                DBManager dbManager = new DBManager(mContext);
                Read read = new Read();
                read.setFileUrl("");
                read.setContent(stringBuffer.toString());
                read.setUrl(content);
                read.setTime(System.currentTimeMillis());
                read.setVoice("");
                read.setType("");
                read.setDuration("");
                read.setMark("");
                int length = Html.fromHtml(stringBuffer.toString()).toString().length();
                String result = Html.fromHtml(stringBuffer.toString()).toString();
                read.setTitle(length > 10 ? result.substring(0, 10) : result);
                dbManager.add(read);
                dbManager.closeDB();

            } else {
                // Speak path: position and bags are reset for a new run; when the text is over
                // 3000 characters read replaces the getList pieces with its own splitLongText
                // pieces, so only those are spoken.
                position = 0;
                bags = new ArrayList<>();
                content = Html.fromHtml(stringBuffer.toString()).toString();
                if (Html.fromHtml(stringBuffer.toString()).toString().length() > 3000) {
                    bags = getList(Html.fromHtml(stringBuffer.toString()).toString());
                    read(mContext, Html.fromHtml(stringBuffer.toString()).toString());
                } else {
                    read(mContext, Html.fromHtml(stringBuffer.toString()).toString());
                }
            }
        }

    }

    public static void putBoolean(Context context, boolean isFont) {
        // Stored in the "font" preference file; commit() writes synchronously.
        SharedPreferences p = context.getSharedPreferences("font", Context.MODE_PRIVATE);
        p.edit().putBoolean("isFont", isFont).commit();
    }


    public static boolean getBoolean(Context context) {
        SharedPreferences p = context.getSharedPreferences("font", Context.MODE_PRIVATE);
        // Defaults to false when nothing has been stored.
        return p.getBoolean("isFont", false);
    }

    public static void putString(Context context, String key, String value) {
        // All keys share the "users" preference file; commit() writes synchronously.
        SharedPreferences p = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        p.edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        SharedPreferences p = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        // A missing key returns an empty string rather than null.
        return p.getString(key, "");
    }

    public static String getDate() {
        // Current device time in the shared pattern, which getCurrentDate can parse back.
        SimpleDateFormat dateFormat = new SimpleDateFormat(date);

        return dateFormat.format(new Date());

    }

    public static long getCurrentDate(String date2) {
        // Parses the shared pattern and returns epoch milliseconds, or 0 when the text does not
        // match.
        long date = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
        try {
            Date d = sdf.parse(date2);
            date = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getGeneralDate(long date) {

        // Formats milliseconds in the default time zone as year/month/day and 24-hour time.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");

        return dateFormat.format(date);
    }

    /****
     * 获取到期时间
     *
     * @param addCount 增加的月数
     */
    public static String getEndDate(int addCount) {
        // Adds months to getCurrentTime(), so an unexpired membership is extended from its end and
        // an expired one from now; Calendar clamps the day, so a month added to the 31st lands on
        // the last day of a shorter month.
        SimpleDateFormat dateFormat = new SimpleDateFormat(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(Utils.getCurrentTime()));
        calendar.add(Calendar.MONTH, addCount);
        return dateFormat.format(new Date(calendar.getTimeInMillis()));
    }

    /****
     * 获取到期时间
     *
     * @param addCount 增加的月数
     */
    public static long getEndDateMills(int addCount) {
        // Same arithmetic as getEndDate, returned as milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(Utils.getCurrentTime()));
        calendar.add(Calendar.MONTH, addCount);
        return calendar.getTimeInMillis();
    }

    /****
     * 获取到期时间
     *
     * @param addCount 增加的小时数
     */
    public static String getEndTimeDate(int addCount) {
        // Adds hours to the later of the membership end and the current time.
        SimpleDateFormat dateFormat = new SimpleDateFormat(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(Utils.getCurrentTime()));
        calendar.add(Calendar.HOUR_OF_DAY, addCount);
        return dateFormat.format(new Date(calendar.getTimeInMillis()));
    }

    /****
     * 获取到期时间
     *
     * @param addCount 增加的小时数
     */
    public static long getEndTimeMills(int addCount) {
        // Same arithmetic as getEndTimeDate, returned as milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(Utils.getCurrentTime()));
        calendar.add(Calendar.HOUR_OF_DAY, addCount);
        return calendar.getTimeInMillis();
    }

    /** 获取到期时间
     */
    public static String getAddEndDate() {
        // Converts the user's score into whole days at 90 points per day, rounding down: a score
        // of 200 adds 2 days and anything below 90 adds none.
        SimpleDateFormat dateFormat = new SimpleDateFormat(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(Utils.getCurrentTime()));
        int score = Conf.user.getScore();
        int endDate = score / 90;
        calendar.add(Calendar.DAY_OF_YEAR, endDate);
        return dateFormat.format(new Date(calendar.getTimeInMillis()));
    }

    /** 获取到期时间毫秒值
     */
    public static long getAddEndDateMills() {
        // Same day arithmetic as getAddEndDate, returned as milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(Utils.getCurrentTime()));
        int score = Conf.user.getScore();
        int endDate = score / 90;
        calendar.add(Calendar.DAY_OF_YEAR, endDate);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the later of the user's end time and Conf.CURRENT_TIME; a zero or negative end time
     * falls back to the current time. Conf.user must not be null.
     */
    private static long getCurrentTime() {
        if (Conf.user.getEndTime() == 0) {
            return Conf.CURRENT_TIME;
        } else if (Conf.user.getEndTime() > 0) {
            if (Conf.user.getEndTime() > Conf.CURRENT_TIME) {
                return Conf.user.getEndTime();
            } else {
                return Conf.CURRENT_TIME;
            }

        }
        return Conf.CURRENT_TIME;
    }

    /**
     * True only when the stored end time is non-zero and later than Conf.CURRENT_TIME; it sets
     * Conf.VIP to true in that case and never resets it to false.
     */
    public static boolean isVIP() {

        if (Conf.user != null) {
            if (Conf.user.getEndTime() != 0) {

                if (Conf.user.getEndTime() > Conf.CURRENT_TIME) {
                    Conf.VIP = true;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isVIP2() {

        // Same rule and side effect as isVIP().
        if (Conf.user != null) {
            if (Conf.user.getEndTime() != 0) {

                if (Conf.user.getEndTime() > Conf.CURRENT_TIME) {
                    Conf.VIP = true;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isVIP(User user) {

        // Same test as isVIP() for any user, without changing Conf.VIP.
        if (user != null) {
            if (user.getEndTime() != 0) {

                if (user.getEndTime() > Conf.CURRENT_TIME) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Sets Conf.CURRENT_TIME on a background thread from the HTTP Date header of the response,
     * falling back to the device clock on any error. The value changes only after the request
     * finishes, so code reading it right after this call still sees the old value.
     */
    public static void getNetTime() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 取得资源对象
                    URL url = new URL("http://www.ntsc.ac.cn");
                    // 生成连接对象
                    URLConnection uc = url.openConnection();
                    uc.setReadTimeout(5000);
                    uc.setConnectTimeout(5000);
                    // 发出连接
                    uc.connect();
                    // 读取网站日期时间
                    long ld = uc.getDate();
                    Conf.CURRENT_TIME = ld;

                } catch (Exception e) {
                    // 如果有错误，就拿本机时间顶账
                    Conf.CURRENT_TIME = System.currentTimeMillis();
                }
            }
        }).start();


    }

    public static void writeTxt(Context context, String text) {

        // getExternalFilesDir returns null when external storage is unavailable, and this line
        // sits outside the try block, so that case throws.
        File fileDir = new File(context.getExternalFilesDir("").getPath());
        try {
            File file = new File(fileDir, "user.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            // A new FileOutputStream truncates the file, so the text replaces any earlier content;
            // it is written in the default charset.
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(text.getBytes());
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeTxt2(Context context, String text) {
        // Deletes and recreates user.txt, then writes the text as UTF-8 regardless of the device
        // charset.
        File fileDir = new File(context.getExternalFilesDir("").getPath());
        try {
            File file = new File(fileDir, "user.txt");
            if (file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(outputStream, "utf-8");
            out.write(text);
            out.flush();
            out.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Toggle for the float button: false means the next click opens InputActivity, true means it
     * broadcasts ACTION_CLOSE.
     */
    static boolean show = false;


    public static void showFloatWindow(final Context context) {

        // Without the overlay permission, this only opens the settings page and returns, so the
        // caller has to call again once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {//Android6.0申请权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        }
        Intent intent = new Intent(context, FloatService.class);
        // From API 26 a background start must use startForegroundService, after which Android
        // requires the service to call startForeground soon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }


    public static void initFloatView(final Context context) {

        // Places the shared float view as an overlay window that starts at the screen centre and
        // can be dragged; a tap toggles between opening InputActivity and broadcasting
        // ACTION_CLOSE.
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;  //8.0新特性
        } else {
            param.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        param.format = PixelFormat.TRANSPARENT;
        param.width = WindowManager.LayoutParams.WRAP_CONTENT;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        param.x = Utils.getScreenWidth(context) / 2;
        param.y = Utils.getScreenHeight(context) / 2;
        // Not focusable, so key input stays with the app below; not touch-modal, so touches
        // outside the button pass through to other windows.
        param.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With left and top gravity, x and y are pixel offsets from the top-left corner of the
        // screen.
        param.gravity = Gravity.LEFT | Gravity.TOP;
        ImageView iv_show = null;
        FrameLayout fl_show = null;

        // The view is inflated only once, so repeated calls reuse the same instance.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_float, null);
        }
        iv_show = view.findViewById(R.id.iv_show);
        fl_show = view.findViewById(R.id.fl_show);
        try {
            // The view may already be attached from an earlier call; adding an attached view a
            // second time throws, so it is removed first, and the error when it is not attached is
            // ignored.
            windowManager.removeView(view);
        } catch (Exception e) {

        }
        windowManager.addView(view, param);

        fl_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!show) {
                    Intent intent = new Intent(context, InputActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {

                    Intent intent = new Intent("ACTION_CLOSE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                // Each tap flips the flag, so taps alternate between opening the input screen and
                // closing it.
                show = !show;
            }
        });


        final FrameLayout finalFl_show = fl_show;
        fl_show.setOnTouchListener(new View.OnTouchListener() {
            private float startTouchX;
            private float startTouchY;
            private int startX;
            private int startY;
            private boolean flag = false;
            private int mTouchStartX, mTouchStartY, mStartY, mStartX, mStopY, mStopX, mTouchCurrentX, mTouchCurrentY;
            private boolean isMove = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isMove = false;

                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        // Each move adds only the change since the previous event, and the start
                        // point moves on below, so the button follows the finger without drifting.
                        param.x += mTouchCurrentX - mTouchStartX;
                        param.y += mTouchCurrentY - mTouchStartY;
                        windowManager.updateViewLayout(finalFl_show, param);
                        mTouchStartX = mTouchCurrentX;
                        mTouchStartY = mTouchCurrentY;
                        break;
                    case MotionEvent.ACTION_UP:
                        mStopX = (int) event.getRawX();
                        mStopY = (int) event.getRawY();
                        // 位移小于5像素视为点击，否则视为拖动并消费事件
                        if (Math.abs(mStartX - mStopX) >= 5 || Math.abs(mStartY - mStopY) >= 5) {
                            isMove = true;
                        } else {
                            isMove = false;
                        }
                        break;
                }
                // Returning false lets the view's own handling see the events, while returning
                // true on ACTION_UP after a drag consumes it so onClick does not fire.
                return isMove;
            }
        });
    }


    /**
     * Detaches the float view if present and clears the reference; the service is stopped in every
     * branch, even when removeView throws.
     */
    public static void removeFloatView(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;  //8.0新特性
        } else {
            param.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        if (view != null) {
            try {
                windowManager.removeView(view);
                view = null;
                context.stopService(new Intent(context, FloatService.class));
            } catch (Exception e) {
                context.stopService(new Intent(context, FloatService.class));
            }
        } else {
            context.stopService(new Intent(context, FloatService.class));
        }
    }

    //编码
    public static String EnCodeBase64(String str) {
        // Encodes the string's default-charset bytes without line breaks.
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }


    //解码
    public static String DeCodeBase64(String str) {
        // Decodes with DEFAULT flags and builds the string in the default charset.
        return new String(Base64.decode(str.getBytes(), Base64.DEFAULT));
    }


    /**
     * Returns false for each listed voicer value and true for any other; a null voicer throws
     * because equals is called on it.
     */
    public static boolean hasTingDun(String voicer) {
        if (voicer.equals("0")) {
            return false;
        } else if (voicer.equals("1")) {
            return false;
        } else if (voicer.equals("2")) {
            return false;
        } else if (voicer.equals("3")) {
            return false;
        } else if (voicer.equals("4")) {
            return false;
        } else if (voicer.equals("sweet")) {
            return false;
        } else if (voicer.equals("xiaoli")) {
            return false;
        } else if (voicer.equals("kiyo")) {
            return false;
        } else if (voicer.equals("lzl")) {
            return false;
        } else if (voicer.equals("boy")) {
            return false;
        } else if (voicer.equals("xiaoming")) {
            return false;
        } else if (voicer.equals("tangtang")) {
            return false;
        } else if (voicer.equals("xiaoqi")) {
            return false;
        } else if (voicer.equals("xiaoyan")) {
            return false;
        } else if (voicer.equals("xiaoyu")) {
            return false;
        } else if (voicer.equals("xiaofeng")) {
            return false;
        } else if (voicer.equals("xiaoli")) {
            return false;
        } else if (voicer.equals("sweet")) {
            return false;
        } else if (voicer.equals("kiyo")) {
            return false;
        } else if (voicer.equals("xiaoming")) {
            return false;
        } else if (voicer.equals("lzl")) {
            return false;
        } else if (voicer.equals("tangtang")) {
            return false;
        } else if (voicer.equals("boy")) {
            return false;
        }
        return true;
    }

    /**
     * AES 加密字符串
     *
     * @param password 密钥
     * @param content  待加密的内容
     * @return 加密之后的密文
     */
    public static String encrypt(String password, String content) {
        // The UTF-8 bytes of the password are used directly as the AES key, so they must be 16, 24
        // or 32 bytes long; any other length, like any failure, gives null. The ciphertext is
        // returned as Base64 without line breaks.
        try {

            SecretKey key = new SecretKeySpec(password.getBytes(CHARSET_UTF8), KEY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] result = cipher.doFinal(content.getBytes(CHARSET_UTF8));

            return base64Encode(result);
        } catch (Exception e) {
            handleException("encrypt", e);
        }
        return null;
    }

    /**
     * AES 解密字符串
     *
     * @param password 密钥
     * @param content  待解密内容
     * @return 解密之后的明文
     */
    public static String decrypt(String password, String content) {
        // Reverses encrypt: Base64-decodes, decrypts with the password bytes as key and decodes
        // UTF-8; bad Base64, a wrong key or bad padding all return null.
        try {
            byte[] input = base64Decode(content);

            SecretKey key = new SecretKeySpec(password.getBytes(CHARSET_UTF8), KEY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] result = cipher.doFinal(input);

            return new String(result, CHARSET_UTF8);
        } catch (Exception e) {
            handleException("decrypt", e);
        }
        return null;
    }

    public static String base64Encode(byte[] value) {
        // NO_WRAP keeps the output on one line, which the callers need for values stored or sent
        // as single strings.
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    private static void handleException(String method, Exception e) {
        // Failures are only printed, which is why encrypt and decrypt signal an error by returning
        // null.
        e.printStackTrace();
    }

}
