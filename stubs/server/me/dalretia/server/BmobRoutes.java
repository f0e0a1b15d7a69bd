// Stand-in for the app server (part of stubs/server): the bmob/ routes that keep the cn.bmob.v3 stand-in's rows, users and files.
package me.dalretia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tables of JSON rows (objectId, createdAt, updatedAt and the client's Gson columns) in memory.
 * "_User" rows are made by signup only; their password is kept as a salted hash and never sent back,
 * and a change or delete of one needs that user's session token (X-Bmob-Session-Token).
 * Failures: code 400 (bad request), 401 (login / token), 404 (no such row), 409 (name taken).
 */
public class BmobRoutes implements Routes {

    private static final String USERS = "_User";
    private final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    private final Map<String, Long> seq = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long counter;

    @Override
    public void register(ApiServer server) {
        server.route("bmob/object/save", r -> save(table(r), obj(r, "data"), obj(r, "increments")));
        server.route("bmob/object/update", this::update);
        server.route("bmob/object/delete", this::delete);
        server.route("bmob/object/find", this::find);
        server.route("bmob/user/signup", this::signUp);
        server.route("bmob/user/login", this::login);
        server.route("bmob/user/resetPassword", this::resetPassword);
        server.route("bmob/file/upload", this::upload);
    }

    private static String table(Req r) {
        String t = r.need("table");
        if (!t.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new ApiError(400, "bad table " + t);
        return t;
    }

    private static JsonObject obj(Req r, String key) {
        JsonElement e = r.json == null ? null : r.json.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private Map<String, JsonObject> rows(String table) {
        return tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    private synchronized Object save(String table, JsonObject data, JsonObject increments) {
        if (USERS.equals(table)) throw new ApiError(400, "users are made by signup");
        JsonObject row = insert(table, data, increments);
        JsonObject out = new JsonObject();
        out.add("objectId", row.get("objectId"));
        out.add("createdAt", row.get("createdAt"));
        return out;
    }

    private JsonObject insert(String table, JsonObject data, JsonObject increments) {
        JsonObject row = data.deepCopy();
        row.remove("password");
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        String t = now();
        row.addProperty("objectId", id);
        row.addProperty("createdAt", t);
        row.addProperty("updatedAt", t);
        add(row, increments);
        rows(table).put(id, row);
        seq.put(id, counter++);
        return row;
    }

    private static void add(JsonObject row, JsonObject increments) {
        for (Map.Entry<String, JsonElement> e : increments.entrySet()) {
            JsonElement old = row.get(e.getKey());
            double sum = (old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber() ? old.getAsDouble() : 0)
                    + e.getValue().getAsDouble();
            row.add(e.getKey(), sum == Math.rint(sum) ? new JsonPrimitive((long) sum) : new JsonPrimitive(sum));
        }
    }

    private synchronized Object update(Req r) {
        String table = table(r);
        JsonObject row = rows(table).get(r.need("objectId"));
        if (row == null) throw new ApiError(404, "没有这条数据");
        String id = row.get("objectId").getAsString();
        JsonObject data = obj(r, "data");
        if (USERS.equals(table)) {
            ownUser(r, id);
            if (data.has("username") && !data.get("username").equals(row.get("username"))
                    && findUser(data.get("username").getAsString()) != null) {
                throw new ApiError(409, "用户名已存在");
            }
            if (data.has("password")) passwords.put(id, hash(data.get("password").getAsString()));
        }
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (!e.getKey().equals("password") && !e.getKey().equals("objectId") && !e.getKey().equals("createdAt")) {
                row.add(e.getKey(), e.getValue());
            }
        }
        add(row, obj(r, "increments"));
        row.addProperty("updatedAt", now());
        JsonObject out = new JsonObject();
        out.add("updatedAt", row.get("updatedAt"));
        return out;
    }

    private synchronized Object delete(Req r) {
        String table = table(r);
        String id = r.need("objectId");
        if (!rows(table).containsKey(id)) throw new ApiError(404, "没有这条数据");
        if (USERS.equals(table)) {
            ownUser(r, id);
            passwords.remove(id);
            tokens.values().removeIf(id::equals);
        }
        rows(table).remove(id);
        return new JsonObject();
    }

    private void ownUser(Req r, String userId) {
        String token = r.header("X-Bmob-Session-Token");
        if (token == null || !userId.equals(tokens.get(token))) throw new ApiError(401, "请先登录该用户");
    }

    private synchronized Object find(Req r) {
        String table = table(r);
        JsonObject where = obj(r, "where");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : rows(table).values()) {
            boolean match = true;
            // Each where value matches only when it is JSON-equal to the row's column, so a
            // condition object such as {"$gt": 5} matches no plain value in this stub, unlike
            // Bmob, whose where queries accept comparison operators like $gt, $lt and $in.
            for (Map.Entry<String, JsonElement> e : where.entrySet()) {
                if (!e.getValue().equals(row.get(e.getKey()))) match = false;
            }
            if (match) found.add(row);
        }
        String order = r.str("order");
        if (order != null && !order.trim().isEmpty()) {
            Comparator<JsonObject> cmp = null;
            boolean firstDesc = false;
            for (String key : order.split(",")) {
                key = key.trim();
                boolean desc = key.startsWith("-");
                final String k = desc ? key.substring(1) : key;
                if (cmp == null) firstDesc = desc;
                Comparator<JsonObject> c = (a, b) -> compare(a.get(k), b.get(k));
                if (desc) c = c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            // Rows made in the same second keep the order they were made in, the way the first key runs.
            Comparator<JsonObject> bySeq = Comparator.comparing(o -> seq.get(o.get("objectId").getAsString()));
            found.sort(cmp.thenComparing(firstDesc ? bySeq.reversed() : bySeq));
        }
        int skip = Math.max(0, r.intv("skip", 0));
        int limit = Math.max(0, Math.min(1000, r.intv("limit", 100)));
        JsonArray out = new JsonArray();
        String include = r.str("include", "");
        for (int i = skip; i < found.size() && i < skip + limit; i++) out.add(included(publicRow(table, found.get(i)), include));
        return out;
    }

    /** Each included column that holds a row (its objectId) is replaced by that row as it stands now. */
    private JsonObject included(JsonObject row, String include) {
        for (String key : include.split(",")) {
            JsonElement v = row.get(key.trim());
            if (v == null || !v.isJsonObject() || !v.getAsJsonObject().has("objectId")) continue;
            String id = v.getAsJsonObject().get("objectId").getAsString();
            for (Map.Entry<String, Map<String, JsonObject>> t : tables.entrySet()) {
                if (t.getValue().containsKey(id)) row.add(key.trim(), publicRow(t.getKey(), t.getValue().get(id)));
            }
        }
        return row;
    }

    private static int compare(JsonElement a, JsonElement b) {
        boolean na = a == null || a.isJsonNull(), nb = b == null || b.isJsonNull();
        if (na || nb) return na == nb ? 0 : na ? -1 : 1;
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return (a.isJsonPrimitive() ? a.getAsString() : a.toString()).compareTo(b.isJsonPrimitive() ? b.getAsString() : b.toString());
    }

    private static JsonObject publicRow(String table, JsonObject row) {
        JsonObject o = row.deepCopy();
        if (USERS.equals(table)) o.remove("password");
        return o;
    }

    private JsonObject findUser(String username) {
        for (JsonObject u : rows(USERS).values()) {
            if (u.has("username") && username.equals(u.get("username").getAsString())) return u;
        }
        return null;
    }

    private synchronized Object signUp(Req r) {
        JsonObject data = obj(r, "data");
        String username = data.has("username") && !data.get("username").isJsonNull() ? data.get("username").getAsString().trim() : "";
        String password = data.has("password") && !data.get("password").isJsonNull() ? data.get("password").getAsString() : "";
        if (username.isEmpty() || password.isEmpty()) throw new ApiError(400, "用户名和密码不能为空");
        if (findUser(username) != null) throw new ApiError(409, "用户名已存在");
        JsonObject row = insert(USERS, data, obj(r, "increments"));
        passwords.put(row.get("objectId").getAsString(), hash(password));
        return session(row);
    }

    private synchronized Object login(Req r) {
        JsonObject u = findUser(r.need("username").trim());
        String password = r.str("password", "");
        if (u == null || !matches(password, passwords.get(u.get("objectId").getAsString()))) {
            throw new ApiError(401, "用户名或密码不正确");
        }
        return session(u);
    }

    private JsonObject session(JsonObject user) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, user.get("objectId").getAsString());
        JsonObject out = new JsonObject();
        out.add("user", publicRow(USERS, user));
        out.addProperty("sessionToken", token);
        return out;
    }

    private synchronized Object resetPassword(Req r) {
        String email = r.need("email").trim();
        for (JsonObject u : rows(USERS).values()) {
            if (u.has("email") && !u.get("email").isJsonNull() && email.equalsIgnoreCase(u.get("email").getAsString())) {
                // No mail goes out from the stand-in: the request is only accepted.
                return new JsonObject();
            }
        }
        throw new ApiError(404, "没有使用该邮箱的用户");
    }

    private Object upload(Req r) throws Exception {
        String name = new File(r.str("filename", "file")).getName();
        int dot = name.lastIndexOf('.');
        File f = r.server.newFile(dot > 0 ? name.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "") : "");
        Files.write(f.toPath(), r.body);
        JsonObject out = new JsonObject();
        out.addProperty("filename", name);
        out.addProperty("url", r.server.fileUrl(f));
        return out;
    }

    private String hash(String password) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        String s = Base64.getEncoder().encodeToString(salt);
        return s + ":" + digest(s, password);
    }

    private static boolean matches(String password, String stored) {
        if (stored == null) return false;
        int i = stored.indexOf(':');
        return MessageDigest.isEqual(stored.substring(i + 1).getBytes(StandardCharsets.UTF_8),
                digest(stored.substring(0, i), password).getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(md.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
