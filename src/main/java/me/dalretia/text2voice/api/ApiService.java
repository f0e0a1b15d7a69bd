/*
 * Declares the Retrofit routes the app calls, grouped by feature: account and points, voicers and
 * clone voices, saved texts, speech synthesis, orders, prompter scripts and notes, file upload,
 * audio and video processing, and text tools. Every method returns an RxJava Observable. Routes
 * typed as DataObject of an entity are parsed by the converter, while ResponseBody routes hand the
 * raw reply to the caller. Paths have no leading slash, so Retrofit resolves them under the base
 * URL's path, which must then end in a slash. Form routes send @Field pairs in the body, @Query
 * values go in the URL, and multipart routes send files as parts.
 */
package me.dalretia.text2voice.api;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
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
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/** Routes of the app server: sign-in under v2/auth/ (no token), everything else under v2/ (Bearer token). */
public interface ApiService {

    // ---- sign-in, user, points ----
    @FormUrlEncoded
    @POST("v2/auth/login")
    Observable<DataObject<TokenInfo>> appLogin(@Field("type") String type, @Field("code") String code, @Field("openId") String openId, @Field("accessToken") String accessToken, @Field("appType") String appType);

    /**
     * The form key comes from the annotation, not from the Java parameter name, so this sends
     * refresh_token.
     */
    @FormUrlEncoded
    @POST("v2/auth/refresh")
    Observable<DataObject<TokenInfo>> refreshToken(@Field("refresh_token") String refreshToken);

    /**
     * Takes no arguments, so the user is chosen by the request's token and not by a parameter.
     */
    @GET("v2/user/info")
    Observable<DataObject<User>> getUserInfo();

    @GET("v2/user/find")
    Observable<DataObject<User>> findUserById(@Query("userId") String userId);

    @FormUrlEncoded
    @POST("v2/user/modify")
    Observable<ResponseBody> modifyUser(@Field("userId") String userId, @Field("sex") Integer sex, @Field("nick") String nick, @Field("avatar") String avatar);

    /**
     * There are no parameters, so the request body is empty and the user is chosen by the token
     * alone.
     */
    @POST("v2/user/delete")
    Observable<ResponseBody> deleteUser();

    /**
     * The raw ResponseBody is not parsed by Retrofit. The caller must read it and close it.
     */
    @POST("v2/checkin")
    Observable<ResponseBody> checkin();

    @GET("v2/checkin/status")
    Observable<ResponseBody> checkinStatus();

    @GET("v2/score/overview")
    Observable<ResponseBody> getScoreOverview();

    /**
     * A null beforeId leaves the query out of the URL entirely, which is the only way to send no
     * cursor.
     */
    @GET("v2/score/logs")
    Observable<DataObject<List<ScoreLog>>> getScoreLogs(@Query("beforeId") Long current);

    @GET("v2/user/membership")
    Observable<ResponseBody> getMembership();

