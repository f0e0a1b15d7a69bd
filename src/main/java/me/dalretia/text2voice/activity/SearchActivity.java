/*
 * Searches the locally stored text-to-speech records by title and offers actions on each record:
 * play, delete, copy the text, convert to MP3, save to the phone, and share as a file, link, QR
 * code, video or image. Records come from DBManager into lists, which ReadAdapter shows below a
 * search header; each adapter position is turned into a lists index by subtracting 2. A long press
 * or a delete-icon click opens showMenu, which stores the chosen index in position and the raw
 * adapter position in currentPosition for later callbacks. Link actions go through queryNote, then
 * either findReadTextById or insertNote, uploadMp3ToOss and timerUpload polling queryAudioUrl, and
 * finally shareVoice, which branches on the type field. Downloads run in AsyncTasks with a
 * progress dialog, and an ACTION_REFRESH broadcast rebuilds the list and the adapter from the
 * database.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import me.dalretia.text2voice.adapter.ReadAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.utils.QRCode;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.base.Constant;
import me.dalretia.voiceread.views.BottomView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the adapter click, long-click and delete-icon callbacks, the pull-to-refresh
 * listener, one shared click listener for header and menu views, and the EasyPermissions and
 * Policy callbacks, so all of them work on this activity's shared fields.
 */
