/*
 * Lists the logged-in user's text-to-speech works, fetched from the server 20 at a time, and runs
 * every action on a chosen item: play, copy text, retitle, export, delete, convert to MP3,
 * download and share. Server records become rows in lists through toText2Voice. Adapter positions
 * run two ahead of list indexes, so position holds a list index and currentPosition holds index +
 * 2. Sharing starts in queryNote, which reuses an audio URL the server already has, or uploads the
 * text and then the audio and polls through timerUpload and queryAudioUrl until a URL appears.
 * shareVoice then branches on the shared type field, set by whichever button was tapped. Download
 * tasks stream a URL to a timestamped file off the main thread with a progress dialog, and
 * onDestroy stops polling, unregisters the refresh receiver and closes the database.
 */
package me.dalretia.text2voice.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.txtreader.ui.HwTxtPlayActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.SoxCmd;
import me.dalretia.text2voice.activity.AiCopywritingActivity;
import me.dalretia.text2voice.activity.Edit2Activity;
import me.dalretia.text2voice.activity.ExportActivity;
import me.dalretia.text2voice.activity.HomeActivity;
import me.dalretia.text2voice.activity.PlayVoiceActivity;
import me.dalretia.text2voice.activity.SearchActivity;
import me.dalretia.text2voice.adapter.ReadAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.PopupAnnouncement;
import me.dalretia.text2voice.entity.PopupConfig;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.utils.ItemClick;
import me.dalretia.text2voice.utils.QRCode;
import me.dalretia.text2voice.utils.RemoteTextLoader;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.MarqueeTextView;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.base.Constant;
import me.dalretia.voiceread.views.BottomView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The fragment is its own click, item-click, long-click, delete-click, load-more and permission
 * callback. The adapter, the recycler and EasyPermissions all call back into this one object, and
 * those callbacks share the fields below.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, ItemClick, BaseSmartAdapter.OnRecyclerViewItemClickListener,
        BaseSmartAdapter.OnRecyclerViewItemLongClickListener, ReadAdapter.OnDelClickListener, SmartRecyclerview.LoadingListener
        , EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick {
    public static final int STORAGE_PERM = 126;
    /**
     * Preference key in the "voicer" file that holds the id:version:date key of the last
     * announcement shown. showAnnouncement compares against it to show an entry once a day.
     */
    private static final String KEY_ANNOUNCEMENT_SHOWN = "popupAnnouncementShown";
    private DBManager dbManager;
    private SmartDialog smartDialog;
    private Notification notif;
    private NotificationManager notifManager;
    private ClipboardManager clipboardManager;
    private ClipData clipData;
    private LinearLayout ll_send, ll_info, ll_rename;
    private LinearLayout ll_quick_muban, ll_quick_ai;
    private ImageView iv_close;
    /**
     * Permission policy entries handed to the permission request and to the settings dialog.
     * onActivityCreated fills it once with the storage entry.
     */
    private ArrayList<PermissionPolicy> list;
    /**
     * Bottom sheet most recently built. onActivityCreated, showMenu and showMoreActions each
     * replace it. shareVoice dismisses it, so it must be non-null before any share result arrives.
     */
    private BottomView bv;
    private LinearLayout tv_share, tv_copy;
    /**
     * List index of the item whose menu was opened last. Several listeners read it through
     * HomeFragment.this.position when tapped, not when built, so they act on the latest menu's
     * item.
     */
    private int position = 0;
    private String imgUrl = "", thumb = "";
    /**
     * Second-resolution stamp used as the name of downloaded files. Two downloads started in the
     * same second get the same name, and the later one deletes the earlier file before writing.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    /**
     * sp is the "voicer" file that holds the announcement key; sharedPreferences points at the
     * "voiceread" file.
     */
    private SharedPreferences sharedPreferences, sp;
    /**
     * Selected item in adapter form, equal to list index + 2, e.g. list index 0 is stored as 2.
     * Share code reads lists.get(currentPosition - 2), so storing a raw index here would pick the
     * wrong row or go out of range.
     */
    private int currentPosition = 0;
    /**
     * Poll ticks counted by handlerUpLoad; at 20 the poll is cancelled. It is zeroed in
     * onItemLongClick and OnDelClickListener, not when a poll starts.
     */
    private int getCount = 0;
    private LinearLayout ll_empty;
    @BindView(R.id.recyclerView)
    SmartRecyclerview recyclerView;
    /**
     * Rows shown by the adapter, in server order. This same instance is handed to ReadAdapter, so
     * a change shows only after notifyDataSetChanged.
     */
    private ArrayList<Text2Voice> lists;
    private ReadAdapter adapter;
    /**
     * Page to ask for on the next load-more, set to the fetched page + 1 after each non-empty
     * page. hasMore turns false after an empty or short page, and isLoading blocks overlapping
     * requests.
     */
    private int nextPage = 0;
    private boolean hasMore = true;
    private boolean isLoading = false;
    private View headView;
    private MarqueeTextView tv_marquee;
    private LinearLayout ll_tips, ll_hero;
    /**
     * Timer and task of the poll that waits for an uploaded audio URL. Both are cancelled and
     * nulled before a new poll, on success, on timeout and in onDestroy.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Built on the main thread in onActivityCreated. TimerTask ticks reach the timeout count and
     * dialog through sendEmptyMessage(0) instead of touching UI state from the timer thread.
     */
    private Handler handlerUpLoad;
    private String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private BroadcastReceiver receiver;
    /**
     * Share action chosen by the last tap: "share", "url", "video" or "image". queryNote,
     * queryAudioUrl and shareVoice read it after asynchronous calls return, so a later tap before
     * a result arrives changes which branch runs.
     */
    private String type = "share";
    /**
     * Path segment of every share-page link, and selector in getImage: "text" picks textToImage,
     * and any other value picks textToImageV2.
     */
    private String urlType = "teacherV2";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @BindView(R.id.toolbarHome)
    Toolbar toolbarHome;

    /**
     * Wires all views and state in one pass. It binds views, restores a saved user, and builds the
     * permission entry, the first menu sheet, the loading dialog and the recycler with its header.
     * It then starts the announcement, list and token requests and registers the refresh receiver.
     * The adapter must exist before loadList, because the logged-out path notifies it at once.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ButterKnife fills recyclerView and toolbarHome from the inflated view here; using them
        // before this line would see null.
        ButterKnife.bind(this, getView());

        sp = getActivity().getSharedPreferences("voicer", Context.MODE_PRIVATE);

        toolbarHome.setTitleTextColor(getResources().getColor(R.color.white));
        toolbarHome.setTitle(getResources().getString(R.string.app_name));
        toolbarHome.inflateMenu(R.menu.search);
        toolbarHome.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_search) {
                    //搜索，进入搜索界面
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });

        sharedPreferences = getActivity().getSharedPreferences("voiceread", Context.MODE_PRIVATE);

        // The saved user JSON is restored only when it is non-blank and TokenManager has a token,
        // and getUser then refreshes it from the server. With either one missing, Conf.login keeps
        // its current value.
        String users = Utils.getString(getActivity(), "users");
        if (users.trim().length() > 0 && TokenManager.hasToken()) {
            Gson gson = new Gson();
            Conf.user = gson.fromJson(users, User.class);
            Conf.login = true;

            getUser();
        }

        // One storage entry, with setRequest(true), describes why storage access is asked for; the
        // request and the settings dialog show it.
        list = new ArrayList<>();
        PermissionPolicy permissionPolicy = new PermissionPolicy();
        permissionPolicy.setPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        permissionPolicy.setTitle("存储权限");
        permissionPolicy.setDes("用于将音频/图片/视频文件保存到手机中，便于分享。");
        permissionPolicy.setIcon(R.mipmap.icon_storage);
        permissionPolicy.setRequest(true);
        list.add(permissionPolicy);

        // First menu sheet, built from bottom_delvoice, with its buttons routed to this fragment's
        // onClick. showMenu and showMoreActions later build new sheets and overwrite these view
        // fields.
        bv = new BottomView(getActivity(), R.style.BottomViewTheme_Defalut, R.layout.bottom_delvoice);
        bv.setAnimation(R.style.BottomToTopAnim);
        ll_del = bv.getView().findViewById(R.id.ll_del);
        ll_info = bv.getView().findViewById(R.id.ll_info);
        ll_rename = bv.getView().findViewById(R.id.ll_rename);
        tv_share = bv.getView().findViewById(R.id.ll_share);
        tv_copy = bv.getView().findViewById(R.id.ll_copy);
        ll_send = bv.getView().findViewById(R.id.ll_send);
        tv_mp3 = bv.getView().findViewById(R.id.ll_mp3);
        ll_info.setOnClickListener(this);
        ll_rename.setOnClickListener(this);
        tv_mp3.setOnClickListener(this);
        ll_send.setOnClickListener(this);

        smartDialog = new SmartDialog(getActivity(), R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);

        dbManager = new DBManager(getActivity());
        lists = new ArrayList<>();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setLoadingListener(this);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingMoreEnabled(true);
        // The header holds the hero, quick-action, announcement and empty-state views. Data rows
        // come after it, and handlers turn adapter positions into list indexes by subtracting 2.
        headView = View.inflate(getActivity(), R.layout.layout_headview, null);
        recyclerView.addHeaderView(headView);

        ll_hero = headView.findViewById(R.id.ll_hero);
        ll_quick_muban = headView.findViewById(R.id.ll_quick_muban);
        ll_quick_ai = headView.findViewById(R.id.ll_quick_ai);
        tv_marquee = headView.findViewById(R.id.tv_marquee);
        iv_close = headView.findViewById(R.id.iv_close);
        ll_tips = headView.findViewById(R.id.ll_tips);
        ll_empty = headView.findViewById(R.id.ll_empty);
        ll_hero.setOnClickListener(this);
        ll_quick_muban.setOnClickListener(this);
        ll_quick_ai.setOnClickListener(this);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_tips.setVisibility(View.GONE);
            }
        });

        // Must run after tv_marquee and ll_tips are found, because its callback shows or hides
        // them.
        getNews();

        adapter = new ReadAdapter(getActivity(), R.layout.item_home_voice, lists, true);
        recyclerView.setAdapter(adapter);
        // Shows the empty state at once, before the first page arrives.
        updateEmptyView();
        loadList(true);

        // Any ACTION_REFRESH broadcast, such as those sent after a rename or an MP3 conversion,
        // reloads page 0 through MyReceiver. onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_REFRESH");
        receiver = new MyReceiver();
        getActivity().registerReceiver(receiver, intentFilter);

        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnDelClickListener(this);
        adapter.setOnPlayClickListener(new ReadAdapter.OnPlayClickListener() {
            @Override
            public void onPlayClick(int position) {
                // The adapter reports positions with the 2-row offset. openVoice expects a list
                // index and returns without action when the index is out of range.
                openVoice(position - 2);
            }
        });

        // Counts poll ticks. With a tick every 3000 ms and getCount starting at 0, the 20th
        // message comes about 60 s into the poll; it stops the timer, closes the loading dialog
        // and reports a timeout. Returning false also lets the Handler's own handleMessage run.
        handlerUpLoad = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    getCount++;
                    if (getCount == 20) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        if (timerTask != null) {
                            timerTask.cancel();
                            timerTask = null;
                        }
                        if (smartDialog != null) {
                            smartDialog.cancel();
                        }
                        showToast("获取音频链接超时，请稍后重试");
                    }
                }
                return false;
            }
        });

        //获取AliToken
        getToken();
    }

    /**
     * Stops the marquee first, then fetches the popup config for "text2voice". Errors are ignored,
     * and the tip bar keeps its current state.
     */
    private void getNews() {
        tv_marquee.stopScroll();
        ApiServerClient.getInstance(getActivity())
                .getPopupConfig("text2voice", new ResultObserver<>
                        (new ResultListener<PopupConfig>() {
                            @Override
                            public void complete(PopupConfig config) throws IOException {
                                showAnnouncement(config);
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        }));
    }

    /**
     * The empty view follows lists alone, so this must be called after every change to lists, as
     * loadList, deleteVoice and the delete handlers do. It returns early while the header view is
     * not yet found.
     */
    private void updateEmptyView() {
        if (ll_empty == null) {
            return;
        }
        boolean empty = lists == null || lists.isEmpty();
        ll_empty.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the first announcement in the config is used. The tip bar is hidden when the config is
     * null or disabled, when it has no entries, or when title and content are both blank after
     * trimming.
     */
    private void showAnnouncement(PopupConfig config) {
        PopupAnnouncement announcement = null;
        if (config != null && config.getList() != null && !config.getList().isEmpty()) {
            announcement = config.getList().get(0);
        }
        if (config == null || !config.isEnabled() || announcement == null) {
            ll_tips.setVisibility(View.GONE);
            return;
        }

        String title = TextUtils.isEmpty(announcement.getTitle()) ? "" : announcement.getTitle().trim();
        String content = TextUtils.isEmpty(announcement.getContent()) ? "" : announcement.getContent().trim();
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            ll_tips.setVisibility(View.GONE);
            return;
        }

        // A null or non-zero showOncePerDay means once a day. The key joins id, version and
        // today's date in yyyy-M-d form, e.g. id 5 and version 2 give "5:2:" plus the date. If the
        // key matches the saved one the bar is hidden; otherwise it is saved before display, so a
        // second call that day hides the bar. A new version shows again the same day.
        Integer showOncePerDay = announcement.getShowOncePerDay();
        if (showOncePerDay == null || showOncePerDay != 0) {
            String today = new SimpleDateFormat("yyyy-M-d").format(new Date());
            String key = announcement.getId() + ":" + announcement.getVersion() + ":" + today;
            String saved = sp.getString(KEY_ANNOUNCEMENT_SHOWN, "");
            if (key.equals(saved)) {
                ll_tips.setVisibility(View.GONE);
                return;
            }
            sp.edit().putString(KEY_ANNOUNCEMENT_SHOWN, key).apply();
        }

        // With both parts present the text is title, "：", then content; with one part, that part
        // alone. Runs of whitespace, line breaks included, become single spaces so the marquee
        // shows one line, e.g. "Note" and "a\n b" give "Note：a b".
        String show = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) ? title + "：" + content : !TextUtils.isEmpty(title) ? title : content;
        show = show.replaceAll("\\s+", " ").trim();
        tv_marquee.setText(show);
        ll_tips.setVisibility(View.VISIBLE);
        tv_marquee.setVisibility(View.VISIBLE);
        tv_marquee.startScroll();
    }


    /**
     * Stores the data string of a code-0 response in BaseVoiceInfo.AliToken. A null body, any
     * other code or a network error leaves the previous value in place.
     */
    private void getToken() {
        ApiServerClient.getInstance(getActivity())
                .getAliAsrToken(new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody responseBody) throws IOException, JSONException {
                        if (responseBody != null) {
                            JSONObject object = new JSONObject(responseBody.string());
                            if (object.optInt("code") == 0) {
                                BaseVoiceInfo.AliToken = object.optString("data");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                }));
    }

    /**
     * Asks for storage permission only when it is not already held. The outcome comes back through
     * onRequestPermissionsResult to onPermissionsGranted or onPermissionsDenied.
     */
    @AfterPermissionGranted(STORAGE_PERM)
    public void getPermission(int psotion) {
        if (!EasyPermissions.hasPermissions(getActivity(), perms)) {
            EasyPermissions.requestPermissions(getActivity(), "文字", STORAGE_PERM, list, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system result to EasyPermissions, which calls this fragment's granted or
        // denied callback for the request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Builds a fresh share-menu sheet from dialog_menushare for the item at list index position
     * and wires every action. Some listeners use the text2voice captured here; delete, send, copy
     * and the remote download read lists at HomeFragment.this.position when tapped.
     */
    private void showMenu(int position) {
        bv = new BottomView(getActivity(), R.style.BottomViewTheme_Defalut, R.layout.dialog_menushare);
        bv.setAnimation(R.style.BottomToTopAnim);
        ll_del = bv.getView().findViewById(R.id.ll_del);
        tv_share = bv.getView().findViewById(R.id.ll_share);
        ll_info = bv.getView().findViewById(R.id.ll_info);
        tv_copy = bv.getView().findViewById(R.id.ll_copy);
        ll_send = bv.getView().findViewById(R.id.ll_send);
        tv_mp3 = bv.getView().findViewById(R.id.ll_mp3);

        LinearLayout ll_wx = bv.getView().findViewById(R.id.ll_wx);
        LinearLayout ll_qq = bv.getView().findViewById(R.id.ll_qq);
        LinearLayout ll_downlaod = bv.getView().findViewById(R.id.ll_download);
        LinearLayout ll_video = bv.getView().findViewById(R.id.ll_video);
        LinearLayout ll_image = bv.getView().findViewById(R.id.ll_image);
        LinearLayout ll_line3 = bv.getView().findViewById(R.id.ll_line3);
        LinearLayout ll_read_mode = bv.getView().findViewById(R.id.ll_read_mode);
        ll_info.setVisibility(View.VISIBLE);

        // The MP3-conversion entry shows only for a local file whose path does not end in "mp3";
        // remote URLs and local MP3s hide it.
        Text2Voice text2voice = lists.get(position);
        if (text2voice.getFileUrl().startsWith("http")) {
            tv_mp3.setVisibility(View.GONE);
        } else if (text2voice.getFileUrl().endsWith("mp3") && !text2voice.getFileUrl().startsWith("http")) {
            tv_mp3.setVisibility(View.GONE);
        } else {
            tv_mp3.setVisibility(View.VISIBLE);
        }

        // The video, image, link and share actions set type first, because queryNote's later
        // callbacks read it to choose a branch. Logged-out users are sent to login instead. Video
        // and image also need storage permission before queryNote runs.
        ll_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                type = "video";
                if (!Conf.login) {
                    showToast("请登录");
                    Intent intent = new Intent(getActivity(), Login2Activity.class);
                    startActivity(intent);
                } else {
                    if (EasyPermissions.hasPermissions(getContext(), perms)) {
                        queryNote(text2voice);
                    } else {
                        getPermission(position);
                    }
                }
            }
        });

        // A remote file is downloaded by DownloadShareTask and shared when the download finishes;
        // a local path is shared at once. The QQ action below splits the same way.
        ll_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                if (text2voice.getFileUrl().startsWith("http")) {
                    //网络，先下载，再分享
                    new DownloadShareTask(position, text2voice, "weixin").execute();
                } else {
                    shareFileToWx(text2voice.getFileUrl());
                }
            }
        });

        ll_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                if (text2voice.getFileUrl().startsWith("http")) {
                    //网络，先下载，再分享
                    new DownloadShareTask(position, text2voice, "qq").execute();
                } else {
                    shareFileToQQ(text2voice.getFileUrl());
                }
            }
        });

        ll_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                type = "image";
                if (!Conf.login) {
                    showToast("请登录");
                    Intent intent = new Intent(getActivity(), Login2Activity.class);
                    startActivity(intent);
                } else {
                    if (EasyPermissions.hasPermissions(getContext(), perms)) {
                        queryNote(text2voice);
                    } else {
                        getPermission(position);
                    }
                }
            }
        });

        // Deletes the local audio file, the MP3 copy if there is one, and the database row, then
        // removes the row from lists. No server request is made here.
        ll_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                new File(lists.get(HomeFragment.this.position).getFileUrl()).delete();
                if (lists.get(HomeFragment.this.position).getFileMp3Url().length() > 0)
                    new File(lists.get(HomeFragment.this.position).getFileMp3Url()).delete();
                dbManager.delVoice(lists.get(HomeFragment.this.position));
                lists.remove(HomeFragment.this.position);
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });

        // Remote audio goes through DownloadTask, which copies the downloaded file into the share
        // folder. Local audio is copied at once if storage permission is held; otherwise
        // permission is requested and nothing is copied.
        ll_downlaod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                if (text2voice.getFileUrl().startsWith("http")) {
                    //网络音频，先下载添加到列表，再分享
                    new DownloadTask(HomeFragment.this.position, lists.get(HomeFragment.this.position)).execute();
                } else {
                    if (EasyPermissions.hasPermissions(getContext(), perms)) {
                        // The copy is named with the first 8 characters of the trimmed content, a
                        // dash, the current millis and the source extension. For example, content
                        // "Hello world again" from a .wav file at millis 1000 gives "Hello
                        // wo-1000.wav" under Conf.baseFileShareUrl.
                        String tail = "-" + System.currentTimeMillis();
                        String things = text2voice.getContent().trim().length() > 8 ? text2voice.getContent().trim().substring(0, 8) : text2voice.getContent().trim();
                        String end = text2voice.getFileUrl().endsWith(".mp3") ? ".mp3" : ".wav";
                        Utils.copyFile(text2voice.getFileUrl(), Conf.baseFileShareUrl + things + tail + end);
                        showToast("保存到手机成功");
                        Utils.insertAudio(getActivity(), Conf.baseFileShareUrl + things + tail + end, end.contains("mp3"));
                        showPath(Conf.baseFileShareUrl + things + tail + end);
                    } else {
                        getPermission(position);
                    }
                }
            }
        });

        ll_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bv != null) {
                    bv.dismissBottomView();
                }

                String filePath = lists.get(HomeFragment.this.position).getFileUrl();
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (filePath.trim().startsWith("http")) {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, "音频MP3文件下载地址：" + filePath);
                    startActivity(Intent.createChooser(intent, "分享"));
                } else {
                    intent.setType("audio/*");
                    Uri uri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(new File(filePath));
                    } else {
                        uri = FileProvider.getUriForFile(getActivity(),
                                "me.dalretia.text2voice.fileProvider", new File(filePath));

                    }
                    intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, HomeFragment.this.getActivity().getTitle()));
                }
            }
        });

        tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                type = "share";
                if (!Conf.login) {
                    showToast("分享请登录");
                    Intent intent = new Intent(getActivity(), Login2Activity.class);
                    startActivity(intent);
                } else {
                    queryNote(text2voice);
                }
            }
        });
        tv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                // The text is resolved through RemoteTextLoader before copying. The callback
                // returns if the fragment no longer has an activity, and a null result copies an
                // empty string.
                RemoteTextLoader.resolve(getActivity(), lists.get(HomeFragment.this.position).getContent(), text -> {
                    if (getActivity()==null) return;
                    String value = text == null ? "" : text;
                    ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("text", value));
                    ToastUtil.showToast(getActivity(), "文字已经复制到剪贴板~");
                });
            }
        });
        // Starts the conversion on a new thread and shows the shared loading dialog.
        // mConverRunnable reads the item at HomeFragment.this.position and dismisses smartDialog
        // when it finishes.
        tv_mp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                mConverThread = new Thread(mConverRunnable);
                mConverThread.start();
                smartDialog.show();
                TextView tv = smartDialog.findViewById(R.id.tv_progress);
                tv.setText("转码中...");
            }
        });

        ll_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                type = "url";
                if (!Conf.login) {
                    showToast("请登录");
                    Intent intent = new Intent(getActivity(), Login2Activity.class);
                    startActivity(intent);
                } else {
                    queryNote(text2voice);
                }
            }
        });

        // Writes the content out through the voiceread Utils.writeTxt. It then opens user.txt from
        // the app's external files directory in the reader, and shows a toast if that file does
        // not exist.
        ll_read_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                me.dalretia.voiceread.utils.Utils.writeTxt(getActivity(), text2voice.getContent());
                String path = getActivity().getExternalFilesDir("").getPath() + "/user.txt";

                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    HwTxtPlayActivity.loadTxtFile(getActivity(), path);
                } else {
                    showToast("文件不存在");
                }
            }
        });

        // The sheet is shown before position is assigned, but no tap can arrive in between, so
        // every listener sees the new index.
        bv.showBottomView(true);
        this.position = position;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * If a permission is permanently denied, the app-settings dialog opens. Otherwise the request
     * is made again through getPermission with currentPosition.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), perms)) {
            new AppSettingsDialog.Builder(this).build().show(STORAGE_PERM, list, this);
        } else {
            getPermission(currentPosition);
        }
    }

    /**
     * 下载音频
     */
    class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Downloads a remote audio item into Conf.VOICE_PATH as the timestamp name plus ".mp3",
         * then copies it into the share folder. fileName is fixed when the task is built, so
         * doInBackground and onPostExecute use the same path.
         */
        private String fileName;
        private SmartDialog downLoadDialog;
        private int position;
        private Text2Voice text2Voice;

        public DownloadTask(int position, Text2Voice text2Voice) {
            this.text2Voice = text2Voice;
            this.position = position;
            fileName = sdf.format(new Date());
            downLoadDialog = new SmartDialog(getActivity(), R.style.loadingDialog, R.layout.layout_loading);
            downLoadDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downLoadDialog.show();
            TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
            tv.setText("下载中");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
            tv.setText("下载中：" + values[0] + "%");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On success the copy gets the same name format as the local download: first 8
            // characters of content, a dash, the millis and an extension. Here the extension comes
            // from the remote URL, ".mp3" when it ends so and ".wav" otherwise.
            if (aBoolean) {
                TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
                tv.setText("下载完成");
                if (downLoadDialog != null)
                    downLoadDialog.dismiss();
                showToast("下载完成");
                String tail = "-" + System.currentTimeMillis();
                String things = text2Voice.getContent().trim().length() > 8 ? text2Voice.getContent().trim().substring(0, 8) : text2Voice.getContent().trim();
                String end = text2Voice.getFileUrl().endsWith(".mp3") ? ".mp3" : ".wav";
                // copy the downloaded local file, not the remote url
                Utils.copyFile(Conf.VOICE_PATH + fileName + ".mp3", Conf.baseFileShareUrl + things + tail + end);
                showToast("保存到手机成功");
                showPath(Conf.baseFileShareUrl + things + tail + end);
                Utils.insertAudio(getActivity(), Conf.baseFileShareUrl + things + tail + end, true);
            } else {
                downLoadDialog.dismiss();
                showToast("下载失败");
            }
        }

        /**
         * Streams the body in 1 KB chunks. Progress is worked in long because progress * 100
         * overflows int once more than 2^31 / 100 bytes, about 21 MB, have been read. For example,
         * 512 of 2048 bytes gives 25. When the length is unknown (getContentLength returns -1), no
         * progress is posted. Any IOException makes the result false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                //建立连接
                URL url = new URL(text2Voice.getFileUrl());
                URLConnection connection = url.openConnection();
                File file = new File(Conf.VOICE_PATH + fileName + ".mp3");
                // A file left from an earlier download with the same stamp is deleted before
                // writing.
                if (file.exists()) {
                    file.delete();
                }

                //读取文件长度
                int contentLenth = connection.getContentLength();
                //输入流
                try (InputStream inputStream = connection.getInputStream();
                     //输出
                     OutputStream outputStream = new FileOutputStream(Conf.VOICE_PATH + fileName + ".mp3")) {
                    byte[] bytes = new byte[1024];
                    int len;
                    //读取的长度
                    int progress = 0;
                    while ((len = inputStream.read(bytes)) > -1) {
                        outputStream.write(bytes, 0, len);
                        progress += len;
                        //计算进度
                        if (contentLenth > 0) {
                            publishProgress((int) ((long) progress * 100 / contentLenth));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Shows the saved path in a dialog that back-press and outside touches cannot close; only the
     * tv_update button dismisses it.
     */
    private void showPath(String path) {
        SmartDialog dialog = new SmartDialog(getActivity(), R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tv_update = dialog.findViewById(R.id.tv_update);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_text = dialog.findViewById(R.id.tv_text);
        TextView tv_path = dialog.findViewById(R.id.tv_path);
        tv_path.setVisibility(View.GONE);

        tv_text.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_title.setText("下载成功");
        tv_text.setText("文件保存在：" + path);

        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Uses the same dialog layout as showPath, but shows the copied link instead of a path.
     */
    private void showMP3Tips(String url) {
        SmartDialog dialog = new SmartDialog(getActivity(), R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tv_update = dialog.findViewById(R.id.tv_update);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_text = dialog.findViewById(R.id.tv_text);
        TextView tv_path = dialog.findViewById(R.id.tv_path);
        tv_path.setVisibility(View.GONE);

        tv_text.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_title.setText("复制链接成功");
        tv_text.setText("链接可直接播放，也可以粘贴到浏览器里进行下载，或在电脑浏览器里打开下载MP3文件：\n" + url);
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks the server to delete the record whose id is parsed from getAuthorId, sending the file
     * URL with it. The outer catch absorbs a NumberFormatException from a non-numeric id, and then
     * no request is sent.
     */
    private void delOssAndDB(Text2Voice text2voice) {
        if (TextUtils.isEmpty(text2voice.getFileUrl()) && !text2voice.getFileUrl().trim().startsWith("http")) {
            return;
        }
        try {
            ApiServerClient.getInstance(getContext()).delReadText(Integer.parseInt(text2voice.getAuthorId()), text2voice.getFileUrl(),
                    new ResultObserver<>(new ResultListener<ResponseBody>() {
                        @Override
                        public void complete(ResponseBody responseBody) {
                            try {
                                JSONObject object = new JSONObject(responseBody.string());
                                if (object.optInt("code") == 0) {
                                    showToast("删除成功");
                                }
                            } catch (Exception e) {
                                System.out.println("失败：" + e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            System.out.println("失败：" + e.getLocalizedMessage());
                        }
                    }));
        } catch (Exception e) {

        }
    }


    /**
     * 查询是否已经上传
     * 如果上传了，直接分享
     * 如果没有上传，构建VoiceText,添加音频ID，并上传
     */
    private void queryNote(final Text2Voice text2voice) {
        // Entry point of every share action. Items without a file are refused, and a new loading
        // dialog is shown for later steps to cancel. A blank fileName starts the upload in
        // insertNote. An http fileName means the server may already hold audio, so the record is
        // fetched. Any other fileName also goes to insertNote.
        if (TextUtils.isEmpty(text2voice.getFileUrl())) {
            showToast("音频尚未生成，请稍后重试");
            return;
        }
        smartDialog = new SmartDialog(getActivity(), R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        smartDialog.show();
        TextView tv = smartDialog.findViewById(R.id.tv_progress);
        tv.setText("正在处理分享中...");

        if (TextUtils.isEmpty(text2voice.getFileName())) {
            insertNote(text2voice);
        } else {
            if (text2voice.getFileName().trim().startsWith("http")) {
                ApiServerClient.getInstance(getContext()).findReadTextById(Integer.parseInt(text2voice.getAuthorId()),
                        new ResultObserver<>(new ResultListener<VoiceText>() {
                            @Override
                            public void complete(VoiceText voiceText) {
                                // A record with a non-blank audio URL is reused. fileName is set
                                // to that URL, so the next share of this item takes the fetch
                                // branch again, and shareVoice picks the audio, video or image URL
                                // according to type. A null record or a failed fetch falls back to
                                // insertNote.
                                if (voiceText != null) {
                                    if (voiceText.getAudioUrl() != null && voiceText.getAudioUrl().trim().length() > 0) {
                                        //已经存在咯
                                        text2voice.setFileName(voiceText.getAudioUrl());
                                        adapter.notifyDataSetChanged();
                                        if (type.equals("share")) {
                                            shareVoice(voiceText.getAudioUrl(), voiceText.getId());
                                        } else if (type.equals("url")) {
                                            shareVoice(voiceText.getAudioUrl(), voiceText.getId());
                                        } else if (type.equals("video")) {
                                            shareVoice(voiceText.getVideoUrl(), voiceText.getId());
                                        } else if (type.equals("image")) {
                                            shareVoice(voiceText.getImageUrl(), voiceText.getId());
                                        }

                                    }
                                } else {
                                    insertNote(text2voice);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                System.out.println("查询失败：" + e.getLocalizedMessage());
                                insertNote(text2voice);
                            }
                        }));
            } else {
                insertNote(text2voice);
            }
        }
    }

    /**
     * 上传文字到服务器
     *
     * @param text2voice
     */
    private void insertNote(final Text2Voice text2voice) {
        // Speed and volume are held as strings and parsed here. A non-numeric value throws before
        // the request is sent.
        ApiServerClient.getInstance(getContext()).addReadText(Conf.user.getUserId(), text2voice.getDuration(),
                text2voice.getContent(), 0, Integer.parseInt(BaseVoiceInfo.yusu),
                Integer.parseInt(BaseVoiceInfo.yinliang), "", false, "", text2voice.getMark(),
                "", "", "", new ResultObserver<>(new ResultListener<ResponseBody>() {
                    // On code 0 the response's data field is the new server id, which is copied
                    // into the database and the entry before the audio upload. A parse failure or
                    // a network error cancels the loading dialog and shows the message.
                    @Override
                    public void complete(ResponseBody responseBody) {
                        try {
                            JSONObject object = new JSONObject(responseBody.string());
                            if (object.optInt("code") == 0) {
                                // The database row is found by the old local id and given the
                                // server id. The passed object is the list entry and gets that id,
                                // because uploadMp3ToOss parses it next.
                                dbManager.updateVoiceUrlAndId(text2voice.getAuthorId(), "" + object.optInt("data"), "");
                                text2voice.setAuthorId(object.optInt("data") + "");
                                adapter.notifyDataSetChanged();
                                uploadMp3ToOss(text2voice);
                            }
                        } catch (Exception e) {
                            if (smartDialog != null)
                                smartDialog.cancel();
                            showToast("上传文件失败：" + e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (smartDialog != null)
                            smartDialog.cancel();
                        showToast("上传文件失败：" + e.getLocalizedMessage());
                    }
                }));
    }

    /**
     * 上传音频到Oss
     *
     * @param text2voice
     */
    private void uploadMp3ToOss(final Text2Voice text2voice) {
        // Sends the local file as multipart field "file" with type audio/mp3, together with the
        // server id set by insertNote and an isMp3 flag taken from the path suffix. On code 0,
        // timerUpload starts polling for the audio URL. Failures cancel the dialog and show a
        // toast.
        File file = new File(text2voice.getFileUrl());
        boolean isMp3 = text2voice.getFileUrl().endsWith(".mp3");

        RequestBody requestBody = RequestBody.create(MediaType.parse("audio/mp3"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        ApiServerClient.getInstance(getContext()).upLoadAudioMp3(Conf.user.getUserId(), Integer.parseInt(text2voice.getAuthorId()),
                text2voice.getFileSize(), isMp3, part, new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody responseBody) {
                        try {
                            JSONObject object = new JSONObject(responseBody.string());
                            if (object.optInt("code") == 0) {
                                timerUpload(Integer.parseInt(text2voice.getAuthorId()));
                            }
                        } catch (Exception e) {
                            if (smartDialog != null)
                                smartDialog.cancel();
                            showToast("上传失败:" + e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (smartDialog != null)
                            smartDialog.cancel();
                        showToast("上传文件失败：" + e.getLocalizedMessage());
                    }
                }));
    }

    /**
     * Replaces any running poll, then ticks every 3000 ms, starting 3000 ms from now. Each tick
     * runs on the timer thread, posts message 0 for the timeout count and calls queryAudioUrl. For
     * example, a URL that becomes available 7 s after upload is seen on the third tick, at 9 s.
     */
    private void timerUpload(final int id) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handlerUpLoad.sendEmptyMessage(0);
                queryAudioUrl(id);
            }
        };
        timer.schedule(timerTask, 3000, 3000);
    }

    /**
     * A record whose audio URL is still blank does nothing, and the next tick asks again. Once the
     * URL is there, polling stops, the database row keyed by the server id gets the URL, and the
     * list row's fileName is set so later shares reuse it.
     */
    private void queryAudioUrl(int id) {
        ApiServerClient.getInstance(getContext()).findReadTextById(id, new ResultObserver<>(new ResultListener<VoiceText>() {
            @Override
            public void complete(VoiceText voiceText) {
                if (voiceText != null && voiceText.getAudioUrl() != null && voiceText.getAudioUrl().trim().length() > 0) {
                    //已经存在咯
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    if (timerTask != null) {
                        timerTask.cancel();
                        timerTask = null;
                    }
                    // The server id is both the lookup key and the new id here, because insertNote
                    // has already moved the row to that id.
                    dbManager.updateVoiceUrlAndId("" + voiceText.getId(), "" + voiceText.getId(), voiceText.getAudioUrl());
                    // The record is found again by its server id, and currentPosition is pointed
                    // at it so the share steps below work on the polled record.
                    for (int i = 0; i < lists.size(); i++) {
                        if (String.valueOf(id).equals(lists.get(i).getAuthorId())) {
                            currentPosition = i + 2;
                            break;
                        }
                    }
                    // If no row carries this id, the loop leaves currentPosition at its previous
                    // value and that row gets the URL.
                    lists.get(currentPosition - 2).setFileName(voiceText.getAudioUrl());
                    adapter.notifyDataSetChanged();
                    if (type.equals("share")) {
                        shareVoice(voiceText.getAudioUrl(), voiceText.getId());
                    } else if (type.equals("url")) {
                        shareVoice(voiceText.getAudioUrl(), voiceText.getId());
                    } else if (type.equals("video")) {
                        shareVoice(voiceText.getVideoUrl(), voiceText.getId());
                    } else if (type.equals("image")) {
                        shareVoice(voiceText.getImageUrl(), voiceText.getId());
                    }
                }
            }

            // An error cancels the dialog but not the timer, so polling goes on until the URL
            // appears or the 20-tick timeout is reached.
            @Override
            public void onError(Throwable e) {
                System.out.println("查询失败：" + e.getLocalizedMessage());
                if (smartDialog != null)
                    smartDialog.cancel();
            }
        }));
    }

    /**
     * Reloads page 0 when ACTION_REFRESH arrives. It is registered in onActivityCreated and
     * unregistered in onDestroy.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_REFRESH".equals(action)) {
                loadList(true);
            }
        }
    }

    /**
     * 重命名
     */
    private void rename(final Text2Voice text2voice) {
        // Renames the MP3 copy if the item has one, or else the main file, to the typed name plus
        // the same extension under Conf.VOICE_PATH. On success it updates the entry, the database
        // and the media entry, then broadcasts ACTION_REFRESH. The dialog is 3/2 of the screen
        // width, e.g. 1080 gives 1620.
        final SmartDialog dialog = new SmartDialog(getContext(), R.style.POLICY_DIALOG, R.layout.layout_rename);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = Tools.getWidth(getActivity()) * 3 / 2;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();

        final EditText et_name = dialog.findViewById(R.id.et_name);
        TextView tv_type = dialog.findViewById(R.id.tv_type);
        TextView tv_ok = dialog.findViewById(R.id.tv_ok);

        if (text2voice.getFileMp3Url().length() > 0) {
            tv_type.setText(".mp3");
        } else {
            tv_type.setText(".wav");
        }

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is rejected; otherwise the trimmed name is used. renameTo returns
                // false when the move cannot be done, for example when the source is missing, and
                // then the entry is left unchanged.
                if (!TextUtils.isEmpty(et_name.getText().toString())) {
                    File oldFile, newFile;
                    String newPath;
                    if (text2voice.getFileMp3Url().length() > 0) {
                        oldFile = new File(text2voice.getFileMp3Url());
                        newPath = Conf.VOICE_PATH + et_name.getText().toString().trim() + ".mp3";
                    } else {
                        oldFile = new File(text2voice.getFileUrl());
                        newPath = Conf.VOICE_PATH + et_name.getText().toString().trim() + ".wav";
                    }

                    newFile = new File(newPath);
                    boolean b = oldFile.renameTo(newFile);
                    if (b) {
                        showToast("重命名成功~");
                        dialog.dismiss();
                        if (text2voice.getFileMp3Url().length() > 0) {
                            text2voice.setFileName(et_name.getText().toString().trim() + ".mp3");
                            text2voice.setFileMp3Url(newPath);
                            dbManager.updateVoice(text2voice);
                            Utils.insertAudio(getContext(), text2voice.getFileMp3Url(), true);
                        } else {
                            text2voice.setFileName(et_name.getText().toString().trim() + ".wav");
                            text2voice.setFileUrl(newPath);
                            dbManager.updateVoice(text2voice);
                            Utils.insertAudio(getContext(), text2voice.getFileUrl(), false);
                        }
                        System.out.println("新的路径：" + newPath + "  " + text2voice.getFileName());
                        getActivity().sendBroadcast(new Intent("ACTION_REFRESH"));
                    } else {
                        showToast("重命名失败~");
                    }
                } else {
                    showToast("新的文件名不能为空~");
                }
            }
        });
    }

    /**
     * Shows the MP3 path when there is one, else the main file path. The sheet's own background is
     * set transparent so the layout's background shows through.
     */
    private void showPathInfo(Text2Voice text2voice) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(R.layout.dialog_info);
        bottomSheetDialog.getDelegate().findViewById(R.id.design_bottom_sheet).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        bottomSheetDialog.show();

        TextView textView = bottomSheetDialog.findViewById(R.id.tv_path);
        if (text2voice.getFileMp3Url().length() > 0) {
            textView.setText(text2voice.getFileMp3Url());
        } else {
            textView.setText(text2voice.getFileUrl());
        }
    }


    /**
     * Runs off the main thread. It builds the MP3 path by replacing the last four characters of
     * the file path, e.g. "/v/a.wav" becomes "/v/a.mp3", and converts with SoxCmd. On the UI
     * thread it then points the entry at the MP3, saves it, dismisses the dialog and broadcasts
     * ACTION_REFRESH. The same index is read before and after the conversion.
     */
    Runnable mConverRunnable = new Runnable() {
        @Override
        public void run() {
            String fileUrl = lists.get(HomeFragment.this.position).getFileUrl();
            String mp3Path = fileUrl.substring(0, fileUrl.length() - 4) + ".mp3";
            SoxCmd.init(getActivity());
            SoxCmd.converMp3(fileUrl, mp3Path);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Text2Voice text2voice = lists.get(HomeFragment.this.position);
                    text2voice.setFileUrl(mp3Path);
                    dbManager.updateVoice(text2voice);
                    Utils.insertAudio(getContext(), text2voice.getFileUrl(), true);
                    showToast("转换mp3成功~");
                    smartDialog.dismiss();

                    //刷新列表
                    getActivity().sendBroadcast(new Intent("ACTION_REFRESH"));
                }
            });
        }
    };

    /**
     * The thread of the latest MP3 conversion; each tap on the convert action starts a new one.
     */
    private Thread mConverThread;


    /**
     * 获取用户信息
     */
    private void getUser() {
        // Refreshes Conf.user from the server using the saved id, stores it as JSON under "users",
        // broadcasts ACTION_LOGIN, then calls updateUser. A null user changes nothing, and an
        // error only shows a toast.
        ApiServerClient.getInstance(getActivity()).findUserByUserId(Conf.user.getUserId(), new ResultObserver<>(new ResultListener<User>() {
            @Override
            public void complete(User user) throws IOException {
                if (user != null) {
                    Conf.user = user;
                    Conf.login = true;
                    Gson gson = new Gson();
                    Utils.putString(getActivity(), "users", gson.toJson(user));
                    Intent intent = new Intent("ACTION_LOGIN");
                    getActivity().sendBroadcast(intent);
                    updateUser();
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("获取用户信息失败");
            }
        }));
    }

    /**
     * 更新用户信息
     */
    private void updateUser() {
        // Sends the user's update time to the server. On code 0 it sets updateTime to the current
        // millis locally, saves the user JSON again and broadcasts ACTION_LOGIN. Failures only
        // show a toast.
        ApiServerClient.getInstance(getActivity()).modifyUserUpdateTime(Conf.user.getUserId(), new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) throws IOException {
                try {
                    JSONObject object = new JSONObject(responseBody.string());
                    if (object.optInt("code") == 0) {
                        Conf.user.setUpdateTime(System.currentTimeMillis());

                        Gson gson = new Gson();
                        Utils.putString(getActivity(), "users", gson.toJson(Conf.user));
                        Intent intent = new Intent("ACTION_LOGIN");
                        getActivity().sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    showToast("签到失败：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("签到失败：" + e.getLocalizedMessage());
            }
        }));
    }

    /**
     * Passes the position straight to showMoreActions, which treats it as a list index and ignores
     * values outside lists.
     */
    @Override
    public void itemListClick(int position, Text2Voice text2voice) {
        showMoreActions(position);
    }

    @Override
    public void onItemClick(View view, int position) {
        openVoice(position - 2);
    }

    /**
     * The bounds check turns taps on header rows (negative indexes) into no-ops, and items without
     * a file path are refused. currentPosition is set back to the adapter form. The player is sent
     * the whole list and the index along with this item's fields.
     */
    private void openVoice(int position) {
        if (position < 0 || position >= lists.size()) {
            return;
        }
        Text2Voice text2Voice = lists.get(position);
        if (TextUtils.isEmpty(text2Voice.getFileUrl())) {
            showToast("无效音频文件");
            return;
        }
        currentPosition = position + 2;
        Intent intent = new Intent(getActivity(), PlayVoiceActivity.class);
        intent.putExtra("url", text2Voice.getFileUrl());
        intent.putExtra("content", text2Voice.getContent());
        intent.putExtra("time", text2Voice.getFileTime());
        intent.putExtra("voicer", text2Voice.getMark());
        intent.putExtra("list", lists);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * Actions menu shown on long press and by the row's delete button. It sets both position
     * fields, then builds a sheet from bottom_more_actions. Copy, rename, share and export use the
     * item captured here; delete reads position when tapped.
     */
    private void showMoreActions(int position) {
        if (position < 0 || position >= lists.size()) {
            return;
        }
        this.position = position;
        currentPosition = position + 2;
        final Text2Voice text2Voice = lists.get(position);

        bv = new BottomView(getActivity(), R.style.BottomViewTheme_Defalut, R.layout.bottom_more_actions);
        bv.setAnimation(R.style.BottomToTopAnim);

        bv.getView().findViewById(R.id.ll_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                copyContent(text2Voice);
            }
        });
        bv.getView().findViewById(R.id.ll_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                showEditTitle(text2Voice);
            }
        });
        bv.getView().findViewById(R.id.ll_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                type = "share";
                if (!Conf.login) {
                    showToast("分享请登录");
                    startActivity(new Intent(getActivity(), Login2Activity.class));
                } else {
                    queryNote(text2Voice);
                }
            }
        });
        bv.getView().findViewById(R.id.ll_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                openExportPage(text2Voice);
            }
        });
        bv.getView().findViewById(R.id.ll_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
                deleteVoice(HomeFragment.this.position);
            }
        });
        bv.getView().findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bv.dismissBottomView();
            }
        });

        bv.showBottomView(true);
    }

    /**
     * Copies the text like the older copy action, but first strips the "[N秒]" markers for 0.5, 1,
     * 3, 5 and 10; markers with other values stay. For example, "Hi[1秒]there" is copied as
     * "Hithere".
     */
    private void copyContent(Text2Voice text2Voice) {
        RemoteTextLoader.resolve(getActivity(), text2Voice.getContent(), text -> {
            if (getActivity() == null) return;
            String value = text == null ? "" : text;
            value = value.replace("[0.5秒]", "").replace("[1秒]", "")
                    .replace("[3秒]", "").replace("[5秒]", "").replace("[10秒]", "");
            ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("text", value));
            showToast("复制成功");
        });
    }

    /**
     * Edits the title, which rows keep in the duration field; the dialog is 4/5 of the screen
     * width, e.g. 1080 gives 864. The local row changes only after the server returns code 0. Any
     * other code shows the server's msg, or a default text when msg is empty.
     */
    private void showEditTitle(Text2Voice text2Voice) {
        SmartDialog dialog = new SmartDialog(getActivity(), R.style.POLICY_DIALOG, R.layout.dialog_edit_title);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = Tools.getWidth(getActivity()) * 4 / 5;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        dialog.show();

        EditText etTitle = dialog.findViewById(R.id.et_title);
        etTitle.setText(text2Voice.getDuration() == null ? "" : text2Voice.getDuration());
        etTitle.setSelection(etTitle.getText().length());

        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newTitle = etTitle.getText().toString().trim();
                if (TextUtils.isEmpty(newTitle)) {
                    showToast("标题不能为空");
                    return;
                }
                ApiServerClient.getInstance(getContext()).modifyReadTextTitle(text2Voice.getAuthorId(), newTitle,
                        new ResultObserver<>(new ResultListener<ResponseBody>() {
                            @Override
                            public void complete(ResponseBody responseBody) {
                                try {
                                    JSONObject object = new JSONObject(responseBody.string());
                                    if (object.optInt("code") == 0) {
                                        text2Voice.setDuration(newTitle);
                                        adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                        showToast("修改标题成功");
                                    } else {
                                        showToast(TextUtils.isEmpty(object.optString("msg")) ? "修改标题失败" : object.optString("msg"));
                                    }
                                } catch (Exception e) {
                                    showToast("修改标题失败");
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                showToast("修改标题失败：" + e.getLocalizedMessage());
                            }
                        }));
            }
        });
    }

    /**
     * Passes the server id, title and content. A remote file goes as audio_url; a local one goes
     * as local_path, using the MP3 copy when it is set.
     */
    private void openExportPage(Text2Voice text2Voice) {
        Intent intent = new Intent(getActivity(), ExportActivity.class);
        intent.putExtra("text_id", text2Voice.getAuthorId());
        intent.putExtra("title", text2Voice.getDuration());
        intent.putExtra("content", text2Voice.getContent());

        String audioUrl = text2Voice.getFileUrl();
        String mp3Url = text2Voice.getFileMp3Url();
        if (!TextUtils.isEmpty(audioUrl) && audioUrl.startsWith("http")) {
            intent.putExtra("audio_url", audioUrl);
        } else {
            intent.putExtra("local_path", !TextUtils.isEmpty(mp3Url) ? mp3Url : audioUrl);
        }
        startActivity(intent);
    }

    /**
     * Deletes on the server first and removes the row only on code 0. The id must parse as an int,
     * or nothing is sent. Only an http file URL is sent; a local path becomes "". After success
     * the row is found again with indexOf, because positions may have shifted while the request
     * ran.
     */
    private void deleteVoice(int position) {
        if (position < 0 || position >= lists.size()) {
            return;
        }
        Text2Voice text2Voice = lists.get(position);
        int audioId;
        try {
            audioId = Integer.parseInt(text2Voice.getAuthorId());
        } catch (Exception e) {
            showToast("删除失败：作品ID无效");
            return;
        }
        String audioUrl = TextUtils.isEmpty(text2Voice.getFileUrl()) || !text2Voice.getFileUrl().startsWith("http") ? "" : text2Voice.getFileUrl();
        ApiServerClient.getInstance(getContext()).delReadText(audioId, audioUrl, new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) {
                try {
                    JSONObject object = new JSONObject(responseBody.string());
                    if (object.optInt("code") == 0) {
                        int index = lists.indexOf(text2Voice);
                        if (index >= 0) {
                            lists.remove(index);
                        }
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                        showToast("删除成功");
                    } else {
                        showToast(TextUtils.isEmpty(object.optString("msg")) ? "删除失败" : object.optString("msg"));
                    }
                } catch (Exception e) {
                    showToast("删除失败");
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("删除失败：" + e.getLocalizedMessage());
            }
        }));
    }

    /**
     * Long press and the row's delete button both reset the timeout count and open the same menu.
     * currentPosition keeps the adapter position, and showMoreActions gets the list index.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        getCount = 0;
        currentPosition = position;
        showMoreActions(position - 2);
    }

    @Override
    public void OnDelClickListener(int position) {
        getCount = 0;
        currentPosition = position;
        showMoreActions(position - 2);
    }

    /**
     * Fetches the announcement again on every pull. If a load is already running, the refresh
     * spinner stops at once and the running load's result is what the list shows.
     */
    @Override
    public void onRefresh() {
        getNews();
        if (isLoading) {
            recyclerView.refreshComplete();
            return;
        }
        loadList(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops the footer spinner at once while a load is running or after the last page came back
     * empty or short.
     */
    @Override
    public void onLoadMore() {
        if (isLoading || !hasMore) {
            recyclerView.loadMoreComplete();
            return;
        }
        loadList(false);
    }

    /**
     * Fetches pages of 20 texts for the logged-in user. When logged out, a refresh empties the
     * list and a load-more only stops its spinner. Example: a refresh that returns 20 rows sets
     * nextPage 1 and hasMore true; the next call returning 7 rows appends them and sets nextPage 2
     * and hasMore false.
     */
    private void loadList(boolean isRefresh) {
        if (isLoading) {
            return;
        }
        if (!Conf.login || Conf.user == null) {
            if (isRefresh) {
                lists.clear();
                adapter.notifyDataSetChanged();
                updateEmptyView();
                recyclerView.refreshComplete();
            } else {
                recyclerView.loadMoreComplete();
            }
            return;
        }

        isLoading = true;
        final int targetPage = isRefresh ? 0 : nextPage;
        ApiServerClient.getInstance(getActivity()).findAllTextByPage(Conf.user.getUserId(), targetPage, 20,
                new ResultObserver<>(new ResultListener<List<VoiceText>>() {
                    @Override
                    public void complete(List<VoiceText> voiceTextList) {
                        isLoading = false;
                        // Old rows are cleared only when the refresh response arrives, so the
                        // current list stays visible during the request.
                        if (isRefresh) {
                            lists.clear();
                        }
                        // An empty page ends paging and leaves nextPage as it was. onError only
                        // resets the flag and the spinners, so a failed page is asked for again on
                        // the next load.
                        if (voiceTextList == null || voiceTextList.isEmpty()) {
                            hasMore = false;
                        } else {
                            appendVoiceTexts(voiceTextList);
                            nextPage = targetPage + 1;
                            hasMore = voiceTextList.size() >= 20;
                        }
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                        recyclerView.refreshComplete();
                        recyclerView.loadMoreComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading = false;
                        recyclerView.refreshComplete();
                        recyclerView.loadMoreComplete();
                    }
                }));
    }

    /**
     * Null entries in the response are skipped, so lists can hold fewer rows than the page size.
     */
    private void appendVoiceTexts(List<VoiceText> voiceTextList) {
        for (VoiceText voiceText : voiceTextList) {
            if (voiceText == null) {
                continue;
            }
            lists.add(toText2Voice(voiceText));
        }
    }

    /** The row of a server text as the list and the local voices table keep it. */
    public static Text2Voice toText2Voice(VoiceText voiceText) {
        // A null audio URL, id, createtime or title becomes an empty string. The title is kept in
        // duration, the audio URL in both fileUrl and fileName, and voicer in fileSize; the voicer
        // name falls back to voicer when blank. An http fileName is what sends queryNote to look
        // up the server record.
        String fileUrl = voiceText.getAudioUrl() == null ? "" : voiceText.getAudioUrl();
        Text2Voice text2Voice = new Text2Voice();
        text2Voice.setAuthorId(voiceText.getId() == null ? "" : String.valueOf(voiceText.getId()));
        text2Voice.setContent(voiceText.getContent());
        text2Voice.setFileUrl(fileUrl);
        text2Voice.setFileName(fileUrl);
        text2Voice.setFileTime(voiceText.getCreatetime() == null ? "" : String.valueOf(voiceText.getCreatetime()));
        text2Voice.setDuration(voiceText.getTitle() == null ? "" : voiceText.getTitle());
        text2Voice.setDes(voiceText.getDes());
        text2Voice.setNumLetter(voiceText.getNumLetter());
        text2Voice.setMark(!TextUtils.isEmpty(voiceText.getVoicername()) ? voiceText.getVoicername() : voiceText.getVoicer());
        text2Voice.setFileSize(voiceText.getVoicer());
        text2Voice.setType("wangluo");
        return text2Voice;
    }

    /**
     * Both point at views of whichever menu sheet was built last.
     */
    private LinearLayout ll_del;
    private LinearLayout tv_mp3;

    /**
     * The hero and AI buttons need login. The template shortcut switches HomeActivity to tab index
     * 1. The tv_del and tv_share cases use position and currentPosition as the last menu left
     * them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_hero:
                if (Conf.login) {
                    startActivity(new Intent(getActivity(), Edit2Activity.class));
                } else {
                    showToast("请登录");
                    startActivity(new Intent(getActivity(), Login2Activity.class));
                }
                break;
            case R.id.ll_quick_ai:
                if (Conf.login) {
                    startActivity(new Intent(getActivity(), AiCopywritingActivity.class));
                } else {
                    showToast("请登录");
                    startActivity(new Intent(getActivity(), Login2Activity.class));
                }
                break;
            case R.id.ll_quick_muban:
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).switchTab(1);
                }
                break;
            case R.id.tv_del:
                bv.dismissBottomView();
                // Same local delete as in showMenu: the files, then the database row, then the
                // list entry.
                new File(lists.get(position).getFileUrl()).delete();
                if (lists.get(position).getFileMp3Url().length() > 0)
                    new File(lists.get(position).getFileMp3Url()).delete();
                dbManager.delVoice(lists.get(position));
                lists.remove(position);
                adapter.notifyDataSetChanged();
                updateEmptyView();
                break;
            case R.id.tv_share:
                Text2Voice text2voice = lists.get(currentPosition - 2);
                queryNote(text2voice);
                break;
        }
    }


    /**
     * 下载Video
     */
    class DownloadVideoTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Saves a video URL under DCIM on external storage as the timestamp name plus ".mp4", then
         * passes the path to Utils.insertVideo. It uses the same stream loop and progress math as
         * DownloadTask.
         */
        private String videoUrl;
        private String fileName;
        private SmartDialog downLoadDialog;

        public DownloadVideoTask(String videoUrl) {
            this.videoUrl = videoUrl;
            fileName = sdf.format(new Date());
            downLoadDialog = new SmartDialog(getActivity(), R.style.loadingDialog, R.layout.layout_loading);
            downLoadDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downLoadDialog.show();
            TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
            tv.setText("下载中");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
            tv.setText("下载中：" + values[0] + "%");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
                tv.setText("保存视频到相册完成");
                if (downLoadDialog != null)
                    downLoadDialog.dismiss();
                showToast("保存视频到相册完成");
                Utils.insertVideo(getActivity(), Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".mp4");
            } else {
                downLoadDialog.dismiss();
                showToast("下载失败");
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                //建立连接
                URL url = new URL(videoUrl);
                URLConnection connection = url.openConnection();
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".mp4");
                if (file.exists()) {
                    file.delete();
                }

                //读取文件长度
                int contentLenth = connection.getContentLength();
                //输入流
                try (InputStream inputStream = connection.getInputStream();
                     //输出
                     OutputStream outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".mp4")) {
                    byte[] bytes = new byte[1024];
                    int len;
                    //读取的长度
                    int progress = 0;
                    while ((len = inputStream.read(bytes)) > -1) {
                        outputStream.write(bytes, 0, len);
                        progress += len;
                        //计算进度
                        if (contentLenth > 0) {
                            publishProgress((int) ((long) progress * 100 / contentLenth));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }


    /**
     * 下载Image
     */
    class DownloadImageTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Same as the video task, but saves the timestamp name plus ".png" and passes the path to
         * Utils.insertImage.
         */
        private String imageUrl;
        private String fileName;
        private SmartDialog downLoadDialog;

        public DownloadImageTask(String imageUrl) {
            this.imageUrl = imageUrl;
            fileName = sdf.format(new Date());
            downLoadDialog = new SmartDialog(getActivity(), R.style.loadingDialog, R.layout.layout_loading);
            downLoadDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downLoadDialog.show();
            TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
            tv.setText("下载中");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
            tv.setText("下载中：" + values[0] + "%");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
                tv.setText("保存图片到相册完成");
                if (downLoadDialog != null)
                    downLoadDialog.dismiss();
                showToast("保存图片到相册完成");
                Utils.insertImage(getActivity(), Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".png");
            } else {
                downLoadDialog.dismiss();
                showToast("下载失败");
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                //建立连接
                URL url = new URL(imageUrl);
                URLConnection connection = url.openConnection();
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".png");
                if (file.exists()) {
                    file.delete();
                }

                //读取文件长度
                int contentLenth = connection.getContentLength();
                //输入流
                try (InputStream inputStream = connection.getInputStream();
                     //输出
                     OutputStream outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".png")) {
                    byte[] bytes = new byte[1024];
                    int len;
                    //读取的长度
                    int progress = 0;
                    while ((len = inputStream.read(bytes)) > -1) {
                        outputStream.write(bytes, 0, len);
                        progress += len;
                        //计算进度
                        if (contentLenth > 0) {
                            publishProgress((int) ((long) progress * 100 / contentLenth));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /************************************语音转视频****************************************/
    private void getVideo(String videoUrl, int AudioId) {

        // A ready video URL is downloaded directly. With none, the server is asked to make a video
        // for the audio id, and data.videoUrl from a code-0 reply is downloaded.
        if (!TextUtils.isEmpty(videoUrl)) {
            //不为空,直接下载
            new DownloadVideoTask(videoUrl).execute();
        } else {
            ApiServerClient.getInstance(getContext()).audioToVideo(AudioId,
                    new ResultObserver<>(new ResultListener<ResponseBody>() {
                        @Override
                        public void complete(ResponseBody responseBody) throws IOException {
                            try {
                                JSONObject json = new JSONObject(responseBody.string());
                                if (json.optInt("code") == 0) {
                                    JSONObject object = json.optJSONObject("data");
                                    String url = object.optString("videoUrl");
                                    new DownloadVideoTask(url).execute();
                                } else {
                                    showToast("合成视频失败");
                                }
                            } catch (Exception e) {
                                showToast("合成视频失败：" + e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            showToast("合成视频失败：" + e.getLocalizedMessage());
                        }
                    }));
        }
    }

    private void getImage(String imageUrl, int AudioId) {
        if (!TextUtils.isEmpty(imageUrl)) {
            //不为空,直接下载
            new DownloadImageTask(imageUrl).execute();
        } else {
            // The image text comes from the row at currentPosition - 2, so that field must still
            // point at the shared item. The colours, font and numeric layout values are sent as
            // they are.
            if (urlType.equals("text")) {
                ApiServerClient.getInstance(getContext()).textToImage(AudioId + "",
                        Conf.user.getUserId(), lists.get(currentPosition - 2).getContent(), 1000,
                        "#fffcf6", "黑体", "#645647", 30, 20, false,
                        new ResultObserver<>(new ResultListener<ResponseBody>() {
                            @Override
                            public void complete(ResponseBody responseBody) throws IOException {
                                try {
                                    JSONObject json = new JSONObject(responseBody.string());
                                    if (json.optInt("code") == 0) {
                                        String url = json.optString("data");
                                        new DownloadImageTask(url).execute();
                                    } else {
                                        showToast("合成图片失败");
                                    }
                                } catch (Exception e) {
                                    showToast("合成图片失败：" + e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                showToast("合成图片失败：" + e.getLocalizedMessage());
                            }
                        }));
            } else {
                ApiServerClient.getInstance(getContext()).textToImageV2(AudioId + "",
                        Conf.user.getUserId(), lists.get(currentPosition - 2).getContent(), 1000,
                        "#fffcf6", "黑体", "#645647", 30, 20, false,
                        new ResultObserver<>(new ResultListener<ResponseBody>() {
                            @Override
                            public void complete(ResponseBody responseBody) throws IOException {
                                try {
                                    JSONObject json = new JSONObject(responseBody.string());
                                    if (json.optInt("code") == 0) {
                                        String url = json.optString("data");
                                        new DownloadImageTask(url).execute();
                                    } else {
                                        showToast("合成图片失败");
                                    }
                                } catch (Exception e) {
                                    showToast("合成图片失败：" + e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                showToast("合成图片失败：" + e.getLocalizedMessage());
                            }
                        }));
            }

        }
    }


    /**
     * Final step after queryNote. It closes the loading dialog and the menu sheet, then by type
     * opens the platform share sheet, copies the link, or makes and downloads a video or image. bv
     * must be non-null here; onActivityCreated sets it first.
     */
    private void shareVoice(final String voiceUrl, final int AudioId) {
        if (smartDialog != null) {
            smartDialog.cancel();
        }
        bv.dismissBottomView();

        switch (type) {
            case "share":
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
                bottomSheetDialog.setContentView(R.layout.dialog_share);
                bottomSheetDialog.getDelegate().findViewById(R.id.design_bottom_sheet).setBackgroundColor(getResources().getColor(android.R.color.transparent));
                bottomSheetDialog.show();

                final LinearLayout ll_wx = bottomSheetDialog.findViewById(R.id.ll_wx);
                final LinearLayout ll_wx_circle = bottomSheetDialog.findViewById(R.id.ll_wx_circle);
                final LinearLayout ll_qq = bottomSheetDialog.findViewById(R.id.ll_qq);
                final LinearLayout ll_qzone = bottomSheetDialog.findViewById(R.id.ll_qzone);
                final LinearLayout ll_other = bottomSheetDialog.findViewById(R.id.ll_other);
                LinearLayout ll_mp3 = bottomSheetDialog.findViewById(R.id.ll_mp3);
                LinearLayout ll_code = bottomSheetDialog.findViewById(R.id.ll_code);

                // When the row's fileName is an http URL, the option that sends the local file is
                // hidden; that option builds its URI from a local path.
                if (!TextUtils.isEmpty(lists.get(currentPosition - 2).getFileName()) && lists.get(currentPosition - 2).getFileName().trim().startsWith("http")) {
                    ll_other.setVisibility(View.GONE);
                }

                ll_qq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        sharedToPlatform("qq", voiceUrl, AudioId + "");
                    }
                });
                ll_qzone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        sharedToPlatform("qzone", voiceUrl, AudioId + "");
                    }
                });
                ll_wx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        sharedToPlatform("wx", voiceUrl, AudioId + "");
                    }
                });
                ll_wx_circle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        sharedToPlatform("wx_circle", voiceUrl, AudioId + "");
                    }
                });
                ll_other.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        File file;
                        // Uses the MP3 copy when set. From Android N on, the FileProvider URI is
                        // sent with read permission granted to the receiving app.
                        if (lists.get(currentPosition - 2).getFileMp3Url().length() > 0) {
                            file = new File(lists.get(currentPosition - 2).getFileMp3Url());
                        } else {
                            file = new File(lists.get(currentPosition - 2).getFileUrl());
                        }
                        Uri uriForFilePath;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            uriForFilePath = Uri.fromFile(file);
                        } else {
                            uriForFilePath = FileProvider.getUriForFile(getActivity(), "me.dalretia.text2voice.fileProvider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                        intent.putExtra(Intent.EXTRA_STREAM, uriForFilePath);
                        intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, HomeFragment.this.getActivity().getTitle()));
                    }
                });

                ll_mp3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("text", voiceUrl));
                        ToastUtil.showToast(getActivity(), "MP3链接已经复制到剪贴板");

                        showMP3Tips(voiceUrl);
                    }
                });

                ll_code.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        sharedToPlatform("code", voiceUrl, AudioId + "");
                    }
                });
                break;
            case "url":
                //复制link
                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", voiceUrl));
                ToastUtil.showToast(getActivity(), "MP3链接已经复制到剪贴板");

                showMP3Tips(voiceUrl);
                break;
            case "video":
                //生成视频
                getVideo(voiceUrl, AudioId);
                break;
            case "image":
                //生成图片
                getImage(voiceUrl, AudioId);
                break;
        }

    }

    /**
     * Builds one share per platform type. The title is the item's title when it is longer than 1
     * character; otherwise it is the content, cut to 21 characters when longer than 20, so 30
     * characters of content give the first 21. Every link uses the urlType path and getShareId
     * around the server id. The item is read from position, not currentPosition.
     */
    private void sharedToPlatform(String type, String audioUrl, String audioId) {
        if (type.equals("qq")) {
            final Tencent mTencent = Tencent.createInstance(getString(R.string.QQ_APP_ID), getContext());
            final Bundle params = new Bundle();
            params.putInt("req_type", QQShare.SHARE_TO_QQ_TYPE_AUDIO);//分享消息类型
            String content = lists.get(HomeFragment.this.position).getContent().length() > 20 ? lists.get(HomeFragment.this.position).getContent().substring(0, 21) : lists.get(HomeFragment.this.position).getContent();
            params.putString("targetUrl", "https://share.example/" + urlType + "/index.html?id=" + getShareId(audioId));
            params.putString("title", lists.get(HomeFragment.this.position).getDuration().length() > 1 ? lists.get(HomeFragment.this.position).getDuration() : content); //分享标题
            params.putString("summary",  "点击查看分享内容"); //摘要
            params.putString("imageUrl", "https://share.example/images/icon_share_bg.png"); //封面图片
            params.putString("audio_url", audioUrl); // 分享音频网络链接
            params.putString("appName", "文字转语音"); // 应用名称
            params.putInt("cflag", QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
            mTencent.shareToQQ(getActivity(), params, new IUiListener() {
                @Override
                public void onComplete(Object o) {
                }

                @Override
                public void onError(UiError uiError) {
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (type.equals("qzone")) {
            final Tencent mTencent = Tencent.createInstance(getString(R.string.QQ_APP_ID), getContext());
            final Bundle params = new Bundle();
            params.putInt("req_type", QzoneShare.SHARE_TO_QZONE_TYPE_NO_TYPE);
            String content = lists.get(HomeFragment.this.position).getContent().length() > 20 ? lists.get(HomeFragment.this.position).getContent().substring(0, 21) : lists.get(HomeFragment.this.position).getContent();
            params.putString("targetUrl", "https://share.example/" + urlType + "/index.html?id=" + getShareId(audioId));
            params.putString("title", lists.get(HomeFragment.this.position).getDuration().length() > 1 ? lists.get(HomeFragment.this.position).getDuration() : content);
            params.putString("summary", "点击查看分享内容");
            ArrayList<String> images = new ArrayList<>();
            images.add("https://share.example/images/icon_share_bg.png");
            params.putStringArrayList("imageUrl", images);
            params.putString("audio_url", audioUrl); // 分享音频网络链接
            params.putString("appName", "文字转语音"); // 应用名称
            mTencent.shareToQzone(getActivity(), params, new IUiListener() {
                @Override
                public void onComplete(Object o) {
                }

                @Override
                public void onError(UiError uiError) {
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (type.equals("wx")) {
            // A WeChat chat share sends a web-page card with the bundled thumbnail; the
            // "wx_circle" branch below sends a music card to the timeline whose data URL is the
            // audio itself.
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), getString(R.string.APP_ID));

            //初始化一个WXWebpageObject，填写url
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://share.example/" + urlType + "/index.html?id=" + getShareId(audioId);

            //用WXWebpageObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage(webpage);
            String content = lists.get(HomeFragment.this.position).getContent().length() > 20 ? lists.get(HomeFragment.this.position).getContent().substring(0, 21) : lists.get(HomeFragment.this.position).getContent();
            msg.title = lists.get(HomeFragment.this.position).getDuration().length() > 1 ? lists.get(HomeFragment.this.position).getDuration() : content;
            msg.description = "点击查看分享内容";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_bg); //设置缩略图

            msg.thumbData = Utils.bmpToByteArray(thumb, true);  //设置缩略图

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession; //分享到聊天界面
            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);
        } else if (type.equals("wx_circle")) {
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), getString(R.string.APP_ID));
            WXMusicObject music = new WXMusicObject();
            music.musicUrl = "https://share.example/" + urlType + "/index.html?id=" + getShareId(audioId);
            music.musicDataUrl = audioUrl;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = music;
            String content = lists.get(HomeFragment.this.position).getContent().length() > 20 ? lists.get(HomeFragment.this.position).getContent().substring(0, 21) : lists.get(HomeFragment.this.position).getContent();
            msg.title = lists.get(HomeFragment.this.position).getDuration().length() > 1 ? lists.get(HomeFragment.this.position).getDuration() : content;
            msg.description = "点击查看分享内容";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_bg);
            msg.thumbData = Utils.bmpToByteArray(thumb, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("music");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);
        } else if (type.equals("code")) {
            //二维码分享
            String url = "https://share.example/" + urlType + "/index.html?id=" + getShareId(audioId);
            // Encodes the share-page link as a 260 px QR code, saves it to the gallery, and shares
            // the saved image as a stream.
            Bitmap qrBitmap = QRCode.createQRCode(url, 260);
            String qrImagePath = Tools.saveImageToGallery(getContext(), qrBitmap);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpg");
            File file = new File(qrImagePath);
            Uri uriForFilePath;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uriForFilePath = Uri.fromFile(file);
            } else {
                uriForFilePath = FileProvider.getUriForFile(getActivity(), "me.dalretia.text2voice.fileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
            intent.putExtra(Intent.EXTRA_STREAM, uriForFilePath);
            intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, HomeFragment.this.getActivity().getTitle()));

        }
    }

    @Override
    public void policyCancelClick(int requestId) {

    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    /**
     * 下载音频
     */
    class DownloadShareTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Downloads the remote audio the same way as DownloadTask, then passes the saved path to
         * shareFileToQQ for "qq" and to shareFileToWx for any other value. Its type field is
         * separate from the fragment's type.
         */
        private String fileName;
        private SmartDialog downLoadDialog;
        private int position;
        private String type;
        private Text2Voice text2voice;

        public DownloadShareTask(int position, Text2Voice text2voice, String type) {
            this.text2voice = text2voice;
            this.position = position;
            this.type = type;
            fileName = sdf.format(new Date());
            downLoadDialog = new SmartDialog(getActivity(), R.style.loadingDialog, R.layout.layout_loading);
            downLoadDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downLoadDialog.show();
            TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
            tv.setText("下载中");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
            tv.setText("下载中：" + values[0] + "%");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                TextView tv = downLoadDialog.findViewById(R.id.tv_progress);
                tv.setText("下载完成");
                if (downLoadDialog != null)
                    downLoadDialog.dismiss();
                if (type.equals("qq")) {
                    shareFileToQQ(Conf.VOICE_PATH + fileName + ".mp3");
                } else {
                    shareFileToWx(Conf.VOICE_PATH + fileName + ".mp3");
                }
            } else {
                downLoadDialog.dismiss();
                showToast("下载失败");
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                //建立连接
                URL url = new URL(text2voice.getFileUrl());
                URLConnection connection = url.openConnection();
                File file = new File(me.dalretia.voiceread.base.Conf.VOICE_PATH + fileName + ".mp3");
                if (file.exists()) {
                    file.delete();
                }

                //读取文件长度
                int contentLenth = connection.getContentLength();
                //输入流
                try (InputStream inputStream = connection.getInputStream();
                     //输出
                     OutputStream outputStream = new FileOutputStream(me.dalretia.voiceread.base.Conf.VOICE_PATH + fileName + ".mp3")) {
                    byte[] bytes = new byte[1024];
                    int len;
                    //读取的长度
                    int progress = 0;
                    while ((len = inputStream.read(bytes)) > -1) {
                        outputStream.write(bytes, 0, len);
                        progress += len;
                        //计算进度
                        if (contentLenth > 0) {
                            publishProgress((int) ((long) progress * 100 / contentLenth));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Returns without a message unless the installed WeChat passes checkVersionValid and the
     * device runs Android N or newer. The file goes as a FileProvider URI string, with read
     * permission granted to the WeChat package; the title is the file name after the last "/".
     */
    private void shareFileToWx(String filePath) {
        if (!checkVersionValid(getActivity()) || !checkAndroidNotBelowN()) {
            return;
        }

        //兼容7.0分享文件
        File file = new File(filePath);
        Uri uri = FileProvider.getUriForFile(getActivity(), "me.dalretia.text2voice.fileProvider", file);
        getActivity().grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), getString(R.string.APP_ID));
        WXFileObject fileObj = new WXFileObject();
        fileObj.filePath = uri.toString();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = fileObj;
        msg.title = filePath.substring(filePath.lastIndexOf("/") + 1);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = Utils.buildTransaction("music");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        req.userOpenId = getString(R.string.APP_ID);
        api.sendReq(req);
    }

    /**
     * True when the SDK reports a WeChat support level at or above the fixed threshold.
     */
    public boolean checkVersionValid(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), getString(R.string.APP_ID));
        return api.getWXAppSupportAPI() >= 654314752 ? true : false;
    }

    public boolean checkAndroidNotBelowN() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the audio stream straight to QQ's JumpActivity with setClassName, skipping the
     * chooser. If no such activity exists, startActivity throws ActivityNotFoundException.
     */
    private void shareFileToQQ(String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        File file = new File(filePath);
        Uri uriForFilePath;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uriForFilePath = Uri.fromFile(file);
        } else {
            uriForFilePath = FileProvider.getUriForFile(getActivity(), "me.dalretia.text2voice.fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
        intent.putExtra(Intent.EXTRA_STREAM, uriForFilePath);
        intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        startActivity(intent);
    }

    /**
     * Wraps the id in 6 and then 10 random characters and appends "." and the id's length. For
     * example, id "123" gives 6 random characters, "123", 10 random characters and ".3", so the id
     * sits from character 6 to 6 + length.
     */
    private String getShareId(String mark) {
        return Utils.getRandomString(6) + mark + Utils.getRandomString(10) + "." + mark.length();
    }

    /**
     * Stops any running poll so no tick fires after the fragment is gone, unregisters the receiver
     * registered in onActivityCreated, and closes the database.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        getActivity().unregisterReceiver(receiver);
        if (dbManager != null)
            dbManager.closeDB();
    }
}
