// Stand-in helper (no vendor class): the HTTP calls of the cn.bmob.v3 stand-in to the app-server stand-in's bmob/ routes.
package standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests go to R.string.API_SERVER_URL + "bmob/..." on an io thread; the answer is the server's
 * envelope {code, msg, data}; callbacks come on the main thread. The signed-in Bmob user and its
 * session token are kept in the "bmob" preferences.
 */
public final class BmobClient {

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The code of a request that got no answer. */
    public static final int NETWORK_ERROR = -1;
    private static final String PREFS = "bmob";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bmob-io");
        t.setDaemon(true);
        return t;
    });

    public interface Callback {
        void done(JsonElement data);

        void fail(int code, String msg);
    }

    public interface Progress {
        void percent(int percent);
    }

    private BmobClient() {
    }

    /** POSTs body as JSON to route ("bmob/object/save"). */
    public static void post(Context context, String route, JsonObject body, Callback cb) {
        final String url = baseUrl(context) + route;
        final String token = token(context);
        final byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        IO.execute(() -> send(url, token, "application/json; charset=utf-8", bytes.length,
                os -> os.write(bytes), cb));
    }

    /** Uploads a file's bytes to bmob/file/upload, reporting progress in percent on the main thread. */
    public static void upload(Context context, final File file, final Progress progress, Callback cb) {
        String name;
        try {
            name = URLEncoder.encode(file.getName(), "UTF-8");
        } catch (IOException e) {
            name = "file";
        }
        final String url = baseUrl(context) + "bmob/file/upload?filename=" + name;
        final String token = token(context);
        IO.execute(() -> send(url, token, "application/octet-stream", file.length(), os -> {
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[16384];
                long done = 0, total = Math.max(1, file.length());
                int last = -1, n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    done += n;
                    final int p = (int) (done * 100 / total);
                    if (p / 5 != last / 5 && p < 100) {
                        last = p;
                        MAIN.post(() -> progress.percent(p));
                    }
                }
            }
        }, cb));
    }

    private interface Body {
        void write(OutputStream os) throws IOException;
    }

    private static void send(String url, String token, String type, long length, Body body, Callback cb) {
        int code;
        String msg;
        JsonElement data = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            if (token != null) c.setRequestProperty("X-Bmob-Session-Token", token);
            c.setFixedLengthStreamingMode(length);
            try (OutputStream os = c.getOutputStream()) {
                body.write(os);
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            c.disconnect();
            JsonObject env = JsonParser.parseString(text).getAsJsonObject();
            code = env.has("code") ? env.get("code").getAsInt() : c.getResponseCode();
            msg = env.has("msg") && !env.get("msg").isJsonNull() ? env.get("msg").getAsString() : "";
            data = env.get("data");
        } catch (Exception e) {
            code = NETWORK_ERROR;
            msg = "网络错误: " + e.getMessage();
        }
        final int fc = code;
        final String fm = msg;
        final JsonElement fd = data;
        MAIN.post(() -> {
            if (fc == 0) cb.done(fd);
            else cb.fail(fc, fm);
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** The app's R.string.API_SERVER_URL, ending in '/'. */
    static String baseUrl(Context context) {
        int id = context.getResources().getIdentifier("API_SERVER_URL", "string", context.getPackageName());
        String url = id != 0 ? context.getString(id) : "http://127.0.0.1:18080/";
        return url.endsWith("/") ? url : url + "/";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Keeps the signed-in user (as the server answered it) and its session token. */
    public static void setCurrentUser(Context context, JsonObject user, String token) {
        prefs(context).edit().putString("user", user.toString()).putString("token", token).apply();
    }

    /** The signed-in user as JSON, or null. */
    public static String currentUser(Context context) {
        return prefs(context).getString("user", null);
    }

    public static String token(Context context) {
        return prefs(context).getString("token", null);
    }

    public static void clearCurrentUser(Context context) {
        prefs(context).edit().clear().apply();
    }
}
