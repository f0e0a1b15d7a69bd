/*
 * Draws QR codes as bitmaps through zxing, in chosen colours and optionally with a logo over the
 * centre. Every public method goes through encode, which asks for UTF-8, error correction H and a
 * one-module margin, then paints each matrix cell in the foreground or background colour.
 * createQRCodeWithColor turns zxing's failures into null, and the logo variant draws onto the
 * bitmap it returns.
 */
package me.dalretia.text2voice.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Square QR code pictures (size in pixels) through zxing; a failed encoding gives null.
 */
public class QRCode {

    public static Bitmap createQRCode(String text, int size) {
        return createQRCodeWithColor(text, size, Color.BLACK, Color.WHITE);
    }

    public static Bitmap createQRCodeWithColor(String text, int size, int foreground, int background) {
        // zxing reports unusable text or size as WriterException or IllegalArgumentException; both
        // become null here instead of reaching the caller.
        try {
            return encode(text, size, foreground, background);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The code with the logo, a fifth of its width, on a rounded tile in the middle. */
    public static Bitmap createQRCodeWithLogo5Color(String text, int size, int foreground, int background, Bitmap logo) {
        Bitmap code = createQRCodeWithColor(text, size, foreground, background);
        // With no code there is nothing to draw on, and with no logo the plain code is returned.
        if (code == null || logo == null) {
            return code;
        }
        Canvas canvas = new Canvas(code);
        // For size 500: the logo is 100 px, pad 10 and left 200, so the tile spans 190 to 310 with
        // 10 px corners and the logo covers 200 to 300.
        float logoSize = size / 5f;
        float pad = logoSize / 10f;
        float left = (size - logoSize) / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(background);
        // The background-coloured tile blanks the modules around the logo so its edge stands clear
        // of the code.
        canvas.drawRoundRect(new RectF(left - pad, left - pad, left + logoSize + pad, left + logoSize + pad), pad, pad, paint);
        canvas.drawBitmap(logo, null, new RectF(left, left, left + logoSize, left + logoSize), new Paint(Paint.FILTER_BITMAP_FLAG));
        return code;
    }

    /** High error correction, so a logo over the middle still reads. */
    static Bitmap encode(String text, int size, int foreground, int background) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major order: pixel (x, y) goes to y * width + x, the layout that setPixels
                // below reads with stride width.
                pixels[y * width + x] = matrix.get(x, y) ? foreground : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
