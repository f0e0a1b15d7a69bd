/*
 * Wraps the backend HTTP API in one process-wide object. getInstance builds a single Retrofit
 * service on an OkHttp client. That client's interceptor adds a Bearer token to /v2/ business
 * calls, first refreshing an expired token synchronously through a second client that lacks the
 * interceptor. On any 401 it clears the stored tokens and broadcasts ACTION_LOGIN_EXPIRED. Each
 * public method builds its arguments, passes the service Observable through subscribeOnobserveOn
 * so the work runs on the io scheduler and results arrive on the main thread, and usually unwraps
 * the data field with ResultBringFunction. Calls typed as ResponseBody or DataObject reach the
 * observer unparsed, and the voicer and OCR calls parse raw JSON themselves.
 */
package me.dalretia.text2voice.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.dalretia.text2voice.entity.AiWriteResult;
import me.dalretia.text2voice.entity.AliTransResult;
import me.dalretia.text2voice.entity.AliTransTask;
import me.dalretia.text2voice.entity.BgmMusic;
import me.dalretia.text2voice.entity.DataObject;
import me.dalretia.text2voice.entity.FfmpegResult;
import me.dalretia.text2voice.entity.JiaoCheng;
import me.dalretia.text2voice.entity.Notes;
import me.dalretia.text2voice.entity.Order;
import me.dalretia.text2voice.entity.PayOrderResult;
import me.dalretia.text2voice.entity.PinyinAnalyzeResult;
import me.dalretia.text2voice.entity.PopupConfig;
import me.dalretia.text2voice.entity.PreviewRequest;
import me.dalretia.text2voice.entity.PreviewResult;
import me.dalretia.text2voice.entity.Price;
import me.dalretia.text2voice.entity.ReadText;
import me.dalretia.text2voice.entity.ScoreLog;
import me.dalretia.text2voice.entity.SensitiveResult;
import me.dalretia.text2voice.entity.ShareNews;
import me.dalretia.text2voice.entity.ShouCang;
import me.dalretia.text2voice.entity.TiCi;
import me.dalretia.text2voice.entity.TiCiMuBan;
import me.dalretia.text2voice.entity.TokenInfo;
import me.dalretia.text2voice.entity.Tools;
import me.dalretia.text2voice.entity.UploadOssResult;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.entity.Version;
import me.dalretia.text2voice.entity.VideoWaterResult;
import me.dalretia.text2voice.entity.VoiceClonePage;
import me.dalretia.text2voice.entity.VoiceCloneVoice;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.utils.OcrUtil;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Get this object only through getInstance. The private constructor runs initRetrofit, which sets
 * API_URL, both clients and the service that every call method below depends on.
 */
public class ApiServerClient {

    /**
     * Base URL read from a string resource in initRetrofit. It is static and set when the first
     * instance is built. Retrofit rejects a base URL that does not end in a slash, which is why
     * refreshTokenSync can append a relative path to it directly.
     */
    private static String API_URL;
    /**
     * The one instance. getInstance creates it lazily under the class lock and never replaces it.
     */
    private static ApiServerClient apiClient;
    /**
     * Built once over httpClient. Both service and anything from createReq come from it, so they
     * share the interceptor, the Gson converter and the base URL.
     */
    private Retrofit retrofit;
    private ApiService service;
    /**
     * Client carrying the auth interceptor. It is derived from plainClient with newBuilder, so it
     * keeps the same connect, read and write timeouts.
     */
    private OkHttpClient httpClient;
    /** 无鉴权的 client（仅用于刷新 token） */
    private OkHttpClient plainClient;
    /**
     * Holds the application context, not the caller's context, so the singleton does not keep an
     * Activity alive. The interceptor uses it to send the login-expired broadcast.
     */
    private Context context;

    /** 登录过期广播 */
    public static final String ACTION_LOGIN_EXPIRED = "ACTION_LOGIN_EXPIRED";

    /**
     * Private, so getInstance is the only entry point. All setup happens in initRetrofit.
     */
    private ApiServerClient(Context context) {
        initRetrofit(context);
    }

    private void initRetrofit(Context context) {
        // Set before the clients are built, because the interceptor lambda reads this.context
        // whenever a response comes back with 401.
        this.context = context.getApplicationContext();
        // Resolved once. Later resource changes do not affect an instance that already exists.
        API_URL = context.getResources().getString(me.dalretia.text2voice.R.string.API_SERVER_URL);
        // 基础 client：不带鉴权，用于刷新 token
        plainClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .build();

        // newBuilder copies the plain client's settings, and the interceptor is added only to the
        // copy. The refresh request in refreshTokenSync goes through plainClient, so it never
        // passes through this interceptor and cannot start a nested refresh or send a second 401
        // broadcast.
        httpClient = plainClient.newBuilder()
                .addInterceptor(chain -> {
                    Request origin = chain.request();
                    // encodedPath is the whole URL path, for example /v2/user/info, and needAuth
                    // matches against it.
                    String path = origin.url().encodedPath();
                    Request.Builder builder = origin.newBuilder();
                    // 业务接口注入 Bearer token；/v2/auth/ 下的接口不需要
                    if (needAuth(path)) {
                        // Both conditions are needed. The expiry check avoids a refresh round trip
                        // on every call. Without a refresh token, refreshTokenSync would return at
                        // once anyway.
                        if (TokenManager.isExpired()
                                && !TextUtils.isEmpty(TokenManager.getRefreshToken())) {
                            // Runs on this OkHttp worker thread and blocks the outgoing request
                            // until it finishes. If the refresh succeeded, the header added below
                            // carries the new token.
                            refreshTokenSync();
                        }
                        // Read after any refresh so that a newly saved token is used. If the
                        // refresh cleared storage, this is empty and the request goes out with no
                        // Authorization header.
                        String token = TokenManager.getAccessToken();
                        if (!TextUtils.isEmpty(token)) {
                            builder.header("Authorization", "Bearer " + token);
                        }
                    }
                    // For paths that needAuth rejects, builder still matches the original request,
                    // so those requests are sent unchanged.
                    Response response = chain.proceed(builder.build());
                    // Checked for every path, not only the ones needAuth accepts. The response is
                    // still returned, so besides the broadcast the caller's observer also gets the
                    // 401 result.
                    if (response.code() == 401) {
                        // Tokens are cleared before the broadcast, so any receiver already sees an
                        // empty token store.
                        TokenManager.clear();
                        // Sent from the OkHttp worker thread, with an Intent that carries only the
                        // ACTION_LOGIN_EXPIRED action.
                        this.context.sendBroadcast(new Intent(ACTION_LOGIN_EXPIRED));
                    }
                    return response;
                })
                .build();
        // Gson converts typed replies such as DataObject<T>. The RxJava2 adapter lets service
        // methods return Observables, which subscribeOnobserveOn then schedules.
        retrofit = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(API_URL).build();
        // The shared service proxy. Every public call method below goes through it.
        service = retrofit.create(ApiService.class);
    }

