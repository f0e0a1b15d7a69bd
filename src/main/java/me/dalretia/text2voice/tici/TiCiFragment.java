/*
 * Shows the current user's TiCi entries in a pull-to-refresh list under a two-image banner header,
 * and opens a floating prompt window over the camera or another app for a chosen entry. Entries
 * are loaded, added and deleted through ApiServerClient. A successful add sends an ACTION_ADD
 * broadcast, and the inner AddBroadCast receiver answers it with a fresh getList call. When the
 * "clipper" preference is on, setup reads the clipboard once, one second later, and offers to save
 * any non-blank text as a new entry. Before a floating window is shown, the chosen index and the
 * list itself are written to the static Conf.position and Conf.ticiList. Camera use goes through
 * EasyPermissions, and the requested index is kept in cameraPosition until the grant arrives.
 */
package me.dalretia.text2voice.tici;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.to.aboomy.pager2banner.Banner;
import com.to.aboomy.pager2banner.IndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.Audio2TextActivity;
import me.dalretia.text2voice.adapter.BannerAdAdapter;
import me.dalretia.text2voice.adapter.TiciAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.BannerAd;
import me.dalretia.text2voice.entity.TiCi;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.FloatTiCiUtils;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own listener for item clicks, long clicks, the adapter's OnDelClickListener, the add
 * button, refresh and permission callbacks, so all user actions come back into this class.
 */
