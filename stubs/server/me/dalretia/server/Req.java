// Stand-in for the app server (part of stubs/server): one parsed request.
package me.dalretia.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query string, url-encoded form, multipart form (text fields and files) and JSON body of a request,
 * read through one lookup: {@link #str} looks in the query, then the form/multipart fields, then the
 * top level of a JSON body.
 */
public class Req {

    /** An uploaded multipart file. */
    public static class Upload {
        public final String name, filename, contentType;
        public final byte[] data;

        Upload(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final ApiServer server;
    public final String method;
    /** Path without the leading '/', e.g. "v2/user/info". */
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final List<Upload> uploads = new ArrayList<>();
    public JsonObject json;
    public final byte[] body;
    /** The signed-in account (from the Bearer token), or null. */
    Accounts.Account account;
    final HttpExchange exchange;

    Req(ApiServer server, HttpExchange ex) throws IOException {
        this.server = server;
        this.exchange = ex;
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        parseUrlEncoded(ex.getRequestURI().getRawQuery());
        body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        ct = ct == null ? "" : ct;
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        } else if (ct.startsWith("multipart/")) {
            parseMultipart(ct);
        } else if (ct.contains("json") && body.length > 0) {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) json = e.getAsJsonObject();
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The signed-in account; HTTP 401 when the request carries no token. */
    public Accounts.Account user() {
        if (account == null) throw new HttpError401();
        return account;
    }

    /** The signed-in account or null. */
    public Accounts.Account userOrNull() {
        return account;
    }

    static class HttpError401 extends Routes.HttpError {
        HttpError401() {
            super(401, "请先登录");
        }
    }

    public String str(String name) {
        if (params.containsKey(name)) return params.get(name);
        if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
            JsonElement e = json.get(name);
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        return null;
    }

    public String str(String name, String def) {
        String v = str(name);
        return v == null ? def : v;
    }

    /** A parameter that must be there and not blank; else an envelope error. */
    public String need(String name) {
        String v = str(name);
        if (v == null || v.trim().isEmpty()) throw new Routes.ApiError(400, "缺少参数 " + name);
        return v;
    }

    public int intv(String name, int def) {
        String v = str(name);
        try {
            return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new Routes.ApiError(400, "参数 " + name + " 不是数字");
        }
    }

    public long longv(String name, long def) {
        String v = str(name);
        try {
            return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new Routes.ApiError(400, "参数 " + name + " 不是数字");
        }
    }

    public double dbl(String name, double def) {
        String v = str(name);
        try {
            return v == null || v.isEmpty() ? def : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new Routes.ApiError(400, "参数 " + name + " 不是数字");
        }
    }

    public boolean bool(String name, boolean def) {
        String v = str(name);
        return v == null || v.isEmpty() ? def : ("true".equalsIgnoreCase(v) || "1".equals(v));
    }

    /** The first uploaded file of the part name, or null. */
    public Upload file(String name) {
        for (Upload u : uploads) if (u.name.equals(name)) return u;
        return null;
    }

    /** All uploaded files of the part name, in order. */
    public List<Upload> files(String name) {
        List<Upload> out = new ArrayList<>();
        for (Upload u : uploads) if (u.name.equals(name)) out.add(u);
        return out;
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(String ct) {
        String boundary = null;
        for (String p : ct.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            String name = null, filename = null, pct = null;
            for (String line : head.split("\r\n")) {
                String low = line.toLowerCase();
                if (low.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    filename = attr(line, "filename");
                } else if (low.startsWith("content-type:")) {
                    pct = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (filename != null) {
                    uploads.add(new Upload(name, filename, pct, data));
                } else {
                    String v = new String(data, StandardCharsets.UTF_8);
                    // Retrofit's Gson converter sends String parts as JSON ("\"abc\"")
                    if (pct != null && pct.contains("json")) {
                        try {
                            JsonElement e = JsonParser.parseString(v);
                            if (e.isJsonPrimitive()) v = e.getAsString();
                        } catch (RuntimeException ignored) {
                        }
                    }
                    params.put(name, v);
                }
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[; ])" + key + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
