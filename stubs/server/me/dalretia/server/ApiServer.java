// Stand-in for the app server (R.string.API_SERVER_URL): a small HTTP server on the JDK's com.sun.net.httpserver.
package me.dalretia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app server's stand-in: the routes of {@code me.dalretia.text2voice.api.ApiService}, state in
 * memory, files under target/server-files served from GET /files/NAME.
 * <ul>
 * <li>Tests: {@code ApiServer.start(18080)} before the app's ApiServerClient is used (same JVM, 127.0.0.1),
 * {@code ApiServer.stop()} after; each start begins with fresh state. {@code main} starts it alone on
 * the port of API_SERVER_URL in src/main/res/values/strings.xml.</li>
 * <li>Routes: each area is a class implementing {@link Routes}; its {@code register(server)} calls
 * {@code server.route("v2/...", r -> ...)} per ApiService path. Add one line per class to {@link #areas()}.
 * A handler gets a {@link Req} (query, form, multipart and JSON read alike: r.str/intv/bool/file) and
 * returns the data of the envelope {code:0,msg,data}; it throws {@link Routes.ApiError} for code != 0,
 * or returns {@link Routes.Raw} for a body of its own.</li>
 * <li>Auth: paths under v2/ but not v2/auth/ read the Bearer token; a bad or expired one gives HTTP 401.
 * Without a token the route runs with no account: {@code r.user()} then answers 401, {@code r.userOrNull()}
 * gives null.</li>
 * <li>Files: {@link #newFile(String)} makes a file in the files area, {@link #fileUrl(File)} its URL,
 * {@link #localFile(String)} maps one of our URLs back to the file; {@link #lazyFile} registers one made on first use. {@link Media} runs espeak-ng/ffmpeg.</li>
 * </ul>
 */
public class ApiServer {

    /** The route areas; one line per class. */
    static Routes[] areas() {
        return new Routes[]{
                new AccountRoutes(),
                new TextRoutes(),
                new CatalogRoutes(),
                new BmobRoutes(),
                new FileRoutes(),
                new ToolRoutes(),
                new StandInRoutes(),
                new TextAudioRoutes(),
        };
    }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static ApiServer running;

    /** Writes a file of the files area the first time it is asked for (catalogue audio). */
    public interface FileMaker {
        void make(File f) throws Exception;
    }

    private final Map<String, Routes.Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, FileMaker> makers = new ConcurrentHashMap<>();
    private final Map<Class<?>, Routes> areaByClass = new LinkedHashMap<>();
    public final Accounts accounts = new Accounts();
    private HttpServer http;
    private ExecutorService pool;
    private int port;
    private File filesDir;

    /** Starts the stand-in on 127.0.0.1:port with fresh state (stops one already running). */
    public static synchronized ApiServer start(int port) throws IOException {
        stop();
        ApiServer s = new ApiServer();
        s.open(port);
        running = s;
        return s;
    }

    /** Stops the running stand-in, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /** The running stand-in, or null. */
    public static synchronized ApiServer get() {
        return running;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort();
        start(port);
        System.out.println("app server stand-in on " + running.baseUrl());
    }

    /** The port of API_SERVER_URL in src/main/res/values/strings.xml (18080 if it can't be read). */
    public static int configuredPort() {
        try {
            String xml = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("name=\"API_SERVER_URL\">\\s*https?://[^:/<]+:(\\d+)").matcher(xml);
            if (m.find()) return Integer.parseInt(m.group(1));
        } catch (IOException ignored) {
        }
        return 18080;
    }

    private void open(int port) throws IOException {
        filesDir = new File("target/server-files");
        filesDir.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        this.port = http.getAddress().getPort();
        for (Routes r : areas()) {
            areaByClass.put(r.getClass(), r);
            r.register(this);
        }
        pool = Executors.newCachedThreadPool(t -> {
            Thread th = new Thread(t, "api-server");
            th.setDaemon(true);
            return th;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    private void close() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Puts a handler into the route table under an ApiService path ("v2/user/info"). */
    public void route(String path, Routes.Handler h) {
        if (routes.put(path, h) != null) throw new IllegalStateException("route twice: " + path);
    }

    /** The registered instance of an area class (for areas that share state). */
    @SuppressWarnings("unchecked")
    public <T extends Routes> T area(Class<T> c) {
        return (T) areaByClass.get(c);
    }

    public int port() {
        return port;
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public File filesDir() {
        return filesDir;
    }

    /** A new, not yet written file in the files area, named uniquely with the extension ("mp3"). */
    public File newFile(String ext) {
        return new File(filesDir, UUID.randomUUID().toString().replace("-", "") + (ext == null || ext.isEmpty() ? "" : "." + ext));
    }

    /** The URL that serves a file of the files area. */
    public String fileUrl(File f) {
        return baseUrl() + "files/" + f.getName();
    }

    /** Registers a file of the files area that is made on first use; returns its URL. */
    public String lazyFile(String name, FileMaker maker) {
        makers.put(name, maker);
        return baseUrl() + "files/" + name;
    }

    /** The file behind one of our file URLs (or a bare file name), or null if it isn't ours or doesn't exist. */
    public File localFile(String url) {
        if (url == null) return null;
        String name = url;
        int i = url.indexOf("/files/");
        if (url.contains("://")) {
            if (i < 0 || !url.startsWith(baseUrl())) return null;
            name = url.substring(i + 7);
        }
        if (name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        File f = new File(filesDir, name);
        FileMaker m = makers.get(name);
        if (!f.isFile() && m != null) {
            synchronized (m) {
                if (!f.isFile()) {
                    File tmp = new File(filesDir, "tmp-" + name);
                    try {
                        m.make(tmp);
                        Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {
                        tmp.delete();
                        e.printStackTrace();
                    }
                }
            }
        }
        return f.isFile() ? f : null;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("files/")) {
                serveFile(ex, path.substring(6));
                return;
            }
            Req r = new Req(this, ex);
            if (path.startsWith("v2/") && !path.startsWith("v2/auth/")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth != null && auth.startsWith("Bearer ")) {
                    r.account = accounts.byAccessToken(auth.substring(7).trim());
                    if (r.account == null) {
                        send(ex, 401, envelope(401, "登录已过期", null));
                        return;
                    }
                }
            }
            Routes.Handler h = routes.get(path);
            if (h == null) {
                send(ex, 404, envelope(404, "no route " + path, null));
                return;
            }
            Object out;
            try {
                out = h.handle(r);
            } catch (Routes.ApiError e) {
                send(ex, 200, envelope(e.code, e.getMessage(), null));
                return;
            } catch (Routes.HttpError e) {
                send(ex, e.status, envelope(e.status, e.getMessage(), null));
                return;
            }
            if (out instanceof Routes.Raw) {
                Routes.Raw raw = (Routes.Raw) out;
                ex.getResponseHeaders().set("Content-Type", raw.contentType);
                sendBytes(ex, raw.status, raw.body);
            } else {
                send(ex, 200, envelope(0, "success", out));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, envelope(500, String.valueOf(e.getMessage()), null));
        } finally {
            ex.close();
        }
    }

    /** The envelope that the app's DataObject reads. */
    public static String envelope(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        if (data != null) m.put("data", data);
        return GSON.toJson(m);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File f = localFile(name);
        if (f == null) {
            sendBytes(ex, 404, new byte[0]);
            return;
        }
        String type = Files.probeContentType(f.toPath());
        if (name.endsWith(".mp3")) type = "audio/mpeg";
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        sendBytes(ex, 200, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        sendBytes(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] b) throws IOException {
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }
    }
}
