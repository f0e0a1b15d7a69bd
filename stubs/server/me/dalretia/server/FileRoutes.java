// Stand-in for the app server (part of stubs/server): uploaded files, kept in the files area and served from /files/.
package me.dalretia.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Uploads (v2/file/), their text, deletion; helpers that the tool routes share. */
public class FileRoutes implements Routes {

    @Override
    public void register(ApiServer s) {
        s.route("v2/file/upload", r -> {
            Req.Upload u = upload(r, "file");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("url", s.fileUrl(save(s, u, ext(u.filename, "bin"))));
            return m;
        });
        s.route("v2/file/text", r -> new String(Files.readAllBytes(obtain(s, r.need("url")).toPath()), StandardCharsets.UTF_8));
        s.route("v2/file/delete", r -> {
            File f = s.localFile(r.need("file"));
            if (f == null || !f.delete()) throw new ApiError(404, "文件不存在");
            return null;
        });
        // a recording; the answer is the name that v2/record/toOss* take back
        s.route("v2/record/uploadMp3", r -> {
            Req.Upload u = upload(r, "file");
            return save(s, u, ext(u.filename, "mp3")).getName();
        });
    }

    /** The uploaded file of the part, or an envelope error. */
    static Req.Upload upload(Req r, String part) {
        Req.Upload u = r.file(part);
        if (u == null || u.data.length == 0) throw new ApiError(400, "缺少文件 " + part);
        return u;
    }

    /** The lower-case extension of a file name (letters and digits, at most 5), else def. */
    static String ext(String name, String def) {
        if (name == null) return def;
        int i = name.lastIndexOf('.');
        String e = i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
        return e.matches("[a-z0-9]{1,5}") ? e : def;
    }

    /** The name without its extension (for the names of results). */
    static String base(String name) {
        if (name == null || name.isEmpty()) return "audio";
        int i = name.lastIndexOf('.');
        return i > 0 ? name.substring(0, i) : name;
    }

    /** Writes an upload into the files area. */
    static File save(ApiServer s, Req.Upload u, String ext) throws IOException {
        File f = s.newFile(ext);
        Files.write(f.toPath(), u.data);
        return f;
    }

    /**
     * The file behind a URL: one of ours, else fetched from a loopback address into the files area.
     * Other hosts can't be reached from here.
     */
    static File obtain(ApiServer s, String url) throws IOException {
        File f = s.localFile(url == null ? null : url.trim());
        if (f != null) return f;
        URI u;
        try {
            u = new URI(url.trim());
        } catch (Exception e) {
            throw new ApiError(404, "文件不存在");
        }
        String host = u.getHost() == null ? "" : u.getHost();
        if (!"http".equalsIgnoreCase(u.getScheme()) || !(host.equals("127.0.0.1") || host.equals("localhost"))) {
            throw new ApiError(404, "文件不存在或无法访问: " + url);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(u.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(60000);
        try {
            if (c.getResponseCode() != 200) throw new ApiError(404, "文件不存在: " + url);
            File out = s.newFile(ext(u.getPath(), "bin"));
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, out.toPath());
            }
            return out;
        } finally {
            c.disconnect();
        }
    }

    /** {url, fileName}: what FfmpegResult reads. */
    static Map<String, Object> result(ApiServer s, File f, String fileName) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", s.fileUrl(f));
        m.put("fileName", fileName);
        return m;
    }
}