    /**
     * Examples: /v2/user/info gives true, /v2/auth/refresh gives false, and a path outside /v2/,
     * such as /api/x, gives false, so that request never gets a token.
     */
    private boolean needAuth(String path) {
        if (path == null) {
            return false;
        }
        // 仅业务接口（/v2/xxx）注入 Token；/v2/auth/ 下的接口不需要
        return path.startsWith("/v2/") && !path.startsWith("/v2/auth/");
    }

    /**
     * 同步刷新 token；refresh token 也过期（401）时清空本地 token。
     */
    private synchronized void refreshTokenSync() {
        // The method is synchronized on the instance, so several requests that find the token
        // expired refresh one at a time, not in parallel. The refresh token is read again here,
        // after the lock is acquired.
        String rt = TokenManager.getRefreshToken();
        if (TextUtils.isEmpty(rt)) {
            return;
        }
        // Built by hand, not through the Retrofit service, so it can use plainClient. Because
        // API_URL ends with a slash, the URL is the base followed by v2/auth/refresh. The refresh
        // token is sent as a form field.
        Request req = new Request.Builder()
                .url(API_URL + "v2/auth/refresh")
                .post(new FormBody.Builder()
                        .add("refresh_token", rt).build())
                .build();
        // execute runs synchronously on the current interceptor thread. try-with-resources closes
        // the response on every path, including the early returns.
        try (Response resp = plainClient.newCall(req).execute()) {
            // A 401 here means the refresh token itself was rejected. The outer interceptor then
            // sends its request without a token, and a 401 on that request triggers the broadcast.
            if (resp.code() == 401) {
                // refresh token 也过期，直接清空本地
                TokenManager.clear();
                return;
            }
            // With no body, the stored tokens stay unchanged and the caller carries on with
            // whatever access token remains.
            ResponseBody body = resp.body();
            if (body == null) {
                return;
            }
            // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
            // DataObject<TokenInfo> with a typed data field.
            Type type = new TypeToken<DataObject<TokenInfo>>() {
            }.getType();
            // body.string() reads the whole body into memory and can be called only once on a
            // response.
            DataObject<TokenInfo> dataObject = new Gson()
                    .fromJson(body.string(), type);
            // Tokens are saved only for code 0 with non-null data. Any other reply leaves storage
            // as it was.
            if (dataObject != null && dataObject.getCode() == 0
                    && dataObject.getData() != null) {
                TokenManager.save(dataObject.getData());
            }
        } catch (IOException e) {
            // A network failure is only logged. The stored tokens stay untouched, and the
            // interceptor goes on with the old access token.
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class, so two threads cannot build two instances. Only the first
     * caller's context is used; later contexts are ignored.
     */
    public static synchronized ApiServerClient getInstance(Context context) {
        if (apiClient == null) {
            apiClient = new ApiServerClient(context);
        }
        return apiClient;
    }

    /**
     * Creates another interface on the same Retrofit instance, so it shares the base URL, the auth
     * interceptor and the converters.
     */
    public <T> T createReq(Class<T> serviceClass) {
        return retrofit.create(serviceClass);
    }

    /**
     * Takes a raw Observable, so the element type is not checked. The observer's type must match
     * what the chain really emits: T after ResultBringFunction, or ResponseBody when there is no
     * mapping.
     */
    private <T> void subscribeOnobserveOn(Observable observable, Observer<T> observer) {
        // subscribeOn runs the HTTP call on the io scheduler. observeOn delivers every callback on
        // the main thread, so observers may update views directly.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }


    public void appLoginWx(String data, ResultObserver<TokenInfo> observer) {
        // Passes a fixed login type and a fixed app identifier. The two credential fields used by
        // appLoginQq are null here.
        subscribeOnobserveOn(service.appLogin("wx",data,null,null,"android_text2voice")
                .map(new ResultBringFunction<TokenInfo>()), observer);
    }

    public void appLoginQq(String openId, String accessToken, ResultObserver<TokenInfo> observer) {
        // Same service method as appLoginWx with the other fixed login type. Here data is null,
        // and openId and accessToken carry the credentials.
        subscribeOnobserveOn(service.appLogin("qq",null, openId, accessToken,"android_text2voice")
                .map(new ResultBringFunction<TokenInfo>()), observer);
    }

    public void refreshToken(String refreshToken, ResultObserver<TokenInfo> observer) {
        // Goes through the service, so the request path decides whether the interceptor adds a
        // token. Unlike refreshTokenSync, this method saves nothing; the unwrapped TokenInfo is
        // only passed to the observer.
        subscribeOnobserveOn(service.refreshToken(refreshToken)
                .map(new ResultBringFunction<TokenInfo>()), observer);
    }

    public void getUserInfo(ResultObserver<User> observer) {
        subscribeOnobserveOn(service.getUserInfo().map(new ResultBringFunction<User>()), observer);
    }

    public void findUserByUserId(String userId, ResultObserver<User> observer) {
        getUserInfo(observer);
    }

    public void findUserById(String userId, ResultObserver<User> observer) {
        subscribeOnobserveOn(service.findUserById(userId).map(new ResultBringFunction<User>()), observer);
    }

    public void modifyUser(String userId,Integer sex, String nick, String avatar, ResultObserver<ResponseBody> observer) {
        // No mapping: the observer gets the raw ResponseBody with the server's code still inside,
        // so checking the code and reading the body happen in the observer.
        subscribeOnobserveOn(service.modifyUser(userId,sex, nick,avatar), observer);
    }

    public void modifyUserNick(String userId, String nick, ResultObserver<ResponseBody> observer) {
        // Same service method as modifyUser, with sex and avatar passed as null.
        subscribeOnobserveOn(service.modifyUser(userId,null,nick,null), observer);
    }

    public void deleteUser(ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.deleteUser(), observer);
    }

    public void checkin(ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.checkin(), observer);
    }

    public void checkinStatus(ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.checkinStatus(), observer);
    }

