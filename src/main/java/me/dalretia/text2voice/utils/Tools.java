package me.dalretia.text2voice.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.Toast;

import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import me.dalretia.text2pic.BasePicInfo;
import me.dalretia.text2voice.R;

/**
 * Screen, file and picture helpers, and the app's folders on shared storage.
 */
public class Tools {
    /** The app's folder on shared storage; each path here ends with "/". */
    public static String STORE_POSITION = Environment.getExternalStorageDirectory().getPath() + "/Text2Voice/";
    /** QR code pictures and the share icon. */
    public static String STORE_EWM_POSITION = STORE_POSITION + "erweima/";
    /** Text pictures and their fonts. */
    public static String STORE_TYPEFACE_POSITION = STORE_POSITION + "typeface/";

    private final Context context;

    public Tools(Context context) {
        this.context = context;
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Screen width in pixels. */
    public static int getWidth(Context context) {
        return Utils.getScreenWidth(context);
    }

    /** Colours the status bar only; the content view is left alone for requestWindowFeature. */
    public static void setStatusBar(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    public static String getVersion(Context context) {
        return "当前版本：" + Utils.getVersionName(context);
    }

    /** Saves the picture as a JPEG under DCIM and adds it to the gallery; null if it failed. */
    public static String saveImageToGallery(Context context, Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Utils.insertImage(context, file.getPath());
        return file.getPath();
    }

    public static void copyfile(File from, File to, boolean overwrite) {
        if (!from.exists() || !from.isFile() || !from.canRead()) {
            return;
        }
        if (to.exists()) {
            if (!overwrite) {
                return;
            }
            to.delete();
        }
        if (to.getParentFile() != null && !to.getParentFile().exists()) {
            to.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            to.delete();
        }
    }

    /** The file path of a picked document, media or file Uri. */
    public static String getPath(Context context, Uri uri) {
        return Utils.getRealPathFromUri(context, uri);
    }

    public static void showCustomToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static Bitmap Create2DCode(String text) throws WriterException {
        return QRCode.encode(text, 400, Color.BLACK, Color.WHITE);
    }

    /** Writes the app's name in the lower right corner of a copy of the picture. */
    public static Bitmap writeWater(Context context, Bitmap src) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setAlpha(160);
        paint.setTextSize(Math.max(12, result.getWidth() / 20f));
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(context.getString(R.string.app_name), result.getWidth() - paint.getTextSize() / 2, result.getHeight() - paint.getTextSize() / 2, paint);
        return result;
    }

    /** mm:ss, or HH:mm:ss from an hour on. */
    public static String generateTime(long time) {
        return Utils.generateTime(time);
    }

    /** Always HH:mm:ss. */
    public static String generateTime2(long time) {
        int totalSeconds = (int) (time / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60);
    }

    /** Shows the floating read-aloud button (asks for the overlay permission first). */
    public void showWindow(Context context) {
        Utils.showFloatWindow(context);
    }

    /** The text on a width x height picture of the background colour; fontSize in sp. */
    public Bitmap getNewBitMap(String text, int fontSize, int width, int height, int bgColor) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        // the text picture's style: background picture, font, text colour and line spacing
        if (BasePicInfo.bitmap != null) {
            canvas.drawBitmap(BasePicInfo.bitmap, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(BasePicInfo.fontColor);
        if (BasePicInfo.tf != null) paint.setTypeface(BasePicInfo.tf);
        paint.setTextSize(fontSize * context.getResources().getDisplayMetrics().scaledDensity);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(BasePicInfo.fontLineSize, 1f).build();
        layout.draw(canvas);
        return bitmap;
    }
}
