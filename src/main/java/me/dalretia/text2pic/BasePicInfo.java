package me.dalretia.text2pic;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

/**
 * The style of the text picture being made, shared by the text-to-picture screens: font, colours,
 * size and spacing, the size of the text area, and the background picture.
 */
public class BasePicInfo {
    /** The chosen typeface; null for the default one. */
    public static Typeface tf;
    /** Name of the chosen font, shown in the title. */
    public static String font = "默认";
    public static int fontColor = Color.BLACK;
    public static int backgroundColor = Color.WHITE;
    /** Text size in sp. */
    public static int fontSize = 20;
    /** Extra spacing between lines in pixels. */
    public static int fontLineSize = 0;
    /** Size of the text area at the last 生成, in pixels; 0 before the first. */
    public static int width;
    public static int height;
    /** The background picture, or null for the plain background colour. */
    public static Bitmap bitmap;
    /** Resource id of the bundled background picture in use, 0 for none. */
    public static int bitmap_id;
    /** Text of the watermark on the picture, empty for none. */
    public static String waterMark = "";
    /** Key with which the style settings are encrypted (AESUtils). */
    public static String miyao = "text2pic-style";
}