    @FormUrlEncoded
    @POST("v2/sms/send")
    Observable<ResponseBody> sendSmsCode(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("v2/user/bindPhone")
    Observable<ResponseBody> bindPhone(@Field("phone") String phone, @Field("code") String code);

    @GET("v2/user/phone")
    Observable<ResponseBody> getPhone();

    /**
     * Primitive int fields are always sent, including 0, unlike the nullable Integer in
     * modifyUser.
     */
    @FormUrlEncoded
    @POST("v2/user/qiandao")
    Observable<ResponseBody> modifyUserQianDao(@Field("userId") String userId, @Field("day") int day, @Field("integral") int integral);

    @FormUrlEncoded
    @POST("v2/user/updateTime")
    Observable<ResponseBody> modifyUserUpdateTime(@Field("userId") String userId);

    /**
     * start and end are sent as decimal text of the long values.
     */
    @FormUrlEncoded
    @POST("v2/user/vip")
    Observable<ResponseBody> modifyUserVip(@Field("userId") String userId, @Field("vip") int vip, @Field("start") long start, @Field("end") long end);

    @FormUrlEncoded
    @POST("v2/user/inviteCode")
    Observable<ResponseBody> modifyUserInviteCode(@Field("userId") String userId, @Field("inviteCode") String inviteCode);

    /**
     * Floats are sent as their toString text, for example 12.5f becomes "12.5" and 10000000f
     * becomes "1.0E7".
     */
    @FormUrlEncoded
    @POST("v2/user/money")
    Observable<ResponseBody> modifyUserMoney(@Field("userId") String userId, @Field("money") float money, @Field("totalMoney") float totalMoney);

    @FormUrlEncoded
    @POST("v2/user/deviceId")
    Observable<ResponseBody> modifyUserDeviceId(@Field("userId") String userId, @Field("deviceId") String deviceId);

    /**
     * Same form as modifyUserMoney, but the row is chosen by an int id instead of the userId
     * string.
     */
    @FormUrlEncoded
    @POST("v2/user/moneyById")
    Observable<ResponseBody> modifyUserMoneyById(@Field("id") int id, @Field("money") float money, @Field("totalMoney") float totalMoney);

    // ---- voicers, clone voices, music, catalogue ----
    @GET("v2/voicer/list")
    Observable<DataObject<List<Voicer>>> getVoicerList(@Query("keyword") String keyword, @Query("appType") String appType);

    /**
     * Both values go in the URL query, and a null one is left out.
     */
    @GET("v2/voicer/get")
    Observable<ResponseBody> getVoicer(@Query("type") String type, @Query("app") String app);

    /**
     * The voicer id is sent as a form field. The reply is parsed to an Integer inside DataObject.
     */
    @FormUrlEncoded
    @POST("v2/voicer/collect")
    Observable<DataObject<Integer>> collectVoicer(@Field("voicerId") int voicerId);

    @FormUrlEncoded
    @POST("v2/voicer/uncollect")
    Observable<DataObject<Integer>> cancelCollectVoicer(@Field("voicerId") int voicerId);

    @GET("v2/voicer/collected")
    Observable<DataObject<List<Voicer>>> findCollectVoicerList();

    /**
     * All ids travel as one query value, so the caller joins them into a single string first, and
     * Retrofit then percent-encodes it.
     */
    @GET("v2/voicer/collectedIds")
    Observable<DataObject<List<Integer>>> findCollectedVoicerIds(@Query("ids") String ids);

    @GET("v2/favorite/list")
    Observable<DataObject<List<ShouCang>>> findShouCangByUserId(@Query("userId") String userId);

    /**
     * Both page arguments are primitives and always go in the query. The reply is one
     * VoiceClonePage object, not a list.
     */
    @GET("v2/clone/list")
    Observable<DataObject<VoiceClonePage>> listVoice(@Query("pageNo") int pageNo, @Query("pageSize") int pageSize);

    /**
     * file is a plain form string, not a file part, so no audio bytes travel in this request.
     */
    @FormUrlEncoded
    @POST("v2/clone/create")
    Observable<DataObject<VoiceCloneVoice>> createVoice(@Field("file") String file, @Field("voiceName") String voiceName, @Field("fileText") String fileText, @Field("lan") String lan);

    @FormUrlEncoded
    @POST("v2/clone/delete")
    Observable<DataObject<Integer>> deleteVoice(@Field("pid") String pid);

    /**
     * The reply has the same PreviewResult type that voicePreview returns.
     */
    @FormUrlEncoded
    @POST("v2/clone/tts")
    Observable<DataObject<PreviewResult>> cloneTts(@Field("tts") String tts, @Field("pid") String pid, @Field("lan") String lan);

    @GET("v2/bgm/list")
    Observable<DataObject<List<BgmMusic>>> findBgmByType(@Query("lang") String lang);

    @GET("v2/version")
    Observable<DataObject<Version>> getVersion(@Query("app") String app, @Query("platform") String platform);

    @GET("v2/price/list")
    Observable<DataObject<List<Price>>> getPrices(@Query("app") String app);

    @GET("v2/news")
    Observable<DataObject<ShareNews>> getNews(@Query("type") int type);

    /**
     * The position code picks which popup config comes back, and a null code leaves the query out.
     */
    @GET("v2/popup")
    Observable<DataObject<PopupConfig>> getPopupConfig(@Query("positionCode") String positionCode);

    @GET("v2/tools/list")
    Observable<DataObject<List<Tools>>> findAllByAppType(@Query("appType") String appType);

    /**
     * The single vikey query is the only input.
     */
    @GET("v2/ip")
    Observable<ResponseBody> getIPAddress(@Query("vikey") String vikey);

    // ---- texts ----
    @FormUrlEncoded
    @POST("v2/text/add")
    Observable<ResponseBody> addReadText(@Field("userId") String userId, @Field("title") String title, @Field("content") String content, @Field("voicerId") int voicerId, @Field("speed") int speed, @Field("volume") int volume, @Field("bgm") String bgm, @Field("isAuditionOpen") boolean isAuditionOpen, @Field("remark") String remark, @Field("background") String background, @Field("backgroundUrl") String backgroundUrl, @Field("cover") String cover);

    /**
     * Takes the same twelve fields as addReadText and differs only in the path.
     */
    @FormUrlEncoded
    @POST("v2/text/add2")
    Observable<ResponseBody> addReadText2(@Field("userId") String userId, @Field("title") String title, @Field("content") String content, @Field("voicerId") int voicerId, @Field("speed") int speed, @Field("volume") int volume, @Field("bgm") String bgm, @Field("isAuditionOpen") boolean isAuditionOpen, @Field("remark") String remark, @Field("background") String background, @Field("backgroundUrl") String backgroundUrl, @Field("cover") String cover);

    /**
     * Adds four source fields to the addReadText set. sourceCount is primitive, so it is always
     * sent, including 0.
     */
    @FormUrlEncoded
    @POST("v2/text/addV2")
    Observable<ResponseBody> addReadTextV2(@Field("userId") String userId, @Field("title") String title, @Field("content") String content, @Field("voicerId") int voicerId, @Field("speed") int speed, @Field("volume") int volume, @Field("bgm") String bgm, @Field("isAuditionOpen") boolean isAuditionOpen, @Field("remark") String remark, @Field("background") String background, @Field("backgroundUrl") String backgroundUrl, @Field("cover") String cover, @Field("sourceUrl") String sourceUrl, @Field("sourceServer") String sourceServer, @Field("sourceLan") String sourceLan, @Field("sourceCount") int sourceCount);

    /**
     * The id is sent together with the userId as form fields.
     */
    @FormUrlEncoded
    @POST("v2/text/del")
    Observable<ResponseBody> delReadText(@Field("id") int id, @Field("userId") String userId);

    @FormUrlEncoded
    @POST("v2/text/del2")
    Observable<ResponseBody> delReadText2(@Field("id") int id, @Field("userId") String userId);

    /**
     * duration is an int, so it always appears in the form.
     */
    @FormUrlEncoded
    @POST("v2/text/audioUrl")
    Observable<ResponseBody> modifyReadTextAudioUrl(@Field("id") int id, @Field("url") String url, @Field("duration") int duration);

    /**
     * The id is a String here but an int elsewhere. Form fields are text, so both produce the same
     * bytes for the same number.
     */
    @FormUrlEncoded
    @POST("v2/text/title")
    Observable<ResponseBody> modifyReadTextTitle(@Field("id") String id, @Field("title") String title);

    /**
     * Takes the same id query as findReadTextById2, but the reply is parsed to VoiceText instead
     * of ReadText.
     */
    @GET("v2/text/find")
    Observable<DataObject<VoiceText>> findReadTextById(@Query("id") int id);

    @GET("v2/text/find2")
    Observable<DataObject<ReadText>> findReadTextById2(@Query("id") int id);

    /**
     * Shares the id query and the VoiceText reply type with findReadTextById, on a separate path.
     * bdProgress below does the same.
     */
    @GET("v2/text/progress")
    Observable<DataObject<VoiceText>> findProgressReadTextById(@Query("id") int id);

    @GET("v2/text/bdProgress")
    Observable<DataObject<VoiceText>> findBDProgressReadTextById(@Query("id") int id);

    @GET("v2/text/all")
    Observable<DataObject<List<VoiceText>>> findAllText();

    /**
     * Both page arguments are primitives and always go in the query.
     */
    @GET("v2/text/page")
    Observable<DataObject<List<VoiceText>>> findAllTextByPage(@Query("pageNo") int pageNo, @Query("pageSize") int pageSize);

    // ---- speech ----
    @FormUrlEncoded
    @POST("v2/tts/xunfei")
    Observable<ResponseBody> getXunFeiLongTTSVoice(@Field("text") String text, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn, @Field("ttt") String ttt, @Field("isSave") int isSave);

    /**
     * Takes the same six fields as getXunFeiLongTTSVoice, on its own path.
     */
    @FormUrlEncoded
    @POST("v2/tts/xunfei2")
    Observable<ResponseBody> getXunFeiLongTTSVoice2(@Field("text") String text, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn, @Field("ttt") String ttt, @Field("isSave") int isSave);

    /**
     * Adds five bgm strings and isPublic to the xunfei fields. A boolean is sent as "true" or
     * "false".
     */
    @FormUrlEncoded
    @POST("v2/tts/xunfeiMixBgm")
    Observable<ResponseBody> getXunFeiLongTTSVoiceMixBgm(@Field("text") String text, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn, @Field("ttt") String ttt, @Field("isSave") int isSave, @Field("bgmID") String bgmID, @Field("bgmName") String bgmName, @Field("bgmUrl") String bgmUrl, @Field("bgmUserId") String bgmUserId, @Field("bgmSaywords") String bgmSaywords, @Field("isPublic") boolean isPublic);

    @FormUrlEncoded
    @POST("v2/tts/bd")
    Observable<ResponseBody> getBDLongTTSVoice(@Field("text") String text, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn, @Field("ttt") String ttt, @Field("isSave") int isSave);

    /**
     * Takes the same six fields as getBDLongTTSVoice, on its own path.
     */
    @FormUrlEncoded
    @POST("v2/tts/bd2")
    Observable<ResponseBody> getBDLongTTSVoice2(@Field("text") String text, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn, @Field("ttt") String ttt, @Field("isSave") int isSave);

    @FormUrlEncoded
    @POST("v2/tts/bdMixAudio")
    Observable<ResponseBody> getBDLongTTSVoiceMixAudio(@Field("text") String text, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn, @Field("ttt") String ttt, @Field("isSave") int isSave, @Field("bgmID") String bgmID, @Field("bgmName") String bgmName, @Field("bgmUrl") String bgmUrl, @Field("bgmUserId") String bgmUserId, @Field("bgmSaywords") String bgmSaywords, @Field("isPublic") boolean isPublic);

    /**
     * Adds isPublic to the six fields shared with the xunfei and bd routes.
     */
    @FormUrlEncoded
    @POST("v2/tts/ali")
    Observable<ResponseBody> getAliLongTTSVoice(@Field("text") String text, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn, @Field("ttt") String ttt, @Field("isSave") int isSave, @Field("isPublic") boolean isPublic);

    @FormUrlEncoded
    @POST("v2/tts/ali2")
    Observable<ResponseBody> getAliLongTTSVoice2(@Field("text") String text, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn, @Field("ttt") String ttt, @Field("isSave") int isSave, @Field("isPublic") boolean isPublic);

    /**
     * This is the only ali route with isSelectAudition, which is sent after isPublic.
     */
    @FormUrlEncoded
    @POST("v2/tts/aliMixBgm")
    Observable<ResponseBody> getAliLongTTSVoiceMixBgm(@Field("text") String text, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn, @Field("ttt") String ttt, @Field("isSave") int isSave, @Field("bgmID") String bgmID, @Field("bgmName") String bgmName, @Field("bgmUrl") String bgmUrl, @Field("bgmUserId") String bgmUserId, @Field("bgmSaywords") String bgmSaywords, @Field("isPublic") boolean isPublic, @Field("isSelectAudition") boolean isSelectAudition);

    /**
     * Takes both a voicer string and a vcn int, and has no ttt or isSave fields.
     */
    @FormUrlEncoded
    @POST("v2/tts/doubao")
    Observable<ResponseBody> getDoubaoLongTTS(@Field("text") String text, @Field("voicer") String voicer, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn);

    @FormUrlEncoded
    @POST("v2/tts/doubaoMixAudio")
    Observable<ResponseBody> getDoubaoLongTTSMixAudio(@Field("text") String text, @Field("voicer") String voicer, @Field("speed") int speed, @Field("volume") int volume, @Field("vcn") int vcn, @Field("bgmID") String bgmID, @Field("bgmName") String bgmName, @Field("bgmUrl") String bgmUrl, @Field("bgmUserId") String bgmUserId, @Field("bgmSaywords") String bgmSaywords, @Field("isSelectAudition") boolean isSelectAudition);

    @POST("v2/tts/preview")
    Observable<DataObject<PreviewResult>> voicePreview(@Body PreviewRequest req);

    @GET("v2/asr/aliToken")
    Observable<ResponseBody> getAliAsrToken();

    /**
     * urls is one form string, and isUpload is sent as text the caller chooses rather than as a
     * boolean.
     */
    @FormUrlEncoded
    @POST("v2/asr/aliFileTrans")
    Observable<DataObject<AliTransTask>> submitAliFileTransTask(@Field("urls") String urls, @Field("isUpload") String isUpload);

    /**
     * The taskId goes in the URL query.
     */
    @GET("v2/asr/aliFileTransResult")
    Observable<DataObject<AliTransResult>> getAliFileTransResult(@Query("taskId") String taskId);

    // ---- orders ----
    @GET("v2/order/list")
    Observable<DataObject<List<Order>>> findOrderByUserId();

    /**
     * The map is serialized as the whole body by the converter, and its keys are whatever the
     * caller puts in.
     */
    @POST("v2/order/membership")
    Observable<DataObject<PayOrderResult>> createMembershipOrder(@Body Map<String, Object> body);

    @POST("v2/order/package")
    Observable<DataObject<PayOrderResult>> createPackageOrder(@Body Map<String, Object> body);

    /**
     * The orderNo goes in the URL query.
     */
    @GET("v2/order/get")
    Observable<DataObject<Order>> getOrderByOrderNo(@Query("orderNo") String orderNo);

    @FormUrlEncoded
    @POST("v2/order/del")
    Observable<ResponseBody> delOrder(@Field("orderNo") String orderNo);

    /**
     * Each primitive is always sent. totalAmount is a long, so it is sent as whole-number text.
     */
    @FormUrlEncoded
    @POST("v2/order/add")
    Observable<ResponseBody> addOrder(@Field("app") String app, @Field("type") int type, @Field("orderNo") String orderNo, @Field("orderStatus") int orderStatus, @Field("totalAmount") long totalAmount, @Field("subject") String subject, @Field("title") String title, @Field("payType") String payType, @Field("count") int count, @Field("param1") String param1, @Field("param2") String param2);

    // ---- prompter scripts, templates, tutorials, notes ----
    @GET("v2/tici/list")
    Observable<DataObject<List<TiCi>>> findTiCiByUserId(@Query("userId") String userId);

    /**
     * Tici ids are Strings throughout these routes.
     */
    @GET("v2/tici/get")
    Observable<DataObject<TiCi>> getTiCiById(@Query("id") String id);

    @FormUrlEncoded
    @POST("v2/tici/del")
    Observable<ResponseBody> delTiCi(@Field("id") String id);

    /**
     * coverUrl is sent under the key cover_url, and only the annotation sets that key.
     */
    @FormUrlEncoded
    @POST("v2/tici/add")
    Observable<ResponseBody> addTiCi(@Field("userId") String userId, @Field("title") String title, @Field("content") String content, @Field("cover") String cover, @Field("cover_url") String coverUrl);

    @FormUrlEncoded
    @POST("v2/tici/modify")
    Observable<ResponseBody> modifyTiCi(@Field("id") String id, @Field("title") String title, @Field("content") String content);

    /**
     * Unlike the tici routes, muban ids are int.
     */
    @GET("v2/muban/get")
    Observable<DataObject<TiCiMuBan>> findMubanById(@Query("id") int id);

    /**
     * Takes the same tag query as findAllMubanList, which has its own path.
     */
    @GET("v2/muban/all")
    Observable<DataObject<List<TiCiMuBan>>> findAllMuban(@Query("tag") String tag);

    @GET("v2/muban/list")
    Observable<DataObject<List<TiCiMuBan>>> findAllMubanList(@Query("tag") String tag);

    @GET("v2/jiaocheng/get")
    Observable<DataObject<JiaoCheng>> findJiaoChengById(@Query("id") int id);

    @GET("v2/jiaocheng/list")
    Observable<DataObject<List<JiaoCheng>>> findAllJiaoCheng(@Query("app") String app);

    @FormUrlEncoded
    @POST("v2/note/add")
    Observable<ResponseBody> insertNote(@Field("title") String title, @Field("content") String content, @Field("tag") String tag);

    @FormUrlEncoded
    @POST("v2/note/del")
    Observable<ResponseBody> delNote(@Field("id") long id);

    /**
     * The id is a long, matching the insertNote and delNote routes.
     */
    @FormUrlEncoded
    @POST("v2/note/modify")
    Observable<ResponseBody> modifyNote(@Field("id") long id, @Field("title") String title, @Field("content") String content);

    @GET("v2/note/get")
    Observable<DataObject<Notes>> findNoteById(@Query("id") long id);

    /**
     * A null keyword leaves the query out, while pageNo and pageSize are always sent.
     */
    @GET("v2/note/page")
    Observable<DataObject<List<Notes>>> findAllNoteByPage(@Query("keyword") String keyword, @Query("pageNo") int pageNo, @Query("pageSize") int pageSize);

    /**
     * The parameter noteTile is sent as noteTitle. userId is a long here, whereas it is a String
     * in the user routes.
     */
    @FormUrlEncoded
    @POST("v2/note/import")
    Observable<ResponseBody> importNote(@Field("app") String app, @Field("userId") long userId, @Field("userNoteId") long userNoteId, @Field("noteTitle") String noteTile, @Field("noteContent") String noteContent, @Field("userTitle") String userTitle, @Field("noteId") int noteId);

    // ---- files ----
    @Multipart
    @POST("v2/file/upload")
    Observable<DataObject<UploadOssResult>> uploadOss(@Part MultipartBody.Part file, @Part("dir") RequestBody dir);

    /**
     * The url is sent as a query value, so Retrofit percent-encodes it inside the request URL.
     */
    @GET("v2/file/text")
    Observable<ResponseBody> getOSSText(@Query("url") String url);

    @FormUrlEncoded
    @POST("v2/file/delete")
    Observable<ResponseBody> delOSSFile(@Field("file") String file);

    /**
     * Parts are written in parameter order. The file part has no annotation name, so it must carry
     * its own Content-Disposition.
     */
    @Multipart
    @POST("v2/audio/uploadMp3")
    Observable<ResponseBody> upLoadAudioMp3(@Part("userId") String userId, @Part("type") int type, @Part("bgmUrl") String bgmUrl, @Part("isSave") boolean isSave, @Part MultipartBody.Part file);

    @Multipart
    @POST("v2/audio/uploadMp32")
    Observable<ResponseBody> upLoadAudioMp32(@Part("userId") String userId, @Part("type") int type, @Part("bgmUrl") String bgmUrl, @Part("isSave") boolean isSave, @Part MultipartBody.Part file);

    /**
     * Sends the file alone, and the reply is parsed as a String inside DataObject.
     */
    @Multipart
    @POST("v2/record/uploadMp3")
    Observable<DataObject<String>> uploadRecordAudioMp3(@Part MultipartBody.Part file);

    /**
     * The reply is a Long, the same type that uploadRecordAudioToOss takes as its id.
     */
    @FormUrlEncoded
    @POST("v2/record/add")
    Observable<DataObject<Long>> addUploadRecordAudioMp3(@Field("userId") String userId, @Field("bgmUrl") String bgmUrl, @Field("isPublic") int isPublic, @Field("audioUrl") String audioUrl, @Field("bgName") String bgName, @Field("bgmUrl2") String bgmUrl2, @Field("speed") int speed);

    @FormUrlEncoded
    @POST("v2/record/toOss")
    Observable<ResponseBody> uploadRecordAudioToOss(@Field("id") long id, @Field("isPublic") int isPublic, @Field("bgmUrl") String bgmUrl);

    /**
     * Adds the user, the background name, a second bgm URL, speed and keepVoice to the toOss
     * fields.
     */
    @FormUrlEncoded
    @POST("v2/record/toOssMixAudio")
    Observable<ResponseBody> uploadRecordAudioToOssMixAudio(@Field("id") long id, @Field("userId") String userId, @Field("isPublic") int isPublic, @Field("bgmUrl") String bgmUrl, @Field("bgName") String bgName, @Field("bgmUrl2") String bgmUrl2, @Field("speed") int speed, @Field("keepVoice") boolean keepVoice);

    // ---- audio and video (ffmpeg) ----
    @Multipart
    @POST("v2/audio/extract")
    Observable<DataObject<FfmpegResult>> extractAudio(@Part MultipartBody.Part file, @Part("bgmUserId") RequestBody bgmUserId, @Part("isUpload") RequestBody isUpload);

    /**
     * start, end and bgmUserId are RequestBody values that the caller builds, media type included.
     */
    @Multipart
    @POST("v2/audio/trim")
    Observable<DataObject<FfmpegResult>> trimAudio(@Part MultipartBody.Part file, @Part("start") RequestBody start, @Part("end") RequestBody end, @Part("bgmUserId") RequestBody bgmUserId);

    /**
     * Two file parts, each carrying its own form name, followed by seven text parts in parameter
     * order.
     */
    @Multipart
    @POST("v2/audio/mix")
    Observable<DataObject<FfmpegResult>> mixAudio(@Part MultipartBody.Part file, @Part MultipartBody.Part background, @Part("volume") RequestBody volume, @Part("bgmVolume") RequestBody bgmVolume, @Part("loop") RequestBody loop, @Part("start") RequestBody start, @Part("end") RequestBody end, @Part("bgmUserId") RequestBody bgmUserId, @Part("isUpload") RequestBody isUpload);

    /**
     * Each Part in the list is added in list order, so an empty list sends no file parts.
     */
    @Multipart
    @POST("v2/audio/concat")
    Observable<DataObject<FfmpegResult>> concatAudio(@Part List<MultipartBody.Part> files, @Part("titleName") RequestBody titleName, @Part("bgmUserId") RequestBody bgmUserId, @Part("isUpload") RequestBody isUpload);

    /**
     * All URLs go as one form string, and isUpload is text.
     */
    @FormUrlEncoded
    @POST("v2/audio/concatUrls")
    Observable<ResponseBody> concatAudioByUrls(@Field("urls") String urls, @Field("bgmUserId") String bgmUserId, @Field("isUpload") String isUpload);

    /**
     * A null type sends an empty form with no fields.
     */
    @FormUrlEncoded
    @POST("v2/video/fromAudio")
    Observable<ResponseBody> audioToVideo(@Field("type") Integer type);

    /**
     * The whole srt text goes in one form field.
     */
    @FormUrlEncoded
    @POST("v2/subtitle/export")
    Observable<ResponseBody> exportSubtitle(@Field("type") int type, @Field("srt") String srt);

    @GET("v2/subtitle/progress")
    Observable<ResponseBody> getSubtitleProgress(@Query("taskId") String taskId);

    /**
     * isNew is sent as "true" or "false".
     */
    @FormUrlEncoded
    @POST("v2/video/parseWater")
    Observable<DataObject<VideoWaterResult>> parseVideoWater(@Field("content") String content, @Field("isNew") boolean isNew);

    @FormUrlEncoded
    @POST("v2/video/waterDownload")
    Observable<DataObject<VideoWaterResult>> getVideoWaterDownloadUrl(@Field("url") String url, @Field("bgmUserId") String bgmUserId, @Field("isUpload") boolean isUpload, @Field("isNew") boolean isNew);

    // ---- documents and text tools ----
    @POST("v2/ocr/recognize")
    Observable<ResponseBody> ocrRecognizeAllTextRaw(@Body MultipartBody body);

    /**
     * The file part must carry its own name. The reply is a String inside DataObject.
     */
    @Multipart
    @POST("v2/doc/pdfToTxt")
    Observable<DataObject<String>> pdfToTxt(@Part MultipartBody.Part file);

    @Multipart
    @POST("v2/doc/wordToTxt")
    Observable<DataObject<String>> wordToTxt(@Part MultipartBody.Part file);

    /**
     * isTemplate and feat are ints, while more is a boolean, and all three are always sent.
     */
    @FormUrlEncoded
    @POST("v2/image/text")
    Observable<ResponseBody> textToImage(@Field("title") String title, @Field("images") String images, @Field("type") int type, @Field("bgColor") String bgColor, @Field("textColor") String textColor, @Field("position") String position, @Field("isTemplate") int isTemplate, @Field("feat") int feat, @Field("more") boolean more);

    /**
     * Takes the same nine fields as textToImage, on the textV2 path.
     */
    @FormUrlEncoded
    @POST("v2/image/textV2")
    Observable<ResponseBody> textToImageV2(@Field("title") String title, @Field("images") String images, @Field("type") int type, @Field("bgColor") String bgColor, @Field("textColor") String textColor, @Field("position") String position, @Field("isTemplate") int isTemplate, @Field("feat") int feat, @Field("more") boolean more);

    @FormUrlEncoded
    @POST("v2/pinyin/analyze")
    Observable<DataObject<PinyinAnalyzeResult>> analyzePinyin(@Field("text") String text);

    @FormUrlEncoded
    @POST("v2/check/sensitive")
    Observable<DataObject<SensitiveResult>> sensitiveCheck(@Field("text") String text);

    /**
     * type is a String here.
     */
    @FormUrlEncoded
    @POST("v2/check/sec")
    Observable<ResponseBody> secCheck(@Field("content") String content, @Field("type") String type);

    /**
     * The key is sent under the form name _key.
     */
    @FormUrlEncoded
    @POST("v2/web/text")
    Observable<ResponseBody> getWebUrlText(@Field("url") String url, @Field("_key") String key);

    /**
     * A null count sends no count key. The reply is still one parsed DataObject, whatever stream
     * is set to.
     */
    @FormUrlEncoded
    @POST("v2/ai/write")
    Observable<DataObject<AiWriteResult>> aiWrite(@Field("mode") String mode, @Field("text") String text, @Field("count") Integer count, @Field("stream") boolean stream);
}