public class TiCiFragment extends BaseFragment implements BaseSmartAdapter.OnRecyclerViewItemClickListener, View.OnClickListener, BaseSmartAdapter.OnRecyclerViewItemLongClickListener, TiciAdapter.OnDelClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick, SmartRecyclerview.LoadingListener {
    @BindView(R.id.rv)
    SmartRecyclerview recyclerView;
    @BindView(R.id.iv_add)
    ImageView iv_add;
    /**
     * Backing list shared with ticiAdapter. getList clears and refills it in place, so the adapter
     * and Conf.ticiList, which hold the same object, see each reload.
     */
    private List<TiCi> tiCiList;
    /**
     * Preference file "tici". It holds only the "ticiAdd" flag, which records that the default
     * intro entry was saved.
     */
    private SharedPreferences sp;
    /**
     * Preference file "ticiqi". Its "clipper" flag, true when absent, decides whether the
     * clipboard is checked on startup.
     */
    private SharedPreferences spTiCi;
    private TiciAdapter ticiAdapter;
    /**
     * Camera permission description passed to EasyPermissions and AppSettingsDialog so they can
     * show the permission title, text and icon.
     */
    private ArrayList<PermissionPolicy> list;
    private View headerView;
    private String[] perms = {Manifest.permission.CAMERA};
    private static final int CAMERA_PERM = 999;
    private boolean modeClipper = true;
    /**
     * Entry index, already shifted by -2, saved when a camera launch has to wait for permission.
     * getPermission reads it back into Conf.position after the grant.
     */
    private int cameraPosition;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private Banner banner;
    private BannerAdAdapter bannerAdAdapter;
    private List<BannerAd> bannerAds;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tici, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        initView();
    }

    private void initView() {
        // The two SharedPreferences are opened first because the clipper flag and the ticiAdd
        // check further down read them.
        spTiCi = getActivity().getSharedPreferences("ticiqi", Context.MODE_PRIVATE);
        toolbar.setTitle("提词器");
        toolbar.setContentInsetStartWithNavigation(0);
        // The navigation icon closes the whole host activity, not just this fragment.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        sp = getContext().getSharedPreferences("tici", Context.MODE_PRIVATE);
        list = new ArrayList<>();
        PermissionPolicy camera = new PermissionPolicy();
        camera.setPermission(Manifest.permission.CAMERA);
        camera.setTitle("摄像权限");
        camera.setDes("调用手机相机");
        camera.setIcon(R.mipmap.icon_camera_permission);
        camera.setRequest(true);
        list.add(camera);
        modeClipper = spTiCi.getBoolean("clipper", true);
        // initView runs on every onViewCreated. The old receiver is unregistered before a new one
        // is made, so a recreated view never leaves two receivers both calling getList.
        if (addBroadCast != null) {
            getContext().unregisterReceiver(addBroadCast);
        }
        addBroadCast = new AddBroadCast();
        getContext().registerReceiver(addBroadCast, new IntentFilter("ACTION_ADD"));
        tiCiList = new ArrayList<>();
        iv_add.setOnClickListener(this::onClick);
        // The header row is inflated without a parent and added to the recycler. This is one
        // reason adapter positions do not match tiCiList indexes directly.
        headerView = View.inflate(getContext(), R.layout.header_tici, null);
        recyclerView.addHeaderView(headerView);
        banner = headerView.findViewById(R.id.banner);
        int width = Utils.getScreenWidth(getContext());
        // Height keeps a fixed 4.02:1 ratio against the screen width minus 40 dp of margin. For
        // example, a width of 1080 with dip2px returning 120 gives (1080 - 120) / 4.02 ≈ 238.8,
        // which the cast truncates to 238.
        int bannerHeight = (int) ((width - Tools.dip2px(getContext(), 40)) / 4.02f);
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, bannerHeight);
        banner.setLayoutParams(layoutParams);
        // Two local banner images, each tagged with a type string. The click listener below works
        // from the position it is given, not from these types.
        bannerAds = new ArrayList<>();
        BannerAd bannerAd = new BannerAd();
        bannerAd.setImageRes(R.drawable.banner1);
        bannerAd.setType("jiaocheng");
        BannerAd ad2 = new BannerAd();
        ad2.setImageRes(R.drawable.banner2);
        ad2.setType("qq");
        bannerAds.add(bannerAd);
        bannerAds.add(ad2);
        IndicatorView indicatorView = new IndicatorView(getContext())
                .setIndicatorColor(Color.DKGRAY)
                .setIndicatorSelectorColor(Color.WHITE);
        bannerAdAdapter = new BannerAdAdapter(getContext(), bannerAds);
        banner.setIndicator(indicatorView).setAdapter(bannerAdAdapter);
        bannerAdAdapter.setOnItemClickListener(new BannerAdAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 2) {
                    Utils.joinQQGroup(getContext(),"YOUR_QQ_GROUP_KEY");
                } else {
                    Intent intent = new Intent(getActivity(), JiaoChengActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Load-more is turned off and pull-to-refresh is on, so each reload fetches the whole list
        // through onRefresh.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);

        ticiAdapter = new TiciAdapter(getContext(), R.layout.item_tici, tiCiList);
        recyclerView.setAdapter(ticiAdapter);
        ticiAdapter.setOnItemClickListener(this);
        ticiAdapter.setOnItemLongClickListener(this);
        ticiAdapter.setOnDelClickListener(this);

        // Only a logged-in user gets the default intro entry, and only until the ticiAdd flag is
        // set. The save runs at the same time as the refresh below, and its own success handler
        // refreshes again.
        if (Conf.login && !sp.getBoolean("ticiAdd", false)) {
            addTiCi();
        }
        // Starts the list's refresh. The loading listener set above is this fragment, whose
        // onRefresh calls getList.
        recyclerView.refresh();
        // Runs last, so the clipboard prompt shows over a list that is already set up.
        getClipper();

    }

    private void showReadTips(final String content) {
        // Text that is only whitespace is ignored. getClipper's handler checks for blank text too,
        // so this guard matters only for other callers.
        if (content.trim().length() == 0) {
            return;
        }
        SmartDialog readDialog = new SmartDialog(getActivity(), R.style.POLICY_DIALOG, R.layout.dialog_ticiclipper);
        readDialog.show();
        WindowManager.LayoutParams params = readDialog.getWindow().getAttributes();
        // The dialog is shown before its window attributes are changed, and its height is set to a
        // third of the screen height.
        params.height = Utils.getScreenHeight(getActivity()) / 3;
        readDialog.getWindow().setAttributes(params);
        TextView cancelView = readDialog.findViewById(R.id.tv_cancel);
        TextView okView = readDialog.findViewById(R.id.tv_ok);
        TextView tvContent = readDialog.findViewById(R.id.tv_content);
        tvContent.setText(content);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user is sent to login and the dialog stays open, so they can press
                // save again after logging in.
                if (Conf.login) {
                    addTiCi(content);
                    readDialog.dismiss();
                } else {
                    Intent intent = new Intent(getActivity(), Login2Activity.class);
                    startActivity(intent);
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readDialog.dismiss();
            }
        });
    }

    /**
     * 添加提词
     */
    private void addTiCi(String content) {
        // The text is trimmed first. The first 20 characters of the trimmed text become the title
        // and the full trimmed text is the content. For example, 25 characters give a 20-character
        // title, while 12 characters are used as both title and content.
        ApiServerClient.getInstance(getActivity())
                .addTiCi(Conf.user.getUserId(), content.trim().length() > 20 ? content.trim().substring(0, 20) : content.trim(), content.trim(), "tvAndroid",
                        "app", new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
                            @Override
                            public void complete(ResponseBody result) throws IOException, JSONException {
                                try {
                                    JSONObject jsonObject = new JSONObject(result.string());
                                    // A code of 0 in the JSON body means success. Any other code
                                    // is dropped with no toast.
                                    if (jsonObject.optInt("code") == 0) {
                                        showToast("保存成功");
                                        // The broadcast, not a direct call, triggers the reload:
                                        // AddBroadCast receives ACTION_ADD and calls getList.
                                        Intent intent = new Intent("ACTION_ADD");
                                        getActivity().sendBroadcast(intent);
                                    }
                                } catch (Exception e) {
                                    // Covers an unreadable body or invalid JSON, while onError
                                    // covers failures of the request itself.
                                    showToast("保存失败：" + e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onError(Throwable ex) {
                                showToast("保存失败：" + ex.getLocalizedMessage());
                            }
                        }));

    }

    private void getClipContent() {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData != null) {
                    // Only the first clip item is read, and nothing happens for an empty
                    // clipboard.
                    if (clipData.getItemCount() > 0) {
                        ClipData.Item item = clipData.getItemAt(0);
                        if (item != null) {
                            // getText returns null for a non-text clip, so toString throws here.
                            // The empty catch then swallows it, and no dialog is shown.
                            String content = item.getText().toString();
                            // The text goes through handlerClipper instead of opening the dialog
                            // here. getClipper creates that handler before it schedules this
                            // method.
                            Message message = new Message();
                            message.what = 0;
                            message.obj = content;
                            handlerClipper.sendMessage(message);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Created only while the clipper preference is on. getClipContent is reached only through a
     * task posted on this handler.
     */
    private Handler handlerClipper;

    private void getClipper() {
        try {
            if (spTiCi.getBoolean("clipper", true)) {
                // The handler has no explicit Looper, so it uses the looper of the thread that
                // calls initView. Messages therefore reach showReadTips on that thread.
                handlerClipper = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message msg) {
                        if (msg.what == 0) {
                            if (msg.obj.toString().trim().length() > 0) {
                                showReadTips(msg.obj.toString());
                            }
                        }
                        // Returning false lets the Handler's own handleMessage run as well, but
                        // that method does nothing for a plain Handler.
                        return false;
                    }
                });
                // The one-second delay lets the fragment finish its first layout before the
                // clipboard is read. The read runs only once per initView.
                handlerClipper.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getClipContent();
                    }
                }, 1000);
            }
        } catch (Exception e) {

        }
    }

    private void getList() {
        // The list is fetched for Conf.user's id, so it is the current user's entries.
        ApiServerClient.getInstance(getContext()).findTiCiByUserId(Conf.user.getUserId(), new ResultObserver<List<TiCi>>(new ResultListener<List<TiCi>>() {
            @Override
            public void complete(List<TiCi> result) throws IOException {
                // The list is cleared and refilled in place instead of replaced, so the adapter
                // and Conf.ticiList keep pointing at live data.
                tiCiList.clear();
                tiCiList.addAll(result);
                ticiAdapter.notifyDataSetChanged();
                // refreshComplete runs on both success and error, so the pull-to-refresh spinner
                // always stops.
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Throwable ex) {
                System.out.println(ex.getLocalizedMessage());

                recyclerView.refreshComplete();
            }
        }));
    }

    private void addTiCi() {
        // The same server add call as addTiCi(String), but with a fixed title and a long built-in
        // intro text. Its success path sets a flag and refreshes instead of broadcasting.
        ApiServerClient.getInstance(getContext()).addTiCi(Conf.user.getUserId(), "关于提词器", "面对镜头就紧张忘词？\n拍视频记不住台词剧本？\n如何拍优质的短视频？\n专业提词器，不用再背大段大段的台词剧本。适合直播，短视频口播录制。UP主自媒体必备神器，一部手机彻底解决忘词烦恼。\n" +
                "【悬浮提词】支持边播、边录边看台词，悬浮提词智能拍，告别多手机提词。\n" +
                "【提词板】全屏沉浸式提词板，支持横竖屏，可以全屏提词。\n" +
                "【提词拍摄】提高了录制效率，支持各种拍摄工具和软件，适用于短视频、vlog、广告宣传、在线教育、自媒体、视频祝福、视频演说、朗读学习等场景。\n" +
                "【提词设置】支持背景透明度、字体、播放速度、颜色、语音控制等多方位自定义设置，满足用户在各种场景下的显示需求。\n" +
                "【语音控制提词】支持通过语音指令进行提词遥控，非常的便捷。\n" +
                "【蓝牙遥控】支持蓝牙遥控器进行提词控制，更加高效，加QQ群领取。\n" +
                "【定制提词】联系客服私人定制专用提词。\n" +
                "【云端同步】多设备提词实时更新，换设备也不会丢失。", "tvAndroid",
                "app", new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody result) throws IOException, JSONException {
                        try {
                            JSONObject jsonObject = new JSONObject(result.string());
                            if (jsonObject.optInt("code") == 0) {
                                // The flag is saved only after the server confirms, so a failed
                                // first attempt is tried again on the next initView.
                                sp.edit().putBoolean("ticiAdd", true).apply();
                                onRefresh();
                            }
                        } catch (Exception e) {
                            showToast("保存失败：" + e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable ex) {
                        showToast("保存失败：" + ex.getLocalizedMessage());

                    }
                }));
    }

    private void delTici(int position, long id) {
        // The server takes the numeric id as a string. The local list changes only after the
        // server reports code 0.
        ApiServerClient.getInstance(getContext()).delTiCi(id + "", new ResultObserver<ResponseBody>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody result) throws IOException, JSONException {
                try {
                    JSONObject jsonObject = new JSONObject(result.string());
                    if (jsonObject.optInt("code") == 0) {
                        showToast("删除成功");
                        // position is the recycler position, and subtracting 2 gives the tiCiList
                        // index. For example, position 2 removes tiCiList.get(0).
                        tiCiList.remove(position - 2);
                        ticiAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    showToast("删除失败：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(Throwable ex) {
                showToast("删除失败：" + ex.getLocalizedMessage());
            }
        }));
    }

    /**
     * Registered in initView against the fragment's context and unregistered in onDestroy.
     */
    private AddBroadCast addBroadCast;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (addBroadCast != null) {
            // Without this unregister the receiver would outlive the fragment and keep calling
            // getList.
            getContext().unregisterReceiver(addBroadCast);
        }
    }

    class AddBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked even though the filter lists only ACTION_ADD.
            if (intent.getAction().equals("ACTION_ADD")) {
                getList();
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        // The -2 offset maps the recycler position to the list index. The id goes to
        // DetailActivity as a string extra.
        intent.putExtra("id", tiCiList.get(position - 2).getId() + "");
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        showMenu(position);
    }

    /**
     * Bottom sheet with delete and copy. Both actions use the same position - 2 index used
     * everywhere else.
     */
    private void showMenu(int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(R.layout.dialog_deltici);
        // The default bottom-sheet container is made transparent so that only the layout's own
        // background shows.
        dialog.getDelegate().findViewById(R.id.design_bottom_sheet).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog.show();
        LinearLayout llDel = dialog.findViewById(R.id.ll_del);
        LinearLayout llCopy = dialog.findViewById(R.id.ll_copy);
        llDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the delete request. The raw position is passed
                // on, and delTici subtracts 2 again when it removes the row.
                delTici(position, tiCiList.get(position - 2).getId());
            }
        });
        llCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the entry's content, not its title, as plain text.
                ClipData mClipData = ClipData.newPlainText("text", tiCiList.get(position - 2).getContent());
                clipboardManager.setPrimaryClip(mClipData);
                showToast("文字已经复制到剪贴板");
            }
        });
    }

    @Override
    public void OnDelClickListener(int index) {
        // An index from the adapter's OnDelClickListener opens the launch-target sheet, not a
        // delete.
        showCameraSelect(index);
    }

    private void showCameraSelect(int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(R.layout.dialog_camera_set);
        dialog.getDelegate().findViewById(R.id.design_bottom_sheet).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog.show();
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        ImageView ivCamera = dialog.findViewById(R.id.iv_camera);
        ImageView ivDouyin = dialog.findViewById(R.id.iv_douyin);
        ImageView ivKuaishou = dialog.findViewById(R.id.iv_kuaishou);
        ImageView ivJianying = dialog.findViewById(R.id.iv_jianying);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With permission already granted, the camera opens at once. Otherwise the index
                // is saved, and getPermission finishes the launch after the grant.
                if (Policy.getInstance().hasPermission(getContext(), Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    getContext().startActivity(intent);
                    FloatTiCiUtils.removeFloatView(getContext());
                    // Conf.position and Conf.ticiList are set before showFloatWindow, so the
                    // window is created with this list and the chosen index. removeFloatView first
                    // clears any window already open.
                    Conf.position = position - 2;
                    Conf.ticiList = tiCiList;
                    FloatTiCiUtils.showFloatWindow(getContext());
                } else {
                    cameraPosition = position - 2;
                    // The index is saved before the request, because getPermission runs later with
                    // no position argument.
                    EasyPermissions.requestPermissions((Activity) getContext(), "文字", CAMERA_PERM, list, perms);
                }
            }
        });
        ivDouyin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same float setup as the camera path. Here the window is shown before the other
                // app is opened by package name, and no permission check is made.
                FloatTiCiUtils.removeFloatView(getContext());
                Conf.position = position - 2;
                Conf.ticiList = tiCiList;
                FloatTiCiUtils.showFloatWindow(getContext());
                Utils.openAPP(getContext(), "com.ss.android.ugc.aweme");
            }
        });
        ivKuaishou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FloatTiCiUtils.removeFloatView(getContext());
                Conf.position = position - 2;
                Conf.ticiList = tiCiList;
                FloatTiCiUtils.showFloatWindow(getContext());
                Utils.openAPP(getContext(), "com.smile.gifmaker");
            }
        });
        ivJianying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FloatTiCiUtils.removeFloatView(getContext());
                Conf.position = position - 2;
                Conf.ticiList = tiCiList;
                FloatTiCiUtils.showFloatWindow(getContext());
                Utils.openAPP(getContext(), "com.lemon.lv");
            }
        });
    }

    @Override
    public void policyCancelClick(int position) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), perms)) {
            // If the user chose never to be asked again, the settings dialog is shown with request
            // code CAMERA_PERM. onActivityResult handles the return from it.
            new AppSettingsDialog.Builder(this).build().show(CAMERA_PERM, list, this);
        } else {
            // Otherwise the request is made again through getPermission, which asks once more
            // while the permission is missing.
            getPermission();
        }
    }

    @Override
    public void onRefresh() {
        getList();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the settings screen, getPermission either opens the camera with the saved
        // index or asks for permission again.
        if (requestCode == CAMERA_PERM) {
            if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                getPermission();
            } else {
                getPermission();
            }
        }
    }

    /**
     * EasyPermissions calls this again once CAMERA_PERM is granted. Conf.position is set from the
     * index stored when the camera option was picked.
     */
    @AfterPermissionGranted(CAMERA_PERM)
    public void getPermission() {
        // Uses cameraPosition instead of an argument, because EasyPermissions calls this method
        // with no parameters.
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            getContext().startActivity(intent);
            FloatTiCiUtils.removeFloatView(getContext());
            Conf.position = cameraPosition;
            Conf.ticiList = tiCiList;
            FloatTiCiUtils.showFloatWindow(getContext());
        } else {
            EasyPermissions.requestPermissions((Activity) getContext(), "文字", CAMERA_PERM, list, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passing the result to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied and the annotated getPermission.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    @Override
    public void onClick(View v) {
        // Adding an entry requires login. A logged-out user is sent to the login screen with a
        // toast instead.
        if (v.getId() == R.id.iv_add) {
            if (Conf.login) {
                Intent intent = new Intent(getActivity(), AddActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getContext(), Login2Activity.class);
                startActivity(intent);
                showToast("需要登录");
            }
        }
    }
}
