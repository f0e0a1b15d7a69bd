// Stand-in for the app server (part of stubs/server): catalogue (voicers, music, tools, templates,
// tutorials, version, popup, news) from seed.json, and each user's collected voicers, notes,
// prompter scripts and favourites in memory.
package me.dalretia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogRoutes implements Routes {

    /** A note; the JSON of the app's entity.Notes. */
    static class Note {
        long id;
        String userId;
        String title;
        String content;
        long time;
        String appType;
        transient boolean imported;
    }

    /** A prompter script; the JSON of the app's entity.TiCi. */
    static class TiCi {
        long id;
        String title;
        String content;
        long createtime;
        transient String userId, cover, coverUrl;
    }

    private final JsonArray voicers = Seed.array("voicers");
    private final JsonArray bgm = Seed.array("bgm");
    private final Map<String, Set<Integer>> collected = new HashMap<>();
    private final Map<Long, Note> notes = new LinkedHashMap<>();
    private final Map<Long, TiCi> tici = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);

    @Override
    public void register(ApiServer s) {
        for (JsonElement e : voicers) {
            JsonObject v = e.getAsJsonObject();
            String greet = "en".equals(v.get("lan").getAsString()) ? "Hello, I am " + v.get("name").getAsString() + ". Nice to read for you."
                    : "你好，我是" + v.get("name").getAsString() + "，很高兴为你朗读。";
            v.addProperty("audioUrl", s.lazyFile("voicer_" + v.get("voicer").getAsString() + ".mp3",
                    f -> Media.speak(greet, v.get("espeak").getAsString(), 50, 60, v.get("pitch").getAsInt(), f)));
            v.addProperty("canShow", true);
        }
        for (JsonElement e : bgm) {
            JsonObject m = e.getAsJsonObject();
            String gen = m.remove("gen").getAsString(), name = "bgm_" + m.get("en_name").getAsString();
            Matcher d = Pattern.compile("\\bd=(\\d+)").matcher(gen);
            m.addProperty("duration", d.find() ? Integer.parseInt(d.group(1)) : 0);
            m.addProperty("audioUrl", s.lazyFile(name + ".mp3", f -> Media.ffmpeg("-f", "lavfi", "-i", gen, "-ac", "2", "-codec:a", "libmp3lame", "-q:a", "5", f.getPath())));
            m.addProperty("wavUrl", s.lazyFile(name + ".wav", f -> Media.ffmpeg("-f", "lavfi", "-i", gen, "-ac", "2", "-ar", "44100", f.getPath())));
            m.addProperty("createtime", System.currentTimeMillis());
            m.addProperty("vip", false);
            m.addProperty("canShow", true);
        }

        // voicers: keyword is a category of the type field ("rec", "nvqing", ...) or part of a name
        s.route("v2/voicer/list", r -> {
            String kw = r.str("keyword", ""), app = r.str("appType", "");
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : voicers) {
                JsonObject v = e.getAsJsonObject();
                if (!app.isEmpty() && !csv(v, "app").contains(app)) continue;
                if (kw.isEmpty() || csv(v, "type").contains(kw) || v.get("name").getAsString().contains(kw)) out.add(publicVoicer(v));
            }
            return out;
        });
        s.route("v2/voicer/get", r -> {
            String type = r.str("type", "rec");
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : voicers) if (csv(e.getAsJsonObject(), "type").contains(type)) out.add(publicVoicer(e.getAsJsonObject()));
            return out;
        });
        s.route("v2/voicer/collect", r -> {
            int id = r.intv("voicerId", 0);
            if (voicerById(id) == null) throw new ApiError(404, "发音人不存在");
            synchronized (collected) {
                collected.computeIfAbsent(r.user().userId(), k -> new LinkedHashSet<>()).add(id);
            }
            return id;
        });
        s.route("v2/voicer/uncollect", r -> {
            int id = r.intv("voicerId", 0);
            synchronized (collected) {
                collected.getOrDefault(r.user().userId(), new LinkedHashSet<>()).remove(id);
            }
            return id;
        });
        s.route("v2/voicer/collected", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (int id : collectedOf(r)) {
                JsonObject v = voicerById(id);
                if (v != null) out.add(publicVoicer(v));
            }
            return out;
        });
        s.route("v2/voicer/collectedIds", r -> {
            Set<Integer> mine = collectedOf(r);
            List<Integer> out = new ArrayList<>();
            for (String id : r.str("ids", "").split(",")) {
                if (!id.trim().isEmpty() && mine.contains(Integer.parseInt(id.trim()))) out.add(Integer.parseInt(id.trim()));
            }
            return out;
        });

        // background music by type ("rec", "ggcx", ...)
        s.route("v2/bgm/list", r -> {
            String type = r.str("lang", "");
            List<JsonElement> out = new ArrayList<>();
            for (JsonElement e : bgm) if (type.isEmpty() || csv(e.getAsJsonObject(), "type").contains(type)) out.add(e);
            return out;
        });

        s.route("v2/tools/list", r -> {
            String app = r.str("appType", "text2voice");
            List<Map<String, Object>> out = new ArrayList<>();
            long id = 2795;
            for (JsonElement e : Seed.array("tools")) {
                JsonArray t = e.getAsJsonArray();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id++);
                m.put("name", t.get(0).getAsString());
                m.put("description", t.get(1).getAsString());
                m.put("sortorder", t.get(2).getAsInt());
                m.put("typeTitle", t.get(3).getAsString());
                m.put("type", "native");
                m.put("appType", app);
                m.put("visible", 1);
                out.add(m);
            }
            return out;
        });
        s.route("v2/version", r -> Seed.element("version"));
        s.route("v2/popup", r -> {
            JsonElement p = Seed.get().getAsJsonObject("popup").get(r.str("positionCode", ""));
            if (p != null) return p.deepCopy();
            JsonObject off = new JsonObject();
            off.addProperty("enabled", false);
            off.add("list", new JsonArray());
            return off;
        });
        s.route("v2/news", r -> {
            JsonElement n = Seed.get().getAsJsonObject("news").get(String.valueOf(r.intv("type", 1)));
            if (n == null) throw new ApiError(404, "没有消息");
            return n.deepCopy();
        });
        s.route("v2/ip", r -> Raw.json("var returnCitySN = {\"cip\": \"" + r.exchange.getRemoteAddress().getAddress().getHostAddress()
                + "\", \"cid\": \"000000\", \"cname\": \"本机\"};"));

        // prompter templates by tag, tutorials by app
        s.route("v2/muban/get", r -> byId(Seed.array("muban"), r.intv("id", 0), "模板不存在"));
        s.route("v2/muban/all", r -> byField(Seed.array("muban"), "tag", r.str("tag")));
        s.route("v2/muban/list", r -> byField(Seed.array("muban"), "tag", r.str("tag")));
        s.route("v2/jiaocheng/get", r -> byId(Seed.array("jiaocheng"), r.intv("id", 0), "教程不存在"));
        s.route("v2/jiaocheng/list", r -> byField(Seed.array("jiaocheng"), "app", r.str("app")));

        // notes of the signed-in user
        s.route("v2/note/add", r -> addNote(r.user().userId(), r.str("title", ""), r.need("content"), r.str("tag"), false).id);
        s.route("v2/note/import", r -> addNote(r.user().userId(), r.str("userTitle", r.str("noteTitle", "")), r.need("noteContent"), r.str("app"), true).id);
        s.route("v2/note/del", r -> {
            Note n = ownNote(r);
            synchronized (notes) {
                notes.remove(n.id);
            }
            return null;
        });
        s.route("v2/note/modify", r -> {
            Note n = ownNote(r);
            synchronized (n) {
                if (r.str("title") != null) n.title = r.str("title");
                if (r.str("content") != null) n.content = r.str("content");
                n.time = System.currentTimeMillis();
            }
            return null;
        });
        s.route("v2/note/get", this::ownNote);
        // pageNo counts from 1; keyword filters title and content
        s.route("v2/note/page", r -> {
            String uid = r.user().userId(), kw = r.str("keyword", "");
            List<Note> mine = new ArrayList<>();
            synchronized (notes) {
                for (Note n : notes.values()) {
                    if (n.userId.equals(uid) && (kw.isEmpty() || n.title.contains(kw) || n.content.contains(kw))) mine.add(0, n);
                }
            }
            return page(mine, Math.max(r.intv("pageNo", 1), 1) - 1, r.intv("pageSize", 20));
        });
        // favourites: the notes a user imported from templates
        s.route("v2/favorite/list", r -> {
            String uid = r.user().userId();
            List<Map<String, Object>> out = new ArrayList<>();
            synchronized (notes) {
                for (Note n : notes.values()) {
                    if (n.imported && n.userId.equals(uid)) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("title", n.title);
                        m.put("content", n.content);
                        m.put("createTime", n.time);
                        out.add(0, m);
                    }
                }
            }
            return out;
        });

        // prompter scripts of the signed-in user
        s.route("v2/tici/list", r -> {
            String uid = r.user().userId();
            List<TiCi> out = new ArrayList<>();
            synchronized (tici) {
                for (TiCi t : tici.values()) if (t.userId.equals(uid)) out.add(0, t);
            }
            return out;
        });
        s.route("v2/tici/get", this::ownTiCi);
        s.route("v2/tici/add", r -> {
            TiCi t = new TiCi();
            t.id = ids.getAndIncrement();
            t.userId = r.user().userId();
            t.title = r.str("title", "");
            t.content = r.need("content");
            t.cover = r.str("cover");
            t.coverUrl = r.str("cover_url");
            t.createtime = System.currentTimeMillis();
            synchronized (tici) {
                tici.put(t.id, t);
            }
            return t.id;
        });
        s.route("v2/tici/modify", r -> {
            TiCi t = ownTiCi(r);
            synchronized (t) {
                if (r.str("title") != null) t.title = r.str("title");
                if (r.str("content") != null) t.content = r.str("content");
            }
            return null;
        });
        s.route("v2/tici/del", r -> {
            TiCi t = ownTiCi(r);
            synchronized (tici) {
                tici.remove(t.id);
            }
            return null;
        });
    }

    /** A seed voicer by id (with its espeak-ng voice), or null. */
    JsonObject voicerById(int id) {
        for (JsonElement e : voicers) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /** A seed voicer by its key ("xiaoyan"), or null. */
    JsonObject voicerByKey(String key) {
        for (JsonElement e : voicers) if (e.getAsJsonObject().get("voicer").getAsString().equals(key)) return e.getAsJsonObject();
        return null;
    }

    /** A seed music track by its audio or wav URL, or null. */
    JsonObject bgmByUrl(String url) {
        for (JsonElement e : bgm) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("audioUrl").getAsString().equals(url) || m.get("wavUrl").getAsString().equals(url)) return m;
        }
        return null;
    }

    private static JsonObject publicVoicer(JsonObject v) {
        JsonObject c = v.deepCopy();
        c.remove("espeak");
        c.remove("pitch");
        return c;
    }

    private static List<String> csv(JsonObject o, String field) {
        return o.has(field) ? Arrays.asList(o.get(field).getAsString().split(",")) : new ArrayList<>();
    }

    private Set<Integer> collectedOf(Req r) {
        synchronized (collected) {
            return new LinkedHashSet<>(collected.getOrDefault(r.user().userId(), new LinkedHashSet<>()));
        }
    }

    private static JsonObject byId(JsonArray a, int id, String missing) {
        for (JsonElement e : a) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        throw new ApiError(404, missing);
    }

    /** Items whose field equals value (all when value is blank). */
    private static List<JsonElement> byField(JsonArray a, String field, String value) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonElement e : a) {
            if (value == null || value.isEmpty() || value.equals(e.getAsJsonObject().get(field).getAsString())) out.add(e);
        }
        return out;
    }

    static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
        int size = Math.max(pageSize, 1), from = Math.max(pageNo, 0) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private Note addNote(String uid, String title, String content, String appType, boolean imported) {
        Note n = new Note();
        n.id = ids.getAndIncrement();
        n.userId = uid;
        n.title = title;
        n.content = content;
        n.appType = appType;
        n.time = System.currentTimeMillis();
        n.imported = imported;
        synchronized (notes) {
            notes.put(n.id, n);
        }
        return n;
    }

    private Note ownNote(Req r) {
        String uid = r.user().userId();
        synchronized (notes) {
            Note n = notes.get(r.longv("id", -1));
            if (n == null || !n.userId.equals(uid)) throw new ApiError(404, "笔记不存在");
            return n;
        }
    }

    private TiCi ownTiCi(Req r) {
        String uid = r.user().userId();
        synchronized (tici) {
            TiCi t = tici.get(r.longv("id", -1));
            if (t == null || !t.userId.equals(uid)) throw new ApiError(404, "台词不存在");
            return t;
        }
    }
}
