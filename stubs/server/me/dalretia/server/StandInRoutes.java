// Stand-in for the app server (part of stubs/server): plain stand-ins for what no served package does here —
// AI writing and short-video link parsing (video sites can't be reached) — which answer in the app's shapes and
// say plainly what they can't do; and file transcription by Debian's pocketsphinx with its US English model
// (English is recognised, Chinese is not).
package me.dalretia.server;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Pocketsphinx;

/** v2/ai/write, v2/video/parseWater and waterDownload, v2/asr/ (token, file transcription). */
public class StandInRoutes implements Routes {

    /** 识别中: the code the app polls on. */
    private static final int RUNNING = 21050001;
    private final Map<String, CompletableFuture<String>> tasks = new ConcurrentHashMap<>();

    @Override
    public void register(ApiServer s) {
        // plain: no text generation here
        s.route("v2/ai/write", r -> {
            throw new ApiError(503, "AI 写作暂不可用");
        });
        // plain: a video link is fetched only from this machine (127.0.0.1); video sites can't be reached
        s.route("v2/video/parseWater", r -> video(s, r.need("content")));
        s.route("v2/video/waterDownload", r -> video(s, r.need("url")));
        // plain: a token for the speech SDK stand-ins, which run on this machine
        s.route("v2/asr/aliToken", r -> "local-" + UUID.randomUUID().toString().replace("-", ""));
        // the file (audio, or a video's sound) is transcribed in the background; its result is {text} once done
        s.route("v2/asr/aliFileTrans", r -> {
            File f = FileRoutes.obtain(s, r.need("urls"));
            String id = UUID.randomUUID().toString().replace("-", "");
            tasks.put(id, CompletableFuture.supplyAsync(() -> {
                try {
                    return Pocketsphinx.text(f);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("TaskId", id);
            return m;
        });
        s.route("v2/asr/aliFileTransResult", r -> {
            CompletableFuture<String> task = tasks.get(r.need("taskId"));
            if (task == null) throw new ApiError(404, "任务不存在");
            if (!task.isDone()) throw new ApiError(RUNNING, "识别中");
            Map<String, Object> m = new LinkedHashMap<>();
            try {
                m.put("text", task.join());
            } catch (CompletionException e) {
                throw new ApiError(500, "识别失败: " + e.getCause().getMessage());
            }
            return m;
        });
    }

    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>，。]+");

    /** {ossUrl, fileSize} of the video that the text's first link names (loopback only). */
    private static Map<String, Object> video(ApiServer s, String text) throws Exception {
        Matcher m = URL.matcher(text);
        if (!m.find()) throw new ApiError(400, "没有找到视频链接");
        File f;
        try {
            f = FileRoutes.obtain(s, m.group());
        } catch (ApiError e) {
            throw new ApiError(400, "无法访问该视频平台");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ossUrl", s.fileUrl(f));
        out.put("fileSize", f.length());
        return out;
    }
}
