/*
 * Shows the signed-in user's saved text-to-speech records as a paged list and offers per-row
 * actions: playing, reading, copying, deleting, sharing, and saving the audio, an image or a
 * video. getList fills lists page by page through ApiServerClient, driven by the recycler view's
 * refresh and load-more callbacks. Item clicks open playback, while long clicks and delete clicks
 * open a bottom-sheet menu for that row. Server-backed share actions go through queryNote, which
 * re-fetches the record and calls shareVoice, where the activity-wide type field picks the
 * outcome. File results are streamed to storage by three AsyncTask subclasses showing a progress
 * dialog. Rows map to lists at adapter position minus 2.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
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
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.txtreader.ui.HwTxtPlayActivity;

import java.io.Closeable;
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

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.ReadListAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.RemoteTextLoader;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.base.Constant;
import me.dalretia.voiceread.utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Registers itself as the listener for the recycler view's loading, the adapter's click,
 * long-click and delete callbacks, EasyPermissions results and the policy dialog, so all of that
 * flow comes back into this one activity.
 */
public class MyListActivity extends BaseActivity implements View.OnClickListener, SmartRecyclerview.LoadingListener,
        BaseSmartAdapter.OnRecyclerViewItemClickListener, BaseSmartAdapter.OnRecyclerViewItemLongClickListener, ReadListAdapter.OnDelClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick {

    /**
     * Bound by ButterKnife in onCreate; null until then, so initView must run after the bind.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.recyclerView)
    SmartRecyclerview recyclerView;

    /**
     * Adapter over lists with row layout item_read3; it must be notified after every change to
     * lists for rows to stay in step.
     */
    private ReadListAdapter adapter;
    /**
     * Backing list shared with ReadListAdapter: filled by getList, shortened by the delete action
     * and passed whole to the player screen. Index i is shown at adapter position i + 2.
     */
    private ArrayList<VoiceText> lists = new ArrayList<>();
    /**
     * Next page number for load-more. It is reset to 0 on a refresh and advanced by getList after
     * each page that is not empty.
     */
    private int pNum = 0;
    /**
     * Second-resolution timestamp pattern for download file names; two downloads started within
     * the same second get the same name, and the later task deletes the earlier file before
     * writing.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    private View headView;
    /**
     * Action picked in the row menu ("share", "video", "image" or "url"). It is set before
     * queryNote and read only later in the asynchronous callbacks and shareVoice, so it must be
     * assigned first.
     */
    private String type = "share";
    /**
     * Selects textToImage when equal to "text" and textToImageV2 otherwise, decides whether the
     * delete entry calls delOssAndDB, and is inserted as a path segment in the share links built
     * in sharedToPlatform.
     */
    private String urlType = "teacherV2";
    /**
     * Message view inside the loading dialog that queryNote creates; it is replaced each time
     * queryNote runs.
     */
    private TextView tv_progress;
    /**
     * Loading dialog of the most recent queryNote; shareVoice and the failure paths of queryNote
     * cancel it.
     */
    private SmartDialog smartDialog;
    private TextView tv_add;
    /**
     * Adapter position of the row whose menu was last opened; sharedToPlatform reads the share
     * title from lists at curPosition - 2, not from the position passed through shareVoice.
     */
    private int curPosition = 0;
    /**
     * Policy entries describing the storage permission, passed to EasyPermissions and
     * AppSettingsDialog; initView fills it before any menu action can ask for the permission.
     */
    private ArrayList<PermissionPolicy> list;
    /**
     * The one permission checked before any action that writes files to external storage.
     */
    private String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    //存储权限
    public static final int STORAGE_PERM = 126;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_list);
        // Binding has to come before initView, which dereferences the bound toolbar and
        // recyclerView.
        ButterKnife.bind(this);

        initView();
    }


    /**
     * Sets up the toolbar, the recycler view with its header, the adapter and its three listeners,
     * starts the first load, and then builds the storage policy entry.
     */
    private void initView() {
        toolbar.setTitle("我的云空间");
        toolbar.setContentInsetStartWithNavigation(0);
        // getColor(int) on Resources is the pre-theme overload; the same call is used for the
        // sheet backgrounds in showMenu and shareVoice.
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes this screen without any result.
                finish();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Constant.REFRESH and Constant.LOADMORE choose the spinner styles for pull-to-refresh and
        // for load-more.
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        // With this listener set, the recycler view's pull-down calls onRefresh and reaching the
        // end calls onLoadMore.
        recyclerView.setLoadingListener(this);
        headView = View.inflate(this, R.layout.layout_listheadview, null);
        // This header is one of the rows that come before the data, which is why every handler
        // subtracts 2 from the adapter position.
        recyclerView.addHeaderView(headView);

        adapter = new ReadListAdapter(this, R.layout.item_read3, lists);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        // The delete button of a row is routed to OnDelClickListener, which opens the same menu as
        // a long click.
        adapter.setOnDelClickListener(this);

        recyclerView.refresh(); //首次加载

        list = new ArrayList<>();
        // 存储权限
        PermissionPolicy policy = new PermissionPolicy();
        policy.setPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        policy.setTitle("存储权限");
        policy.setDes("用于将音频/图片/视频文件保存到手机中，便于分享。");
        policy.setIcon(R.mipmap.icon_storage);
        // setRequest(true) marks this entry as one that is asked for, for the policy dialog shown
        // with the permission request.
        policy.setRequest(true);
        list.add(policy);
    }

    /**
     * EasyPermissions calls this method after all permissions requested with STORAGE_PERM have
     * been granted through its request flow.
     */
    @AfterPermissionGranted(STORAGE_PERM)
    private void onStoragePermissionGranted() {
        // The user repeats the menu action once storage is granted.
    }

    /**
     * Requests storage through EasyPermissions only when it is missing, passing the rationale text
     * and the policy list; the result comes back through onRequestPermissionsResult. After a grant
     * the user has to pick the menu entry again.
     */
    public void getPermission(int position) {
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "文字", STORAGE_PERM, list, perms);
        }
    }

    /**
     * Requests 20 records per page for Conf.user, which must be set before this runs. Page 0
     * replaces lists and any other page appends to it. For example, a refresh returning 20 records
     * leaves pNum at 1, so the next load-more asks for page 1 and, if that page is empty, pNum
     * stays 1.
     */
    private void getList(int pageNum) {
        ApiServerClient.getInstance(this).findAllTextByPage(Conf.user.getUserId(), pageNum, 20,
                new ResultObserver<List<VoiceText>>(new ResultListener<List<VoiceText>>() {
                    @Override
                    public void complete(List<VoiceText> voiceList) throws IOException {
                        // Clearing before adding keeps a refresh from mixing old rows with the new
                        // first page; pNum is reset so the increment below makes it 1.
                        if (pageNum == 0) {
                            lists.clear();
                            pNum = 0;
                        }
                        // A null result adds nothing but still goes through the else branch below.
                        if (voiceList != null && voiceList.size() > 0) {
                            lists.addAll(voiceList);
                        }
                        // An empty page ends the load-more spinner and leaves pNum as it was. On a
                        // refresh the cleared list is shown and the refresh spinner stops.
                        if (voiceList != null && voiceList.size() == 0) {
                            recyclerView.loadMoreComplete();
                            if (pageNum == 0) {
                                adapter.notifyDataSetChanged();
                                recyclerView.refreshComplete();
                            }
                        } else {
                            // pNum advances on every non-empty or null result; a refresh starts
                            // it again. onLoadMore requests page pNum.
                            pNum++;
                            adapter.notifyDataSetChanged();
                            recyclerView.refreshComplete();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        System.out.println(e.getLocalizedMessage());
                        // An error stops the refresh or load-more spinner but leaves the list
                        // and pNum unchanged.
                        if (pageNum == 0) {
                            recyclerView.refreshComplete();
                        } else {
                            recyclerView.loadMoreComplete();
                        }
                    }
                }));
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Opens PlayListVoiceActivity for the tapped record, passing its audio URL, content, duration
     * and voicer, plus the whole list and the list index. For example, adapter position 2 opens
     * lists[0]. A record with a blank audio URL only shows a toast.
     */
    @Override
    public void onItemClick(View view, int position) {
        // TextUtils.isEmpty treats both null and "" as blank, so either one takes the toast
        // branch.
        if (!TextUtils.isEmpty(lists.get(position - 2).getAudioUrl())) {
            Intent intent = new Intent(MyListActivity.this, PlayListVoiceActivity.class);
            intent.putExtra("url", lists.get(position - 2).getAudioUrl());
            intent.putExtra("content", lists.get(position - 2).getContent());
            intent.putExtra("time", lists.get(position - 2).getAudioDuration());
            intent.putExtra("voicer", lists.get(position - 2).getVoicer());
            intent.putExtra("list", lists);
            // The player gets the index already shifted by 2, so it can address the same entry in
            // the list it received.
            intent.putExtra("position", position - 2);
            startActivity(intent);
        } else {
            showToast("无效音频文件");
        }
    }

    /**
     * Fetches text stored at ossUrl and sends its data field to image synthesis, using objectId as
     * the record id string. A success code from synthesis starts DownloadImageTask with the
     * returned image URL, which saves the image under DCIM.
     */
    private void getOSSText2(String ossUrl, final String audioUrl, final int objectId, final int pos) {
        ApiServerClient.getInstance(this).getOSSText(ossUrl, new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) throws IOException {
                try {
                    // responseBody.string() reads the whole body at once; a body that is not JSON
                    // throws here and lands in the outer catch with a toast.
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    int code = jsonObject.optInt("code");
                    // A non-zero code ends here without a message. An unparsable body and
                    // failures of the image call show a toast.
                    if (code == 0) {
                        // Both branches pass the same fixed layout arguments; only the endpoint
                        // differs, chosen by urlType.
                        if (urlType.equals("text")) {
                            ApiServerClient.getInstance(MyListActivity.this).textToImage("" + objectId,
                                    Conf.user.getUserId(),
                                    jsonObject.getString("data"),
                                    1000,
                                    "#fffcf6",
                                    "黑体",
                                    "#645647",
                                    30,
                                    20,
                                    false,
                                    new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
                                        @Override
                                        public void complete(ResponseBody responseBody) throws IOException {
                                            try {
                                                JSONObject imageJson = new JSONObject(responseBody.string());
                                                if (imageJson.optInt("code") == 0) {
                                                    String imageUrl = imageJson.optString("data");
                                                    // The image URL comes from the data field as a plain
                                                    // string; DownloadImageTask shows its own progress
                                                    // dialog and toast.
                                                    new DownloadImageTask(imageUrl).execute();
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
                            ApiServerClient.getInstance(MyListActivity.this).textToImageV2("" + objectId,
                                    Conf.user.getUserId(),
                                    jsonObject.getString("data"),
                                    1000,
                                    "#fffcf6",
                                    "黑体",
                                    "#645647",
                                    30,
                                    20,
                                    false,
                                    new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
                                        @Override
                                        public void complete(ResponseBody responseBody) throws IOException {
                                            try {
                                                JSONObject imageJson = new JSONObject(responseBody.string());
                                                if (imageJson.optInt("code") == 0) {
                                                    String imageUrl = imageJson.optString("data");
                                                    new DownloadImageTask(imageUrl).execute();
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
                } catch (Exception e) {
                    showToast("合成图片失败：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failed text fetch is only printed; no toast is shown and no image request is
                // made.
                System.out.println(e.getLocalizedMessage());
            }
        }));
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Saved so sharedToPlatform can later read the title of this same row after the menu and
        // share sheet have closed.
        curPosition = position;
        showMenu(position);
    }

    @Override
    public void onRefresh() {
        // Page 0 makes getList clear lists and reset pNum before adding the fresh results.
        getList(0); //刷新为首页
    }

    @Override
    public void onLoadMore() {
        // pNum already names the next page, because getList advances it after each page that is
        // not empty.
        getList(pNum);
    }

    @Override
    public void OnDelClickListener(int position) {
        // Same effect as a long click: the delete button opens the menu and deleting happens only
        // from its delete entry.
        curPosition = position;
        showMenu(position);
    }

    /**
     * Builds the per-row bottom-sheet menu and wires each entry. Each handler dismisses the sheet
     * and works on lists.get(position - 2) for the position captured when the menu opened. Entries
     * that write files check the storage permission, and the share, video, image and info entries
     * need Conf.login.
     */
    private void showMenu(final int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.dialog_menushare);
        View view = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        // Clearing the Material sheet container's background lets the background of
        // dialog_menushare show instead.
        view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog.show();

        LinearLayout ll_del = dialog.findViewById(R.id.ll_del);
        LinearLayout ll_copy = dialog.findViewById(R.id.ll_copy);
        LinearLayout ll_share = dialog.findViewById(R.id.ll_share);
        LinearLayout ll_3 = dialog.findViewById(R.id.ll_line3);
        LinearLayout ll_send = dialog.findViewById(R.id.ll_send);
        LinearLayout ll_info = dialog.findViewById(R.id.ll_info);
        final LinearLayout ll_wx = dialog.findViewById(R.id.ll_wx);
        final LinearLayout ll_qq = dialog.findViewById(R.id.ll_qq);
        LinearLayout ll_download = dialog.findViewById(R.id.ll_download);
        LinearLayout ll_video = dialog.findViewById(R.id.ll_video);
        LinearLayout ll_mp3 = dialog.findViewById(R.id.ll_mp3);
        LinearLayout ll_image = dialog.findViewById(R.id.ll_image);
        LinearLayout ll_read_mode = dialog.findViewById(R.id.ll_read_mode);

        // The MP3 entry is hidden in this menu; the MP3 link is offered from the share sheet and
        // the info entry instead.
        ll_mp3.setVisibility(View.GONE);

        ll_read_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Content counts as a remote text file only when it both starts with the fixed OSS
                // prefix and ends with .txt after trimming; failing either test means the content
                // itself is the text.
                if (!lists.get(position - 2).getContent().trim().startsWith("https://text2voice.oss-cn-beijing.aliyuncs.com") || !lists.get(position - 2).getContent().trim().endsWith(".txt")) {
                    Utils.writeTxt(MyListActivity.this, lists.get(position - 2).getContent());
                    // After writeTxt, the reader opens user.txt in the app's external files
                    // directory; getOSSTextMode opens the same path, so both routes share one
                    // file.
                    String path = getExternalFilesDir("").getPath() + "/" + "user.txt";
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        HwTxtPlayActivity.loadTxtFile(MyListActivity.this, path);
                    } else {
                        showToast("文件不存在");
                    }
                } else {
                    getOSSTextMode(lists.get(position - 2).getContent().trim());
                }
            }
        });

        ll_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // RemoteTextLoader.resolve hands the callback the text to copy; a null result is
                // copied as an empty string so setPrimaryClip still gets a valid clip.
                RemoteTextLoader.resolve(MyListActivity.this, lists.get(position - 2).getContent(), text -> {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("text", text == null ? "" : text);
                    cm.setPrimaryClip(mClipData);
                    showToast("文字已经复制到剪贴板");
                });
            }
        });

        ll_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The server copy is deleted only when urlType is "text"; in every case the row is
                // removed locally at once, without waiting for the server reply.
                if (urlType.equals("text")) {
                    delOssAndDB(lists.get(position - 2));
                }
                // Removing by index and then notifyDataSetChanged re-binds all rows, so positions
                // below the removed row shift up by one for later menus.
                lists.remove(position - 2);
                adapter.notifyDataSetChanged();
            }
        });

        ll_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Shares the audio URL as plain text through the system chooser; this entry needs
                // neither login nor storage permission, and a null URL is sent as the text "null".
                String audioUrl = lists.get(position - 2).getAudioUrl();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "音频MP3文件下载地址：" + audioUrl);
                startActivity(Intent.createChooser(intent, "分享"));
            }
        });

        ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // type must be set before queryNote, because queryNote's callback and shareVoice
                // read the field later to choose the share sheet.
                type = "share"; //分享
                if (TextUtils.isEmpty(lists.get(position - 2).getAudioUrl())) {
                    showToast("无效音频文件");
                } else {
                    // Sharing needs a login; without one the user is sent to Login2Activity and
                    // has to start the action again afterwards.
                    if (!Conf.login) {
                        showToast("分享请登录");
                        Intent intent = new Intent(MyListActivity.this, Login2Activity.class);
                        startActivity(intent);
                    } else {
                        queryNote(lists.get(position - 2), position);
                    }
                }
            }
        });

        ll_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The video is saved under DCIM, so this entry needs both a login and the storage
                // permission before queryNote runs.
                type = "video";

                if (!Conf.login) {
                    showToast("请登录");
                    Intent intent = new Intent(MyListActivity.this, Login2Activity.class);
                    startActivity(intent);
                } else {
                    if (EasyPermissions.hasPermissions(MyListActivity.this, perms)) {
                        queryNote(lists.get(position - 2), position);
                    } else {
                        getPermission(position);
                    }
                }
            }
        });

        ll_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads the MP3 into Conf.VOICE_PATH and shares the file with shareFileToWx
                // from DownloadTask.onPostExecute; without permission it only asks, and the entry
                // must be picked again.
                dialog.dismiss();
                if (EasyPermissions.hasPermissions(MyListActivity.this, perms)) {
                    new DownloadTask(position, lists.get(position - 2), "wx").execute();
                } else {
                    getPermission(position);
                }
            }
        });

        ll_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the wx entry, except that the finished download goes to shareFileToQQ.
                dialog.dismiss();
                if (EasyPermissions.hasPermissions(MyListActivity.this, perms)) {
                    new DownloadTask(position, lists.get(position - 2), "qq").execute();
                } else {
                    getPermission(position);
                }
            }
        });

        ll_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Image synthesis saves a PNG under DCIM, so login and the storage permission are
                // both checked first.
                type = "image";
                if (!Conf.login) {
                    showToast("请登录");
                    Intent intent = new Intent(MyListActivity.this, Login2Activity.class);
                    startActivity(intent);
                } else {
                    if (EasyPermissions.hasPermissions(MyListActivity.this, perms)) {
                        queryNote(lists.get(position - 2), position);
                    } else {
                        getPermission(position);
                    }
                }
            }
        });

        ll_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (EasyPermissions.hasPermissions(MyListActivity.this, perms)) {
                    // Only audio URLs starting with http are downloaded; any other value does
                    // nothing and shows no message, and a null URL would throw here.
                    if (lists.get(position - 2).getAudioUrl().startsWith("http")) {
                        new DownloadTask(position, lists.get(position - 2), "download").execute();
                    }
                } else {
                    getPermission(position);
                }
            }
        });

        ll_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // type "url" makes shareVoice copy the MP3 link and show showMP3Tips, after
                // queryNote has confirmed the record on the server.
                type = "url";
                if (!Conf.login) {
                    showToast("请登录");
                    Intent intent = new Intent(MyListActivity.this, Login2Activity.class);
                    startActivity(intent);
                } else {
                    queryNote(lists.get(position - 2), position);
                }
            }
        });
    }

    /**
     * Shows where a downloaded MP3 was saved in a dialog that cannot be cancelled by back or by
     * tapping outside; only the tv_update view closes it. The local smartDialog shadows the field,
     * so queryNote's dialog is left alone.
     */
    private void showPath(String path) {
        SmartDialog smartDialog = new SmartDialog(this, R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
        smartDialog.setCancelable(false);
        smartDialog.setCanceledOnTouchOutside(false);
        smartDialog.show();

        TextView tv_no = smartDialog.findViewById(R.id.tv_update);
        TextView tv_title = smartDialog.findViewById(R.id.tv_title);
        TextView tv_update_content = smartDialog.findViewById(R.id.tv_text);
        TextView tv_path = smartDialog.findViewById(R.id.tv_path);

        // dialog_duoyinzi is shared with showMP3Tips; the path view is hidden because the path is
        // written into tv_text instead.
        tv_path.setVisibility(View.GONE);
        // A scrolling movement method lets a long path scroll inside the fixed-height text view.
        tv_update_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_title.setText("下载成功");

        tv_update_content.setText("文件保存在：" + path);

        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smartDialog.dismiss();
            }
        });
    }

    /**
     * Fetches the text of a remote .txt record, writes its data field through Utils.writeTxt and
     * opens user.txt in HwTxtPlayActivity, the same file the inline-text route of the read-mode
     * entry uses.
     */
    private void getOSSTextMode(String ossTextUrl) {
        ApiServerClient.getInstance(this).getOSSText(ossTextUrl, new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    int code = jsonObject.optInt("code");
                    // A non-zero code ends here without a message, and an unparsable body shows a
                    // toast. In both cases the reader is not opened.
                    if (code == 0) {
                        Utils.writeTxt(MyListActivity.this, jsonObject.getString("data"));
                        String path = getExternalFilesDir("").getPath() + "/" + "user.txt";

                        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                            HwTxtPlayActivity.loadTxtFile(MyListActivity.this, path);
                        } else {
                            showToast("文件不存在");
                        }
                    }
                } catch (Exception e) {
                    showToast("读取文本失败：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                // A network failure is only printed; the reader does not open and no toast
                // appears.
                System.out.println(e.getLocalizedMessage());
            }
        }));
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * When any denied permission is marked permanently denied, the dialog that leads to system
     * settings is shown with STORAGE_PERM as its request code, which onActivityResult checks for.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            //权限被永久拒绝时引导用户去设置页开启
            new AppSettingsDialog.Builder(this)
                    .build().show(STORAGE_PERM, list, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions dispatch to onPermissionsGranted or onPermissionsDenied
        // and to the method annotated with AfterPermissionGranted(STORAGE_PERM).
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    @Override
    public void policyCancelClick(int requestCode) {

    }

    /**
     * Handles the return from the settings screen opened by onPermissionsDenied: with storage now
     * granted it opens ListActivity for a result with request code 2013, otherwise it asks again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == STORAGE_PERM) {
            if (EasyPermissions.hasPermissions(MyListActivity.this, perms)) {
                Intent intent = new Intent(MyListActivity.this, ListActivity.class);
                startActivityForResult(intent, 2013);
            } else {
                getPermission(0);
            }
        }
    }

    /**
     * Shares a local audio file to a WeChat chat session. It acts only when checkVersionValid and
     * checkAndroidNotBelowN both pass; otherwise nothing happens and no message is shown.
     */
    private void shareFileToWx(String shareFile) {
        if (checkVersionValid(this) && checkAndroidNotBelowN()) {

            // The file is exposed as a content URI through the app's FileProvider authority, and
            // read access is granted to the com.tencent.mm package because that app opens the URI
            // outside this process.
            final Uri shareUri = FileProvider.getUriForFile(this, "me.dalretia.text2voice.fileProvider", new File(shareFile));
            grantUriPermission("com.tencent.mm", shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));

            WXFileObject fileObject = new WXFileObject();
            fileObject.filePath = shareUri.toString();

            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.mediaObject = fileObject;
            // The title is the part after the last slash; for example, a path ending in /x.mp3
            // gives "x.mp3".
            mediaMessage.title = shareFile.substring(shareFile.lastIndexOf("/") + 1);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // buildTransaction comes from the app's own Utils here, while sharedToPlatform uses
            // the voiceread Utils for the same purpose.
            req.transaction = me.dalretia.text2voice.utils.Utils.buildTransaction("music");
            req.message = mediaMessage;
            // WXSceneSession targets a single chat, not the timeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);
        }
    }

    /**
     * Returns true when the installed WeChat reports an SDK API level at or above the fixed
     * threshold; a lower value blocks file sharing in shareFileToWx.
     */
    public boolean checkVersionValid(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
        if (api.getWXAppSupportAPI() < 654314752) {
            return false;
        }
        return true;
    }

    public boolean checkAndroidNotBelowN() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return true;
        }
        return false;
    }

    /**
     * Sends the audio file straight to QQ by explicit package and activity name. From Android N on
     * the file goes through the FileProvider as a content URI; before N a file URI is used.
     */
    private void shareFileToQQ(String shareFile) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        File file = new File(shareFile);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "me.dalretia.text2voice.fileProvider", file);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        share.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An explicit class name skips the system chooser; startActivity needs that activity to
        // exist on the device.
        share.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        startActivity(share);
    }

    /**
     * Asks the server to delete the record by id together with its audio URL, or an empty string
     * when it is blank. A success code shows a toast; other codes, parse errors and network errors
     * are only printed.
     */
    private void delOssAndDB(VoiceText voice) {
        String url = "";
        if (!TextUtils.isEmpty(voice.getAudioUrl())) {
            url = voice.getAudioUrl();
        }
        try {
            ApiServerClient.getInstance(MyListActivity.this).delReadText(voice.getId(), url, new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
                @Override
                public void complete(ResponseBody responseBody) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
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
     * Shows a loading dialog, checks the row's audio URL locally, then re-fetches the record by id
     * and calls shareVoice only when the server copy still has a non-blank audio URL.
     */
    private void queryNote(VoiceText voice, final int position) {
        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        // This loading dialog is cancelled in shareVoice, or here when the lookup fails, the
        // fetched record has a blank audio URL, or the audio URL cannot be looked up.
        smartDialog.show();
        tv_progress = smartDialog.findViewById(R.id.tv_progress);
        tv_progress.setText("正在处理分享中...");
        // Only the id of the row is sent to the server; the fetched record is used just to confirm
        // the audio URL and its id.
        final int id = voice.getId();

        if (!TextUtils.isEmpty(voice.getAudioUrl())) {
            // A non-blank URL that does not start with http closes the dialog with no message; a
            // blank one gets the toast below.
            if (voice.getAudioUrl().trim().startsWith("http")) {
                ApiServerClient.getInstance(this).findReadTextById(id, new ResultObserver<VoiceText>(new ResultListener<VoiceText>() {
                    @Override
                    public void complete(VoiceText voice) {
                        // Checks the fresh server copy, not the row in lists, so a record whose
                        // audio has since been removed stops here.
                        if (voice != null && voice.getAudioUrl() != null && voice.getAudioUrl().trim().length() > 0) {
                            if (type.equals("share")) {
                                // The four recognised types all call shareVoice the same way;
                                // shareVoice itself branches on type.
                                shareVoice(voice.getId() + "", position);
                            } else if (type.equals("url")) {
                                shareVoice(voice.getId() + "", position);
                            } else if (type.equals("video")) {
                                shareVoice(voice.getId() + "", position);
                            } else if (type.equals("image")) {
                                shareVoice(voice.getId() + "", position);
                            }
                        } else {
                            smartDialog.cancel();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        System.out.println("查询失败：" + e.getLocalizedMessage());
                        smartDialog.cancel();
                    }
                }));
            } else {
                smartDialog.cancel();
            }
        } else {
            smartDialog.cancel();
            showToast("无效音频合成文件");
        }
    }

    /**
     * Closes queryNote's loading dialog and acts on type: "share" opens the platform sheet, "url"
     * copies the MP3 link, and "video" and "image" start server-side synthesis for the row at
     * position - 2.
     */
    private void shareVoice(final String id, final int position) {
        if (smartDialog != null) {
            smartDialog.cancel();
        }

        switch (type) {
            case "share":
                final BottomSheetDialog dialog = new BottomSheetDialog(MyListActivity.this);
                dialog.setContentView(R.layout.dialog_share);
                View view = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
                // As in showMenu, the Material container is cleared so the dialog_share layout's
                // own background shows.
                view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                dialog.show();

                LinearLayout ll_wx = dialog.findViewById(R.id.ll_wx);
                LinearLayout ll_pyq = dialog.findViewById(R.id.ll_wx_circle);
                LinearLayout ll_qq = dialog.findViewById(R.id.ll_qq);
                LinearLayout ll_qzone = dialog.findViewById(R.id.ll_qzone);
                LinearLayout ll_other = dialog.findViewById(R.id.ll_other);
                LinearLayout ll_mp3 = dialog.findViewById(R.id.ll_mp3);

                ll_mp3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the audio URL stored in lists, not a URL from the server lookup
                        // in queryNote.
                        ClipData mClipData = ClipData.newPlainText("text", lists.get(position - 2).getAudioUrl());
                        cm.setPrimaryClip(mClipData);
                        showToast("MP3下载链接已经复制到剪贴板");
                    }
                });

                ll_qq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Each platform entry passes the record id, which sharedToPlatform turns
                        // into a share link through getShareId.
                        sharedToPlatform("qq", id);
                    }
                });

                ll_qzone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        sharedToPlatform("qzone", id);
                    }
                });

                ll_wx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        sharedToPlatform("wx", id);
                    }
                });

                ll_pyq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        sharedToPlatform("wx_circle", id);
                    }
                });

                ll_other.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // The copied link carries getShareId(id) rather than the raw id, and
                        // always uses the text page path regardless of urlType.
                        ClipData mClipData = ClipData.newPlainText("text", "https://share.example/text/index.html?id=" + getShareId(id));
                        cm.setPrimaryClip(mClipData);
                        showToast("分享链接已经复制到剪贴板");
                    }
                });
                break;
            case "url":
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard gets the raw MP3 URL, and showMP3Tips then displays the same URL
                // with usage hints.
                ClipData mClipData = ClipData.newPlainText("text", lists.get(position - 2).getAudioUrl());
                cm.setPrimaryClip(mClipData);
                showToast("MP3链接已经复制到剪贴板");
                showMP3Tips(lists.get(position - 2).getAudioUrl());
                break;
            case "video":
                // Only the record id is sent for video synthesis; the audio URL argument goes
                // along but getVideo builds its request from the id.
                getVideo(lists.get(position - 2).getAudioUrl(), lists.get(position - 2).getId());
                break;
            case "image":
                // position is passed on so getImage can read the row's content and decide whether
                // the text is stored remotely.
                getImage(lists.get(position - 2).getAudioUrl(), lists.get(position - 2).getId(), position);
                break;
        }
    }

    /**
     * Asks the server to build a video from the record id and, on code 0, downloads data.videoUrl
     * with DownloadVideoTask. A response with no data object makes optJSONObject return null, and
     * the resulting exception ends in the failure toast.
     */
    private void getVideo(String audioUrl, int id) {
        ApiServerClient.getInstance(MyListActivity.this).audioToVideo(id, new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        String videoUrl = jsonObject.optJSONObject("data").optString("videoUrl");
                        new DownloadVideoTask(videoUrl).execute();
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

    // 文本存放在OSS上时先取回文本再合成图片
    private void getImage(final String audioUrl, final int id, int position) {
        // Content that both starts with the OSS prefix and ends with .txt is fetched first by
        // getOSSText2; anything else is sent to synthesis as the text itself.
        if (lists.get(position - 2).getContent().trim().startsWith("https://text2voice.oss-cn-beijing.aliyuncs.com") && lists.get(position - 2).getContent().trim().endsWith(".txt")) {
            getOSSText2(lists.get(position - 2).getContent().trim(), audioUrl, id, position);
        } else {
            // Same fixed arguments as in getOSSText2; only the source of the text differs.
            if (urlType.equals("text")) {
                ApiServerClient.getInstance(MyListActivity.this).textToImage("" + id,
                        Conf.user.getUserId(),
                        lists.get(position - 2).getContent(),
                        1000,
                        "#fffcf6",
                        "黑体",
                        "#645647",
                        30,
                        20,
                        false,
                        new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
                            @Override
                            public void complete(ResponseBody responseBody) throws IOException {
                                try {
                                    JSONObject jsonObject = new JSONObject(responseBody.string());
                                    if (jsonObject.optInt("code") == 0) {
                                        String imageUrl = jsonObject.optString("data");
                                        new DownloadImageTask(imageUrl).execute();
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
                ApiServerClient.getInstance(MyListActivity.this).textToImageV2("" + id,
                        Conf.user.getUserId(),
                        lists.get(position - 2).getContent(),
                        1000,
                        "#fffcf6",
                        "黑体",
                        "#645647",
                        30,
                        20,
                        false,
                        new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
                            @Override
                            public void complete(ResponseBody responseBody) throws IOException {
                                try {
                                    JSONObject jsonObject = new JSONObject(responseBody.string());
                                    if (jsonObject.optInt("code") == 0) {
                                        String imageUrl = jsonObject.optString("data");
                                        new DownloadImageTask(imageUrl).execute();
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
     * Shows the copied MP3 link with usage hints in a dialog that only the tv_update view can
     * close; the local dialog shadows the smartDialog field.
     */
    private void showMP3Tips(String url) {
        SmartDialog smartDialog = new SmartDialog(this, R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
        smartDialog.setCancelable(false);
        smartDialog.setCanceledOnTouchOutside(false);
        smartDialog.show();

        TextView tv_no = smartDialog.findViewById(R.id.tv_update);
        TextView tv_title = smartDialog.findViewById(R.id.tv_title);
        TextView tv_update_content = smartDialog.findViewById(R.id.tv_text);
        TextView tv_path = smartDialog.findViewById(R.id.tv_path);

        tv_path.setVisibility(View.GONE);
        tv_update_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_title.setText("复制链接成功");
        tv_update_content.setText("链接可直接播放，也可以粘贴到浏览器里进行下载，或在电脑浏览器里打开下载MP3文件：\n" + url);

        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smartDialog.dismiss();
            }
        });
    }

    /**
     * Sends a link page for the record to QQ, QZone, a WeChat chat or the WeChat timeline,
     * depending on platform; any other value does nothing. The link is built from urlType and
     * getShareId(id), and the title is the row title at curPosition - 2, or a fixed title when
     * blank.
     */
    private void sharedToPlatform(String platform, String id) {
        if (platform.equals("qq")) { //qq
            Tencent mTencent = Tencent.createInstance(getString(R.string.QQ_APP_ID), this);
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", TextUtils.isEmpty(lists.get(curPosition - 2).getTitle()) ? "文字转语音" : lists.get(curPosition - 2).getTitle());
            params.putString("summary", "点击查看分享内容");
            params.putString("targetUrl", "https://share.example/" + urlType + "/index.html?id=" + getShareId(id));
            params.putString("imageUrl", "https://share.example/images/icon_share_bg.png");
            params.putString("appName", "语音朗读助手");
            // This flag asks the QQ share screen to hide its QZone option, so this entry shares
            // only to QQ.
            params.putInt("cflag", QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
            mTencent.shareToQQ(this, params, new IUiListener() {
                // The share result callbacks are empty, so success, failure and cancel all look
                // the same to this screen.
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
            Bundle bundle = new Bundle();
            // QZone takes its image URLs as a string list under imageUrl, unlike the QQ bundle
            // above, which takes a single string.
            bundle.putInt("req_type", QzoneShare.SHARE_TO_QZONE_TYPE_NO_TYPE);
            bundle.putString("title", TextUtils.isEmpty(lists.get(curPosition - 2).getTitle()) ? "文字转语音" : lists.get(curPosition - 2).getTitle());
            bundle.putString("summary", "点击查看分享内容");
            bundle.putString("targetUrl", "https://share.example/" + urlType + "/index.html?id=" + getShareId(id));
            ArrayList<String> imageUrls = new ArrayList<>();
            imageUrls.add("https://share.example/images/icon_share_bg.png");
            bundle.putStringArrayList("imageUrl", imageUrls);
            bundle.putString("appName", "语音朗读助手");
            mTencent.shareToQzone(this, bundle, new IUiListener() {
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
        } else if (platform.equals("wx")) { //微信好友
            IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://share.example/" + urlType + "/index.html?id=" + getShareId(id);
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = TextUtils.isEmpty(lists.get(curPosition - 2).getTitle()) ? "文字转语音" : lists.get(curPosition - 2).getTitle();
            msg.description = "点击查看分享内容";
            // The thumbnail is decoded from a bundled drawable on each share and converted to
            // bytes for the message.
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_bg);
            msg.thumbData = Utils.bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);

        } else if (platform.equals("wx_circle")) { //发送朋友圈
            IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://share.example/" + urlType + "/index.html?id=" + getShareId(id);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = webpage;
            msg.title = TextUtils.isEmpty(lists.get(curPosition - 2).getTitle()) ? "文字转语音" : lists.get(curPosition - 2).getTitle();
            msg.description = "点击查看分享内容";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_bg);
            msg.thumbData = Utils.bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("webpage");
            req.message = msg;
            // WXSceneTimeline posts to the timeline; apart from that scene, this branch builds the
            // same message as the chat branch.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);
        }
    }

    /**
     * Wraps the id in random padding and appends the id's length so the id can be cut back out of
     * the string. For example, id "123" becomes 6 random characters, "123", 10 random characters
     * and ".3".
     */
    private String getShareId(String id) {
        return Utils.getRandomString(6) + id + Utils.getRandomString(10) + "." + id.length();
    }

    /**
     * Closes a stream without throwing: null is skipped and an IOException from close is
     * swallowed, so the finally blocks can close both streams even when the first close fails.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Downloads the synthesized video into DCIM as an MP4 and passes it to insertVideo.
     */
    class DownloadVideoTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * URL of the synthesized video returned by getVideo; it is read only in doInBackground.
         */
        private String videoUrl;
        private SmartDialog downLoadDialog;
        private String fileName;

        public DownloadVideoTask(String videoUrl) {
            this.videoUrl = videoUrl;
            // The file name is fixed at construction, so doInBackground and onPostExecute build
            // the same DCIM path from it.
            fileName = sdf.format(new Date());
            // Each task owns its own loading dialog, so several downloads can show progress
            // without touching the activity's smartDialog.
            downLoadDialog = new SmartDialog(MyListActivity.this, R.style.loadingDialog, R.layout.layout_loading);
            downLoadDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the dialog is visible
            // before any bytes arrive.
            downLoadDialog.show();
            TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
            tv_progress.setText("下载中");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
            // values[0] is the percentage from publishProgress, for example "下载中：50%" halfway
            // through.
            tv_progress.setText("下载中：" + values[0] + "%");
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            // b is the value returned by doInBackground; both branches close the dialog.
            if (b) {
                TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
                tv_progress.setText("保存视频到相册完成");
                if (downLoadDialog != null) {
                    downLoadDialog.dismiss();
                }
                showToast("保存视频到相册完成");
                // The path has to match the one written in doInBackground exactly, because
                // insertVideo is given only this path string.
                me.dalretia.text2voice.utils.Utils.insertVideo(MyListActivity.this, Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".mp4");
            } else {
                downLoadDialog.dismiss();
                showToast("保存视频失败");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            InputStream is = null;
            OutputStream os = null;
            try {
                URL url = new URL(videoUrl);
                URLConnection conn = url.openConnection();
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".mp4");
                // A file left under the same timestamp name is removed first, so the new download
                // starts from an empty file.
                if (file.exists()) {
                    file.delete();
                }

                // getContentLength returns -1 when the length is unknown; the check in the loop
                // then skips all progress updates.
                int lenghtOfFile = conn.getContentLength();

                // download the file
                is = conn.getInputStream();
                byte data[] = new byte[1024];
                int count;
                long total = 0;

                os = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".mp4");

                // read returns -1 at end of stream, which ends the loop; each chunk writes only
                // count bytes, so a short final read copies no stale bytes.
                while ((count = is.read(data)) > -1) {
                    total += count;
                    os.write(data, 0, count);
                    if (lenghtOfFile > 0) {
                        // total is a long, so total * 100 does not overflow for large files; for
                        // example, 512000 of 1024000 bytes gives (512000 * 100) / 1024000 = 50.
                        int progress = (int) ((total * 100) / lenghtOfFile);
                        publishProgress(progress);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                closeQuietly(is);
                closeQuietly(os);
            }
            // The task reports false after a caught IOException, so onPostExecute skips the
            // completion branch.
            return true;
        }
    }

    /**
     * Same download flow as DownloadVideoTask, but it saves a .png under DCIM and registers it
     * with insertImage; it is used by every image-synthesis path.
     */
    class DownloadImageTask extends AsyncTask<String, Integer, Boolean> {

        private String imageUrl;
        private SmartDialog downLoadDialog;
        private String fileName;

        public DownloadImageTask(String imageUrl) {
            this.imageUrl = imageUrl;
            fileName = sdf.format(new Date());
            downLoadDialog = new SmartDialog(MyListActivity.this, R.style.loadingDialog, R.layout.layout_loading);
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
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (b) {
                TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
                tv_progress.setText("保存图片到相册完成");
                if (downLoadDialog != null) {
                    downLoadDialog.dismiss();
                }
                showToast("保存图片到相册完成");
                // The path is rebuilt from the same fileName and must match the one written in
                // doInBackground.
                me.dalretia.text2voice.utils.Utils.insertImage(MyListActivity.this, Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".png");
            } else {
                downLoadDialog.dismiss();
                showToast("保存图片失败");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            InputStream is = null;
            OutputStream os = null;
            try {
                URL url = new URL(imageUrl);
                URLConnection conn = url.openConnection();
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".png");
                if (file.exists()) {
                    file.delete();
                }

                int lenghtOfFile = conn.getContentLength();

                // download the file
                is = conn.getInputStream();
                byte data[] = new byte[1024];
                int count;
                long total = 0;

                // The FileOutputStream creates the file deleted above; DCIM must already exist on
                // external storage for this to succeed.
                os = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + fileName + ".png");

                while ((count = is.read(data)) > -1) {
                    total += count;
                    os.write(data, 0, count);
                    if (lenghtOfFile > 0) {
                        int progress = (int) ((total * 100) / lenghtOfFile);
                        publishProgress(progress);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                closeQuietly(is);
                closeQuietly(os);
            }
            return true;
        }
    }

    /**
     * Downloads the record's audio into Conf.VOICE_PATH as a timestamped .mp3, then, by its own
     * type, copies it to the share folder, sends it to QQ or sends it to WeChat.
     */
    class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        private int position;
        private String fileName;
        /**
         * Holds "download", "qq" or "wx" and is separate from the activity's type field, which it
         * shadows inside this class.
         */
        private String type;
        private SmartDialog downLoadDialog;
        /**
         * The record is captured when the task is created, so removing the row later does not
         * change which audio is fetched.
         */
        private VoiceText voiceText;

        public DownloadTask(int position, VoiceText voiceText, String type) {
            this.voiceText = voiceText;
            this.position = position;
            this.type = type;
            fileName = sdf.format(new Date());
            downLoadDialog = new SmartDialog(MyListActivity.this, R.style.loadingDialog, R.layout.layout_loading);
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
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (b) {
                TextView tv_progress = downLoadDialog.findViewById(R.id.tv_progress);
                tv_progress.setText("下载完成");
                if (downLoadDialog != null) {
                    downLoadDialog.dismiss();
                }

                showToast("下载完成");
                // The list is redrawn after a download even though lists itself is not changed by
                // this task.
                adapter.notifyDataSetChanged();

                if (type.equals("download")) {
                    // A fresh timestamp names the copy, so the copy can differ from the downloaded
                    // file's name if the clock has moved on by a second.
                    String fileName2 = sdf.format(new Date());
                    // The downloaded MP3 stays in Conf.VOICE_PATH, and a copy goes to
                    // Conf.baseFileShareUrl, which is used here as a directory path.
                    me.dalretia.text2voice.utils.Utils.copyFile(Conf.VOICE_PATH + fileName + ".mp3", Conf.baseFileShareUrl + fileName2 + ".mp3");
                    showToast("保存到手机成功");
                    showPath(Conf.baseFileShareUrl + fileName2 + ".mp3");
                    // The copy, not the original, is shown in showPath and passed to insertAudio.
                    me.dalretia.text2voice.utils.Utils.insertAudio(MyListActivity.this, Conf.baseFileShareUrl + fileName2 + ".mp3", true);
                } else if (type.equals("qq")) {
                    // For qq and wx the file in Conf.VOICE_PATH is shared directly and no copy is
                    // made.
                    shareFileToQQ(Conf.VOICE_PATH + fileName + ".mp3");
                } else if (type.equals("wx")) {
                    shareFileToWx(Conf.VOICE_PATH + fileName + ".mp3");
                }
            } else {
                downLoadDialog.dismiss();
                showToast("下载失败");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            InputStream is = null;
            OutputStream os = null;
            try {
                // A null or malformed audio URL throws a MalformedURLException, which is an
                // IOException, so the task reports failure with the "下载失败" toast.
                URL url = new URL(voiceText.getAudioUrl());
                URLConnection conn = url.openConnection();
                File file = new File(Conf.VOICE_PATH + fileName + ".mp3");
                if (file.exists()) {
                    file.delete();
                }

                int lenghtOfFile = conn.getContentLength();

                // download the file
                is = conn.getInputStream();
                byte data[] = new byte[1024];
                int count;
                long total = 0;

                os = new FileOutputStream(Conf.VOICE_PATH + fileName + ".mp3");

                while ((count = is.read(data)) > -1) {
                    total += count;
                    os.write(data, 0, count);
                    if (lenghtOfFile > 0) {
                        // Same percentage as in the other tasks: total is a long, so total * 100
                        // cannot overflow for large files.
                        int progress = (int) ((total * 100) / lenghtOfFile);
                        publishProgress(progress);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                closeQuietly(is);
                closeQuietly(os);
            }
            return true;
        }
    }

}
