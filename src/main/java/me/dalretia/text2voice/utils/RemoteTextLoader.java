/*
 * Turns text that may be a remote address into readable body text. Text is counted as remote by
 * its trimmed prefix. Addresses under the first prefix are fetched through the API client, which
 * returns a JSON envelope, and all other addresses are fetched with a plain GET. Every path ends
 * in a single TextCallback call, and a fetch that fails delivers null. Non-empty bodies go into a
 * shared static LRU cache keyed by the trimmed URL, so a repeat load answers at once without
 * touching the network.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 朗读文本可以是线上 URL，此类负责拉取其正文并缓存。
 */
public class RemoteTextLoader {

    /** 经服务端接口拉取正文的地址前缀。 */
    private static final String OSS_PREFIX = "https://text-bucket.example";
    /** 直接用 HTTP GET 拉取正文的地址前缀。 */
    private static final String STORE_PREFIX = "https://text-store.example";

    /**
     * One client is shared by every direct GET.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    /**
     * OkHttp runs enqueue callbacks on background threads, so direct GET results are posted here
     * to reach the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /** trim 后的 URL -> 拉取到的正文（非空时才会缓存） */
    private static final LruCache<String, String> TEXT_CACHE = new LruCache<>(30);

    /**
     * 是否为需拉取正文的远程文本地址：
     * {@link #OSS_PREFIX} 下含 {@code .txt} 的地址，或 {@link #STORE_PREFIX} 下的地址。
     */
    public static boolean isRemoteText(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        if (t.startsWith(OSS_PREFIX)) {
            // An address under the first prefix but without ".txt" gives false and is never tested
            // against the second prefix.
            return t.contains(".txt");
        }
        return t.startsWith(STORE_PREFIX);
    }

    /** 已拉取并缓存的正文，没有返回 null。 */
    public static String getCachedText(String text) {
        if (text == null) {
            return null;
        }
        // The lookup uses the trimmed text, so copies that differ only by surrounding whitespace
        // share one entry.
        return TEXT_CACHE.get(text.trim());
    }

    /** 远程地址则异步拉取；否则原样回调。 */
    public static void resolve(Context context, String text, TextCallback callback) {
        if (isRemoteText(text)) {
            load(context, text, callback);
        } else {
            // Text that is not remote is handed back unchanged, synchronously, on the caller's
            // thread.
            callback.onLoaded(text);
        }
    }

    /** 拉取远程 URL 的正文；拉取失败为 null。 */
    public static void load(Context context, String text, TextCallback callback) {
        if (text == null) {
            callback.onLoaded(null);
            return;
        }
        String url = text.trim();
        String cached = TEXT_CACHE.get(url);
        // A cache hit is answered synchronously, before any request is made.
        if (cached != null) {
            callback.onLoaded(cached);
            return;
        }
        // load does not call isRemoteText again, so any trimmed text outside the first prefix goes
        // to the direct GET.
        if (url.startsWith(OSS_PREFIX)) {
            loadOssText(context, url, callback);
        } else {
            loadHttpText(url, callback);
        }
    }

    private static void loadOssText(Context context, String url, TextCallback callback) {
        ApiServerClient.getInstance(context).getOSSText(url, new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) throws IOException {
                String body = null;
                try {
                    JSONObject json = JSONObject.parseObject(responseBody.string());
                    // Only code 0 sets the body from "data". Any other code, a parse failure or a
                    // missing data field leaves it null.
                    if (json.getIntValue("code") == 0) {
                        body = json.getString("data");
                    }
                } catch (Exception ignored) {
                    // 忽略，回调空正文
                }
                deliver(url, body, callback);
            }

            @Override
            public void onError(Throwable e) {
                // Errors skip deliver, so nothing is cached.
                callback.onLoaded(null);
            }
        }));
    }

    private static void loadHttpText(String url, TextCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android)")
                .get()
                .build();
        HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN_HANDLER.post(() -> callback.onLoaded(null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body = null;
                try {
                    // A response that is not 2xx, or that has no body, leaves the body null.
                    if (response.isSuccessful() && response.body() != null) {
                        body = response.body().string();
                    }
                } catch (Exception ignored) {
                    // 忽略，回调空正文
                } finally {
                    // Closing in finally frees the connection even when reading the body throws.
                    response.close();
                }
                // Copied into a final local so the posted lambda can capture it.
                String result = body;
                MAIN_HANDLER.post(() -> deliver(url, result, callback));
            }
        });
    }

    private static void deliver(String url, String text, TextCallback callback) {
        // Null or empty text is not cached, so a later load retries the fetch. The cache holds up
        // to 30 entries, because LruCache counts each entry as one by default.
        if (!TextUtils.isEmpty(text)) {
            TEXT_CACHE.put(url, text);
        }
        callback.onLoaded(text);
    }

    public interface TextCallback {
        /** 正文结果，可能为 null（如拉取失败）。 */
        void onLoaded(String text);
    }
}
