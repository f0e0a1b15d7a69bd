// Stand-in for the app server (part of stubs/server): OCR (tesseract), PDF/Word to text, text to image,
// pinyin (pinyin4j), sensitive words (a word list) and the text of loopback web pages.
package me.dalretia.server;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/** Document tools; answers are maps whose keys are the fields of the app's entity classes. */
public final class DocTools {

    private DocTools() {
    }

    // ==================== OCR ====================

    /**
     * The text of an image by tesseract (Simplified Chinese and English), as OcrUtil.parse reads it:
     * {content, subImages:[{paragraphInfo, rowInfo}]} (rows and paragraphs only when asked). Tesseract
     * misreads glyphs of some sizes, so the image is also read at twice and half its size and the
     * reading with the best confidence wins.
     */
    public static Map<String, Object> ocr(File image, boolean rows, boolean paragraphs) throws IOException, InterruptedException {
        List<Reading> tries = new ArrayList<>();
        tries.add(read(image));
        for (String scale : new String[]{"iw*2:ih*2", "iw/2:ih/2"}) {
            File f = File.createTempFile("ocr", ".png", image.getParentFile());
            try {
                Media.ffmpeg("-i", image.getPath(), "-vf", "scale=" + scale + ":flags=lanczos", f.getPath());
                tries.add(read(f));
            } catch (Routes.ApiError ignored) {
                // too small to halve, or not an image ffmpeg reads
            } finally {
                f.delete();
            }
        }
        int most = 0;
        for (Reading t : tries) most = Math.max(most, t.chars);
        Reading best = tries.get(0);
        for (Reading t : tries) {
            if (t.chars >= most * 0.7 && t.conf > best.conf) best = t;
        }
        List<Map<String, Object>> rowList = new ArrayList<>();
        List<Map<String, Object>> paraList = new ArrayList<>();
        StringBuilder content = new StringBuilder();
        for (TreeMap<Integer, StringBuilder> p : best.paras.values()) {
            StringBuilder pt = new StringBuilder();
            for (StringBuilder l : p.values()) {
                rowList.add(one("rowContent", l.toString()));
                if (pt.length() > 0) pt.append('\n');
                pt.append(l);
            }
            paraList.add(one("paragraphContent", pt.toString()));
            if (content.length() > 0) content.append("\n\n");
            content.append(pt);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("content", content.toString());
        if (rows || paragraphs) {
            Map<String, Object> sub = new LinkedHashMap<>();
            if (paragraphs) sub.put("paragraphInfo", one("paragraphDetails", paraList));
            if (rows) sub.put("rowInfo", one("rowDetails", rowList));
            data.put("subImages", List.of(sub));
        }
        return data;
    }

    /** One tesseract reading: (block, paragraph) -> line -> text; characters and their mean confidence. */
    private static final class Reading {
        final TreeMap<String, TreeMap<Integer, StringBuilder>> paras = new TreeMap<>();
        int chars;
        double conf;
    }

    /** One thread: tesseract's OpenMP threads spin for minutes on a busy machine. */
    private static Reading read(File image) throws IOException, InterruptedException {
        String tsv;
        try {
            tsv = Media.run(120, Arrays.asList("env", "OMP_THREAD_LIMIT=1", "tesseract", image.getPath(), "stdout", "-l", "chi_sim+eng", "tsv"));
        } catch (Routes.ApiError e) {
            throw new Routes.ApiError(400, "无法识别该图片");
        }
        Reading r = new Reading();
        double confSum = 0;
        for (String line : tsv.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0])) continue;
            String word = f[11].trim();
            if (word.isEmpty()) continue;
            String key = String.format(Locale.ROOT, "%05d.%05d.%05d", Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
            StringBuilder sb = r.paras.computeIfAbsent(key, k -> new TreeMap<>()).computeIfAbsent(Integer.parseInt(f[4]), k -> new StringBuilder());
            if (sb.length() > 0 && !(isCjk(sb.charAt(sb.length() - 1)) && isCjk(word.charAt(0)))) sb.append(' ');
            sb.append(word);
            r.chars += word.length();
            confSum += Double.parseDouble(f[10]) * word.length();
        }
        r.conf = r.chars == 0 ? 0 : confSum / r.chars;
        return r;
    }

    private static Map<String, Object> one(String k, Object v) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(k, v);
        return m;
    }

    static boolean isCjk(int c) {
        Character.UnicodeScript s = Character.UnicodeScript.of(c);
        return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA
                || (c >= 0x3000 && c <= 0x303F) || (c >= 0xFF00 && c <= 0xFFEF);
    }

    // ==================== PDF / Word ====================

    /** The text of a PDF (poppler's pdftotext). */
    public static String pdfText(File pdf) throws IOException, InterruptedException {
        String s;
        try {
            s = Media.run(120, Arrays.asList("pdftotext", "-q", "-enc", "UTF-8", "-nopgbrk", pdf.getPath(), "-"));
        } catch (Routes.ApiError e) {
            throw new Routes.ApiError(400, "无法读取该 PDF 文件");
        }
        s = s.replace("\f", "\n").replaceAll("[ \\t]+\n", "\n").replaceAll("\n{3,}", "\n\n").trim();
        if (s.isEmpty()) throw new Routes.ApiError(400, "PDF 中没有可提取的文字");
        return s;
    }

    /** The text of a .docx (word/document.xml): one line a paragraph, tabs and breaks kept. */
    public static String docxText(File docx) throws IOException {
        ZipFile zip;
        try {
            zip = new ZipFile(docx);
        } catch (IOException e) {
            throw new Routes.ApiError(400, "仅支持 .docx 格式的 Word 文件");
        }
        try (ZipFile z = zip) {
            ZipEntry e = z.getEntry("word/document.xml");
            if (e == null) throw new Routes.ApiError(400, "不是 Word 文档");
            XMLInputFactory xf = XMLInputFactory.newInstance();
            xf.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xf.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            StringBuilder out = new StringBuilder();
            try (InputStream in = z.getInputStream(e)) {
                XMLStreamReader x = xf.createXMLStreamReader(in, "UTF-8");
                boolean inText = false;
                while (x.hasNext()) {
                    int ev = x.next();
                    if (ev == XMLStreamConstants.START_ELEMENT) {
                        String n = x.getLocalName();
                        if ("t".equals(n)) inText = true;
                        else if ("tab".equals(n)) out.append('\t');
                        else if ("br".equals(n) || "cr".equals(n)) out.append('\n');
                    } else if (ev == XMLStreamConstants.END_ELEMENT) {
                        String n = x.getLocalName();
                        if ("t".equals(n)) inText = false;
                        else if ("p".equals(n)) out.append('\n');
                    } else if (inText && (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA)) {
                        out.append(x.getText());
                    }
                }
            } catch (javax.xml.stream.XMLStreamException ex) {
                throw new Routes.ApiError(400, "Word 文档内容有误");
            }
            String s = out.toString().replaceAll("\n{3,}", "\n\n").trim();
            if (s.isEmpty()) throw new Routes.ApiError(400, "Word 文档中没有文字");
            return s;
        }
    }

    // ==================== text to image ====================

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private static final String[] CJK_FONTS = {"WenQuanYi Micro Hei", "WenQuanYi Zen Hei", "Noto Sans CJK SC", "Noto Sans SC",
            "Droid Sans Fallback", "AR PL UMing CN"};

    /** A font of the wanted family (or a CJK one) that can draw the text. */
    static Font font(String family, int size, String text) {
        Set<String> have = new HashSet<>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT)));
        List<String> order = new ArrayList<>();
        if (family != null) order.add(family);
        order.addAll(Arrays.asList(CJK_FONTS));
        order.addAll(have);
        for (String f : order) {
            if (!have.contains(f)) continue;
            Font ft = new Font(f, Font.PLAIN, size);
            if (ft.canDisplayUpTo(text) == -1) return ft;
        }
        return new Font(Font.SANS_SERIF, Font.PLAIN, size);
    }

    /** "#rrggbb" / "#aarrggbb" / "rrggbb", or null. */
    static Color color(String s) {
        if (s == null) return null;
        String h = s.trim().replaceFirst("^#", "");
        if (!h.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) return null;
        long v = Long.parseLong(h, 16);
        return h.length() == 6 ? new Color((int) v) : new Color((int) v, true);
    }

    /**
     * The text drawn into a PNG width pixels wide, wrapped, on bg in fg. Style 2 draws it on a rounded
     * card with a border and indents each paragraph's first line.
     */
    public static void textImage(String text, int width, Color bg, Color fg, String family, int fontSize, int padding, int style, File png)
            throws IOException {
        if (text == null || text.trim().isEmpty()) throw new Routes.ApiError(400, "文字为空");
        width = Math.max(200, Math.min(width, 4000));
        fontSize = Math.max(10, Math.min(fontSize, 200));
        padding = Math.max(0, Math.min(padding, width / 4));
        Font font = font(family, fontSize, text.replaceAll("\\s", ""));
        int inset = style == 2 ? padding + fontSize : padding;
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D pg = probe.createGraphics();
        FontMetrics fm = pg.getFontMetrics(font);
        List<String> lines = wrap(text.trim(), fm, width - 2 * inset, style == 2 ? "\u3000\u3000" : "");
        pg.dispose();
        int lineH = Math.round(fontSize * 1.6f);
        int height = Math.min(2 * inset + lines.size() * lineH, 16000);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(bg);
        g.fillRect(0, 0, width, height);
        if (style == 2) {
            int m = Math.max(padding / 2, 4);
            g.setColor(new Color(255, 255, 255, 150));
            g.fillRoundRect(m, m, width - 2 * m, height - 2 * m, fontSize, fontSize);
            g.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 90));
            g.setStroke(new BasicStroke(2f));
            g.drawRoundRect(m, m, width - 2 * m, height - 2 * m, fontSize, fontSize);
        }
        g.setColor(fg);
        g.setFont(font);
        int y = inset + (lineH - fm.getHeight()) / 2 + fm.getAscent();
        for (String l : lines) {
            if (y > height) break;
            g.drawString(l, inset, y);
            y += lineH;
        }
        g.dispose();
        ImageIO.write(img, "png", png);
    }

    /** Lines no wider than max: CJK breaks anywhere, other words at spaces when they can. */
    static List<String> wrap(String text, FontMetrics fm, int max, String indent) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\r?\n")) {
            String p = para.trim();
            if (p.isEmpty()) {
                out.add("");
                continue;
            }
            StringBuilder cur = new StringBuilder(indent);
            int lastSpace = -1;
            for (int i = 0; i < p.length(); i++) {
                char c = p.charAt(i);
                cur.append(c);
                if (c == ' ') lastSpace = cur.length();
                if (fm.stringWidth(cur.toString()) > max && cur.length() > 1) {
                    String rest;
                    if (!isCjk(c) && c != ' ' && lastSpace > 0) {
                        rest = cur.substring(lastSpace);
                        cur.setLength(lastSpace);
                    } else if ("，。！？、；：”）》,.!?;:)".indexOf(c) >= 0) {
                        continue; // punctuation stays on its line
                    } else {
                        rest = String.valueOf(c);
                        cur.setLength(cur.length() - 1);
                    }
                    out.add(cur.toString().replaceAll("\\s+$", ""));
                    cur = new StringBuilder(rest.replaceAll("^\\s+", ""));
                    lastSpace = -1;
                }
            }
            if (cur.length() > 0) out.add(cur.toString());
        }
        return out;
    }

    // ==================== pinyin ====================

    private static Map<String, String[]> phrases;
    private static int longestPhrase;

    private static synchronized Map<String, String[]> phrases() throws IOException {
        if (phrases != null) return phrases;
        Map<String, String[]> m = new java.util.HashMap<>();
        try (InputStream in = PinyinHelper.class.getResourceAsStream("/pinyindb/multi_pinyin.txt")) {
            if (in != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String l; (l = r.readLine()) != null; ) {
                    int i = l.indexOf(" (");
                    if (i <= 0 || !l.endsWith(")")) continue;
                    String[] py = l.substring(i + 2, l.length() - 1).split(",");
                    String w = l.substring(0, i).trim();
                    if (py.length != w.length()) continue;
                    for (int k = 0; k < py.length; k++) py[k] = py[k].trim().replace("u:", "v");
                    m.put(w, py);
                    longestPhrase = Math.max(longestPhrase, w.length());
                }
            }
        }
        phrases = m;
        return m;
    }

    /**
     * The characters of the text with more than one reading: {polyphones:[{index, readings, suggested}]},
     * readings as numbered pinyin ("xing2", ü as v); suggested by the word of pinyin4j's word list
     * that covers the character (longest words first, matched from the end or the start, whichever
     * covers more), else its first reading.
     */
    public static Map<String, Object> pinyin(String text) throws Exception {
        HanyuPinyinOutputFormat fmt = new HanyuPinyinOutputFormat();
        fmt.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        fmt.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
        fmt.setVCharType(HanyuPinyinVCharType.WITH_V);
        Map<String, String[]> words = phrases();
        String[] byWord = wordReadings(text, words, false);
        String[] backward = wordReadings(text, words, true);
        if (covered(backward) >= covered(byWord)) byWord = backward;
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) continue;
            String[] arr = PinyinHelper.toHanyuPinyinStringArray(c, fmt);
            if (arr == null) continue;
            Set<String> readings = new LinkedHashSet<>(Arrays.asList(arr));
            if (readings.size() < 2) continue;
            String suggested = byWord[i] != null && readings.contains(byWord[i]) ? byWord[i] : readings.iterator().next();
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("index", i);
            p.put("readings", new ArrayList<>(readings));
            p.put("suggested", suggested);
            list.add(p);
        }
        return one("polyphones", list);
    }

    /** Each character's reading from the words of the list, matched longest first, from the start or the end. */
    private static String[] wordReadings(String text, Map<String, String[]> words, boolean fromEnd) {
        String[] out = new String[text.length()];
        int i = fromEnd ? text.length() : 0;
        while (fromEnd ? i > 0 : i < text.length()) {
            int len = Math.min(longestPhrase, fromEnd ? i : text.length() - i);
            for (; len >= 2; len--) {
                int s = fromEnd ? i - len : i;
                String[] py = words.get(text.substring(s, s + len));
                if (py != null) {
                    System.arraycopy(py, 0, out, s, len);
                    break;
                }
            }
            int step = len >= 2 ? len : 1;
            i += fromEnd ? -step : step;
        }
        return out;
    }

    private static int covered(String[] a) {
        int n = 0;
        for (String s : a) if (s != null) n++;
        return n;
    }

    // ==================== sensitive words ====================

    /** A word of the list: its category and the label code of the content check. */
    static final class Entry {
        final String word, category;
        final int label;

        Entry(String word, String category, int label) {
            this.word = word;
            this.category = category;
            this.label = label;
        }
    }

    private static List<Entry> wordList;
    static final String WORDS = "sensitive-words.txt";

    /** The word list (sensitive-words.txt beside this class: "[category label]" headers, then one word a line). */
    static synchronized List<Entry> words() throws IOException {
        if (wordList != null) return wordList;
        InputStream in = DocTools.class.getResourceAsStream(WORDS);
        if (in == null) in = new FileInputStream("stubs/server/me/dalretia/server/" + WORDS);
        List<Entry> list = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String cat = "其他";
            int label = 0;
            for (String l; (l = r.readLine()) != null; ) {
                l = l.trim();
                if (l.isEmpty() || l.startsWith("#")) continue;
                if (l.startsWith("[") && l.endsWith("]")) {
                    String[] h = l.substring(1, l.length() - 1).trim().split("\\s+");
                    cat = h[0];
                    label = h.length > 1 ? Integer.parseInt(h[1]) : 0;
                } else {
                    list.add(new Entry(l, cat, label));
                }
            }
        }
        list.sort((a, b) -> b.word.length() - a.word.length());
        wordList = list;
        return list;
    }

    /** The listed words in the text, longest first at each place, without overlaps. */
    static List<Object[]> findWords(String text) throws IOException {
        List<Object[]> hits = new ArrayList<>();
        String low = text.toLowerCase(Locale.ROOT);
        List<Entry> list = words();
        for (int i = 0; i < low.length(); ) {
            Entry hit = null;
            for (Entry e : list) {
                if (low.startsWith(e.word.toLowerCase(Locale.ROOT), i)) {
                    hit = e;
                    break;
                }
            }
            if (hit == null) {
                i++;
                continue;
            }
            hits.add(new Object[]{hit, i, i + hit.word.length()});
            i += hit.word.length();
        }
        return hits;
    }

    /** {words:[{word, category, start, end}]}: each hit as written in the text, end exclusive. */
    public static Map<String, Object> sensitive(String text) throws IOException {
        List<Map<String, Object>> words = new ArrayList<>();
        for (Object[] h : findWords(text)) {
            Entry e = (Entry) h[0];
            int s = (Integer) h[1], end = (Integer) h[2];
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("word", text.substring(s, end));
            w.put("category", e.category);
            w.put("start", s);
            w.put("end", end);
            words.add(w);
        }
        return one("words", words);
    }

    /**
     * A content check: {suggest: "pass"|"risky", label, detail:[{keyword, label, suggest}]}. Only words
     * with a label (not advertising words) make it risky.
     */
    public static Map<String, Object> secCheck(String text) throws IOException {
        List<Map<String, Object>> detail = new ArrayList<>();
        int label = 100;
        for (Object[] h : findWords(text == null ? "" : text)) {
            Entry e = (Entry) h[0];
            if (e.label == 0) continue;
            if (label == 100) label = e.label;
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("keyword", e.word);
            d.put("label", e.label);
            d.put("suggest", "risky");
            detail.add(d);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("suggest", detail.isEmpty() ? "pass" : "risky");
        m.put("label", label);
        m.put("detail", detail);
        return m;
    }

    // ==================== web page text ====================

    /** The readable text of a page on this machine (127.0.0.1 / localhost only). */
    public static String webText(String url) throws IOException {
        URI u;
        try {
            u = new URI(url == null ? "" : url.trim());
        } catch (Exception e) {
            throw new Routes.ApiError(400, "链接无效");
        }
        String host = u.getHost() == null ? "" : u.getHost();
        if (!("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme()))
                || !(host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]"))) {
            throw new Routes.ApiError(400, "只能读取本机（127.0.0.1）的网页");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(u.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        try {
            if (c.getResponseCode() != 200) throw new Routes.ApiError(400, "网页读取失败（HTTP " + c.getResponseCode() + "）");
            byte[] b;
            try (InputStream in = c.getInputStream()) {
                b = in.readAllBytes();
            }
            Document doc = Jsoup.parse(new String(b, charset(c.getContentType())), u.toString());
            doc.select("script,style,noscript,iframe,svg").remove();
            Element root = doc.selectFirst("#js_content");
            if (root == null) root = doc.selectFirst("article");
            if (root == null) root = doc.body();
            String s = blockText(root).trim();
            if (s.isEmpty()) throw new Routes.ApiError(400, "网页中没有文字");
            return s;
        } finally {
            c.disconnect();
        }
    }

    private static java.nio.charset.Charset charset(String ct) {
        if (ct != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("charset=([\\w-]+)").matcher(ct);
            if (m.find()) {
                try {
                    return java.nio.charset.Charset.forName(m.group(1));
                } catch (Exception ignored) {
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** Text with a line break after each block element and br. */
    static String blockText(Element root) {
        StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof TextNode) {
                    String t = ((TextNode) node).text().replaceAll("\\s+", " ");
                    if (sb.length() == 0 || sb.charAt(sb.length() - 1) == '\n') t = t.replaceAll("^ ", "");
                    sb.append(t);
                } else if (node instanceof Element && ((Element) node).normalName().equals("br")) {
                    sb.append('\n');
                }
            }

            @Override
            public void tail(Node node, int depth) {
                if (node instanceof Element && ((Element) node).isBlock() && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                    sb.append('\n');
                }
            }
        }, root);
        return sb.toString().replaceAll(" +\n", "\n").replaceAll("\n{2,}", "\n");
    }
}
