// Stand-in for the app server (part of stubs/server): audio tools (ffmpeg) and document tools (tesseract,
// poppler, Java2D, pinyin4j, a word list) on what the request carries.
package me.dalretia.server;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * v2/audio/ (extract, trim, mix, concat, concatUrls), v2/ocr/, v2/doc/, v2/image/, v2/pinyin/, v2/check/, v2/web/.
 * Several callers put other values into the named fields; the handlers read them as those callers do:
 * bgmUserId may carry the output format ("mp3") or, for concat, a pause in seconds; concat's titleName
 * may carry the pauses between parts ("1,0.5"); mix's start/end are the main track's delay and the
 * background's tail in seconds.
 */
public class ToolRoutes implements Routes {

    @Override
    public void register(ApiServer s) {
        s.route("v2/audio/extract", r -> {
            Req.Upload u = FileRoutes.upload(r, "file");
            File in = FileRoutes.save(s, u, FileRoutes.ext(u.filename, "mp4"));
            String fmt = MediaTools.format(r.str("bgmUserId"), null);
            File out = s.newFile(fmt);
            try {
                MediaTools.extractAudio(in, out);
            } finally {
                in.delete();
            }
            return FileRoutes.result(s, out, FileRoutes.base(u.filename) + "." + fmt);
        });
        s.route("v2/audio/trim", r -> {
            Req.Upload u = FileRoutes.upload(r, "file");
            File in = FileRoutes.save(s, u, FileRoutes.ext(u.filename, "mp3"));
            String fmt = MediaTools.format(r.str("bgmUserId"), u.filename);
            File out = s.newFile(fmt);
            try {
                MediaTools.trim(in, r.str("start"), r.str("end"), out);
            } finally {
                in.delete();
            }
            return FileRoutes.result(s, out, FileRoutes.base(u.filename) + "_裁剪." + fmt);
        });
        s.route("v2/audio/mix", r -> {
            Req.Upload main = FileRoutes.upload(r, "file");
            Req.Upload bg = FileRoutes.upload(r, "background");
            File a = FileRoutes.save(s, main, FileRoutes.ext(main.filename, "mp3"));
            File b = FileRoutes.save(s, bg, FileRoutes.ext(bg.filename, "mp3"));
            String fmt = MediaTools.format(r.str("bgmUserId"), main.filename);
            File out = s.newFile(fmt);
            try {
                MediaTools.mix(a, b, range(r.dbl("volume", 1), 0, 4), range(r.dbl("bgmVolume", 0.5), 0, 4), r.bool("loop", false),
                        range(r.dbl("start", 0), 0, 600), range(r.dbl("end", 0), 0, 600), out);
            } finally {
                a.delete();
                b.delete();
            }
            return FileRoutes.result(s, out, FileRoutes.base(main.filename) + "_混音." + fmt);
        });
        s.route("v2/audio/concat", r -> {
            List<Req.Upload> ups = r.files("files");
            if (ups.size() < 2) throw new ApiError(400, "至少需要 2 段音频");
            List<File> in = new ArrayList<>();
            for (Req.Upload u : ups) in.add(FileRoutes.save(s, u, FileRoutes.ext(u.filename, "mp3")));
            String title = r.str("titleName", "").trim();
            String other = r.str("bgmUserId", "").trim();
            List<Double> gaps = new ArrayList<>();
            if (title.matches("[\\d.]+(\\s*,\\s*[\\d.]+)*")) {
                for (String p : title.split("\\s*,\\s*")) gaps.add(Double.parseDouble(p));
                title = "";
            } else if (other.matches("\\d+(\\.\\d+)?")) {
                for (int i = 0; i < ups.size() - 1; i++) gaps.add(Double.parseDouble(other));
            }
            for (int i = 0; i < gaps.size(); i++) gaps.set(i, range(gaps.get(i), 0, 60));
            String fmt = MediaTools.format(other, ups.get(0).filename);
            File out = s.newFile(fmt);
            try {
                MediaTools.concat(in, gaps, out);
            } finally {
                for (File f : in) f.delete();
            }
            return FileRoutes.result(s, out, (title.isEmpty() ? "拼接音频" : title) + "." + fmt);
        });
        s.route("v2/audio/concatUrls", r -> {
            List<File> in = new ArrayList<>();
            for (String u : r.need("urls").split("[\\r\\n]+")) {
                if (!u.trim().isEmpty()) in.add(FileRoutes.obtain(s, u.trim()));
            }
            String fmt = MediaTools.format(r.str("bgmUserId"), null);
            File out = s.newFile(fmt);
            MediaTools.concat(in, null, out);
            return FileRoutes.result(s, out, "拼接音频." + fmt);
        });

        s.route("v2/ocr/recognize", r -> {
            Req.Upload u = FileRoutes.upload(r, "file");
            File img = FileRoutes.save(s, u, FileRoutes.ext(u.filename, "png"));
            try {
                String type = r.str("type", "Advanced");
                if ("QrCode".equals(type) || "BarCode".equals(type)) return code(img);
                return DocTools.ocr(img, r.bool("outputRow", false), r.bool("outputParagraph", false));
            } finally {
                img.delete();
            }
        });
        s.route("v2/doc/pdfToTxt", r -> {
            File f = FileRoutes.save(s, FileRoutes.upload(r, "file"), "pdf");
            try {
                return DocTools.pdfText(f);
            } finally {
                f.delete();
            }
        });
        s.route("v2/doc/wordToTxt", r -> {
            File f = FileRoutes.save(s, FileRoutes.upload(r, "file"), "docx");
            try {
                return DocTools.docxText(f);
            } finally {
                f.delete();
            }
        });
        s.route("v2/image/text", r -> textImage(s, r, 1));
        s.route("v2/image/textV2", r -> textImage(s, r, 2));
        s.route("v2/pinyin/analyze", r -> DocTools.pinyin(r.need("text")));
        s.route("v2/check/sensitive", r -> DocTools.sensitive(r.str("text", "")));
        s.route("v2/check/sec", r -> DocTools.secCheck(r.str("content", "")));
        s.route("v2/web/text", r -> DocTools.webText(r.need("url")));
    }

