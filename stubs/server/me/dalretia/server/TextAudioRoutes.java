// Stand-in for the app server (part of stubs/server): work on a text's audio with ffmpeg — uploaded audio
// and recordings given to a text, background music under speech (espeak-ng), a text's video and subtitles.
package me.dalretia.server;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * v2/audio/uploadMp3(2) (type is the text id), v2/record/toOss* (the recording named by the name that
 * v2/record/uploadMp3 gave; RecordActivity sends it in bgmUrl, or in userId with the music in bgmUrl),
 * the v2/tts/*MixBgm and *MixAudio speech routes, v2/video/fromAudio and v2/subtitle/ (type is the text id).
 */
public class TextAudioRoutes implements Routes {

    private final Map<String, Map<String, Object>> subtitleJobs = new ConcurrentHashMap<>();

    @Override
    public void register(ApiServer s) {
        for (String p : new String[]{"v2/audio/uploadMp3", "v2/audio/uploadMp32"}) {
            s.route(p, r -> {
                int id = r.intv("type", -1);
                texts(s).text(id);
                Req.Upload u = FileRoutes.upload(r, "file");
                File mp3 = toMp3(s, FileRoutes.save(s, u, FileRoutes.ext(u.filename, "mp3")));
                // the chosen background music (a URL in bgmUrl) is mixed under the uploaded voice;
                // other screens send other values there (the file size)
                String music = r.str("bgmUrl", "");
                if (music.contains("://")) {
                    File mixed = s.newFile("mp3");
                    MediaTools.mixBgm(mp3, FileRoutes.obtain(s, music), mixed);
                    mp3 = mixed;
                }
                texts(s).setAudio(id, s.fileUrl(mp3), 0);
                return url(s, mp3);
            });
        }
        // a recording's text (RecordActivity sends its title in userId); the toOss* routes then give it the audio
        s.route("v2/record/add", r -> texts(s).newText(r.user().userId(), r.str("userId", ""), r.str("userId", "真人录音")).id);
        s.route("v2/record/toOss", r -> {
            int id = (int) r.longv("id", -1);
            texts(s).text(id);
            File mp3 = toMp3(s, copy(s, recording(s, r.str("bgmUrl"), r.str("userId"))));
            texts(s).setAudio(id, s.fileUrl(mp3), 0);
            return url(s, mp3);
        });
        s.route("v2/record/toOssMixAudio", r -> {
            int id = (int) r.longv("id", -1);
            texts(s).text(id);
            File voice = recording(s, r.str("userId"), r.str("bgmUrl"));
            String music = r.str("bgmUrl", "").contains("://") ? r.str("bgmUrl") : r.str("bgmUrl2");
            if (music == null || !music.contains("://")) throw new ApiError(400, "缺少背景音乐");
            File out = s.newFile("mp3");
            MediaTools.mixBgm(voice, FileRoutes.obtain(s, music), out);
            texts(s).setAudio(id, s.fileUrl(out), 0);
            return url(s, out);
        });

        // speech with background music: vcn is the voicer id (doubao: voicer is its key), bgmUrl the music
        for (String p : new String[]{"v2/tts/xunfeiMixBgm", "v2/tts/bdMixAudio", "v2/tts/aliMixBgm"}) {
            s.route(p, r -> speakOverMusic(s, r, catalog(s).voicerById(r.intv("vcn", 0))));
        }
        s.route("v2/tts/doubaoMixAudio", r -> speakOverMusic(s, r, catalog(s).voicerByKey(r.str("voicer", ""))));

        s.route("v2/video/fromAudio", r -> {
            TextRoutes.Text t = texts(s).text(r.intv("type", -1));
            File audio = audioOf(s, t);
            File cover = s.newFile("png");
            File mp4 = s.newFile("mp4");
            try {
                String body = t.content.length() > 120 ? t.content.substring(0, 120) + "……" : t.content;
                String title = t.title == null || t.title.trim().isEmpty() ? "" : t.title.trim() + "\n\n";
                DocTools.textImage(title + body, 1280, new Color(0xfffcf6), new Color(0x645647), null, 44, 60, 2, cover);
                MediaTools.audioToVideo(audio, cover, mp4);
            } finally {
                cover.delete();
            }
            t.videoUrl = s.fileUrl(mp4);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("videoUrl", t.videoUrl);
            return m;
        });
        // subtitles of the text over its audio's length; the job is done when the answer comes
        s.route("v2/subtitle/export", r -> {
            TextRoutes.Text t = texts(s).text(r.intv("type", -1));
            File srt = s.newFile("srt");
            Files.write(srt.toPath(), MediaTools.srt(t.content, Media.duration(audioOf(s, t))).getBytes(StandardCharsets.UTF_8));
            Map<String, Object> job = new LinkedHashMap<>();
            job.put("jobId", UUID.randomUUID().toString().replace("-", ""));
            job.put("status", "success");
            job.put("srtUrl", s.fileUrl(srt));
            subtitleJobs.put((String) job.get("jobId"), job);
            return job;
        });
        s.route("v2/subtitle/progress", r -> {
            Map<String, Object> job = subtitleJobs.get(r.need("taskId"));
            if (job == null) throw new ApiError(404, "字幕任务不存在");
            return job;
        });
    }

    private static TextRoutes texts(ApiServer s) {
        return s.area(TextRoutes.class);
    }

    private static CatalogRoutes catalog(ApiServer s) {
        return s.area(CatalogRoutes.class);
    }

    private static Map<String, Object> url(ApiServer s, File f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", s.fileUrl(f));
        m.put("duration", (int) Math.round(Media.duration(f)));
        return m;
    }

    /** The MP3 of an audio file (the file itself when it is one, else a new MP3 and the file removed). */
    private static File toMp3(ApiServer s, File f) throws Exception {
        if (f.getName().endsWith(".mp3")) return f;
        File mp3 = s.newFile("mp3");
        try {
            MediaTools.convert(f, mp3);
        } finally {
            f.delete();
        }
        return mp3;
    }

    private static File copy(ApiServer s, File f) throws Exception {
        File c = s.newFile(FileRoutes.ext(f.getName(), "mp3"));
        Files.copy(f.toPath(), c.toPath());
        return c;
    }

    /** The uploaded recording that the first of the names that is one names. */
    private static File recording(ApiServer s, String... names) {
        for (String n : names) {
            File f = n == null || n.contains("://") ? null : s.localFile(n.trim());
            if (f != null) return f;
        }
        throw new ApiError(404, "录音文件不存在，请重新上传");
    }

    private static File audioOf(ApiServer s, TextRoutes.Text t) {
        File f = s.localFile(t.audioUrl);
        if (f == null) throw new ApiError(409, t.status == 3 ? "作品音频合成失败" : "作品音频还未生成");
        return f;
    }

    private static Object speakOverMusic(ApiServer s, Req r, JsonObject voicer) throws Exception {
        String music = r.str("bgmUrl");
        if (music == null || music.trim().isEmpty()) throw new ApiError(400, "缺少背景音乐");
        File bgm = FileRoutes.obtain(s, music);
        File speech = s.newFile("mp3");
        File out = s.newFile("mp3");
        try {
            Media.speak(r.need("text"), voicer == null ? null : voicer.get("espeak").getAsString(), r.intv("speed", 50),
                    r.intv("volume", 50), voicer == null ? 50 : voicer.get("pitch").getAsInt(), speech);
            MediaTools.mixBgm(speech, bgm, out);
        } finally {
            speech.delete();
        }
        Map<String, Object> m = url(s, out);
        m.put("audioUrl", m.get("url"));
        m.put("status", 2);
        return m;
    }
}
