// Stand-in for the app server (part of stubs/server): texts and their audio, speech, clone voices.
// Speech is made by Debian's espeak-ng (Mandarin "cmn" and the voicer's variant), MP3 by ffmpeg.
// A "clone voice" keeps its sample but speaks with an espeak-ng variant picked from the sample: no
// served package imitates a voice.
package me.dalretia.server;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TextRoutes implements Routes {

    /** A text; its non-transient fields are the JSON of the app's entity.VoiceText. */
    static class Text {
        Integer id;
        String title;
        String des;
        String content;
        String audioUrl;
        String imageUrl;
        String videoUrl;
        String voicer;
        String voicername;
        Integer audioDuration;
        Integer numLetter;
        Long createtime;
        transient String userId, espeak, error, remark, bgm, background, backgroundUrl, cover, sourceUrl;
        transient int speed, volume, pitch = 50;
        /** 0 waiting, 1 making audio, 2 done, 3 failed */
        transient volatile int status;
    }

    /** A clone voice; the JSON of the app's entity.VoiceCloneVoice. */
    static class CloneVoice {
        String voiceId;
        String name;
        String description;
        String avatarUrl;
        transient String userId, sampleUrl, espeak, lan;
    }

    private static final String[] CLONE_VARIANTS = {"f1", "f2", "f3", "f4", "f5", "m1", "m2", "m3", "m4", "m5", "m6", "m7"};
    private final Map<Integer, Text> texts = new LinkedHashMap<>();
    private final Map<String, CloneVoice> clones = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    private final ThreadPoolExecutor synth = new ThreadPoolExecutor(2, 2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), t -> {
        Thread th = new Thread(t, "api-server-tts");
        th.setDaemon(true);
        return th;
    });

    {
        synth.allowCoreThreadTimeOut(true);
    }
    private ApiServer server;

    @Override
    public void register(ApiServer s) {
        server = s;
        // a text is kept and its audio made in the background; find/progress show audioUrl once done
        for (String p : new String[]{"v2/text/add", "v2/text/add2", "v2/text/addV2"}) {
            s.route(p, r -> {
                Text t = newText(r.user().userId(), r.str("title", ""), r.need("content"));
                t.speed = r.intv("speed", 50);
                t.volume = r.intv("volume", 50);
                t.remark = r.str("remark");
                t.bgm = r.str("bgm");
                t.background = r.str("background");
                t.backgroundUrl = r.str("backgroundUrl");
                t.cover = r.str("cover");
                t.imageUrl = r.str("cover");
                t.sourceUrl = r.str("sourceUrl");
                setVoicer(t, voicers().voicerById(r.intv("voicerId", 0)));
                synth.submit(() -> make(t));
                return t.id;
            });
        }
        for (String p : new String[]{"v2/text/del", "v2/text/del2"}) {
            s.route(p, r -> {
                Text t = own(r, r.intv("id", -1));
                synchronized (texts) {
                    texts.remove(t.id);
                }
                File f = server.localFile(t.audioUrl);
                if (f != null) f.delete();
                return null;
            });
        }
        s.route("v2/text/audioUrl", r -> {
            Text t = own(r, r.intv("id", -1));
            setAudio(t.id, r.need("url"), r.intv("duration", 0));
            return null;
        });
        s.route("v2/text/title", r -> {
            Text t = own(r, r.intv("id", -1));
            t.title = r.need("title").trim();
            return null;
        });
        s.route("v2/text/find", r -> text(r.intv("id", -1)));
        s.route("v2/text/find2", r -> {
            Text t = text(r.intv("id", -1));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", t.id);
            m.put("userId", t.userId);
            m.put("audioUrl", t.audioUrl);
            return m;
        });
        for (String p : new String[]{"v2/text/progress", "v2/text/bdProgress"}) {
            s.route(p, r -> {
                Text t = text(r.intv("id", -1));
                if (t.status == 3) throw new ApiError(2, "合成失败：" + t.error);
                return t;
            });
        }
        s.route("v2/text/all", r -> mine(r.user().userId()));
        s.route("v2/text/page", r -> CatalogRoutes.page(mine(r.user().userId()), r.intv("pageNo", 0), r.intv("pageSize", 20)));

        // long-text speech: vcn is the voicer id; isSave 1 keeps it as a text of the user
        for (String p : new String[]{"v2/tts/xunfei", "v2/tts/xunfei2", "v2/tts/bd", "v2/tts/bd2", "v2/tts/ali", "v2/tts/ali2"}) {
            s.route(p, r -> speakNow(r, voicers().voicerById(r.intv("vcn", 0))));
        }
        s.route("v2/tts/doubao", r -> speakNow(r, voicers().voicerByKey(r.str("voicer", ""))));
        s.route("v2/tts/preview", r -> {
            String key = r.str("voicerId", "");
            CloneVoice c;
            synchronized (clones) {
                c = clones.get(key);
            }
            JsonObject v = voicers().voicerByKey(key);
            String voice = c != null ? c.espeak : v == null ? null : v.get("espeak").getAsString();
            return base64(r.need("text"), voice, r.intv("speed", 50), r.intv("volume", 50), r.intv("pitch", 50));
        });

        // clone voices of the signed-in user
        s.route("v2/clone/create", r -> {
            File sample = server.localFile(r.need("file"));
            if (sample == null) throw new ApiError(400, "请先上传录音样本");
            if (Media.duration(sample) < 1) throw new ApiError(400, "录音样本无法识别");
            CloneVoice c = new CloneVoice();
            c.userId = r.user().userId();
            c.voiceId = "clone_" + ids.getAndIncrement();
            c.name = r.str("voiceName", "我的声音");
            c.description = r.str("fileText", "");
            c.sampleUrl = r.str("file");
            c.lan = r.str("lan", "");
            String base = c.lan.startsWith("en") ? "en" : c.lan.startsWith("yue") ? "yue" : "cmn";
            c.espeak = base + "+" + CLONE_VARIANTS[Math.floorMod(java.util.Arrays.hashCode(Files.readAllBytes(sample.toPath())), CLONE_VARIANTS.length)];
            synchronized (clones) {
                clones.put(c.voiceId, c);
            }
            return c;
        });
        s.route("v2/clone/list", r -> {
            String uid = r.user().userId();
            List<CloneVoice> mine = new ArrayList<>();
            synchronized (clones) {
                for (CloneVoice c : clones.values()) if (c.userId.equals(uid)) mine.add(0, c);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("voices", CatalogRoutes.page(mine, r.intv("pageNo", 0), r.intv("pageSize", 20)));
            m.put("total", mine.size());
            return m;
        });
        s.route("v2/clone/delete", r -> {
            ownClone(r, r.need("pid"));
            synchronized (clones) {
                clones.remove(r.need("pid"));
            }
            return 1;
        });
        s.route("v2/clone/tts", r -> base64(r.need("tts"), ownClone(r, r.need("pid")).espeak, 50, 60, 50));
    }

    /** Gives a text its audio (for routes that upload or make it elsewhere); duration in seconds. */
    public void setAudio(int id, String url, int duration) {
        Text t = text(id);
        t.audioUrl = url;
        File f = server.localFile(url);
        t.audioDuration = duration > 0 || f == null ? duration : (int) Math.round(Media.duration(f));
        t.status = 2;
    }

    /** A text by id (ApiError when there is none). */
    public Text text(int id) {
        synchronized (texts) {
            Text t = texts.get(id);
            if (t == null) throw new ApiError(404, "作品不存在");
            return t;
        }
    }

    private Text own(Req r, int id) {
        Text t = text(id);
        if (!t.userId.equals(r.user().userId())) throw new ApiError(403, "不是你的作品");
        return t;
    }

    private List<Text> mine(String uid) {
        List<Text> out = new ArrayList<>();
        synchronized (texts) {
            for (Text t : texts.values()) if (t.userId.equals(uid)) out.add(0, t);
        }
        return out;
    }

    Text newText(String uid, String title, String content) {
        Text t = new Text();
        t.id = ids.getAndIncrement();
        t.userId = uid;
        t.title = title;
        t.content = content;
        t.des = content.length() > 30 ? content.substring(0, 30) : content;
        t.numLetter = content.codePointCount(0, content.length());
        t.createtime = System.currentTimeMillis();
        synchronized (texts) {
            texts.put(t.id, t);
        }
        return t;
    }

    private static void setVoicer(Text t, JsonObject v) {
        if (v == null) return;
        t.voicer = v.get("voicer").getAsString();
        t.voicername = v.get("name").getAsString();
        t.espeak = v.get("espeak").getAsString();
        t.pitch = v.get("pitch").getAsInt();
    }

    /** Speaks a text into a new MP3 of the files area and gives it to the text. */
    private void make(Text t) {
        t.status = 1;
        try {
            File mp3 = server.newFile("mp3");
            Media.speak(t.content, t.espeak, t.speed, t.volume, t.pitch, mp3);
            t.audioUrl = server.fileUrl(mp3);
            t.audioDuration = (int) Math.round(Media.duration(mp3));
            t.status = 2;
        } catch (Exception e) {
            t.error = e.getMessage();
            t.status = 3;
        }
    }

    private Object speakNow(Req r, JsonObject voicer) {
        Text t = newText(r.user().userId(), r.str("ttt", ""), r.need("text"));
        t.speed = r.intv("speed", 50);
        t.volume = r.intv("volume", 50);
        setVoicer(t, voicer);
        make(t);
        if (r.intv("isSave", 1) != 1) {
            synchronized (texts) {
                texts.remove(t.id);
            }
        }
        if (t.status == 3) throw new ApiError(2, "合成失败：" + t.error);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id);
        m.put("audioUrl", t.audioUrl);
        m.put("url", t.audioUrl);
        m.put("duration", t.audioDuration);
        m.put("status", t.status);
        return m;
    }

    private Map<String, Object> base64(String text, String voice, int speed, int volume, int pitch) throws Exception {
        File mp3 = server.newFile("mp3");
        try {
            Media.speak(text, voice, speed, volume, pitch, mp3);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("audioBase64", Base64.getEncoder().encodeToString(Files.readAllBytes(mp3.toPath())));
            return m;
        } finally {
            mp3.delete();
        }
    }

    private CloneVoice ownClone(Req r, String pid) {
        synchronized (clones) {
            CloneVoice c = clones.get(pid);
            if (c == null || !c.userId.equals(r.user().userId())) throw new ApiError(404, "音色不存在");
            return c;
        }
    }

    private CatalogRoutes voicers() {
        return server.area(CatalogRoutes.class);
    }
}
