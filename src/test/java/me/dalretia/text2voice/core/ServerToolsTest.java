/*
 * Exercises the server's audio and document tools through ApiServerClient, against a local
 * ApiServer on port 18080. setUp signs in and saves the token first, so every tool call here is
 * made as a signed-in user. The test inputs are built in code: WAV tones written byte by byte, a
 * PNG of drawn Chinese text, a hand-assembled PDF, and a zipped DOCX body. Audio results are
 * fetched from the returned URL and measured with Media.duration. Text results are compared with
 * what was put in. The pinyin and sensitive-word checks look at one character position in each
 * answer.
 */
package me.dalretia.text2voice.core;

import static me.dalretia.text2voice.core.Calls.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.dalretia.server.ApiServer;
import me.dalretia.server.Media;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.entity.DataObject;
import me.dalretia.text2voice.entity.FfmpegResult;
import me.dalretia.text2voice.entity.PinyinAnalyzeResult;
import me.dalretia.text2voice.entity.SensitiveResult;
import me.dalretia.text2voice.entity.TokenInfo;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** The app's ApiServerClient against the stand-in's audio and document tools. */
@RunWith(RobolectricTestRunner.class)
public class ServerToolsTest {

    @Before
    public void setUp() throws Exception {
        ApiServer.start(18080);
        // Resets the client singleton before signing in, so the login and the saved token go
        // through a client bound to this test's application.
        Calls.resetClient();
        TokenInfo t = ok((c, o) -> c.appLoginWx("code-a", o));
        TokenManager.save(t);
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void twoAudioFilesConcatenateIntoTheSumOfTheirLengths() throws Exception {
        List<File> parts = Arrays.asList(wav(1.5), wav(2.0));
        FfmpegResult r = ok((c, o) -> c.concatAudio(parts, null, null, o));
        // The two tones last 1.5 s and 2.0 s, so the joined file should be 1.5 + 2.0 = 3.5 s,
        // within 0.1 s.
        assertEquals(3.5, seconds(r.getUrl()), 0.1);
    }

    @Test
    public void aMixKeepsTheMainTracksLength() throws Exception {
        File main = wav(2.0), bg = wav(3.0);
        FfmpegResult r = ok((c, o) -> c.mixAudio(main, bg, 1.0, 0.5, false, 0, 0, null, o));
        // The main track is 2.0 s and the background 3.0 s, and the mix is expected to last 2.0 s,
        // so the background is cut to the main track.
        assertEquals(2.0, seconds(r.getUrl()), 0.1);
    }

    @Test
    public void printedTextComesBackFromOcr() throws Exception {
        BufferedImage img = new BufferedImage(520, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 520, 120);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The font file is loaded from a fixed system path so the CJK glyphs render; without that
        // font installed the test fails here.
        g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc")).deriveFont(48f));
        g.drawString("今天天气很好", 40, 80);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        String text = ok((c, o) -> c.ocrRecognizeAllText(part("a.png", png.toByteArray()), o));
        // Whitespace is stripped before comparing, so the recogniser's spacing or line breaks
        // don't matter.
        assertEquals("今天天气很好", text.replaceAll("\\s", ""));
    }

    @Test
    public void pdfAndDocxComeBackAsTheirText() throws Exception {
        DataObject<String> pdf = ok((c, o) -> c.pdfToTxt(part("a.pdf", pdf("Hello from a PDF")), o));
        assertEquals("Hello from a PDF", pdf.getData());

        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(docx)) {
            z.putNextEntry(new ZipEntry("word/document.xml"));
            z.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
                    + "<w:p><w:r><w:t>第一段文字</w:t></w:r></w:p><w:p><w:r><w:t>第二段</w:t></w:r></w:p></w:body></w:document>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        DataObject<String> word = ok((c, o) -> c.wordToTxt(part("a.docx", docx.toByteArray()), o));
        // The two paragraphs of document.xml come back joined by one newline.
        assertEquals("第一段文字\n第二段", word.getData());
    }

    @Test
    public void pinyinAndSensitiveWords() throws Exception {
        PinyinAnalyzeResult py = ok((c, o) -> c.analyzePinyin("他在银行工作", o));
        // Index 3 of "他在银行工作" is the character 行. The analyser must list both of its readings and
        // suggest the one that fits this phrase.
        PinyinAnalyzeResult.Polyphone hang = py.getPolyphones().stream().filter(p -> p.getIndex() == 3).findFirst().get();
        assertTrue(hang.getReadings().contains("xing2"));
        assertEquals("hang2", hang.getSuggested());

        SensitiveResult flagged = ok((c, o) -> c.sensitiveCheck("这是最好的选择", o));
        assertEquals("最好", flagged.getWords().get(0).getWord());
        // The flagged word starts at character index 2: 这=0, 是=1, 最=2.
        assertEquals(2, flagged.getWords().get(0).getStart());
        SensitiveResult clean = ok((c, o) -> c.sensitiveCheck("今天天气晴朗，我们去公园散步", o));
        assertTrue(clean.getWords().isEmpty());
    }

    private static MultipartBody.Part part(String name, byte[] bytes) {
        // Sent as a multipart field named "file", with a generic octet-stream type whatever the
        // file is.
        return MultipartBody.Part.createFormData("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), bytes));
    }

    /** A mono 16 kHz WAV of a 440 Hz tone. */
    private static File wav(double sec) throws Exception {
        // n is the sample count: at 16000 samples per second, 1.5 s gives n = 24000.
        int rate = 16000, n = (int) (sec * rate);
        // 44 bytes of header plus 2 bytes per 16-bit sample; for 1.5 s that is 44 + 48000 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // A RIFF/WAVE header: RIFF size 36 + data bytes, a 16-byte fmt chunk, PCM (1), one
        // channel, 16000 Hz, byte rate 32000, block align 2, 16 bits, then the data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        // An amplitude of 8000 out of 32767 stays well clear of clipping.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        File f = File.createTempFile("tone", ".wav");
        Files.write(f.toPath(), b.array());
        return f;
    }

    /** The length of a file the server serves, fetched from its URL. */
    private static double seconds(String url) throws Exception {
        // The temp file keeps the URL's extension so Media.duration sees the right format.
        File f = File.createTempFile("got", url.substring(url.lastIndexOf('.')));
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Media.duration(f);
    }

    /** A one-page PDF with one line of Helvetica, its xref offsets counted. */
    private static byte[] pdf(String line) {
        // One text object in Helvetica at 18 pt, drawn at x=20, y=40. The line is placed between
        // parentheses unescaped, so it must not contain parentheses or backslashes.
        String content = "BT /F1 18 Tf 20 40 Td (" + line + ") Tj ET";
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + content.length() + ">>stream\n" + content + "\nendstream\n", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            // Records each object's byte offset before writing it; the first object sits at offset
            // 9, just after the 9-character header "%PDF-1.4\n".
            at.add(s.length());
            s.append(i + 1).append(" 0 obj").append(objs[i]).append("endobj\n");
        }
        int xref = s.length();
        // Six xref entries: the free entry 0 and the five objects.
        s.append("xref\n0 6\n0000000000 65535 f \n");
        // Each offset is written as exactly ten zero-padded digits, which the fixed-width xref
        // format needs.
        for (int o : at) s.append(String.format("%010d 00000 n \n", o));
        s.append("trailer<</Size 6/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // ISO-8859-1 maps each char to one byte, so the char counts used as offsets are byte
        // offsets.
        return s.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