public class SearchActivity extends BaseActivity implements BaseSmartAdapter.OnRecyclerViewItemClickListener, BaseSmartAdapter.OnRecyclerViewItemLongClickListener,
        ReadAdapter.OnDelClickListener, SmartRecyclerview.LoadingListener, View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * A header view is added in initView, and the click callbacks subtract 2 from every adapter
     * position they receive to reach the matching lists entry.
     */
    @BindView(R.id.recyclerView)
    SmartRecyclerview recyclerView;
    /**
     * MyReceiver replaces this with a new instance on each ACTION_REFRESH and registers the three
     * click listeners again there.
     */
    private ReadAdapter adapter;
    /**
     * Backing list for adapter. Searches and onRefresh clear and refill this same object so the
     * current adapter sees the change; MyReceiver instead swaps in the list that DBManager returns
     * and builds a new adapter around it.
     */
    private ArrayList<Text2Voice> lists;
    private DBManager dbManager;
    private View headView;
    private EditText et_search;
    /**
     * Bottom menu. initView builds one from bottom_delvoice, but each showMenu call replaces it,
     * and the ll_ and tv_ fields below, with views from dialog_menushare.
     */
    private BottomView bv;
    private LinearLayout ll_del;
    private LinearLayout tv_share;
    private LinearLayout ll_rename;
    private LinearLayout ll_info;
    private LinearLayout tv_copy;
    private LinearLayout ll_send;
    private LinearLayout tv_mp3;
    private BroadcastReceiver receiver;
    /**
     * Index into lists of the record whose menu was opened last, already reduced by 2. The menu
     * actions, mConverRunnable and sharedToPlatform all read it at the time they run.
     */
    private int position = 0;
    /**
     * Names downloaded files by the time the task was created, down to the second. Two downloads
     * started in the same second get the same name, and the tasks delete any existing file of that
     * name before writing.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    /**
     * Raw adapter position of the row clicked or long-pressed last. Server callbacks subtract 2
     * from it to update the lists entry that is on screen.
     */
    private int currentPosition = 0;
    private SmartDialog smartDialog;
    /**
     * Polling ticks counted by handlerUpLoad. It is reset to 0 in onItemLongClick and
     * OnDelClickListener, so each opening of the menu starts a new 20-tick budget.
     */
    private int getCount = 0;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Created on the UI thread in initView, so tick messages sent from the Timer thread are
     * counted on the main thread.
     */
    private Handler handlerUpLoad;
    /**
     * Chosen link action: "share", "url", "video" or "image". The menu buttons set it before
     * calling queryNote, and queryNote, queryAudioUrl and shareVoice read it again when the server
     * answers.
     */
    private String type = "share";
    /**
     * Path segment placed in every share URL. It also picks between the two text-to-image calls in
     * getImage: with "teacherV2" the textToImageV2 branch runs.
     */
    private String urlType = "teacherV2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Binding has to happen before initView, which uses toolbar and recyclerView.
        ButterKnife.bind(this);
        initView();
    }

    private ClipboardManager clipboardManager;
    private ClipData clipData;
    /**
     * Builds everything the other methods rely on: the permission policy list, the clipboard, the
     * first bottom menu, the loading dialog, the database, the search header, the adapter, the
     * refresh receiver and the polling-timeout handler. The click callbacks expect adapter,
     * dbManager and handlerUpLoad to be set, so this must finish before any of them runs.
     */
    private void initView() {

        toolbar.setTitle("搜索");
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Policies shown with the storage permission request in getStoragePermission and in the
        // settings dialog opened by onPermissionsDenied.
        list = new ArrayList<>();
        PermissionPolicy policy = new PermissionPolicy();
        policy.setPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        policy.setTitle("存储权限");
        policy.setDes("用于将音频/图片/视频文件保存到手机中，便于分享。");
        policy.setIcon(R.mipmap.icon_storage);
        policy.setRequest(true);
        list.add(policy);

        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        bv = new BottomView(this, R.style.BottomViewTheme_Defalut, R.layout.bottom_delvoice);
        bv.setAnimation(R.style.BottomToTopAnim);
        ll_del = bv.getView().findViewById(R.id.ll_del);
        ll_info = bv.getView().findViewById(R.id.ll_info);
        ll_rename = bv.getView().findViewById(R.id.ll_rename);
        tv_share = bv.getView().findViewById(R.id.ll_share);
        tv_copy = bv.getView().findViewById(R.id.ll_copy);
        ll_send = bv.getView().findViewById(R.id.ll_send);
        tv_mp3 = bv.getView().findViewById(R.id.ll_mp3);
        // These views report to onClick, whose switch reacts only to the tv_share, tv_del and
        // tv_search ids.
        ll_info.setOnClickListener(this);
        ll_rename.setOnClickListener(this);
        tv_mp3.setOnClickListener(this);
        ll_send.setOnClickListener(this);

        // Loading dialog used by the MP3 conversion and closed by the polling timeout. queryNote
        // later replaces it with a fresh instance.
        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);

        dbManager = new DBManager(this);
        lists = new ArrayList<>();
        // The list returned by getVoices replaces the empty list created on the line above.
        lists = dbManager.getVoices();
        headView = View.inflate(this, R.layout.header_search, null);
        // The header takes one of the leading adapter slots that the click callbacks skip by
        // subtracting 2.
        recyclerView.addHeaderView(headView);
        TextView tv_search = headView.findViewById(R.id.tv_search);
        et_search = headView.findViewById(R.id.et_search);
        tv_search.setOnClickListener(this);
        headView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches on the keyboard's search action or on an Enter key event. event can be
                // null for editor actions, hence the null check. Returning true consumes the
                // action; any other action returns false so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Results refill lists in place, so the existing adapter picks them up without
                    // being rebuilt.
                    ArrayList<Text2Voice> voices = dbManager.getVoicesByTitle(et_search.getText().toString().trim());
                    lists.clear();
                    // Only the loop depends on the null check. The notify and refreshComplete
                    // calls always run, so a null result shows an empty list.
                    if (voices != null)
                        for (int j = 0; j < voices.size(); j++) {
                            lists.add(voices.get(j));
                        }
                        adapter.notifyDataSetChanged();
                        recyclerView.refreshComplete();
                    return true;
                }
                return false;
            }
        });


        // Load-more is turned off below, so only pull-to-refresh, through onRefresh, reloads the
        // list.
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setLoadingListener(this);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingMoreEnabled(false);
        adapter = new ReadAdapter(this, R.layout.item_read2, lists, true);
        recyclerView.setAdapter(adapter);
        // Listens for the ACTION_REFRESH broadcast sent after an MP3 conversion; onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_REFRESH");
        receiver = new MyReceiver();
        registerReceiver(receiver, filter);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnDelClickListener(this);

        // Counts polling ticks from timerUpload. Each message with what equal to 0 is one 3-second
        // tick. On the 20th tick, about 60 seconds after polling starts (ticks at 3 s, 6 s, up to
        // 60 s), it stops the timer, closes the loading dialog and reports a timeout. Returning
        // false lets the Handler's own handleMessage run as well.
        handlerUpLoad = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    getCount++;
                    // The test is equality, so the timeout branch runs once; the timer is
                    // cancelled there, so no further ticks arrive.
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
    }

    /**
     * Request code shared by the permission request, the settings dialog and the check in
     * onActivityResult.
     */
    public static final int STORAGE_PERM = 126;
    private ArrayList<PermissionPolicy> list;
    /**
     * Both storage permissions. Actions that write files check these before they start.
     */
    private String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The annotation makes EasyPermissions call this again once STORAGE_PERM is granted. With
     * permission it opens ListActivity for result 2013; without it, it asks using the policy list
     * built in initView. After a grant the retry opens ListActivity, not the menu action that
     * asked for permission.
     */
    @AfterPermissionGranted(STORAGE_PERM)
    public void getStoragePermission() {
        if (EasyPermissions.hasPermissions(this, perms)) {
            Intent intent = new Intent(this, ListActivity.class);
            startActivityForResult(intent, 2013);
        } else {
            EasyPermissions.requestPermissions(this, "文字", STORAGE_PERM, list, perms);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passing the result to EasyPermissions triggers the PermissionCallbacks and the annotated
        // retry.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the settings screen opened with STORAGE_PERM, asks again if storage is
        // still not granted.
        if (requestCode == STORAGE_PERM && !EasyPermissions.hasPermissions(this, perms)) {
            getStoragePermission();
        }
    }

    /**
     * Opens PlayVoiceActivity for the tapped record. position is the adapter position, and
     * position - 2 is the lists index; for example, the first record, at adapter position 2, reads
     * lists.get(0). A record with an empty file URL gets a toast, and no intent is built.
     */
    @Override
    public void onItemClick(View view, int position) {
        currentPosition = position;
        if (TextUtils.isEmpty(lists.get(position - 2).getFileUrl())) {
            showToast("无效音频文件");
            return;
        }
        // Files under the app's external files directory and any other path get the same extras:
        // url, content, time, voicer, the whole list and the index.
        if (lists.get(position - 2).getFileUrl().contains(getExternalFilesDir(null).getPath())) {
            Intent i = new Intent(this, PlayVoiceActivity.class);
            i.putExtra("url", lists.get(position - 2).getFileUrl());
            i.putExtra("content", lists.get(position - 2).getContent());
            i.putExtra("time", lists.get(position - 2).getFileTime());
            i.putExtra("voicer", lists.get(position - 2).getMark());
            i.putExtra("list", lists);
            i.putExtra("position", position - 2);
            startActivity(i);
        } else {
            Intent i = new Intent(this, PlayVoiceActivity.class);
            i.putExtra("url", lists.get(position - 2).getFileUrl());
            i.putExtra("content", lists.get(position - 2).getContent());
            i.putExtra("time", lists.get(position - 2).getFileTime());
            i.putExtra("voicer", lists.get(position - 2).getMark());
            i.putExtra("list", lists);
            i.putExtra("position", position - 2);
            startActivity(i);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        getCount = 0;
        currentPosition = position;
        // showMenu takes a lists index, so the header offset is removed here.
        showMenu(position - 2);
    }

    /**
     * Behaves like a long press: the row's delete icon opens the full action menu rather than
     * deleting straight away.
     */
    @Override
    public void OnDelClickListener(int position) {
        getCount = 0;
        currentPosition = position;
        showMenu(position - 2);
    }

    /**
     * Builds a new bottom menu for lists index position and wires each action. The listeners
     * capture the record as text2Voice, and several also read SearchActivity.this.position when
     * clicked; that field is set at the end of this method, before the sheet can be tapped. Link
     * actions set type and go through queryNote; file actions use the local path or download the
     * file first.
     */
    private void showMenu(int position) {
            bv = new BottomView(this, R.style.BottomViewTheme_Defalut, R.layout.dialog_menushare);
            bv.setAnimation(R.style.BottomToTopAnim);
            ll_del = bv.getView().findViewById(R.id.ll_del);
            tv_share = bv.getView().findViewById(R.id.ll_share);
            ll_info = bv.getView().findViewById(R.id.ll_info);
            tv_copy = bv.getView().findViewById(R.id.ll_copy);
            ll_send = bv.getView().findViewById(R.id.ll_send);
            tv_mp3 = bv.getView().findViewById(R.id.ll_mp3);
            LinearLayout ll_wx = bv.getView().findViewById(R.id.ll_wx);
            LinearLayout ll_qq = bv.getView().findViewById(R.id.ll_qq);
            LinearLayout ll_download = bv.getView().findViewById(R.id.ll_download);
            LinearLayout ll_video = bv.getView().findViewById(R.id.ll_video);
            LinearLayout ll_image = bv.getView().findViewById(R.id.ll_image);
            LinearLayout ll_line3 = bv.getView().findViewById(R.id.ll_line3);

            ll_info.setVisibility(View.VISIBLE);
            Text2Voice text2Voice = lists.get(position);
            // The third row shows only for a local file that is not an MP3, such as a path ending
            // in .wav. Remote http URLs and local .mp3 files hide it.
            if (text2Voice.getFileUrl().startsWith("http")) {
                ll_line3.setVisibility(View.GONE);
            } else if (text2Voice.getFileUrl().endsWith("mp3") && !text2Voice.getFileUrl().startsWith("http")) {
                ll_line3.setVisibility(View.GONE);
            } else {
                ll_line3.setVisibility(View.VISIBLE);
            }
            // Video and image both need a login and storage permission. Without permission the
            // request runs instead, and nothing is generated on this tap.
            ll_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bv.dismissBottomView();
                    type = "video";
                    if (!Conf.login) {
                        showToast("请登录");
                        startActivity(new Intent(SearchActivity.this, Login2Activity.class));
                        return;
                    }

                    if (EasyPermissions.hasPermissions(SearchActivity.this, perms)) {
                        queryNote(text2Voice);
                    } else {
                        getStoragePermission();
                    }

                }
            });

            // Remote audio is first downloaded by DownloadShareTask, which shares the local copy
            // once it is done; a local file is shared directly.
            ll_wx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                 bv.dismissBottomView();
                    if (text2Voice.getFileUrl().startsWith("http")) {
                        DownloadShareTask downloadTask = new DownloadShareTask(position, text2Voice, "weixin");
                        downloadTask.execute();
                    } else {
                        shareFileToWx(text2Voice.getFileUrl());
                    }
                }
            });

            ll_qq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bv.dismissBottomView();
                    if (text2Voice.getFileUrl().startsWith("http")) {
                        DownloadShareTask downloadTask = new DownloadShareTask(position, text2Voice, "qq");
                        downloadTask.execute();
                    } else {
                        shareFileToQQ(text2Voice.getFileUrl());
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
                        startActivity(new Intent(SearchActivity.this, Login2Activity.class));
                        return;
                    }

                    if (EasyPermissions.hasPermissions(SearchActivity.this, perms)) {
                        queryNote(text2Voice);
                    } else {
                        getStoragePermission();
                    }
                }
            });

            // Deletes the local file and any separate MP3, asks the server to remove its copy,
            // then removes the database row and the list entry. The server and database calls read
            // the record before lists.remove, so this order has to stay.
            ll_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bv.dismissBottomView();
                    File file = new File(lists.get(SearchActivity.this.position).getFileUrl());
                    file.delete();
                    if (lists.get(SearchActivity.this.position).getFileMp3Url().length() > 0) {
                        File file1 = new File(lists.get(SearchActivity.this.position).getFileMp3Url());
                        file1.delete();
                    }
                    delOssAndDB(lists.get(SearchActivity.this.position));
                    dbManager.delVoice(lists.get(SearchActivity.this.position));
                    lists.remove(SearchActivity.this.position);
                    adapter.notifyDataSetChanged();
                }
            });
            // Remote audio is downloaded by DownloadTask, which then makes the same copy as the
            // local branch. A local file is copied to Conf.baseFileShareUrl under a name built
            // from the first 8 characters of the trimmed text, a dash, the current millis and the
            // suffix. For example, the text 你好世界，今天天气很好 becomes 你好世界，今天天-<millis>.mp3 for an MP3
            // source, and .wav otherwise.
            ll_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   bv.dismissBottomView();
                    if (text2Voice.getFileUrl().startsWith("http")) {
                        DownloadTask downloadTask = new DownloadTask(SearchActivity.this.position, lists.get(SearchActivity.this.position));
                        downloadTask.execute();
                    } else {
                        if (EasyPermissions.hasPermissions(SearchActivity.this, perms)) {
                            String time = "-" + System.currentTimeMillis();
                            String content;
                            if (text2Voice.getContent().trim().length() > 8) {
                                content = text2Voice.getContent().trim().substring(0, 8);
                            } else {
                                content = text2Voice.getContent().trim();
                            }
                            String suffix = ".mp3";
                            if(!text2Voice.getFileUrl().endsWith(".mp3")){
                                suffix=".wav";
                            }
                            Utils.copyFile(text2Voice.getFileUrl(), Conf.baseFileShareUrl + content + time+suffix);
                            showToast("保存到手机成功");
                            // The last argument is true only when the suffix is .mp3.
                            Utils.insertAudio(SearchActivity.this, Conf.baseFileShareUrl + content + time + suffix,suffix.contains("mp3"));
                            showPath(Conf.baseFileShareUrl + content + time + suffix);
                        } else {
                            getStoragePermission();
                        }
                    }
                }
            });
            ll_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(bv!=null){
                        bv.dismissBottomView();
                    }
                    String audioPath = lists.get(SearchActivity.this.position).getFileUrl();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    if (audioPath.trim().startsWith("http")) {
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, "音频MP3文件下载地址：" + audioPath);
                        startActivity(Intent.createChooser(intent, "分享"));
                    } else {
                        intent.setType("audio/*");
                        Uri uri = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(SearchActivity.this, "me.dalretia.text2voice.fileProvider", new File(audioPath));
                        } else {
                            uri = Uri.fromFile(new File(audioPath));
                        }
                        intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, getTitle()));
                    }
                }
            });

            // Sharing needs a login; the link flow starts in queryNote with type "share".
            tv_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bv.dismissBottomView();
                    type = "share";
                    if (!Conf.login) {
                        showToast("分享请登录");
                        Intent intent = new Intent(SearchActivity.this, Login2Activity.class);
                        startActivity(intent);
                        return;
                    }
                    queryNote(text2Voice);
                }
            });


            // Copies the record's text, not its audio link, to the clipboard.
            tv_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bv.dismissBottomView();
                    clipData = ClipData.newPlainText("text", lists.get(SearchActivity.this.position).getContent());
                    clipboardManager.setPrimaryClip(clipData);
                    ToastUtil.showToast(SearchActivity.this, "文字已经复制到剪贴板~");
                }
            });
            // Conversion runs on a new thread so SoxCmd does not block the UI. The loading dialog
            // stays up until the runnable's UI-thread step dismisses it.
            tv_mp3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bv.dismissBottomView();
                    mConverThread = new Thread(mConverRunnable);
                    mConverThread.start();
                    smartDialog.show();
                    TextView tv_progress1 = smartDialog.findViewById(R.id.tv_progress);
                    tv_progress1.setText("转码中...");
                }
            });
            // With type "url" the audio link that comes back is copied and then shown in
            // showMP3Tips.
            ll_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bv.dismissBottomView();
                    type = "url";
                    if (!Conf.login) {
                        showToast("请登录");
                        startActivity(new Intent(SearchActivity.this, Login2Activity.class));
                        return;
                    }
                    queryNote(text2Voice);
                }
            });
            bv.showBottomView(true);

        // Stored for the listeners above and for mConverRunnable and sharedToPlatform, which all
        // run later.
        this.position = position;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens the settings dialog; its result comes back through
        // onActivityResult with STORAGE_PERM.
        if (EasyPermissions.somePermissionPermanentlyDenied(this,perms)) {
            new AppSettingsDialog.Builder(this).build().show(STORAGE_PERM,list,this);
        }
    }

    @Override
    public void policyCancelClick(int code) {

    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    private Thread mConverThread;
    /**
     * Dialog that cannot be cancelled and reports the saved path; it closes only through its
     * tv_update button. tv_path is hidden, and the full path goes into the scrollable text view.
     */
    private void showPath(String path) {
        SmartDialog dialog = new SmartDialog(this, R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tv_cancel = dialog.findViewById(R.id.tv_update);
        TextView tv_tile = dialog.findViewById(R.id.tv_title);
        TextView tv_content = dialog.findViewById(R.id.tv_text);
        TextView tv_path = dialog.findViewById(R.id.tv_path);
        tv_path.setVisibility(View.GONE);
        tv_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_tile.setText("下载成功");
        tv_content.setText("文件保存在："+path);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same dialog layout as showPath, used after an audio link is copied; the link is added after
     * the explanation text.
     */
    private void showMP3Tips(String url) {
        SmartDialog dialog = new SmartDialog(this, R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tv_cancel = dialog.findViewById(R.id.tv_update);
        TextView tv_tile = dialog.findViewById(R.id.tv_title);
        TextView tv_content = dialog.findViewById(R.id.tv_text);
        TextView tv_path = dialog.findViewById(R.id.tv_path);
        tv_path.setVisibility(View.GONE);
        tv_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_tile.setText("复制链接成功");
        tv_content.setText("链接可直接播放，也可以粘贴到浏览器里进行下载，或在电脑浏览器里打开下载MP3文件：\n"+url);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Converts the record at position to MP3 off the UI thread. The output path swaps the last
     * four characters for .mp3, so /x/voice.wav becomes /x/voice.mp3. SoxCmd runs to completion on
     * this thread. The UI-thread step then points the record at the MP3, saves it, registers it
     * through Utils.insertAudio, closes the dialog and broadcasts ACTION_REFRESH so that
     * MyReceiver reloads the list from the database.
     */
    Runnable mConverRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the position field when the thread runs, not when the menu was built.
            String path = lists.get(position).getFileUrl();
            String mp3Path=path.substring(0, path.length() - 4) + ".mp3";
            SoxCmd.init(SearchActivity.this);
            SoxCmd.converMp3(path,mp3Path);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Text2Voice voice=lists.get(SearchActivity.this.position);
                    voice.setFileUrl(mp3Path);
                    dbManager.updateVoice(voice);
                    Utils.insertAudio(SearchActivity.this, voice.getFileUrl(), true);
                    showToast("转换mp3成功~");
                    smartDialog.dismiss();
                    sendBroadcast(new Intent("ACTION_REFRESH"));
                }
            });
        }
    };

    /**
     * Asks the server to delete the record's stored file, identified by authorId parsed as an int
     * and by the file URL. A toast appears only when the reply's code is 0; errors in parsing the
     * reply and network errors are only printed. A non-numeric authorId throws
     * NumberFormatException, which the outer catch swallows, so the caller's local deletion still
     * goes ahead.
     */
    private void delOssAndDB(Text2Voice text2Voice) {
        if (TextUtils.isEmpty(text2Voice.getFileUrl()) && !text2Voice.getFileUrl().trim().startsWith("http")) {
            return;
        }
        try {
            ApiServerClient.getInstance(this).delReadText(Integer.parseInt(text2Voice.getAuthorId()), text2Voice.getFileUrl(), new ResultObserver<>(new ResultListener<ResponseBody>() {
                @Override
                public void complete(ResponseBody data) {
                    try {
                        JSONObject jsonObject=new JSONObject(data.string());
                        if(jsonObject.optInt("code")==0){
                          showToast("删除成功");
                        }
                    } catch (Exception e) {
                        System.out.println("失败："+e.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    System.out.println("失败："+e.getLocalizedMessage());
                }
            }));
        } catch (Exception e) {
        }
    }

    /**
     * Starts the server link flow for a record, first replacing smartDialog with a fresh loading
     * dialog. If fileName already holds an http URL, the server is asked for the record by
     * authorId. A non-empty audio URL in the reply goes straight to shareVoice, while a null
     * record or a request error falls back to insertNote. An empty or non-http fileName goes to
     * insertNote directly.
     */
    private void queryNote(Text2Voice text2voice) {
        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        smartDialog.show();
        TextView tv_progress = smartDialog.findViewById(R.id.tv_progress);
        tv_progress.setText("正在处理分享中...");
        if (!TextUtils.isEmpty(text2voice.getFileName())) {
            if (!text2voice.getFileName().trim().startsWith("http")) {
                insertNote(text2voice);
                return;
            }
            // Needs a numeric authorId; Integer.parseInt throws otherwise.
            ApiServerClient.getInstance(this).findReadTextById(Integer.parseInt(text2voice.getAuthorId()), new ResultObserver<>(new ResultListener<VoiceText>() {
                @Override
                public void complete(VoiceText text) {
                    if (text != null) {
                        if (text.getAudioUrl() != null && text.getAudioUrl().trim().length() > 0) {
                            // The record id is passed as both the old and the new id, and the
                            // audio URL is stored in the database and in the item's fileName, so
                            // the next queryNote for this record takes the http branch again.
                            dbManager.updateVoiceUrlAndId("" + text.getId(), "" + text.getId(), text.getAudioUrl());
                            lists.get(currentPosition - 2).setFileName(text.getAudioUrl());
                            adapter.notifyDataSetChanged();
                            // "share" and "url" both pass the audio URL. "video" and "image" pass
                            // the server's video or image URL; if that is empty, getVideo or
                            // getImage asks the server to make one.
                            if (type.equals("share")) {
                                shareVoice(text.getAudioUrl(), text.getId());
                            } else if (type.equals("url")) {
                                shareVoice(text.getAudioUrl(), text.getId());
                            }else if (type.equals("video")) {
                                shareVoice(text.getVideoUrl(), text.getId());
                            }else if (type.equals("image")) {
                                shareVoice(text.getImageUrl(), text.getId());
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

    /**
     * Creates the server record. On code 0, the "data" field holds the new id. It replaces
     * authorId in the database, in the visible list item and in text2Voice before the file is
     * uploaded under that id. Speed and volume are parsed from BaseVoiceInfo strings with
     * Integer.parseInt. A non-zero code ends here without a message; an unparsable body closes the
     * loading dialog and shows a toast.
     */
    private void insertNote(Text2Voice text2Voice) {
        ApiServerClient.getInstance(this).addReadText(Conf.user.getUserId(), text2Voice.getDuration(), text2Voice.getContent(), 0, Integer.parseInt(BaseVoiceInfo.yusu), Integer.parseInt(BaseVoiceInfo.yinliang), "", false, "", text2Voice.getMark(), "", "", "", new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody data) {
                try {
                    JSONObject jsonObject=new JSONObject(data.string());
                    if(jsonObject.optInt("code")==0){
                        dbManager.updateVoiceUrlAndId(text2Voice.getAuthorId(), "" + jsonObject.optInt("data"), "");
                        lists.get(currentPosition - 2).setAuthorId("" + jsonObject.optInt("data"));
                        adapter.notifyDataSetChanged();
                        text2Voice.setAuthorId("" + jsonObject.optInt("data"));
                        uploadMp3ToOss(text2Voice);
                    }
                } catch (Exception e) {
                    if (smartDialog != null)
                        smartDialog.cancel();
                    showToast("上传文件失败：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("上传文件失败：" + e.getLocalizedMessage());
            }
        }));
    }

    private void uploadMp3ToOss(Text2Voice text2Voice) {
        File note = new File(text2Voice.getFileUrl());
        // Sent with the upload; a path ending in .wav gives false.
        boolean isMp3=text2Voice.getFileUrl().endsWith(".mp3");
        RequestBody requestBody = RequestBody.create(MediaType.parse("audio/mp3"), note);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", note.getName(), requestBody);
        // Uploads the file as the multipart field "file" under the record's server id, with the
        // record's size. A reply with code 0 starts polling for the processed link; other codes
        // end without a message.
        ApiServerClient.getInstance(this).upLoadAudioMp3(Conf.user.getUserId(), Integer.parseInt(text2Voice.getAuthorId()), text2Voice.getFileSize(),isMp3, body, new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody data) {
                try {
                    JSONObject jsonObject = new JSONObject(data.string());
                    if (jsonObject.optInt("code") == 0) {
                        timerUpload(Integer.parseInt(text2Voice.getAuthorId()));
                    }
                } catch (Exception e) {
                    showToast("上传失败:"+e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(Throwable e) {

                showToast("上传文件失败：" + e.getLocalizedMessage());
            }
        }));
    }

    /**
     * Polls for the server's processed link every 3 seconds, the first time after 3 seconds. Any
     * earlier timer and task are cancelled first, so only one polling loop runs. Each tick both
     * counts toward the 20-tick timeout in handlerUpLoad and calls queryAudioUrl.
     */
    private void timerUpload(int id) {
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
                // Runs on the Timer thread. The Handler moves the tick count to the main thread,
                // and queryAudioUrl only starts an asynchronous request.
                handlerUpLoad.sendEmptyMessage(0);
                queryAudioUrl(id);
            }
        };
        timer.schedule(timerTask, 3000, 3000);
    }

    /**
     * One poll. If the record has a non-empty audio URL, it stops the timer, stores the URL in the
     * database and in the list item, and passes on to shareVoice by type. An empty URL leaves the
     * timer running for the next tick. A request error closes the loading dialog, but the timer
     * keeps ticking.
     */
    private void queryAudioUrl(int id) {
        ApiServerClient.getInstance(this).findReadTextById(id, new ResultObserver<>(new ResultListener<VoiceText>() {
            @Override
            public void complete(VoiceText text) {
                if (text != null) {
                    if (text.getAudioUrl() != null && text.getAudioUrl().trim().length() > 0) {
                        // Stopping the timer first keeps later ticks from starting a second
                        // shareVoice for the same record.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        if (timerTask != null) {
                            timerTask.cancel();
                            timerTask = null;
                        }
                        dbManager.updateVoiceUrlAndId("" + text.getId(), "" + text.getId(), text.getAudioUrl());
                        lists.get(currentPosition - 2).setFileName(text.getAudioUrl());
                        adapter.notifyDataSetChanged();
                        if (type.equals("share")) {
                            shareVoice(text.getAudioUrl(), text.getId());
                        } else if (type.equals("url")) {
                            shareVoice(text.getAudioUrl(), text.getId());
                        }else if (type.equals("video")) {
                            shareVoice(text.getVideoUrl(), text.getId());
                        }else if (type.equals("image")) {
                            shareVoice(text.getImageUrl(), text.getId());
                        }

                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                System.out.println("查询失败：" + e.getLocalizedMessage());
                if (smartDialog != null) {
                    smartDialog.cancel();
                }
            }
        }));
    }

    /**
     * Closes the loading dialog and the menu, then acts on type. "share" opens the platform sheet,
     * "url" copies the link and shows it, and "video" and "image" fetch or generate a file and
     * save it to the gallery. For those last two, audioUrl holds the video or image URL the caller
     * chose.
     */
    private void shareVoice(String audioUrl, int id) {
        if (smartDialog != null)
            smartDialog.cancel();
        bv.dismissBottomView();
        if (type.equals("share")) {
            BottomSheetDialog dialog = new BottomSheetDialog(this);
            dialog.setContentView(R.layout.dialog_share);
            // Makes the sheet's default container transparent so that the layout's own background
            // shows.
            dialog.getDelegate().findViewById(R.id.design_bottom_sheet).setBackgroundColor(getResources().getColor(android.R.color.transparent));
            dialog.show();
            LinearLayout ll_wx = dialog.findViewById(R.id.ll_wx);
            LinearLayout ll_wx_circle = dialog.findViewById(R.id.ll_wx_circle);
            LinearLayout ll_qq = dialog.findViewById(R.id.ll_qq);
            LinearLayout ll_qzone = dialog.findViewById(R.id.ll_qzone);
            LinearLayout ll_other = dialog.findViewById(R.id.ll_other);
            LinearLayout ll_mp3 = dialog.findViewById(R.id.ll_mp3);
            LinearLayout ll_code = dialog.findViewById(R.id.ll_code);

            // The system share option is hidden when the list item's fileName already holds an
            // http link.
            if (!TextUtils.isEmpty(lists.get(currentPosition - 2).getFileName()) && lists.get(currentPosition - 2).getFileName().trim().startsWith("http")) {
                ll_other.setVisibility(View.GONE);
            }
            // The QQ, qzone, wx, wx_circle and code buttons all go through sharedToPlatform with
            // the server id as a string.
            ll_qq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sharedToPlatform("qq", audioUrl, id + "");
                }
            });
            ll_qzone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sharedToPlatform("qzone", audioUrl, id + "");
                }
            });
            ll_wx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sharedToPlatform("wx", audioUrl, id + "");
                }
            });
            ll_wx_circle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sharedToPlatform("wx_circle", audioUrl, id + "");
                }
            });
            ll_other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");//普通文本
                    Uri uri;
                    File file;
                    // Uses the separate MP3 path when the record has one, else the main file.
                    if (lists.get(currentPosition - 2).getFileMp3Url().length() > 0) {
                        file = new File(lists.get(currentPosition - 2).getFileMp3Url());
                    } else {
                        file = new File(lists.get(currentPosition - 2).getFileUrl());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(SearchActivity.this, "me.dalretia.text2voice.fileProvider", file);
                        // The read grant lets the app that receives the intent open the content
                        // URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, getTitle()));
                }
            });
            // Copies the audio link and shows it again in a dialog.
            ll_mp3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    clipData = ClipData.newPlainText("text", audioUrl);
                    clipboardManager.setPrimaryClip(clipData);
                    ToastUtil.showToast(SearchActivity.this, "MP3链接已经复制到剪贴板");
                    showMP3Tips(audioUrl);
                }
            });
            ll_code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    sharedToPlatform("code", audioUrl, id + "");
                }
            });
        } else if (type.equals("url")) {
            clipData = ClipData.newPlainText("text", audioUrl);
            clipboardManager.setPrimaryClip(clipData);
            ToastUtil.showToast(SearchActivity.this, "MP3链接已经复制到剪贴板");
            showMP3Tips(audioUrl);

        } else if (type.equals("video")) {
            getVideo(audioUrl, id);
        }else if (type.equals("image")) {
            getImage(audioUrl, id);
        }
    }


    /**
     * An existing video URL is downloaded directly. Otherwise the server's audioToVideo builds one
     * from the record id and returns it under data.videoUrl, which is then downloaded. A non-zero
     * code or a parse error shows a failure toast.
     */
    private void getVideo(String videoUrl, int id) {
        if (!TextUtils.isEmpty(videoUrl)) {
            DownloadVideoTask downloadTask = new DownloadVideoTask(videoUrl);
            downloadTask.execute();
        } else {
            ApiServerClient.getInstance(this).audioToVideo(id, new ResultObserver<>(new ResultListener<ResponseBody>() {
                @Override
                public void complete(ResponseBody data) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(data.string());
                        if (jsonObject.optInt("code") == 0) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            String videoUrl = object.optString("videoUrl");
                            DownloadVideoTask downloadTask = new DownloadVideoTask(videoUrl);
                            downloadTask.execute();
                        }else{
                            showToast("合成视频失败" );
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


    /**
     * Works like getVideo, for images. With no image URL, the record's text is sent to be
     * rendered, and a code-0 reply carries the image URL as a plain data string. urlType picks
     * textToImage when it equals "text" and textToImageV2 otherwise; both get the same arguments.
     */
    private void getImage(String imageUrl, int id) {
        if (!TextUtils.isEmpty(imageUrl)) {
            DownloadImageTask downloadTask = new DownloadImageTask(imageUrl);
            downloadTask.execute();
        } else {
           if(urlType.equals("text")){
               ApiServerClient.getInstance(this).textToImage(id + "", Conf.user.getUserId(), lists.get(currentPosition - 2).getContent(), 1000, "#fffcf6", "黑体", "#645647", 30, 20, false,new ResultObserver<>(new ResultListener<ResponseBody>() {
                   @Override
                   public void complete(ResponseBody data) throws IOException {
                       try {

                           JSONObject jsonObject = new JSONObject(data.string());
                           if (jsonObject.optInt("code") == 0) {
                               String imageUrl = jsonObject.optString("data");
                               DownloadImageTask downloadTask = new DownloadImageTask(imageUrl);
                               downloadTask.execute();
                           }else{
                               showToast("合成图片失败" );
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
           }else{
               ApiServerClient.getInstance(this).textToImageV2(id + "", Conf.user.getUserId(), lists.get(currentPosition - 2).getContent(), 1000, "#fffcf6", "黑体", "#645647", 30, 20, false,new ResultObserver<>(new ResultListener<ResponseBody>() {
                   @Override
                   public void complete(ResponseBody data) throws IOException {
                       try {

                           JSONObject jsonObject = new JSONObject(data.string());
                           if (jsonObject.optInt("code") == 0) {
                               String imageUrl = jsonObject.optString("data");
                               DownloadImageTask downloadTask = new DownloadImageTask(imageUrl);
                               downloadTask.execute();
                           }else{
                               showToast("合成图片失败" );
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
     * Downloads the video URL into DCIM under the timestamp name with .mp4, shows percent
     * progress, then registers the file with Utils.insertVideo. The name is fixed in the
     * constructor, so onPostExecute builds the same path that doInBackground wrote.
     */
    class DownloadVideoTask extends AsyncTask<String, Integer, Boolean> {
        private String fileName;
        private SmartDialog downLoadDialog;
        private String videoUrl;

        public DownloadVideoTask(String videoUrl) {
            this.videoUrl = videoUrl;
            // The name is taken when the task is built, before execute.
            fileName = sdf.format(new Date());

            downLoadDialog = new SmartDialog(SearchActivity.this, R.style.loadingDialog, R.layout.layout_loading);
            downLoadDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downLoadDialog.show();
            TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
            tv_progress.setText("下载中");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
            tv_progress.setText("下载中：" + values[0] + "%");


        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // true means doInBackground finished without an IOException.
            if (aBoolean) {
                TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
                tv_progress.setText("保存视频到相册完成");

                if (downLoadDialog != null) {
                    downLoadDialog.dismiss();
                }
              showToast("保存视频到相册完成");
                Utils.insertVideo(SearchActivity.this, Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM +
                        "/" + fileName + ".mp4");
            } else {
                downLoadDialog.dismiss();
                showToast("下载失败");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                URL url = new URL(videoUrl);
                URLConnection urlConnection = url.openConnection();
                // An existing file with the same timestamp name is removed first.
                File file=new File(Environment.getExternalStorageDirectory().getPath() +"/" + Environment.DIRECTORY_DCIM +"/"+ fileName+".mp4");
                if(file.exists()){
                    file.delete();
                }
                // This is -1 when the server sends no length; progress is then never published,
                // but the copy goes on.
                int contentLength = urlConnection.getContentLength();

                InputStream is = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                int len = 0;

                OutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() +"/" + Environment.DIRECTORY_DCIM +"/"+ fileName+".mp4");
                int total = 0;

                // read returns -1 at the end of the stream. The percentage is bytes so far times
                // 100 divided by the total, in integer math; 307200 of 1228800 bytes gives 25.
                while ((len = is.read(buffer)) > -1) {
                    fos.write(buffer, 0, len);

                    total += len;
                    if (contentLength > 0)
                        publishProgress(total * 100 / contentLength);

                }
                fos.close();
                is.close();


            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Same flow as DownloadVideoTask, but the file is saved as .png in DCIM and registered with
     * Utils.insertImage.
     */
    class DownloadImageTask extends AsyncTask<String, Integer, Boolean> {
        private String fileName;
        private SmartDialog downLoadDialog;
        private String imageUrl;

        public DownloadImageTask(String imageUrl) {
            this.imageUrl = imageUrl;
            fileName = sdf.format(new Date());

            downLoadDialog = new SmartDialog(SearchActivity.this, R.style.loadingDialog, R.layout.layout_loading);
            downLoadDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downLoadDialog.show();
            TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
            tv_progress.setText("下载中");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
            tv_progress.setText("下载中：" + values[0] + "%");


        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
                tv_progress.setText("保存图片到相册完成");

                if (downLoadDialog != null) {
                    downLoadDialog.dismiss();
                }
                showToast("保存图片到相册完成");
                Utils.insertImage(SearchActivity.this, Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM +
                        "/" + fileName + ".png");
            } else {
                downLoadDialog.dismiss();
                showToast("下载失败");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                URL url = new URL(imageUrl);
                URLConnection urlConnection = url.openConnection();
                File file=new File(Environment.getExternalStorageDirectory().getPath() +"/" + Environment.DIRECTORY_DCIM +"/"+ fileName+".png");
                if(file.exists()){
                    file.delete();
                }
                int contentLength = urlConnection.getContentLength();

                InputStream is = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                int len = 0;

                OutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() +"/" + Environment.DIRECTORY_DCIM +"/"+ fileName+".png");
                int total = 0;

                while ((len = is.read(buffer)) > -1) {
                    fos.write(buffer, 0, len);

                    total += len;
                    if (contentLength > 0)
                        publishProgress(total * 100 / contentLength);

                }
                fos.close();
                is.close();


            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Shares the record at position to the platform named by platform. "qq" and "qzone" use the
     * Tencent SDK with QQ_APP_ID, "wx" and "wx_circle" build WeChat requests with APP_ID, and
     * "code" turns the share page URL into a 260-pixel QR image, saves it to the gallery and opens
     * the system chooser. Every branch links to the share page built from urlType and
     * getShareId(id), so each share carries a new random wrapping of the same id.
     */
    private void sharedToPlatform(String platform, String audioUrl, String id) {
        if (platform.equals("qq")) {
            Tencent mTencent = Tencent.createInstance(getString(R.string.QQ_APP_ID), this);

            Bundle params = new Bundle();
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_AUDIO);
            // If the text has more than 20 characters, the title is its first 21, so a
            // 30-character text gives 21 characters. A duration string longer than one character
            // is used as the title instead.
            String title = lists.get(position).getContent().length() > 20 ? lists.get(position).getContent().substring(0, 21) : lists.get(position).getContent();
            params.putString(QQShare.SHARE_TO_QQ_TITLE, lists.get(position).getDuration().length() > 1 ? lists.get(position).getDuration() : title);
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, "点击查看分享内容");
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "https://voice.share.example/"+urlType+"/index.html?id=" + getShareId(id));

            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "https://voice.share.example/images/icon_share_bg.png");
            params.putString(QQShare.SHARE_TO_QQ_AUDIO_URL, audioUrl);
            params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "文字转语音");
            // Flag that asks the QQ share panel to hide the Qzone item.
            params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);

            // The listener callbacks are empty, so the share result is not reported anywhere.
            mTencent.shareToQQ(this, params, new IUiListener() {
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
        } else if (platform.equals("qzone")) {
            Tencent mTencent = Tencent.createInstance(getString(R.string.QQ_APP_ID), this);

            Bundle params = new Bundle();
            // The Qzone branch reuses the QQ key constants but puts the image as a list of URLs,
            // not a single string.
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_NO_TYPE);
            String title = lists.get(position).getContent().length() > 20 ? lists.get(position).getContent().substring(0, 21) : lists.get(position).getContent();
            params.putString(QQShare.SHARE_TO_QQ_TITLE, lists.get(position).getDuration().length() > 1 ? lists.get(position).getDuration() : title);
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, "点击查看分享内容");
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "https://voice.share.example/"+urlType+"/index.html?id=" + getShareId(id));
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add("https://voice.share.example/images/icon_share_bg.png");
            params.putStringArrayList(QQShare.SHARE_TO_QQ_IMAGE_URL, arrayList);
            params.putString(QQShare.SHARE_TO_QQ_AUDIO_URL, audioUrl);
            params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "文字转语音");

            mTencent.shareToQzone(this, params, new IUiListener() {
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
        } else if (platform.equals("wx")) {
            IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
            // The chat share is a web page card that opens the share page; its thumbnail is the
            // bundled icon_share_bg turned into bytes by Utils.bmpToByteArray.
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://voice.share.example/"+urlType+"/index.html?id=" + getShareId(id);
            WXMediaMessage msg = new WXMediaMessage(webpage);
            String title = lists.get(position).getContent().length() > 20 ? lists.get(position).getContent().substring(0, 21) : lists.get(position).getContent();
            msg.title = lists.get(position).getDuration().length() > 1 ? lists.get(position).getDuration() : title;
            msg.description = "点击查看分享内容";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_bg);
            msg.thumbData = Utils.bmpToByteArray(thumb, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);
        } else if (platform.equals("wx_circle")) {
            IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
            // The timeline share is a music card: musicUrl opens the share page, and musicDataUrl
            // points to the audio itself.
            WXMusicObject music = new WXMusicObject();
            music.musicUrl = "https://voice.share.example/"+urlType+"/index.html?id=" + getShareId(id);
            music.musicDataUrl = audioUrl;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = music;
            String title = lists.get(position).getContent().length() > 20 ? lists.get(position).getContent().substring(0, 21) : lists.get(position).getContent();
            msg.title = lists.get(position).getDuration().length() > 1 ? lists.get(position).getDuration() : title;
            msg.description = "点击查看分享内容";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_bg);
            msg.thumbData = Utils.bmpToByteArray(thumb, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("music");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);
        } else if (platform.equals("code")) {

            String url = "https://voice.share.example/"+urlType+"/index.html?id=" + getShareId(id);
            Bitmap codeBitmap = QRCode.createQRCode(url, 260);
            // saveImageToGallery returns the saved path, which is turned into a content URI on N
            // and later for the chooser.
            String path=Tools.saveImageToGallery(this, codeBitmap);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpg");
            Uri uri;
            File file;
            file=new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(SearchActivity.this, "me.dalretia.text2voice.fileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, getTitle()));
        }
    }

    /**
     * Shares a local audio file as a WeChat file message. Nothing happens unless checkVersionValid
     * passes and the device runs Android N or later, because the file is passed as a FileProvider
     * content URI. grantUriPermission lets the WeChat package read that URI, and the title is the
     * file name after the last slash, so /a/b/voice.mp3 gives voice.mp3.
     */
    private void shareFileToWx(String melodyFilePath) {
        //先判断有没装微信
        if (checkVersionValid(SearchActivity.this) && checkAndroidNotBelowN()) {

            Uri uri = FileProvider.getUriForFile(SearchActivity.this, "me.dalretia.text2voice.fileProvider", new File(melodyFilePath));
            grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            IWXAPI api = WXAPIFactory.createWXAPI(SearchActivity.this, getString(R.string.APP_ID));
            WXFileObject fileObject = new WXFileObject();
            fileObject.filePath = uri.toString();
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = fileObject;
            msg.title = melodyFilePath.substring(melodyFilePath.lastIndexOf("/") + 1);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("music");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);
        }
    }

    /**
     * @param context
     * @return 判断微信版本是否支持api
     */
    public boolean checkVersionValid(Context context) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(SearchActivity.this, getString(R.string.APP_ID));
        return wxApi.getWXAppSupportAPI() >= 0x27000D00;
    }

    /**
     * The WeChat file path uses FileProvider content URIs, so it requires API 24 (N) or later.
     */
    public boolean checkAndroidNotBelowN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Sends an audio stream intent straight to QQ's JumpActivity through setClassName, without the
     * chooser. startActivity throws ActivityNotFoundException if that component is not present. On
     * N and later the file is wrapped by FileProvider with a read grant.
     */
    private void shareFileToQQ(String melodyFilePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(SearchActivity.this, "me.dalretia.text2voice.fileProvider", new File(melodyFilePath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(melodyFilePath));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        startActivity(intent);
    }

    /**
     * Wraps the id in random padding: 6 random characters, the id, 10 random characters, a dot and
     * the id's length. For id "123" the result is 21 characters, ending in ".3", and the id can be
     * read back as the 3 characters starting at index 6.
     */
    private String getShareId(String id) {
        return Utils.getRandomString(6) + id + Utils.getRandomString(10) + "." + id.length();
    }

    /**
     * Downloads a remote record's audio into the voiceread VOICE_PATH under the timestamp name
     * with .mp3. It then shares the local copy to QQ when type is "qq" and to WeChat otherwise.
     * Its own type field hides the activity's type, so the activity's link-action type is left
     * unchanged.
     */
    class DownloadShareTask extends AsyncTask<String, Integer, Boolean> {
        private int position;
        private String fileName;
        private SmartDialog downLoadDialog;
        private Text2Voice text2voice;
        private String type;

        public DownloadShareTask(int position, Text2Voice text2voice, String type) {
            this.text2voice = text2voice;
            this.position = position;

            this.type = type;
            fileName = sdf.format(new Date());
            downLoadDialog = new SmartDialog(SearchActivity.this, R.style.loadingDialog, R.layout.layout_loading);
            downLoadDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downLoadDialog.show();
            TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
            tv_progress.setText("下载中");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
            tv_progress.setText("下载中：" + values[0] + "%");


        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
                tv_progress.setText("下载完成");

                if (downLoadDialog != null) {
                    downLoadDialog.dismiss();
                }
                // doInBackground wrote the file under me.dalretia.voiceread.base.Conf.VOICE_PATH,
                // but it is read here under the imported Conf.VOICE_PATH. Both must name the same
                // directory.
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
        protected Boolean doInBackground(String... strings) {
            try {
                // The record's file URL is the download source; showMenu starts this task only for
                // URLs that begin with http.
                URL url = new URL(text2voice.getFileUrl());
                URLConnection urlConnection = url.openConnection();
                File file = new File(me.dalretia.voiceread.base.Conf.VOICE_PATH + fileName + ".mp3");
                if (file.exists()) {
                    file.delete();
                }
                int contentLength = urlConnection.getContentLength();

                InputStream is = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                int len = 0;

                OutputStream fos = new FileOutputStream(me.dalretia.voiceread.base.Conf.VOICE_PATH + fileName + ".mp3");
                int total = 0;

                while ((len = is.read(buffer)) > -1) {
                    fos.write(buffer, 0, len);

                    total += len;
                    if (contentLength > 0)
                        publishProgress(total * 100 / contentLength);

                }
                fos.close();
                is.close();


            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Downloads a remote record's audio into Conf.VOICE_PATH, makes the local copy the record's
     * file, then saves it to the phone the same way as the local branch of the menu's download
     * action.
     */
    class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        private int position;
        private String fileName;
        private SmartDialog downLoadDialog;
        private Text2Voice text2Voice;

        public DownloadTask(int position, Text2Voice text2Voice) {
            this.text2Voice = text2Voice;
            this.position = position;

            fileName = sdf.format(new Date());
            downLoadDialog = new SmartDialog(SearchActivity.this, R.style.loadingDialog, R.layout.layout_loading);
            downLoadDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downLoadDialog.show();
            TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
            tv_progress.setText("下载中");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
            tv_progress.setText("下载中：" + values[0] + "%");


        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
                tv_progress.setText("下载完成");

                if (downLoadDialog != null) {
                    downLoadDialog.dismiss();
                }
                showToast("下载完成");

                // text2Voice and lists.get(position) are the same object, since showMenu built the
                // task from that entry. After this line text2Voice.getFileUrl() returns the
                // downloaded local file, and the copy below depends on that.
                lists.get(position).setFileUrl(Conf.VOICE_PATH + fileName + ".mp3");
                dbManager.updateVoice(lists.get(position));
                adapter.notifyDataSetChanged();
                String time = "-" + System.currentTimeMillis();
                String content;
                if (text2Voice.getContent().trim().length() > 8) {
                    content = text2Voice.getContent().trim().substring(0, 8);
                } else {
                    content = text2Voice.getContent().trim();
                }
                // The download is always written as .mp3, so the check below keeps the .mp3
                // suffix.
                String suffix = ".mp3";
                if (!text2Voice.getFileUrl().endsWith(".mp3")) {
                    suffix = ".wav";
                }
                Utils.copyFile(text2Voice.getFileUrl(), Conf.baseFileShareUrl + content + time + suffix);
                showToast("保存到手机成功");
                showPath(Conf.baseFileShareUrl + content + time + suffix);
                Utils.insertAudio(SearchActivity.this, Conf.baseFileShareUrl + content + time + suffix, true );

            } else {
                downLoadDialog.dismiss();
                showToast("下载失败");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // The task is started only for http URLs, so the record's file URL is a remote
                // address at this point.
                URL url = new URL(text2Voice.getFileUrl());
                URLConnection urlConnection = url.openConnection();
                File file = new File(Conf.VOICE_PATH + fileName + ".mp3");
                if (file.exists()) {
                    file.delete();
                }
                int contentLength = urlConnection.getContentLength();

                InputStream is = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                int len = 0;

                OutputStream fos = new FileOutputStream(Conf.VOICE_PATH + fileName + ".mp3");
                int total = 0;

                while ((len = is.read(buffer)) > -1) {
                    fos.write(buffer, 0, len);

                    total += len;
                    if (contentLength > 0)
                        publishProgress(total * 100 / contentLength);

                }
                fos.close();
                is.close();


            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }


    /**
     * Load-more is turned off in initView, so this does nothing.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Pull-to-refresh reloads every record from the database into the same lists object, which
     * drops any search filter.
     */
    @Override
    public void onRefresh() {
        lists.clear();
        if (dbManager.getVoices() != null) {
            ArrayList<Text2Voice> voices = dbManager.getVoices();
            for (int i = 0; i < dbManager.getVoices().size(); i++) {
                    lists.add(voices.get(i));
            }
        }

        adapter.notifyDataSetChanged();
        recyclerView.refreshComplete();
    }

    /**
     * Shared click handler with three cases. tv_share starts queryNote for the row at
     * currentPosition. tv_del removes the record at position locally: the file, any MP3, the
     * database row and the list entry. tv_search filters by the trimmed text the same way the
     * keyboard search action does.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_share:
                queryNote(lists.get(currentPosition - 2));
                break;
            case R.id.tv_del:
                bv.dismissBottomView();
                File file = new File(lists.get(position).getFileUrl());
                file.delete();
                if (lists.get(position).getFileMp3Url().length() > 0) {
                    File file1 = new File(lists.get(position).getFileMp3Url());
                    file1.delete();
                }
                dbManager.delVoice(lists.get(position));
                lists.remove(position);
                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_search:
                ArrayList<Text2Voice> voices = dbManager.getVoicesByTitle(et_search.getText().toString().trim());
                lists.clear();
                if (voices != null)
                    for (int j = 0; j < voices.size(); j++) {
                        lists.add(voices.get(j));
                    }
                adapter.notifyDataSetChanged();
                recyclerView.refreshComplete();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard after a search, only while the input method is active.
                if(inputMethodManager.isActive()){
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in initView, cancels any polling timer, then closes
        // the database.
        unregisterReceiver(receiver);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (dbManager != null) {
            dbManager.closeDB();
        }


    }

    /**
     * Reloads after ACTION_REFRESH. The old list is cleared, and lists then points to the list
     * getVoices returns, so a new ReadAdapter is built on it and the three click listeners are
     * attached again. The layout manager and refresh styles are set again as in initView, and any
     * search filter is dropped.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_REFRESH")) {
                lists.clear();
                lists = dbManager.getVoices();
                LinearLayoutManager manager = new LinearLayoutManager(SearchActivity.this);
                manager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(manager);
                recyclerView.setRefreshProgressStyle(Constant.REFRESH);
                recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
                recyclerView.setLoadingMoreEnabled(false);
                adapter = new ReadAdapter(SearchActivity.this, R.layout.item_read2, lists, true);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(SearchActivity.this);
                adapter.setOnItemLongClickListener(SearchActivity.this);
                adapter.setOnDelClickListener(SearchActivity.this);
            }
        }
    }

}