    public void getScoreOverview(ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getScoreOverview(), observer);
    }

    public void getScoreLogs(Long current, ResultObserver<List<ScoreLog>> observer) {
        // current is passed unchanged as the page argument. The observer gets the list taken from
        // the data field.
        subscribeOnobserveOn(service.getScoreLogs(current).map(new ResultBringFunction<List<ScoreLog>>()), observer);
    }

    public void getMembership(ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getMembership(), observer);
    }

    public void sendSmsCode(String phone, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.sendSmsCode(phone), observer);
    }

    public void bindPhone(String phone, String code, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.bindPhone(phone, code), observer);
    }

    public void getPhone(ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getPhone(), observer);
    }

    public void modifyUserQianDao(String userId, int day,int integral, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyUserQianDao(userId,day, integral), observer);
    }

    public void modifyUserUpdateTime(String userId, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyUserUpdateTime(userId), observer);
    }

    public void getWebUrlText(String url, String _key, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getWebUrlText(url,_key), observer);
    }

    public void getVoicerList(String keyword, ResultObserver<List<Voicer>> observer) {
        subscribeOnobserveOn(
                service.getVoicerList(keyword, "tvandroid2")
                        .map(new ResultBringFunction<List<Voicer>>()), observer);
    }

    public void getVoicerList2(String keyword, ResultObserver<List<Voicer>> observer) {
        subscribeOnobserveOn(
                service.getVoicerList(keyword, "vrandroid")
                        .map(new ResultBringFunction<List<Voicer>>()), observer);
    }

    public void collectVoicer(int voicerId, ResultObserver<Integer> observer) {
        // The Integer emitted is whatever the data field holds for this request.
        subscribeOnobserveOn(service.collectVoicer(voicerId)
                .map(new ResultBringFunction<Integer>()), observer);
    }

    public void cancelCollectVoicer(int voicerId, ResultObserver<Integer> observer) {
        subscribeOnobserveOn(service.cancelCollectVoicer(voicerId)
                .map(new ResultBringFunction<Integer>()), observer);
    }

    public void findCollectVoicerList(ResultObserver<List<Voicer>> observer) {
        subscribeOnobserveOn(service.findCollectVoicerList()
                .map(new ResultBringFunction<List<Voicer>>()), observer);
    }

    public void findCollectedVoicerIds(List<Integer> voicerIds, ResultObserver<List<Integer>> observer) {
        // Joins the ids with commas in list order; for example [3, 7, 12] becomes 3,7,12. An empty
        // list sends an empty string, and a null list throws before any request is made.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < voicerIds.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(voicerIds.get(i));
        }
        subscribeOnobserveOn(service.findCollectedVoicerIds(sb.toString())
                .map(new ResultBringFunction<List<Integer>>()), observer);
    }

    public void findShouCangByUserId(String userId, ResultObserver<List<ShouCang>> observer) {
        subscribeOnobserveOn(service.findShouCangByUserId(userId).map(new ResultBringFunction<List<ShouCang>>()), observer);
    }

    public void listVoice(int pageNo, int pageSize, ResultObserver<VoiceClonePage> observer) {
        subscribeOnobserveOn(service.listVoice(pageNo, pageSize).map(new ResultBringFunction<VoiceClonePage>()), observer);
    }

    public void createVoice(String file, String voiceName, String fileText, String lan, ResultObserver<VoiceCloneVoice> observer) {
        subscribeOnobserveOn(service.createVoice(file, voiceName, fileText, lan).map(new ResultBringFunction<VoiceCloneVoice>()), observer);
    }

    public void deleteVoice(String pid, ResultObserver<Integer> observer) {
        subscribeOnobserveOn(service.deleteVoice(pid).map(new ResultBringFunction<Integer>()), observer);
    }

    public void cloneTts(String tts, String pid, String lan, ResultObserver<PreviewResult> observer) {
        subscribeOnobserveOn(service.cloneTts(tts, pid, lan).map(new ResultBringFunction<PreviewResult>()), observer);
    }

    public void uploadOss(File file, String dir, ResultObserver<UploadOssResult> observer) {
        // The file is sent as a multipart part named file, with its own name and a binary content
        // type. OkHttp reads the file when the body is written, which happens on the io thread.
        RequestBody requestFIle = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFIle);
        // dir goes as a separate plain-text part alongside the file.
        RequestBody dirBody = RequestBody.create(MediaType.parse("text/plain"), dir);
        subscribeOnobserveOn(service.uploadOss(body, dirBody).map(new ResultBringFunction<UploadOssResult>()), observer);
    }

    public void findBgmByType(String lang, ResultObserver<List<BgmMusic>> observer) {
        subscribeOnobserveOn(service.findBgmByType(lang).map(new ResultBringFunction<List<BgmMusic>>()), observer);
    }

    public void getVersion(ResultObserver<Version> observer) {
        // Both arguments are fixed, so the version returned is always the one for this app and
        // platform.
        subscribeOnobserveOn(service.getVersion("text2voice2", "android").map(new ResultBringFunction<Version>()), observer);
    }

    public void getPrices(String app, ResultObserver<List<Price>> observer) {
        subscribeOnobserveOn(service.getPrices(app).map(new ResultBringFunction<List<Price>>()), observer);
    }

    public void modifyUserVip(String userId, long start, long end, ResultObserver<ResponseBody> observer) {
        // Always sends vip level 1. modifyUserVip2 sends the caller's level to the same service
        // method.
        subscribeOnobserveOn(service.modifyUserVip(userId,1,start, end), observer);
    }

    public void modifyUserVip2(String userId,int vip, long start, long end, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyUserVip(userId,vip,start, end), observer);
    }

    public void addReadText(String userId, String title, String content, int voicerId, int speed, int volume, String bgm, boolean isAuditionOpen, String remark, String voicerName, String background, String backgroundUrl, String cover, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.addReadText(userId, title, content, voicerId, speed, volume, bgm, isAuditionOpen, remark, background, backgroundUrl, cover), observer);
    }

    public void addReadText2(String userId, String title, String content, int voicerId, int speed, int volume, String bgm, boolean isAuditionOpen, String remark, String voicerName, String background, String backgroundUrl, String cover, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.addReadText2(userId, title, content, voicerId, speed, volume, bgm, isAuditionOpen, remark, background, backgroundUrl, cover), observer);
    }

    public void addReadTextV2(String userId, String title, String content, int voicerId, int speed, int volume, String bgm, boolean isAuditionOpen, String remark, String voicerName, String background, String backgroundUrl, String cover, String sourceUrl, String sourceServer, String sourceLan, int sourceCount, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.addReadTextV2(userId, title, content, voicerId, speed, volume, bgm, isAuditionOpen, remark, background, backgroundUrl, cover, sourceUrl, sourceServer, sourceLan, sourceCount), observer);
    }

    public void delReadText(int id, String userId, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.delReadText(id, userId), observer);
    }

    public void delReadText2(int id, String userId, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.delReadText2(id, userId), observer);
    }

    public void modifyReadTextAudioUrl(int id, String url, int duration, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyReadTextAudioUrl(id, url, duration), observer);
    }

    public void findProgressReadTextById(int id, ResultObserver<VoiceText> observer) {
        subscribeOnobserveOn(service.findProgressReadTextById(id).map(new ResultBringFunction<VoiceText>()), observer);
    }

    public void findAllText(String userId, ResultObserver<List<VoiceText>> observer) {
        subscribeOnobserveOn(service.findAllText().map(new ResultBringFunction<List<VoiceText>>()), observer);
    }

    public void findAllTextByPage(String userId,int pageNo,int pageSize, ResultObserver<List<VoiceText>> observer) {
        subscribeOnobserveOn(service.findAllTextByPage(pageNo, pageSize).map(new ResultBringFunction<List<VoiceText>>()), observer);
    }

    public void getNews(int type, ResultObserver<ShareNews> observer) {
        subscribeOnobserveOn(service.getNews(type).map(new ResultBringFunction<ShareNews>()), observer);
    }

    public void getPopupConfig(String positionCode, ResultObserver<PopupConfig> observer) {
        subscribeOnobserveOn(service.getPopupConfig(positionCode).map(new ResultBringFunction<PopupConfig>()), observer);
    }

    public void modifyReadTextTitle(String id, String title, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyReadTextTitle(id, title), observer);
    }

    public void delOSSFile(String file, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.delOSSFile(file), observer);
    }

    public void upLoadAudioMp3(String userId, int type, String bgmUrl, boolean isSave, MultipartBody.Part file, ResultObserver<ResponseBody> observer) {
        // The caller must supply a ready-built multipart part. No request body is built here.
        subscribeOnobserveOn(service.upLoadAudioMp3(userId, type, bgmUrl, isSave, file), observer);
    }

    public void upLoadAudioMp32(String userId, int type, String bgmUrl, boolean isSave, MultipartBody.Part file, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.upLoadAudioMp32(userId, type, bgmUrl, isSave, file), observer);
    }

    public void getXunFeiLongTTSVoice(String userId, String text, int speed, int volume, int vcn, String ttt, int isSave, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getXunFeiLongTTSVoice(text, speed, volume, vcn, ttt, isSave), observer);
    }

    public void getXunFeiLongTTSVoice2(String userId, String text, int speed, int volume, int vcn, String ttt, int isSave, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getXunFeiLongTTSVoice2(text, speed, volume, vcn, ttt, isSave), observer);
    }

    public void getXunFeiLongTTSVoiceMixBgm(String userId, String text, int speed, int volume, int vcn, String ttt, int isSave, String bgmID, String bgmName, String bgmUrl, String bgmUserId, String bgmSaywords, boolean isPublic, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getXunFeiLongTTSVoiceMixBgm(text, speed, volume, vcn, ttt, isSave, bgmID, bgmName, bgmUrl, bgmUserId, bgmSaywords, isPublic), observer);
    }

    public void findReadTextById(int id, ResultObserver<VoiceText> observer) {
        subscribeOnobserveOn(service.findReadTextById(id).map(new ResultBringFunction<VoiceText>()), observer);
    }

    public void findReadTextById2(int id, ResultObserver<ReadText> observer) {
        subscribeOnobserveOn(service.findReadTextById2(id).map(new ResultBringFunction<ReadText>()), observer);
    }

    public void getOSSText(String url, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getOSSText(url), observer);
    }

    public void getBDLongTTSVoice(String userId, String text, int speed, int volume, int vcn, String ttt, int isSave, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getBDLongTTSVoice(text, speed, volume, vcn, ttt, isSave), observer);
    }

    public void getBDLongTTSVoice2(String userId, String text, int speed, int volume, int vcn, String ttt, int isSave, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getBDLongTTSVoice2(text, speed, volume, vcn, ttt, isSave), observer);
    }

    public void getBDLongTTSVoiceMixAudio(String userId, String text, int speed, int volume, int vcn, String ttt, int isSave, String bgmID, String bgmName, String bgmUrl, String bgmUserId, String bgmSaywords, boolean isPublic, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getBDLongTTSVoiceMixAudio(text, speed, volume, vcn, ttt, isSave, bgmID, bgmName, bgmUrl, bgmUserId, bgmSaywords, isPublic), observer);
    }

    public void getAliAsrToken(ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getAliAsrToken(), observer);
    }

    public void getAliLongTTSVoice(String userId, String text, int speed, int volume, int vcn, String ttt, int isSave, boolean isPublic, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getAliLongTTSVoice(text, speed, volume, vcn, ttt, isSave, isPublic), observer);
    }

    public void getAliLongTTSVoice2(String userId, String text, int speed, int volume, int vcn, String ttt, int isSave, boolean isPublic, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getAliLongTTSVoice2(text, speed, volume, vcn, ttt, isSave, isPublic), observer);
    }

    public void getAliLongTTSVoiceMixBgm(String userId, String text, int speed, int volume, int vcn, String ttt, int isSave, String bgmID, String bgmName, String bgmUrl, String bgmUserId, String bgmSaywords, boolean isPublic, boolean isSelectAudition, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getAliLongTTSVoiceMixBgm(text, speed, volume, vcn, ttt, isSave, bgmID, bgmName, bgmUrl, bgmUserId, bgmSaywords, isPublic, isSelectAudition), observer);
    }

    public void textToImage(String title, String content, String images, int type, String bgColor, String textColor, String position, int isTemplate, int feat, boolean more, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.textToImage(title, images, type, bgColor, textColor, position, isTemplate, feat, more), observer);
    }

    public void textToImageV2(String title, String content, String images, int type, String bgColor, String textColor, String position, int isTemplate, int feat, boolean more, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.textToImageV2(title, images, type, bgColor, textColor, position, isTemplate, feat, more), observer);
    }

    public void audioToVideo(Integer type, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.audioToVideo(type), observer);
    }

    public void exportSubtitle(int type, String srt, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.exportSubtitle(type, srt), observer);
    }

    public void getSubtitleProgress(String taskId, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getSubtitleProgress(taskId), observer);
    }

    public void findOrderByUserId(String userId, ResultObserver<List<Order>> observer) {
        subscribeOnobserveOn(service.findOrderByUserId().map(new ResultBringFunction<List<Order>>()), observer);
    }

    /** 创建会员开通订单 */
    public void createMembershipOrder(int vipLevel, String channel, ResultObserver<PayOrderResult> observer) {
        // The map becomes the request body through the service method. appType is fixed to
        // android_app, and the observer gets the unwrapped PayOrderResult.
        Map<String, Object> body = new HashMap<>();
        body.put("vipLevel", vipLevel);
        body.put("channel", channel);
        body.put("appType", "android_app");
        subscribeOnobserveOn(service.createMembershipOrder(body)
                .map(new ResultBringFunction<PayOrderResult>()), observer);
    }

    /** 创建套餐订单 */
    public void createPackageOrder(int packageId, String channel, ResultObserver<PayOrderResult> observer) {
        // Same shape as createMembershipOrder, with packageId in place of vipLevel.
        Map<String, Object> body = new HashMap<>();
        body.put("packageId", packageId);
        body.put("channel", channel);
        body.put("appType", "android_app");
        subscribeOnobserveOn(service.createPackageOrder(body)
                .map(new ResultBringFunction<PayOrderResult>()), observer);
    }

    /** 按订单号查订单 */
    public void getOrderByOrderNo(String orderNo, ResultObserver<Order> observer) {
        subscribeOnobserveOn(service.getOrderByOrderNo(orderNo).map(new ResultBringFunction<Order>()), observer);
    }

    public void delOrder(String orderNo, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.delOrder(orderNo), observer);
    }

    public void addOrder(String app, int type, String orderNo, int orderStatus, long totalAmount, String subject, String title, String payType, int count, String param1, String param2, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.addOrder(app, type, orderNo, orderStatus, totalAmount, subject, title, payType, count, param1, param2), observer);
    }

    public void modifyUserInviteCode(String userId, String inviteCode, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyUserInviteCode(userId, inviteCode), observer);
    }

    public void modifyUserMoney(String userId, float money, float totalMoney, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyUserMoney(userId, money, totalMoney), observer);
    }

    public void modifyUserDeviceId(String userId, String deviceId, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyUserDeviceId(userId, deviceId), observer);
    }

    public void modifyUserMoneyById(int id, float money, float totalMoney, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyUserMoneyById(id, money, totalMoney), observer);
    }

    public void findTiCiByUserId(String userId, ResultObserver<List<TiCi>> observer) {
        subscribeOnobserveOn(service.findTiCiByUserId(userId).map(new ResultBringFunction<List<TiCi>>()), observer);
    }

    public void getTiCiById(String id, ResultObserver<TiCi> observer) {
        subscribeOnobserveOn(service.getTiCiById(id).map(new ResultBringFunction<TiCi>()), observer);
    }

    public void delTiCi(String id, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.delTiCi(id), observer);
    }

    public void addTiCi(String userId, String title, String content, String cover, String cover_url, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.addTiCi(userId, title, content, cover, cover_url), observer);
    }

    public void modifyTiCi(String id, String title, String content, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyTiCi(id, title, content), observer);
    }

    public void findMubanById(int id, ResultObserver<TiCiMuBan> observer) {
        subscribeOnobserveOn(service.findMubanById(id).map(new ResultBringFunction<TiCiMuBan>()), observer);
    }

    public void findAllMuban(String tag, ResultObserver<List<TiCiMuBan>> observer) {
        subscribeOnobserveOn(service.findAllMuban(tag).map(new ResultBringFunction<List<TiCiMuBan>>()), observer);
    }

    public void findAllMubanList(String tag, ResultObserver<List<TiCiMuBan>> observer) {
        subscribeOnobserveOn(service.findAllMubanList(tag).map(new ResultBringFunction<List<TiCiMuBan>>()), observer);
    }

    public void findJiaoChengById(int id, ResultObserver<JiaoCheng> observer) {
        subscribeOnobserveOn(service.findJiaoChengById(id).map(new ResultBringFunction<JiaoCheng>()), observer);
    }

    public void findAllJiaoCheng(String app, ResultObserver<List<JiaoCheng>> observer) {
        subscribeOnobserveOn(service.findAllJiaoCheng(app).map(new ResultBringFunction<List<JiaoCheng>>()), observer);
    }

    public void getIPAddress(String vikey, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getIPAddress(vikey), observer);
    }

    public void insertNote(String userId, String content, String title, String tag, int type, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.insertNote(title, content, tag), observer);
    }

    public void delNote(long id, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.delNote(id), observer);
    }

    public void modifyNote(long id, String userId, String content, String title, String tag, int type, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.modifyNote(id, title, content), observer);
    }

    public void findNoteById(long id, ResultObserver<Notes> observer) {
        subscribeOnobserveOn(service.findNoteById(id).map(new ResultBringFunction<Notes>()), observer);
    }

    public void findAllNoteByPage(String userId, int pageNo, int pageSize, ResultObserver<List<Notes>> observer) {
        // pageNo is increased by one before sending, so a caller counting from 0 asks for page 1.
        // The first argument is always an empty string.
        subscribeOnobserveOn(service.findAllNoteByPage("", pageNo + 1, pageSize).map(new ResultBringFunction<List<Notes>>()), observer);
    }

    public void importNote(String app, long userId, long userNoteId, String noteTile, String noteContent, String userTitle, int noteId, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.importNote(app, userId, userNoteId, noteTile, noteContent, userTitle, noteId), observer);
    }

    public void findAllByAppType(String appType, ResultObserver<List<Tools>> observer) {
        subscribeOnobserveOn(service.findAllByAppType(appType).map(new ResultBringFunction<List<Tools>>()), observer);
    }

    public void secCheck(String content, String type, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.secCheck(content, type), observer);
    }

    public void voicePreview(PreviewRequest req, ResultObserver<PreviewResult> observer) {
        // The request object is sent exactly as the caller built it. No fields are filled in here.
        subscribeOnobserveOn(service.voicePreview(req).map(new ResultBringFunction<PreviewResult>()), observer);
    }

    public void sensitiveCheck(String text, ResultObserver<SensitiveResult> observer) {
        subscribeOnobserveOn(service.sensitiveCheck(text).map(new ResultBringFunction<SensitiveResult>()), observer);
    }

    public void aiWrite(String mode, String text, Integer count, ResultObserver<AiWriteResult> observer) {
        // The last service argument is always false for this call.
        subscribeOnobserveOn(service.aiWrite(mode, text, count, false).map(new ResultBringFunction<AiWriteResult>()), observer);
    }

    /**
     * 获取推荐发音人。
     *
     * 先拿到原始 ResponseBody，自行解析 code/data，并兼容
     * "data 为字符串化的 JSON 数组" 与 "data 为 JSON 数组" 等格式。
     */
    public void getRecommendVoicer(ResultObserver<List<Voicer>> observer) {
        // Skips ResultBringFunction and maps the raw body through parseVoicerBody, so a missing
        // code or an unusual data shape still gives a list. Any exception thrown there reaches the
        // observer's error callback.
        subscribeOnobserveOn(service.getVoicer("rec", "text2voice")
                .map(body -> parseVoicerBody(body)), observer);
    }

    /** 解析发音人接口：兼容 code 缺失 / data 字符串化 / 对象包 list 三种格式 */
    private List<Voicer> parseVoicerBody(ResponseBody body) throws Exception {
        // A null body ends the stream with an error, not an empty list.
        if (body == null) {
            throw new Exception("服务端无响应");
        }
        // string() consumes the body. An empty body gives an empty list without any error.
        String jsonStr = body.string();
        if (TextUtils.isEmpty(jsonStr)) {
            return new ArrayList<>();
        }
        // A malformed document makes the parser throw, and that exception becomes the observer's
        // error.
        JsonElement rootEle = new JsonParser().parse(jsonStr);
        // A top-level array or primitive is rejected. Only an object carrying code and data is
        // accepted.
        if (!rootEle.isJsonObject()) {
            throw new Exception("发音人数据格式错误");
        }
        JsonObject root = rootEle.getAsJsonObject();
        // A missing or JSON-null code counts as success, so {"data":[...]} is parsed as if the
        // code were 0. A code that getAsInt cannot read throws instead.
        int code = 0;
        if (root.has("code") && !root.get("code").isJsonNull()) {
            code = root.get("code").getAsInt();
        }
        // With code 5 and no msg, the error text is the fixed prefix followed by (5).
        if (code != 0) {
            String msg = "";
            if (root.has("msg") && !root.get("msg").isJsonNull()) {
                msg = root.get("msg").getAsString();
            }
            if (TextUtils.isEmpty(msg)) {
                msg = "请求失败(" + code + ")";
            }
            throw new Exception(msg);
        }
        // data may be absent. get then returns null, which parseVoicerData turns into an empty
        // list.
        JsonElement dataEle = root.get("data");
        return parseVoicerData(dataEle);
    }

    /**
     * Recursive. String and wrapper-object shapes are unwrapped and passed back in until an array,
     * a single object or nothing remains. Returns a new list every time, never null.
     */
    private List<Voicer> parseVoicerData(JsonElement dataEle) {
        List<Voicer> list = new ArrayList<>();
        if (dataEle == null || dataEle.isJsonNull()) {
            return list;
        }
        Gson gson = new Gson();
        // Each array element becomes a Voicer through Gson. A null result from Gson adds nothing.
        if (dataEle.isJsonArray()) {
            // data 直接是 JSON 数组
            List<Voicer> arr = gson.fromJson(dataEle, new TypeToken<List<Voicer>>() {
            }.getType());
            if (arr != null) {
                list.addAll(arr);
            }
        } else if (dataEle.isJsonPrimitive() && dataEle.getAsJsonPrimitive().isString()) {
            // data 是字符串化的 JSON
            String s = dataEle.getAsString();
            // A blank string, or the text null in any case after trimming, gives an empty list.
            // For example, a data string holding [{...}] is parsed and passed back in as an array.
            if (!TextUtils.isEmpty(s) && !"null".equalsIgnoreCase(s.trim())) {
                JsonElement inner = new JsonParser().parse(s);
                return parseVoicerData(inner);
            }
        } else if (dataEle.isJsonObject()) {
            // data 是对象：可能包含 list 字段
            JsonObject dataObj = dataEle.getAsJsonObject();
            // {"list":[...]} is unwrapped to its list value. Because list is checked first, an
            // object holding list is never read as a single Voicer.
            if (dataObj.has("list")) {
                return parseVoicerData(dataObj.get("list"));
            }
            // 单个发音人对象
            Voicer single = gson.fromJson(dataObj, Voicer.class);
            // An object without a list field is read as one Voicer, giving a list of size one.
            if (single != null) {
                list.add(single);
            }
        }
        // Numbers and booleans match no branch and also end here, returning the empty list.
        return list;
    }

    public void getDoubaoLongTTS(String text, String voicer, int speed, int volume, int vcn, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getDoubaoLongTTS(text, voicer, speed, volume, vcn), observer);
    }

    public void getDoubaoLongTTSMixAudio(String text, String voicer, int speed, int volume, int vcn, String bgmID, String bgmName, String bgmUrl, String bgmUserId, String bgmSaywords, boolean isSelectAudition, ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(service.getDoubaoLongTTSMixAudio(text, voicer, speed, volume, vcn, bgmID, bgmName, bgmUrl, bgmUserId, bgmSaywords, isSelectAudition), observer);
    }

    public void findBDProgressReadTextById(int id, ResultObserver<VoiceText> observer) {
        subscribeOnobserveOn(service.findBDProgressReadTextById(id).map(new ResultBringFunction<VoiceText>()), observer);
    }

    /** 拼音分析 */
    public void analyzePinyin(String text, ResultObserver<PinyinAnalyzeResult> observer) {
        subscribeOnobserveOn(service.analyzePinyin(text).map(new ResultBringFunction<PinyinAnalyzeResult>()), observer);
    }

    /** 文件转文字（PDF） */
    public void pdfToTxt(MultipartBody.Part file, ResultObserver<DataObject<String>> observer) {
        // Typed as DataObject<String> with no unwrapping, so a non-zero code arrives through
        // onNext and the observer must check it.
        subscribeOnobserveOn(service.pdfToTxt(file), observer);
    }

    /** 文件转文字（Word） */
    public void wordToTxt(MultipartBody.Part file, ResultObserver<DataObject<String>> observer) {
        subscribeOnobserveOn(service.wordToTxt(file), observer);
    }

    /** 通用 OCR：按 Advanced 类型识别，只返回纯文本。 */
    public void ocrRecognizeAllText(MultipartBody.Part file, ResultObserver<String> observer) {
        // Uses the fixed type Advanced and never asks for tables. After parseOcrResponse, only the
        // result's plainText is emitted.
        subscribeOnobserveOn(
                service.ocrRecognizeAllTextRaw(buildOcrBody(file, "Advanced", false))
                        .map(this::parseOcrResponse)
                        .map(r -> r.plainText),
                observer);
    }

    /**
     * OCR 识别全字段版本：
     *
     * <ul>
     *   <li>{@code type}：为空时使用 Advanced。</li>
     *   <li>{@code outputTable}：仅在 type 支持表格时下发。</li>
     * </ul>
     */
    public void ocrRecognizeAllText(
            MultipartBody.Part file,
            String type,
            boolean outputTable,
            ResultObserver<OcrUtil.OcrResult> observer) {
        // A null or empty type falls back to Advanced, the same type the one-argument overload
        // uses. outputTable is passed to buildOcrBody, which decides whether it is actually sent.
        String normalizedType = TextUtils.isEmpty(type) ? "Advanced" : type;
        subscribeOnobserveOn(
                service.ocrRecognizeAllTextRaw(buildOcrBody(file, normalizedType, outputTable))
                        .map(this::parseOcrResponse),
                observer);
    }

    /** 按 type 开关构造 multipart 请求体——只在被请求的 type 支持时才注入行/段/表标记。 */
    private okhttp3.MultipartBody buildOcrBody(
            MultipartBody.Part file,
            String type,
            boolean outputTable) {
        // Builds the form body directly rather than as separate parts, so the optional flags can
        // be left out. The caller's file part goes first, then the type field.
        okhttp3.MultipartBody.Builder mb = new okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addPart(file)
                .addFormDataPart("type", type);
        // 仅结构化 type 下发行/段输出
        if (OcrUtil.isStructuredType(type)) {
            // outputRow and outputParagraph are added together, and only when
            // OcrUtil.isStructuredType accepts the type.
            mb.addFormDataPart("outputRow", "true");
            mb.addFormDataPart("outputParagraph", "true");
        }
        // 仅支持表格的 type 下发 outputTable
        if (outputTable && OcrUtil.supportsTableOption(type)) {
            // Needs both the caller's flag and OcrUtil.supportsTableOption. If either is false the
            // field is left out, not sent as false.
            mb.addFormDataPart("outputTable", "true");
        }
        return mb.build();
    }

    /** 把后端返回 body 解析成 {@link OcrUtil.OcrResult}，非 code=0 抛友好错误。 */
    private OcrUtil.OcrResult parseOcrResponse(ResponseBody body) throws Exception {
        // A null body is treated as empty text. That text does not parse to an object, so it ends
        // in the format error below.
        String raw = body == null ? "" : body.string();
        JsonElement rootEle;
        try {
            // Any parser failure is replaced by a fixed format message, and the parser's own text
            // is dropped.
            rootEle = new JsonParser().parse(raw);
        } catch (Exception parseErr) {
            throw new Exception("识别失败：响应格式异常");
        }
        // Handles a reply that is a JSON string wrapping JSON: the string's content is parsed a
        // second time into an object. A number root also comes through here and, after reparsing,
        // fails the object check below.
        if (rootEle.isJsonPrimitive()) {
            String text = rootEle.getAsString();
            try {
                rootEle = new JsonParser().parse(text);
            } catch (Exception ex) {
                // If reparsing throws, the string itself becomes the error message. If the string
                // is empty, a fixed message is used instead.
                throw new Exception(TextUtils.isEmpty(text) ? "识别失败" : text);
            }
        }
        if (!rootEle.isJsonObject()) {
            throw new Exception("识别失败：响应格式异常");
        }
        JsonObject root = rootEle.getAsJsonObject();
        // The code defaults to 0, so a missing code, a non-primitive code or one that getAsInt
        // cannot read all count as success.
        int code = 0;
        JsonElement codeEle = root.get("code");
        if (codeEle != null && codeEle.isJsonPrimitive()) {
            try { code = codeEle.getAsInt(); } catch (Exception ignored) {}
        }
        if (code != 0) {
            String msg = "";
            JsonElement msgEle = root.get("msg");
            if (msgEle != null && msgEle.isJsonPrimitive()) {
                msg = msgEle.getAsString();
            }
            if (TextUtils.isEmpty(msg)) {
                msg = "识别失败(" + code + ")";
            }
            // AccessKey 未配置时给出更友好的提示
            if (code == -2 && msg.toLowerCase().contains("accesskey")) {
                throw new Exception("OCR 服务未配置，请联系管理员");
            }
            throw new Exception(msg);
        }
        JsonElement dataEle = root.get("data");
        // Success without data gives a freshly built empty OcrResult, not an error. Otherwise
        // OcrUtil.parse builds the result from data.
        if (dataEle == null || dataEle.isJsonNull()) {
            return new OcrUtil.OcrResult();
        }
        return OcrUtil.parse(dataEle);
    }

    /** 提取音频 */
    public void extractAudio(File file, String bgmUserId, ResultObserver<FfmpegResult> observer) {
        // The file goes as part file under its own name. isUpload is always sent as the text true.
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        RequestBody bgmUserIdBody = RequestBody.create(MediaType.parse("text/plain"), bgmUserId);
        RequestBody isUploadBody = RequestBody.create(MediaType.parse("text/plain"), "true");
        subscribeOnobserveOn(
                service.extractAudio(body, bgmUserIdBody, isUploadBody)
                        .map(new ResultBringFunction<FfmpegResult>()), observer);
    }

    /** 音频裁剪 */
    public void trimAudio(File file, String start, String end, String bgmUserId, ResultObserver<FfmpegResult> observer) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        // start and end are sent as given, as plain-text parts. Their format is not checked here.
        RequestBody startBody = RequestBody.create(MediaType.parse("text/plain"), start);
        RequestBody endBody = RequestBody.create(MediaType.parse("text/plain"), end);
        // A null or empty bgmUserId is passed to the service as null, not as an empty text part.
        RequestBody bgmUserIdBody = TextUtils.isEmpty(bgmUserId) ? null
                : RequestBody.create(MediaType.parse("text/plain"), bgmUserId);
        subscribeOnobserveOn(
                service.trimAudio(body, startBody, endBody, bgmUserIdBody)
                        .map(new ResultBringFunction<FfmpegResult>()), observer);
    }

    /** 音频混音（叠加背景音） */
    public void mixAudio(File file, File background,
                         double volume, double bgmVolume,
                         boolean loop, double startSec, double endSec,
                         String bgmUserId,
                         ResultObserver<FfmpegResult> observer) {
        // One text/plain type is reused for every scalar part below.
        MediaType text = MediaType.parse("text/plain");
        RequestBody fileBody = RequestBody.create(
                MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData(
                "file", file.getName(), fileBody);

        RequestBody bgFileBody = RequestBody.create(
                MediaType.parse("application/octet-stream"), background);
        // The background audio goes under its own part name, background, next to the main file
        // part.
        MultipartBody.Part bgPart = MultipartBody.Part.createFormData(
                "background", background.getName(), bgFileBody);

        // Numbers are sent as Java renders a double; for example 0.8 stays 0.8 and 1 becomes 1.0.
        RequestBody volumeBody = RequestBody.create(text, String.valueOf(volume));
        RequestBody bgmVolumeBody = RequestBody.create(text, String.valueOf(bgmVolume));
        RequestBody loopBody = RequestBody.create(text, loop ? "true" : "false");
        // A bound that is zero or less is passed as null. For example, startSec 0 sends no start,
        // while startSec 2.5 sends 2.5. endSec follows the same rule.
        RequestBody startBody = startSec > 0
                ? RequestBody.create(text, String.valueOf(startSec)) : null;
        RequestBody endBody = endSec > 0
                ? RequestBody.create(text, String.valueOf(endSec)) : null;
        RequestBody bgmUserIdBody = TextUtils.isEmpty(bgmUserId) ? null
                : RequestBody.create(text, bgmUserId);
        RequestBody isUploadBody = RequestBody.create(text, "true");

        subscribeOnobserveOn(
                service.mixAudio(filePart, bgPart, volumeBody, bgmVolumeBody,
                        loopBody, startBody, endBody, bgmUserIdBody, isUploadBody)
                        .map(new ResultBringFunction<FfmpegResult>()), observer);
    }

    /** 音频拼接（至少 2 段） */
    public void concatAudio(List<File> files, String titleName, String bgmUserId, ResultObserver<FfmpegResult> observer) {
        // A null list or fewer than two files fails immediately. onError is called directly on the
        // calling thread, before any subscription or scheduler, and no request is made.
        if (files == null || files.size() < 2) {
            observer.onError(new Exception("至少需要 2 段音频"));
            return;
        }
        List<MultipartBody.Part> parts = new ArrayList<>();
        // Every file goes under the same part name, files, in list order, so the list order is the
        // order the server receives.
        for (File f : files) {
            RequestBody fb = RequestBody.create(MediaType.parse("application/octet-stream"), f);
            parts.add(MultipartBody.Part.createFormData("files", f.getName(), fb));
        }
        MediaType text = MediaType.parse("text/plain");
        // An empty titleName or bgmUserId is passed as null, as in trimAudio.
        RequestBody titleNameBody = TextUtils.isEmpty(titleName) ? null
                : RequestBody.create(text, titleName);
        RequestBody bgmUserIdBody = TextUtils.isEmpty(bgmUserId) ? null
                : RequestBody.create(text, bgmUserId);
        RequestBody isUploadBody = RequestBody.create(text, "true");

        subscribeOnobserveOn(
                service.concatAudio(parts, titleNameBody, bgmUserIdBody, isUploadBody)
                        .map(new ResultBringFunction<FfmpegResult>()), observer);
    }

    /** 按 URL 拼接音频（URL 以换行分隔） */
    public void concatAudioByUrls(List<String> urls, String bgmUserId,
                                  ResultObserver<ResponseBody> observer) {
        // Same guard as concatAudio. The error is delivered synchronously on the caller's thread.
        if (urls == null || urls.size() < 2) {
            observer.onError(new Exception("至少需要 2 段音频"));
            return;
        }
        // Joined with newline characters, so two URLs become one string with the second on its own
        // line. Unlike concatAudio, bgmUserId is passed through unchanged, even when empty.
        String joined = TextUtils.join("\n", urls);
        subscribeOnobserveOn(
                service.concatAudioByUrls(joined, bgmUserId, "true"), observer);
    }

    /** 提交阿里智能语音识别任务 */
    public void submitAliFileTransTask(String urls, ResultObserver<AliTransTask> observer) {
        // The second service argument is always the string true.
        subscribeOnobserveOn(
                service.submitAliFileTransTask(urls, "true")
                        .map(new ResultBringFunction<AliTransTask>()), observer);
    }

    /** 查询阿里智能语音识别结果（返回原始 DataObject） */
    public void getAliFileTransResultRaw(String taskId,
                                         ResultObserver<DataObject<AliTransResult>> observer) {
        // No ResultBringFunction is applied. The observer gets the DataObject itself and must
        // check its code.
        subscribeOnobserveOn(service.getAliFileTransResult(taskId), observer);
    }

    /** 视频去水印：分享文案/URL → 解析直链 */
    public void parseVideoWater(String content, ResultObserver<VideoWaterResult> observer) {
        // The second service argument is always true.
        subscribeOnobserveOn(
                service.parseVideoWater(content, true)
                        .map(new ResultBringFunction<VideoWaterResult>()), observer);
    }

    /** 视频去水印：视频直链 → 下载地址 */
    public void getVideoWaterDownloadUrl(String url, ResultObserver<VideoWaterResult> observer) {
        // Delegates with a null bgmUserId and isUpload set to true.
        getVideoWaterDownloadUrl(url, null, true, observer);
    }

    public void getVideoWaterDownloadUrl(String url, String bgmUserId, boolean isUpload,
                                         ResultObserver<VideoWaterResult> observer) {
        // The last service argument is always true, whatever isUpload is.
        subscribeOnobserveOn(
                service.getVideoWaterDownloadUrl(url, bgmUserId, isUpload, true)
                        .map(new ResultBringFunction<VideoWaterResult>()), observer);
    }

    /** 语音提取文字：上传录音 */
    public void uploadRecordAudioMp3(File file, ResultObserver<String> observer) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        // The emitted String is the unwrapped data field of the upload reply.
        subscribeOnobserveOn(
                service.uploadRecordAudioMp3(body)
                        .map(new ResultBringFunction<String>()), observer);
    }

    /** 语音提取文字：新增(待处理) */
    public void addUploadRecordAudioMp3(String userId, String bgmUrl, int isPublic, String audioUrl,
                                        String bgName, String bgmUrl2, int speed,
                                        ResultObserver<Long> observer) {
        // The Long emitted is the data field returned for the newly added record.
        subscribeOnobserveOn(
                service.addUploadRecordAudioMp3(userId, bgmUrl, isPublic, audioUrl,
                        bgName, bgmUrl2, speed)
                        .map(new ResultBringFunction<Long>()), observer);
    }

    /** 语音提取文字：识别完成回写 */
    public void uploadRecordAudioToOss(long id, int isPublic, String bgmUrl,
                                       ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(
                service.uploadRecordAudioToOss(id, isPublic, bgmUrl), observer);
    }

    /** 语音提取文字：识别完成回写（带混音参数） */
    public void uploadRecordAudioToOssMixAudio(long id, String userId, int isPublic,
                                               String bgmUrl, String bgName, String bgmUrl2,
                                               int speed, boolean keepVoice,
                                               ResultObserver<ResponseBody> observer) {
        subscribeOnobserveOn(
                service.uploadRecordAudioToOssMixAudio(id, userId, isPublic, bgmUrl,
                        bgName, bgmUrl2, speed, keepVoice), observer);
    }

    /** 解析 DataObject.data */
    private class ResultBringFunction<T> implements Function<DataObject<T>, T> {
        /**
         * Shared unwrapping step for typed calls. It maps a DataObject to its data or fails the
         * stream, so server errors reach the same error callback as network failures.
         */
        @Override
        public T apply(DataObject<T> dataObject) throws Exception {
            // A null DataObject becomes an error with a fixed message.
            if (dataObject == null) {
                throw new Exception("服务端无响应");
            }
            // For example, code 1003 with an empty msg gives the fixed prefix followed by (1003).
            if (dataObject.getCode() != 0) {
                String msg = dataObject.getMsg();
                if (TextUtils.isEmpty(msg)) {
                    msg = "请求失败(" + dataObject.getCode() + ")";
                }
                throw new Exception(msg);
            }
            // A null data with code 0 is returned as null. RxJava 2 turns a null returned from map
            // into a NullPointerException, so such calls reach onError rather than getting an
            // empty value.
            return dataObject.getData();
        }
    }

}
