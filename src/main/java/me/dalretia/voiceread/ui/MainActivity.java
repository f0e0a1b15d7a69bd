/*
 * Runs the app's home screen: it lists saved readings from DBManager, offers to read text found on
 * the clipboard, and shares a reading after syncing it with the server. initView sets up the
 * toolbar, the list header, the adapter and two Handlers, restores the user and the default
 * voicer, fetches a token, and can start the float window and NotificationService. A row tap opens
 * playback, and a long tap or the row's delete button opens a menu to copy, delete, rename or
 * share. Sharing runs queryNote, then insertNote and/or uploadMp3ToOss, then timerUpload polling
 * queryAudioUrl, then shareVoice and sharedToPlatform. These steps pass state through
 * currentPosition, smartDialog, timer and getCount.
 */
package me.dalretia.voiceread.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.db.policylib.PermissionPolicy;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.ReadText;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.view.MarqueeTextView;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.adapter.ReadAdapter;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.base.Constant;
import me.dalretia.voiceread.db.DBManager;
import me.dalretia.voiceread.entity.Notes;
import me.dalretia.voiceread.entity.Read;
import me.dalretia.voiceread.service.NotificationService;
import me.dalretia.voiceread.utils.ReadUtils;
import me.dalretia.voiceread.utils.Utils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list loading listener, item click and long-click listener, and delete-button
 * listener. All row callbacks receive adapter positions and read lists at position minus two.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, SmartRecyclerview.LoadingListener, BaseSmartAdapter.OnRecyclerViewItemClickListener,
        BaseSmartAdapter.OnRecyclerViewItemLongClickListener, ReadAdapter.OnDelClickListener {

    public static final int STORAGE_PERM = 126;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.recyclerView)
    SmartRecyclerview recyclerView;
    private LinearLayout ll_hero;
    private MarqueeTextView tv_marquee;
    private ImageView iv_close;
    private LinearLayout ll_tips;
    private View headView;
    /**
     * Rows shown by the adapter; the adapter is given this same instance, so every change here
     * must be followed by adapter.notifyDataSetChanged. Only readings with a non-empty file url
     * are added.
     */
    private ArrayList<Read> lists = new ArrayList<>();
    private ArrayList<Read> localLists = new ArrayList<>();
    private ReadAdapter adapter;
    private SharedPreferences sp;
    private DBManager dbManager;
    /**
     * Clipboard prompt dialog; readText and the isSave branch of parseText dismiss it once the
     * text is handed on.
     */
    private SmartDialog readDialog;
    /**
     * Created only when the "clipperTip" preference is on; it carries clipboard text to
     * showReadTips on the main thread.
     */
    private Handler handler;
    private int localPosition = 0;
    private ArrayList<PermissionPolicy> list;
    /**
     * Loading dialog opened by queryNote; shareVoice, queryAudioUrl errors and the upload timeout
     * cancel it.
     */
    private SmartDialog smartDialog;
    private TextView tv_progress;
    private String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Adapter position of the last tapped row; the async share callbacks later read lists at
     * currentPosition - 2, so it must still point at the shared row when they run.
     */
    private int currentPosition = 0;
    /**
     * Number of polling ticks since the last menu opened; it is reset in onItemLongClick and
     * OnDelClickListener, not in timerUpload.
     */
    private int getCount = 0;
    /**
     * Counts polling ticks on the main thread and ends polling on the 20th tick.
     */
    private Handler handlerUpLoad;
    /**
     * At most one polling timer is kept; timerUpload replaces it, and success, timeout and
     * onDestroy cancel it.
     */
    private Timer timer;
    private TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // Must run before initView, because toolbar and recyclerView are filled in by this
        // binding.
        ButterKnife.bind(this);

        initView();
    }


    private void initView() {
        // 初始化SharedPreferences
        sp = getSharedPreferences("voiceread", Context.MODE_PRIVATE);

        // The app title shown in the toolbar.
        toolbar.setTitle("语音朗读助手");
        //去除安全区域
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        // Registering the toolbar as the action bar is what makes onCreateOptionsMenu show the
        // settings item in it.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon closes this screen instead of navigating up.
                finish();
            }
        });
        // initBase reads from sp, so it must run after sp is assigned above; it also sets
        // Conf.login, which the share menu checks later.
        initBase();
        // Opened here and closed in onDestroy; onRefresh and the menu actions rely on it being
        // open.
        dbManager = new DBManager(this);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingListener(this);
        // The header holds the entry that opens EditActivity plus tip, marquee and close views
        // that start hidden.
        headView = View.inflate(this, R.layout.layout_headview, null);
        recyclerView.addHeaderView(headView);
        ll_hero = headView.findViewById(R.id.ll_hero);
        tv_marquee = headView.findViewById(R.id.tv_marquee);
        iv_close = headView.findViewById(R.id.iv_close);
        ll_tips = headView.findViewById(R.id.ll_tips);

        ll_tips.setVisibility(View.GONE);
        tv_marquee.setVisibility(View.GONE);
        iv_close.setVisibility(View.GONE);

        ll_hero.setOnClickListener(this);

        // Builds the first list from the database, skipping entries without a file url; for
        // example, three stored readings where one has an empty file url give two rows.
        if (dbManager.getVoices() != null) {
            List<Read> voices = dbManager.getVoices();
            for (int i = 0; i < dbManager.getVoices().size(); i++) {
                if (!TextUtils.isEmpty(voices.get(i).getFileUrl())) {
                    lists.add(voices.get(i));
                }
            }
        }

        // The adapter gets the shared lists instance, so later clear/add/remove calls on lists
        // show up after notifyDataSetChanged.
        adapter = new ReadAdapter(this, R.layout.item_read, lists, true);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnDelClickListener(this);
        // Starts the list's refresh; this activity was registered above as the loading listener.
        recyclerView.refresh();

        // Without a network the entry to the editor and the list are disabled, though rows already
        // loaded stay visible.
        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, "没有可用的网络，暂时不能使用，请开启网络~", Toast.LENGTH_SHORT).show();
            ll_hero.setEnabled(false);
            recyclerView.setEnabled(false);
        }

        // Describes the storage permission with a title, a description and an icon, and marks it
        // to be requested.
        list = new ArrayList<>();
        PermissionPolicy permissionPolicy = new PermissionPolicy();
        permissionPolicy.setPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionPolicy.setTitle("存储权限");
        permissionPolicy.setDes("用于读取本地缓存的音频文件，拒绝后无法正常使用。");
        permissionPolicy.setIcon(R.mipmap.icon_storage);
        permissionPolicy.setRequest(true);
        list.add(permissionPolicy);

        // The clipboard prompt is on by default; a stored false skips it, and handler then stays
        // null.
        if (sp.getBoolean("clipperTip", true)) {
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Only message code 0 is handled; its obj is the clipboard text sent by
                    // getClipContent.
                    if (msg.what == 0) {
                        showReadTips((String) msg.obj);
                    }
                    return false;
                }
            });

            // Reads the clipboard one second after start rather than right away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getClipContent();
                }
            }, 1000);
        }


        handlerUpLoad = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Each code 0 message is one polling tick sent by timerUpload's task; with a 3000
                // ms period, the 20th tick comes about 60 seconds after polling starts.
                if (msg.what == 0) {
                    getCount++;
                    // Equality means the timeout fires once per reset of getCount; on that tick
                    // the timer, its task and the loading dialog are all stopped.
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

        // Fetched in the background; nothing here waits for it.
        getToken();

        // Float window and copy-listening service are opt-in preferences, both off by default.
        if (sp.getBoolean("float", false)) {
            Utils.showFloatWindow(MainActivity.this);
        }

        if (sp.getBoolean("copy", false)) {
            Intent intent = new Intent(MainActivity.this, NotificationService.class);
            // An empty url extra is passed when the service is started from here.
            intent.putExtra("url", "");
            // API 26 to 28 use startForegroundService; every other level, lower or higher, uses
            // plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {//8.0至9.0
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * Asks the server for a token and stores it in BaseVoiceInfo.AliToken only when the JSON code
     * is 0; a failed request, a null body or another code leaves the previous value untouched.
     */
    private void getToken() {
        ApiServerClient.getInstance(this).getAliAsrToken(new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody data) throws IOException, JSONException {
                if (data != null) {
                    JSONObject jsonObject = new JSONObject(data.string());
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        BaseVoiceInfo.AliToken = jsonObject.optString("data");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        }));
    }

    /**
     * Restores the logged-in user and the current voicer into global state before the rest of the
     * screen uses them.
     */
    private void initBase() {
        String s = Utils.getString(MainActivity.this, "users");
        // The saved user is restored only when the stored string is non-blank and TokenManager
        // also has a token; otherwise Conf.login is left as it is.
        if (s.trim().length() > 0) {
            if (TokenManager.hasToken()) {
                Conf.user = new Gson().fromJson(s, User.class);
                Conf.login = true;
            }
        }

        // Built only as a fallback: its JSON is the default value for the "voicers" preference.
        Voicer voicer = new Voicer();
        voicer.setId(46);
        voicer.setVoicer("x2_xiaoyuan");
        voicer.setName("小媛");
        voicer.setInfo("时尚女声、中英文、普通话-推荐领域：播报");
        voicer.setPhoto("https://oss.example/images/voicerPhoto/x2_xiaoyuan.png");
        voicer.setCompany("xunfei");
        voicer.setType("rec,nvqing");
        voicer.setLan("");
        voicer.setAudioUrl("https://oss.example/voicer/text2voice_xiaoyuan_xunfei_x2_xiaoyuan.mp3");
        voicer.setVip(false);
        voicer.setCanShow(true);
        voicer.setApp("text2voice,voiceread");


        Gson gson = new Gson();
        // A saved "voicers" preference wins over the built-in voicer; with nothing saved, the
        // default round-trips through Gson into BaseVoiceInfo.voicer.
        String voicers = sp.getString("voicers", gson.toJson(voicer));
        BaseVoiceInfo.voicer = gson.fromJson(voicers, new TypeToken<Voicer>() {}.getType());
    }

    /**
     * Reads the first clipboard item and posts its text to handler as message 0; any failure is
     * swallowed, so no prompt appears.
     */
    private void getClipContent() {
        try {
            //获取剪贴板管理器：
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 获取剪贴板的剪贴数据集
            if (cm != null) {
                ClipData clipData = cm.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    // 从数据集中获取（粘贴）第一条文本数据
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item != null) {
                        // getText can return null for a non-text clip item, and the resulting
                        // exception is caught below, so nothing is shown.
                        String text = item.getText().toString();
                        Message message = new Message();
                        message.what = 0;
                        message.obj = text;
                        // handler is only non-null when the "clipperTip" preference is on, which
                        // is the only case where this method is scheduled.
                        handler.sendMessage(message);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the list from the database each time the screen returns, so edits made in other
     * screens show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (lists != null && dbManager != null) {
            onRefresh();
        }
    }

    /**
     * Blank or whitespace-only text returns early without a dialog.
     */
    private void showReadTips(final String content) {
        if (content.trim().length() == 0) {
            return;
        }
        readDialog = new SmartDialog(this, R.style.POLICY_DIALOG, R.layout.dialog_read);
        readDialog.show();

        TextView tv_cancel = readDialog.findViewById(R.id.tv_cancel);
        TextView tv_ok = readDialog.findViewById(R.id.tv_ok);
        TextView tv_text = readDialog.findViewById(R.id.tv_text);
        ImageView iv_close = readDialog.findViewById(R.id.iv_close);

        tv_text.setText(content);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readDialog.dismiss();
            }
        });

        // Text starting with "https" is treated as a page link and sent to the server for its
        // text; anything else is read directly with the save flag false.
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (content.startsWith("https")) {
                    parseText( MainActivity.this,content, "weixin", false);
                } else {
                    readText(content);
                }
                readDialog.dismiss();
            }
        });

        // Same https split as the ok button, but with the save flag true; for a link the dialog is
        // dismissed by parseText only on success.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (content.startsWith("https")) {
                    parseText(MainActivity.this,content, "weixin", true);
                } else {
                    new ReadUtils().readText(MainActivity.this, content, true);
                    readDialog.dismiss();
                }
            }
        });
    }

    /**
     * Sends the url and type to the server and expects JSON with code and data; code 0 hands data
     * to reading, with isSave choosing between readText and ReadUtils with true.
     */
    private void parseText(Context context, String url, String type, boolean isSave) {
        ApiServerClient.getInstance(this).getWebUrlText(url, type
                , new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody data) throws IOException {
                        try {
                            JSONObject jsonObject = new JSONObject(data.string());
                            int code = jsonObject.optInt("code");
                            if (code == 0) {
                                // isSave false goes through readText, which also dismisses
                                // readDialog; the true branch dismisses it here.
                                if (!isSave) {
                                    readText(jsonObject.optString("data"));
                                } else {
                                    new ReadUtils().readText(MainActivity.this, jsonObject.optString("data"), true);
                                    if (readDialog != null) {
                                        readDialog.dismiss();
                                    }
                                }
                            } else {
                                Toast.makeText(context, "解析文本失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "解析文本失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        System.out.println(e.getLocalizedMessage());
                        Toast.makeText(context, "解析文本失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Hands the text to ReadUtils with the save flag false, then closes the clipboard prompt if
     * one was shown.
     */
    private void readText(String content) {
        new ReadUtils().readText(MainActivity.this, content, false);
        if (readDialog != null) {
            readDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the header entry is handled; it opens EditActivity.
        if (v.getId() == R.id.ll_hero) {
            startActivity(new Intent(this, EditActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.set, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Devices above API 28 open SettingActivity, API 28 and below open SetActivity.
        if (item.getItemId() == R.id.action_set) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                startActivity(new Intent(this, SettingActivity.class));
            } else {
                startActivity(new Intent(this, SetActivity.class));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops any polling timer, closes the database and drops pending clipboard messages so no
     * prompt fires after the screen is gone.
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
        if (dbManager != null) {
            dbManager.closeDB();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Rebuilds lists from the database with the same non-empty file url filter as initView, then
     * tells the adapter and ends the refresh indicator.
     */
    @Override
    public void onRefresh() {
        lists.clear();
        if (dbManager.getVoices() != null) {
            List<Read> voices = dbManager.getVoices();
            for (int i = 0; i < dbManager.getVoices().size(); i++) {
                if (!TextUtils.isEmpty(voices.get(i).getFileUrl())) {
                    lists.add(voices.get(i));
                }
            }
        }
        adapter.notifyDataSetChanged();
        recyclerView.refreshComplete();
    }

    /**
     * pos is an adapter position; pos - 2 is the index in lists, so the row at pos 2 is lists[0].
     */
    @Override
    public void onItemClick(View v, int pos) {
        currentPosition = pos;
        // A row without a file url gets a toast and no playback screen.
        if (TextUtils.isEmpty(lists.get(pos - 2).getFileUrl())) {
            showToast("无效音频文件");
            return;
        }
        Intent intent = new Intent(MainActivity.this, PlayVoice2Activity.class);
        intent.putExtra("url", lists.get(pos - 2).getFileUrl());
        intent.putExtra("content", lists.get(pos - 2).getContent());
        intent.putExtra("time", lists.get(pos - 2).getDuration());
        intent.putExtra("voicer", lists.get(pos - 2).getVoice());
        // The whole list and the row index go along with the single row's fields.
        intent.putExtra("list", lists);
        intent.putExtra("position", pos - 2);
        startActivity(intent);
    }

    /**
     * Opens the row menu; currentPosition and the position - 2 index stay tied to this row for the
     * async share steps.
     */
    @Override
    public void onItemLongClick(View v, int position) {
        getCount = 0;
        currentPosition = position;

        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.dialog_info2);
        FrameLayout bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        // Clears the sheet's default background so the layout's own shape shows.
        bottomSheet.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog.show();

        LinearLayout ll_del = dialog.findViewById(R.id.ll_del);
        LinearLayout ll_copy = dialog.findViewById(R.id.ll_copy);
        LinearLayout ll_share = dialog.findViewById(R.id.ll_share);
        LinearLayout ll_modify = dialog.findViewById(R.id.ll_modify);

        ll_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", lists.get(position - 2).getContent());
                cmb.setPrimaryClip(clip);
                showToast("文字已经复制到剪贴板");
            }
        });
        // The record is passed to the server delete and to the database before it is removed from
        // lists, because both calls read it by index.
        ll_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                delOssAndDB(lists.get(position - 2));
                dbManager.delVoice(lists.get(position - 2));
                lists.remove(position - 2);
                adapter.notifyDataSetChanged();
            }
        });
        // Sharing needs a logged-in user; otherwise the login screen opens and nothing is shared.
        ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!Conf.login) {
                    showToast("分享请登录");
                    MainActivity.this.startActivity(new Intent(MainActivity.this, Login2Activity.class));
                } else {
                    queryNote(lists.get(position - 2));
                }
            }
        });
        ll_modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Passes the lists index, not the adapter position.
                showModifyDialog(position - 2);
            }
        });
    }

    /**
     * Asks the server to delete the record only when the reading's url starts with "http";
     * otherwise it does nothing. A non-numeric id throws inside the try and is ignored, so no
     * request is sent.
     */
    private void delOssAndDB(Read read) {
        try {
            if (!TextUtils.isEmpty(read.getUrl()) && read.getUrl().trim().startsWith("http")) {
                ApiServerClient.getInstance(this).delReadText2(Integer.parseInt(read.getId()), read.getUrl(), new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data.string());
                            int code = jsonObject.optInt("code");
                            if (code == 0) {
                                // Success is only shown as a toast; a non-zero code or an error is
                                // just printed.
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
            }
        } catch (Exception e) {
        }
    }


    /**
     * Opens a rename dialog for the row at lists index pos; it cannot be closed by tapping outside
     * or by back, only by its two buttons.
     */
    private void showModifyDialog(final int pos) {
        final Dialog dialog = new Dialog(this, R.style.POLICY_DIALOG);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_modify);
        dialog.show();

        final EditText et_title = dialog.findViewById(R.id.et_title);
        TextView tv_cancel = dialog.findViewById(R.id.tv_cancel);
        TextView tv_ok = dialog.findViewById(R.id.tv_ok);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The trimmed text is stored as the title with no check for empty input, then
                // onRefresh reloads all rows from the database.
                dbManager.updateVoiceTitle(lists.get(pos).getId(), et_title.getText().toString().trim());
                onRefresh();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }

    /**
     * Paging is not used; onRefresh loads every stored row.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Shares one saved reading. If its url is already an http link, the server record is looked up
     * by id. A record with an audio URL is synced locally and shared right away; one without it
     * gets the local file uploaded, then polling. A missing record, a lookup error or a non-http
     * url goes through insertNote, then upload, then polling instead.
     */
    private void queryNote(final Read note) {

        // The loading dialog stays until shareVoice, a polling error or the timeout cancels it.
        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        smartDialog.show();

        tv_progress = smartDialog.findViewById(R.id.tv_progress);
        tv_progress.setText("正在处理分享中...");

        // A reading with a blank url or a url not starting with "http" goes through insertNote.
        if (!TextUtils.isEmpty(note.getUrl())) {
            if (note.getUrl().trim().startsWith("http")) {
                ApiServerClient.getInstance(this).findReadTextById2(Integer.parseInt(note.getId()),
                        new ResultObserver<>(new ResultListener<ReadText>() {
                            @Override
                            public void complete(ReadText data) {
                                if (data != null) {
                                    if (data.getAudioUrl() != null && data.getAudioUrl().trim().length() > 0) {

                                        // The lookup used this row's id, so the server id is
                                        // passed for both id arguments along with the audio url.
                                        dbManager.updateVoiceUrlAndId("" + data.getId(), "" + data.getId(), data.getAudioUrl());
                                        // Updates the visible row through currentPosition, so the
                                        // menu's row must not have changed in the meantime.
                                        lists.get(currentPosition - 2).setUrl(data.getAudioUrl());
                                        adapter.notifyDataSetChanged();

                                        Notes notes = new Notes();
                                        notes.set_id(data.getId() + "");
                                        notes.setUserId(data.getUserId());
                                        shareVoice(notes);
                                    } else {
                                        // The server record exists but has no audio yet, so the
                                        // local file is uploaded under the same id.
                                        uploadMp3ToOss(note);
                                    }


                                } else {
                                    insertNote(note);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                System.out.println("查询失败：" + e.getLocalizedMessage());
                                // A failed lookup falls back to creating a new record, the same as
                                // a null result.
                                insertNote(note);
                            }
                        }));
            } else {
                insertNote(note);
            }

        } else {
            insertNote(note);
        }
    }

    /**
     * Uploads the row's local audio file as multipart field "file" under the current user and
     * record id, then starts polling for the audio url.
     */
    private void uploadMp3ToOss(Read note) {

        // getFileUrl is used as a local file path here.
        File file = new File(note.getFileUrl());

        RequestBody requestFile = RequestBody.create(MediaType.parse("audio/mp3"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        // Conf.user must be set, which the login check in the share menu requires; the id is
        // parsed as an int.
        ApiServerClient.getInstance(this).upLoadAudioMp32(Conf.user.getUserId()
                , Integer.parseInt(note.getId()), note.getVoice(), false, body, new ResultObserver<>(new ResultListener<ResponseBody>() {

                    @Override
                    public void complete(ResponseBody data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data.string());
                            int code = jsonObject.optInt("code");
                            // Only code 0 starts polling; other codes end here with the loading
                            // dialog still open.
                            if (code == 0) {
                                timerUpload(Integer.parseInt(note.getId()));
                            }
                        } catch (Exception e) {
                            showToast("上传失败:" + e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("上传文件失败：" + e.getLocalizedMessage());
                    }
                }));
    }


    /**
     * Polls the server every three seconds for the record's audio url, after stopping any earlier
     * timer so only one poll runs.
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

        // A fresh Timer is created on each call, because a cancelled Timer cannot be scheduled
        // again.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The tick is counted on the main thread through handlerUpLoad before the query is
                // sent from the timer thread.
                handlerUpLoad.sendEmptyMessage(0);
                queryAudioUrl(id);
            }
        };

        // First run after 3000 ms, then every 3000 ms; with the 20-tick limit that gives up to 20
        // queries over about 60 seconds.
        timer.schedule(timerTask, 3000, 3000);
    }

    /**
     * One polling query: an empty audio url does nothing, so the next tick retries; a non-empty
     * one stops polling and opens the share sheet.
     */
    private void queryAudioUrl(int id) {

        ApiServerClient.getInstance(this).findReadTextById2(id, new ResultObserver<>(new ResultListener<ReadText>() {
            @Override
            public void complete(ReadText data) {
                if (data != null) {
                    if (data.getAudioUrl() != null && data.getAudioUrl().trim().length() > 0) {
                        // Polling is stopped before the share sheet opens, so later ticks do not
                        // open it again.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }

                        if (timerTask != null) {
                            timerTask.cancel();
                            timerTask = null;
                        }

                        // Same local update as the direct path in queryNote: database row, visible
                        // row, then share with the server id and user id.
                        dbManager.updateVoiceUrlAndId("" + data.getId(), "" + data.getId(), data.getAudioUrl());
                        lists.get(currentPosition - 2).setUrl(data.getAudioUrl());
                        adapter.notifyDataSetChanged();

                        Notes notes = new Notes();
                        notes.set_id(data.getId() + "");
                        notes.setUserId(data.getUserId());
                        shareVoice(notes);
                    }

                }
            }

            // An error closes the loading dialog, but the timer is not cancelled here, so later
            // ticks keep querying.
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
     * Creates a server record from the reading's content, title, voice and mark plus the global
     * yindiao, yusu and yinliang settings, then uploads the audio under the new id.
     */
    private void insertNote(final Read note) {
        // The three BaseVoiceInfo values are parsed as ints before the request is built, and a
        // non-numeric value throws here.
        ApiServerClient.getInstance(this).addReadText2(note.getContent(), note.getTitle()
                , "android", Integer.parseInt(BaseVoiceInfo.yindiao), Integer.parseInt(BaseVoiceInfo.yusu), Integer.parseInt(BaseVoiceInfo.yinliang)
                , note.getVoice(), false, "", Conf.user.getUserId(), note.getMark(), ""
                , "", new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data.string());
                            int code = jsonObject.optInt("code");
                            if (code == 0) {
                                // The database row is found by its old id and given the server id
                                // from data, with an empty url until polling finds the audio url.
                                dbManager.updateVoiceUrlAndId(note.getId(), jsonObject.optInt("data") + "", "");
                                lists.get(currentPosition - 2).setId(jsonObject.optInt("data") + "");
                                adapter.notifyDataSetChanged();

                                // The new id must also be set on note, because uploadMp3ToOss
                                // reads the id from it.
                                note.setId(jsonObject.optInt("data") + "");

                                // Any exception in this reply is swallowed, leaving the loading
                                // dialog open with no upload.
                                uploadMp3ToOss(note);
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("上传文件失败：" + e.getLocalizedMessage());
                    }
                }));
    }

    /**
     * Closes the loading dialog and shows the share sheet for the row at currentPosition - 2,
     * using note's server id for the link-based targets.
     */
    private void shareVoice(final Notes note) {
        if (smartDialog != null) {
            smartDialog.cancel();
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this);
        dialog.setContentView(R.layout.dialog_share2);

        FrameLayout bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        bottomSheet.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog.show();

        LinearLayout ll_wx = dialog.findViewById(R.id.ll_wx);
        LinearLayout ll_wx_circle = dialog.findViewById(R.id.ll_wx_circle);
        LinearLayout ll_qq = dialog.findViewById(R.id.ll_qq);
        LinearLayout ll_qzone = dialog.findViewById(R.id.ll_qzone);
        LinearLayout ll_other = dialog.findViewById(R.id.ll_other);
        LinearLayout ll_file = dialog.findViewById(R.id.ll_file);
        LinearLayout ll_mp3 = dialog.findViewById(R.id.ll_mp3);

        // The local-file option is hidden when the row's url starts with "http".
        if (lists.get(currentPosition - 2).getUrl().trim().startsWith("http")) {
            ll_file.setVisibility(View.GONE);
        }

        ll_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                Uri uri;
                // Below API 24 a plain file Uri is used; from API 24 on the file goes through the
                // FileProvider authority named here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(new File(lists.get(currentPosition - 2).getFileUrl()));
                } else {
                    uri = FileProvider.getUriForFile(MainActivity.this, "me.dalretia.text2voice.fileProvider", new File(lists.get(currentPosition - 2).getFileUrl()));
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, "语音朗读助手分享");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, "音频文件分享  #By语音朗读助手APP#");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The chooser is titled with this activity's title.
                startActivity(Intent.createChooser(intent, getTitle()));
            }
        });

        ll_mp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the row's url, which the share path has set to the server's audio url.
                ClipData mClipData = ClipData.newPlainText("text", lists.get(currentPosition - 2).getUrl());
                cm.setPrimaryClip(mClipData);
                showToast("MP3下载链接已经复制到剪贴板");
            }
        });

        // The four platform buttons pass the server id, which sharedToPlatform wraps with
        // getShareId.
        ll_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sharedToPlatform("qq", note.get_id());
            }
        });

        ll_qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sharedToPlatform("qzone", note.get_id());
            }
        });

        ll_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sharedToPlatform("wx", note.get_id());
            }
        });

        ll_wx_circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sharedToPlatform("wx_circle", note.get_id());
            }
        });

        ll_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies a page link built from the wrapped id instead of sending it to an app.
                ClipData mClipData = ClipData.newPlainText("text", "https://voice.example/read/index.html?id=" + getShareId(note.get_id()));
                cm.setPrimaryClip(mClipData);
                showToast("分享链接已经复制到剪贴板");
            }
        });
    }

    /**
     * Builds a link from getShareId(id) and sends it with the Tencent QQ SDK or the WeChat SDK;
     * platform must be "qq", "qzone", "wx" or "wx_circle", and any other value does nothing.
     */
    private void sharedToPlatform(String platform, String id) {
        if (platform.equals("qq")) {
            // 实例化qq分享需要的api
            Tencent mTencent = Tencent.createInstance(getString(R.string.QQ_APP_ID), this);
            final Bundle params = new Bundle();

            // 设置分享的类型
            params.putInt("req_type", 1);

            //分享的标题
            params.putString("title", "语音朗读助手");
            //分享的消息摘要
            params.putString("summary", "点击查看分享内容");
            //点击后的跳转链接
            params.putString("targetUrl", "https://voice.example/voice/index.html?id=" + getShareId(id));
            // 分享的图片链接
            params.putString("imageUrl", "https://voice.example/images/icon_share_bg.png");

            // 分享显示的名称
            params.putString("appName", "语音朗读助手");
            // Hides the Qzone option inside the QQ share screen.
            params.putInt("cflag", QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);

            // Result callbacks are empty, so success, error and cancel all look the same to the
            // user.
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
            final Bundle params = new Bundle();
            // Qzone takes a list of image urls, unlike QQ's single imageUrl string.
            params.putInt("req_type", QzoneShare.SHARE_TO_QZONE_TYPE_NO_TYPE);

            //分享的标题
            params.putString("title", "语音朗读助手");
            //分享的消息摘要
            params.putString("summary", "点击查看分享内容");
            //点击后的跳转链接
            params.putString("targetUrl", "https://voice.example/voice/index.html?id=" + getShareId(id));
            ArrayList<String> sbs = new ArrayList<>();
            sbs.add("https://voice.example/images/icon_share_bg.png");
            params.putStringArrayList("imageUrl", sbs);
            // 分享显示的名称
            params.putString("appName", "语音朗读助手");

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
            // The WeChat API is created from the APP_ID string resource on each share.
            IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://voice.example/voice/index.html?id=" + getShareId(id);
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "语音朗读助手 ";
            msg.description = "点击查看分享内容";
            Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_share_bg);
            //  压缩分享的缩略图
            msg.thumbData = Utils.bmpToByteArray(thumb, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("webpage");
            req.message = msg;
            // WXSceneSession sends to a chat; the "wx_circle" branch below differs mainly by using
            // WXSceneTimeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.userOpenId = getString(R.string.APP_ID);

            api.sendReq(req);
        } else if (platform.equals("wx_circle")) {
            IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://voice.example/voice/index.html?id=" + getShareId(id);
            // The web page is attached after construction here, but it ends up in the same
            // mediaObject as the constructor form above.
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = webpage;
            msg.title = "语音朗读助手";
            msg.description = "点击查看分享内容";
            Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_share_bg);
            //  压缩分享的缩略图
            msg.thumbData = Utils.bmpToByteArray(thumb, true);


            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("webpage");
            req.message = msg;
            // Posts to the timeline instead of a chat.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;

            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);
        }
    }

    /**
     * Wraps the id between Utils.getRandomString(6) and Utils.getRandomString(10), then appends
     * "." and the id's length; for id "57" that is the first random part, "57", the second random
     * part, then ".2".
     */
    private String getShareId(String text) {
        return Utils.getRandomString(6) + text + Utils.getRandomString(10) + "." + text.length();
    }

    @Override
    public void OnDelClickListener(final int index) {
        // Same row rule as the long-click menu: index is an adapter position, two ahead of lists.
        // As in onItemLongClick, getCount is reset so a new share gets its full 20 ticks.
        getCount = 0;
        currentPosition = index;
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.dialog_info2);
        FrameLayout bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        bottomSheet.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog.show();

        LinearLayout ll_del = dialog.findViewById(R.id.ll_del);
        LinearLayout ll_copy = dialog.findViewById(R.id.ll_copy);
        LinearLayout ll_share = dialog.findViewById(R.id.ll_share);
        LinearLayout ll_modify = dialog.findViewById(R.id.ll_modify);

        ll_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the row's text content, not its url.
                ClipData clip = ClipData.newPlainText("text", lists.get(index - 2).getContent());
                cmb.setPrimaryClip(clip);
                showToast("文字已经复制到剪贴板");
            }
        });
        ll_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same order as the long-click menu: the server delete and the database delete
                // read the row before it leaves lists.
                delOssAndDB(lists.get(index - 2));
                dbManager.delVoice(lists.get(index - 2));
                lists.remove(index - 2);
                adapter.notifyDataSetChanged();
            }
        });
        ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Sharing from this menu has the same login requirement as the long-click menu.
                if (!Conf.login) {
                    showToast("分享请登录");
                    MainActivity.this.startActivity(new Intent(MainActivity.this, Login2Activity.class));
                } else {
                    queryNote(lists.get(index - 2));
                }
            }
        });
        ll_modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The lists index, index - 2, is passed on.
                showModifyDialog(index - 2);
            }
        });
    }
}