    static double range(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * The text as a PNG; its URL is the data. As the callers send it: images is the text (else that of
     * the text whose id is title), type the width, bgColor the background, position the text colour,
     * textColor the font, isTemplate the font size, feat the margin (either of textColor/position may
     * hold the colour).
     */
    private Object textImage(ApiServer s, Req r, int style) throws Exception {
        String text = r.str("images", "");
        if (text.trim().isEmpty() && r.str("title", "").matches("\\d+")) {
            text = s.area(TextRoutes.class).text(Integer.parseInt(r.str("title"))).content;
        }
        if (text.trim().isEmpty()) throw new ApiError(400, "文字为空");
        Color bg = DocTools.color(r.str("bgColor"));
        Color fg = DocTools.color(r.str("position"));
        String font = r.str("textColor");
        if (fg == null && DocTools.color(font) != null) {
            fg = DocTools.color(font);
            font = r.str("position");
        }
        int width = r.intv("type", 1000);
        int size = r.intv("isTemplate", 30);
        int margin = r.intv("feat", 20);
        File png = s.newFile("png");
        DocTools.textImage(text, width >= 200 ? width : 1000, bg == null ? new Color(0xfffcf6) : bg, fg == null ? new Color(0x333333) : fg,
                font, size >= 10 ? size : 30, margin >= 0 ? margin : 20, style, png);
        return s.fileUrl(png);
    }

    /** A QR or bar code's text, in the OCR answer's shape ({content}). */
    private static Map<String, Object> code(File img) throws Exception {
        BufferedImage bi = ImageIO.read(img);
        if (bi == null) throw new ApiError(400, "无法读取该图片");
        int[] px = bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Map<String, Object> m = new LinkedHashMap<>();
        try {
            m.put("content", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bi.getWidth(), bi.getHeight(), px))), hints).getText());
        } catch (NotFoundException e) {
            throw new ApiError(400, "图片中没有找到二维码或条形码");
        }
        return m;
    }
}
