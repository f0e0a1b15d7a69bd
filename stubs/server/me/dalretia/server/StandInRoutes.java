// Stand-in for the app server (part of stubs/server): plain stand-ins for what no served package does here —
// AI writing, short-video link parsing (video sites can't be reached) and speech recognition (no package
// recognises Chinese speech). They answer in the app's shapes and say plainly what they can't do.
package me.dalretia.server;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** v2/ai/write, v2/video/parseWater and waterDownload, v2/asr/ (token, file transcription). */
public class StandInRoutes implements Routes {

    private final Map<String, String> tasks = new ConcurrentHashMap<>();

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
        // plain: the task is taken, its result says that recognition is not available
        s.route("v2/asr/aliFileTrans", r -> {
            String id = UUID.randomUUID().toString().replace("-", "");
            tasks.put(id, r.need("urls"));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("TaskId", id);
            return m;
        });
        s.route("v2/asr/aliFileTransResult", r -> {
            if (!tasks.containsKey(r.need("taskId"))) throw new ApiError(404, "任务不存在");
            throw new ApiError(501, "语音识别暂不可用");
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
